package nl.brivilio.fleetselect;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

/**
 * Base activity whose injection is set up when it is constructed and runs only once.
 */
abstract class GeneratedComponentActivity extends androidx.appcompat.app.AppCompatActivity implements q3.b_2 {

  private void registerInjectionListener() {
    // The callback calls inject(), which ignores every call after the first.
    N(
        new b.b_2() {
          @Override
          public void a(Context context) {
            inject();
          }
        });
  }

  private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
    return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
  }

  /** Returns the component manager of this activity, creating it on first use. */
  public final dagger.hilt.android.internal.managers.ActivityComponentManager getComponentManager() {
    // Double-checked locking. The field is volatile, so a thread that skips the lock still sees a
    // fully built manager.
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

  protected void inject() {
    if (!injected) {
      injected = true;
      ((SearchResultsCallback) h()).injectSearchResultsActivity(
          (SearchResultsActivity) q3.d_2.a(this));
    }
  }

  /**
   * Registering here, in the constructor, happens before any lifecycle callback of the activity.
   */
  GeneratedComponentActivity() {
    super();
    registerInjectionListener();
  }

  /** Returns the generated component used to inject this activity. */
  @Override
  public final Object h() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return n3.a_2.a(this, super.getDefaultViewModelProviderFactory());
  }
}
