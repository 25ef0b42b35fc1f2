package nl.brivilio.fleetselect;

import android.app.Activity;

import androidx.lifecycle.c0_2;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Hierarchy: application, activity-retained, activity, view-model. Each level keeps references to
 * the levels above it.
 */
public final class DaggerAppComponent {

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private o3.a_2 appModule;

    private Builder() {}

    public Builder appModule(o3.a_2 appModule) {
      // build() hands the module given here to the component.
      this.appModule = r3.b_2.b(appModule);
      return this;
    }

    public AppSingletonComponent build() {
      r3.b_2.a(appModule, o3.a_2.class);
      return new ApplicationComponent(appModule);
    }
  }

  private static final class ApplicationComponent extends AppSingletonComponent {

    private final o3.a_2 appModule;

    /**
     * Self-reference handed to providers so they can reach appModule and appServiceProvider.
     */
    private final ApplicationComponent applicationComponent = this;

    private s3.a_2<SearchRepositoryImpl> appServiceProvider;

    private ApplicationComponent(o3.a_2 appModule) {

      this.appModule = appModule;
      initialize(appModule);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final o3.a_2 appModule) {
      // Provider id 0 builds SearchRepositoryImpl from the app module.
      this.appServiceProvider = r3.a_2.a(new SwitchingProvider<SearchRepositoryImpl>(applicationComponent, 0));
    }

    @Override
    public void injectApp(App app) {
    }

    @Override
    public m3.b_2 getActivityRetainedComponentBuilder() {
      return new ActivityRetainedComponentBuilder(applicationComponent);
    }

    /**
     * The id picks what get() builds. Only 0 exists, and any other id throws AssertionError.
     */
    private static final class SwitchingProvider<T> implements s3.a_2<T> {
      private final ApplicationComponent applicationComponent;

      private final int id;

      SwitchingProvider(ApplicationComponent applicationComponent, int id) {
        this.applicationComponent = applicationComponent;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // SearchRepositoryImpl
          // Each call on this provider constructs a new SearchRepositoryImpl.
          return (T) new SearchRepositoryImpl(o3.b_2.a(applicationComponent.appModule));

          default: throw new AssertionError(id);
        }
      }
    }
  }

  private static final class ActivityRetainedComponentBuilder implements m3.b_2 {
    private final ApplicationComponent applicationComponent;

    private ActivityRetainedComponentBuilder(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public AppActivityRetainedComponent build() {
      return new ActivityRetainedComponent(applicationComponent);
    }
  }

  private static final class ActivityRetainedComponent extends AppActivityRetainedComponent {

    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent = this;

    private s3.a_2<j3.a_2> viewModelProvider;

    private ActivityRetainedComponent(ApplicationComponent applicationComponent) {

      this.applicationComponent = applicationComponent;
      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // Provider id 0 returns the result of dagger.hilt.android.internal.managers.c_2.a().
      this.viewModelProvider = r3.a_2.a(new SwitchingProvider<j3.a_2>(applicationComponent, activityRetainedComponent, 0));
    }

    @Override
    public m3.a_2 getActivityComponentBuilder() {
      return new ActivityComponentBuilder(applicationComponent, activityRetainedComponent);
    }

    @Override
    public j3.a_2 getSingleton() {
      // Returns whatever the provider yields on each call.
      return viewModelProvider.get();
    }

    private static final class SwitchingProvider<T> implements s3.a_2<T> {
      private final ApplicationComponent applicationComponent;

      private final ActivityRetainedComponent activityRetainedComponent;

      private final int id;

      SwitchingProvider(ApplicationComponent applicationComponent,
          ActivityRetainedComponent activityRetainedComponent, int id) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // j3.a_2
          return (T) dagger.hilt.android.internal.managers.c_2.a();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  private static final class ActivityComponentBuilder implements m3.a_2 {
    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent;

    private Activity activity;

    private ActivityComponentBuilder(ApplicationComponent applicationComponent,
        ActivityRetainedComponent activityRetainedComponent) {
      this.applicationComponent = applicationComponent;
      this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public ActivityComponentBuilder a(Activity activity) {
      this.activity = r3.b_2.b(activity);
      return this;
    }

    @Override
    public AppActivityComponent build() {
      r3.b_2.a(activity, Activity.class);
      return new ActivityComponent(applicationComponent, activityRetainedComponent, activity);
    }
  }

  private static final class ActivityComponent extends AppActivityComponent {

    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent;

    private final ActivityComponent activityComponent = this;

    private ActivityComponent(ApplicationComponent applicationComponent,
        ActivityRetainedComponent activityRetainedComponent, Activity activity) {

      this.applicationComponent = applicationComponent;
      this.activityRetainedComponent = activityRetainedComponent;

    }

    @Override
    public void injectSearchFieldsActivity(SearchFieldsActivity searchFieldsActivity) {
    }

    @Override
    public void injectSearchResultsActivity(SearchResultsActivity searchResultsActivity) {
    }

    @Override
    public n3.a_2.b_2 getHiltInternalFactoryFactory() {
      // Combines the view-model key set with a builder for the view-model component.
      return n3.b_2.a(getViewModelKeys(), new ViewModelCBuilder(applicationComponent, activityRetainedComponent));
    }

    public Set<String> getViewModelKeys() {
      // Exactly one key, taken from SearchViewModelKeyModule.provideKey().
      return Collections.<String>singleton(SearchViewModelKeyModule.provideKey());
    }
  }

  private static final class ViewModelCBuilder implements m3.c_2 {
    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent;

    private c0_2 savedStateHandle;

    private j3.c_2 viewModelModule;

    private ViewModelCBuilder(ApplicationComponent applicationComponent,
        ActivityRetainedComponent activityRetainedComponent) {
      this.applicationComponent = applicationComponent;
      this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public ViewModelCBuilder a(c0_2 handle) {
      this.savedStateHandle = r3.b_2.b(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder b(j3.c_2 module) {
      this.viewModelModule = r3.b_2.b(module);
      return this;
    }

    @Override
    public AppViewModelComponent build() {
      r3.b_2.a(savedStateHandle, c0_2.class);
      r3.b_2.a(viewModelModule, j3.c_2.class);
      return new ViewModelCImpl(applicationComponent, activityRetainedComponent, savedStateHandle, viewModelModule);
    }
  }

  private static final class ViewModelCImpl extends AppViewModelComponent {

    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent;

    private final ViewModelCImpl viewModelCImpl = this;

    private s3.a_2<SearchViewModel> searchViewModelProvider;

    private ViewModelCImpl(ApplicationComponent applicationComponent,
        ActivityRetainedComponent activityRetainedComponent, c0_2 savedStateHandleParam,
        j3.c_2 viewModelModuleParam) {

      this.applicationComponent = applicationComponent;
      this.activityRetainedComponent = activityRetainedComponent;
      initialize(savedStateHandleParam, viewModelModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final c0_2 savedStateHandleParam, final j3.c_2 viewModelModuleParam) {
      // Not wrapped like the other providers, so each get() creates a new SearchViewModel.
      this.searchViewModelProvider = new SwitchingProvider<SearchViewModel>(applicationComponent, activityRetainedComponent, viewModelCImpl, 0);
    }

    @Override
    public Map<String, s3.a_2<androidx.lifecycle.i0_2>> getHiltViewModelMap() {
      // Single entry keyed by SearchViewModel's fully qualified name. The raw cast is needed
      // because the provider is typed SearchViewModel, not i0_2.
      return Collections.<String, s3.a_2<androidx.lifecycle.i0_2>>singletonMap("nl.brivilio.fleetselect.SearchViewModel", ((s3.a_2) searchViewModelProvider));
    }

    private static final class SwitchingProvider<T> implements s3.a_2<T> {
      private final ApplicationComponent applicationComponent;

      private final ActivityRetainedComponent activityRetainedComponent;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(ApplicationComponent applicationComponent,
          ActivityRetainedComponent activityRetainedComponent, ViewModelCImpl viewModelCImpl,
          int id) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // SearchViewModel
          // Each new SearchViewModel receives appServiceProvider.get().
          return (T) new SearchViewModel(applicationComponent.appServiceProvider.get());

          default: throw new AssertionError(id);
        }
      }
    }
  }
}
