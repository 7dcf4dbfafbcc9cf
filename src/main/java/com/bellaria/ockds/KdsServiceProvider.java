/*
 * Builds the application's dependencies on demand for the lazy holders in KdsApplication, and the
 * id given at construction decides which one each provider builds.
 */
package com.bellaria.ockds;

import com.bellaria.ockds.data.repository.KdsRepository;
import com.bellaria.ockds.data.settings.SettingsStore;

import java.util.Objects;

import kotlin.jvm.functions.Function0;

/**
 * Creates the application's lazily initialised dependencies: id 0 builds the
 * settings store, any other id builds the repository.
 */
public final class KdsServiceProvider implements Function0<Object> {
    public final int serviceId;
    public final KdsApplication application;

    public KdsServiceProvider(KdsApplication application, int serviceId) {
        this.serviceId = serviceId;
        this.application = application;
    }

    @Override
    public Object invoke() {
        switch (this.serviceId) {
            case 0:
                return new SettingsStore(application.getApplicationContext());
            default:
                // Calling getSettings resolves the settings lazy first, so the repository always
                // receives the single settings store held by the application.
                return new KdsRepository(Objects.requireNonNull(application.getApplicationContext()), application.getSettings());
        }
    }
}
