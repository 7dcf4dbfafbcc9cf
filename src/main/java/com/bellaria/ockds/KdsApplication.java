package com.bellaria.ockds;

import android.app.Application;

import com.bellaria.ockds.data.repository.KdsRepository;

import com.bellaria.ockds.data.settings.SettingsStore;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Application singleton that provides lazy access to shared application-level
 * dependencies such as the settings store and {@link KdsRepository}.
 *
 * <p>The repository is created when the application starts.</p>
 */
public final class KdsApplication extends Application {

    /**
     * A synchronized lazy runs its provider at most once, even if several threads ask at the same
     * time, and then returns the cached value.
     */
    public final Lazy lazySettings;
    public final Lazy lazyRepository;

    public KdsApplication() {
        this.lazySettings = LazyKt.lazy(
                new KdsServiceProvider(this, 0));
        this.lazyRepository = LazyKt.lazy(
                new KdsServiceProvider(this, 1));
    }

    public SettingsStore getSettings() {
        return (SettingsStore) this.lazySettings.getValue();
    }

    public KdsRepository getRepository() {
        return (KdsRepository) this.lazyRepository.getValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the repository at startup rather than on first use. Building it also builds the
        // settings store.
        this.lazyRepository.getValue();
    }
}
