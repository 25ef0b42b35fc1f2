/*
 * Base activity that builds a dependency component when first needed and injects the activity into
 * it once. The constructor registers a listener that calls inject() as soon as the activity has a
 * context. inject() asks generatedComponent() for the component, and that call goes through
 * getComponentManager(), which creates the ActivityComponentManager on first use. The injected
 * flag and the lazily set componentManager are the shared state. View models are resolved through
 * a factory wrapped around the default one.
 */
package nl.brivilio.fleetselect;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.internal.GeneratedComponentManager;

abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity implements GeneratedComponentManager<Object> {
    private final Object lock = new Object();
    /**
     * Volatile so the unlocked null check in getComponentManager sees a fully built manager
     * created by another thread.
     */
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;
    private boolean injected = false;

    BaseActivity() {
        // Registered in the constructor so injection happens when the context first becomes
        // available, with no call needed from subclasses.
        registerInjectListener();
    }

    private void registerInjectListener() {
        addOnContextAvailableListener(new androidx.activity.contextaware.OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                BaseActivity.this.inject();
            }
        });
    }

    /**
     * Called at most once, from getComponentManager; subclasses may override it to supply another
     * manager.
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void inject() {
        // The listener may fire more than once, so the flag keeps the injection to a single call.
        if (!injected) {
            injected = true;
            // Take the unsafe cast
            ((SearchFieldsCallback) generatedComponent()).injectSearchFieldsActivity(dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the superclass factory, which stays the fallback for view models the component
        // does not provide.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    // Lazily creates the component manager, double-checked under the lock
    public final dagger.hilt.android.internal.managers.ActivityComponentManager getComponentManager() {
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
