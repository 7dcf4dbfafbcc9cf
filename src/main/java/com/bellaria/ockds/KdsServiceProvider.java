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
    public final int classId;
    public final KdsApplication application;

    public KdsServiceProvider(KdsApplication application, int classId) {
        this.classId = classId;
        this.application = application;
    }

    @Override
    public Object invoke() {
        int i = this.classId;
        KdsApplication kdsApplication = this.application;
        // Only 0 builds the settings store. Every other id, not just 1, builds a repository.
        switch (i) {
            case 0:
                int i2 = KdsApplication.clinitMarker;
                return new SettingsStore(kdsApplication.getApplicationContext());
            default:
                int i3 = KdsApplication.clinitMarker;
                // The repository takes the settings from the application's lazy, so both share one
                // SettingsStore. Objects.requireNonNull throws NullPointerException if no
                // application context is available yet.
                return new KdsRepository(Objects.requireNonNull(kdsApplication.getApplicationContext()), ((SettingsStore) kdsApplication.settings$delegate.getValue()));
        }
    }
}
