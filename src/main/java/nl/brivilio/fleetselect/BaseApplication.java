package nl.brivilio.fleetselect;

import android.app.Application;

import o3.a_2;

import q3.b_2;

public abstract class BaseApplication extends Application implements b_2 {
    private boolean injected = false;

    // Generated component manager for all of the application-level entry points.
    private final dagger.hilt.android.internal.managers.d_2 componentManager =
            new dagger.hilt.android.internal.managers.d_2(new dagger.hilt.android.internal.managers.e_2() {
                @Override
                public Object get() {
                    // Runs lazily, building the component only when h() is first called.
                    return DaggerAppComponent.builder().applicationContextModule(new a_2(BaseApplication.this)).build();
                }
            });

    // Returns the component manager.
    public final dagger.hilt.android.internal.managers.d_2 getComponentManager() {
        return componentManager;
    }

    protected void injectOnce() {
        // The flag makes onAppReady run at most once, even if injectOnce is called again.
        if (!injected) {
            injected = true;
            ((AppCallback) h())
                    .onAppReady((App) q3.d_2.a(this));
        }
    }

    @Override
    public final Object h() {
        return getComponentManager().h();
    }

    @Override
    public void onCreate() {
        // Injection happens before super.onCreate().
        injectOnce();
        super.onCreate();
    }
}
