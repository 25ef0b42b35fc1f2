package nl.brivilio.fleetselect;

import android.app.Application;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import dagger.hilt.internal.GeneratedComponentManager;

public abstract class BaseApplication extends Application implements GeneratedComponentManager<Object> {
    private boolean injected = false;

    // Generated component manager for all of the application-level entry points.
    private final dagger.hilt.android.internal.managers.ApplicationComponentManager componentManager =
            new dagger.hilt.android.internal.managers.ApplicationComponentManager(new dagger.hilt.android.internal.managers.ComponentSupplier() {
                @Override
                public Object get() {
                    // Runs lazily, building the component only when generatedComponent() is first called.
                    return DaggerAppComponent.builder().applicationContextModule(new ApplicationContextModule(BaseApplication.this)).build();
                }
            });

    // Returns the component manager.
    public final dagger.hilt.android.internal.managers.ApplicationComponentManager getComponentManager() {
        return componentManager;
    }

    protected void injectOnce() {
        // The flag makes injectApp run at most once, even if injectOnce is called again.
        if (!injected) {
            injected = true;
            ((AppCallback) generatedComponent())
                    .injectApp(dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection happens before super.onCreate().
        injectOnce();
        super.onCreate();
    }
}
