package nl.brivilio.fleetselect;

import android.content.Context;

import androidx.lifecycle.k0_2;

import q3.b_2;

abstract class BaseActivity extends androidx.appcompat.app.c_2 implements b_2 {
    private final Object lock = new Object();
    /**
     * volatile is required for the double-checked lock below. Without it, another thread could see
     * a partly built manager.
     */
    private volatile dagger.hilt.android.internal.managers.a_2 componentManager;
    private boolean injected = false;

    BaseActivity() {
        // Registered in the constructor so the listener exists before the activity gets a context.
        registerInjectListener();
    }

    private void registerInjectListener() {
        N(new b.b_2() {
            @Override
            public void a(Context context) {
                BaseActivity.this.inject();
            }
        });
    }

    /**
     * Called at most once, under the lock in getComponentManager.
     */
    protected dagger.hilt.android.internal.managers.a_2 createComponentManager() {
        return new dagger.hilt.android.internal.managers.a_2(this);
    }

    protected void inject() {
        // The listener may fire more than once, so the flag keeps accept to a single call.
        if (!injected) {
            injected = true;
            // Take the unsafe cast
            ((SearchFieldsCallback) h()).accept((SearchFieldsActivity) q3.d_2.a(this));
        }
    }

    @Override
    public final Object h() {
        return getComponentManager().h();
    }

    @Override
    public k0_2.b_2 u() {
        return n3.a_2.a(this, super.u());
    }

    // Lazily creates the component manager, double-checked under the lock
    public final dagger.hilt.android.internal.managers.a_2 getComponentManager() {
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }
}
