/*
 * Injects the search results activity through Hilt. The constructor registers a listener, and once
 * the activity's context becomes available, inject() asks the lazily created component for its
 * SearchResultsCallback entry point and injects this activity. The component manager is created at
 * most once, using double-checked locking on componentLock. The default ViewModel factory is
 * wrapped so that ViewModels can be supplied from the same component.
 */
package nl.brivilio.fleetselect;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

abstract class GeneratedComponentActivity extends androidx.appcompat.app.AppCompatActivity implements dagger.hilt.internal.GeneratedComponentManager<Object> {

  private void registerInjectionListener() {
    addOnContextAvailableListener(
        new androidx.activity.contextaware.OnContextAvailableListener() {
          @Override
          public void onContextAvailable(Context context) {
            inject();
          }
        });
  }

  /**
   * Volatile so that the unlocked null check in getComponentManager sees a fully built manager
   * that another thread published.
   */
  private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
    return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
  }

  /** Returns the component manager of this activity, creating it on first use. */
  public final dagger.hilt.android.internal.managers.ActivityComponentManager getComponentManager() {
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /** Ensures the activity is injected only once. */
  private boolean injected = false;

  /**
   * The injected flag makes any repeat call a no-op, so a second context-available callback never
   * injects twice.
   */
  protected void inject() {
    if (!injected) {
      injected = true;
      ((SearchResultsCallback) generatedComponent()).injectSearchResultsActivity(
          dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }

  GeneratedComponentActivity() {
    super();
    // Registering here, before any lifecycle callback runs, ensures the listener is in place when
    // the context first becomes available.
    registerInjectionListener();
  }

  /** Returns the generated component used to inject this activity. */
  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
