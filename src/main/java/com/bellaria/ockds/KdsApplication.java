package com.bellaria.ockds;

import android.app.Application;

import com.bellaria.ockds.data.repository.KdsRepository;

import kotlin.SynchronizedLazyImpl;

/**
 * Application singleton that provides lazy access to shared application-level
 * dependencies such as the settings store and {@link KdsRepository}.
 *
 * <p>The repository is created when the application starts.</p>
 */
public final class KdsApplication extends Application {

    public static final int clinitMarker = 0;
    /**
     * SynchronizedLazyImpl runs its provider at most once, even if several threads ask at the same
     * time, and then returns the cached value.
     */
    public final SynchronizedLazyImpl settings$delegate;
    public final SynchronizedLazyImpl repository$delegate;

    public KdsApplication() {
        this.settings$delegate = new SynchronizedLazyImpl(
                new KdsServiceProvider(this, 0));
        this.repository$delegate = new SynchronizedLazyImpl(
                new KdsServiceProvider(this, 1));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the repository at startup rather than on first use. Building it also builds the
        // settings store.
        this.repository$delegate.getValue();
    }
}
