/*
 * Builds Dagger and Hilt components as a chain of nested scopes: application, activity-retained,
 * activity and view-model. Each one keeps references to its parents so that children can reach
 * shared providers. Builder needs an ApplicationContextModule to create the application component.
 * retainedComponentBuilder, activityComponentBuilder and the view-model builder then each create
 * the next level down. Objects are made by SwitchingProvider classes that choose what to construct
 * from an integer id. The application level caches one SearchRepositoryImpl through DoubleCheck,
 * and every SearchViewModel made at the view-model level is given that same shared repository.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

public final class DaggerAppComponent {

  /**
   * Each call returns a new, empty builder; applicationContextModule must be set before build.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationContextModule appModule;

    private Builder() {}

    public Builder applicationContextModule(ApplicationContextModule appModule) {
      // checkNotNull throws a NullPointerException at once for a null module, so the failure shows
      // up here rather than at build time.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppSingletonComponent build() {
      // Throws an IllegalStateException if applicationContextModule was never called.
      Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
      return new ApplicationComponent(appModule);
    }
  }

  /**
   * Root of the component chain; it owns the application-wide SearchRepositoryImpl provider that
   * view-model components read directly.
   */
  private static final class ApplicationComponent extends AppSingletonComponent {

    private final ApplicationContextModule appModule;

    /**
     * A self-reference handed to child builders and providers so they can reach appModule and
     * appServiceProvider.
     */
    private final ApplicationComponent applicationComponent = this;

    private Provider<SearchRepositoryImpl> appServiceProvider;

    private ApplicationComponent(ApplicationContextModule appModule) {

      this.appModule = appModule;
      initialize(appModule);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule appModule) {
      // DoubleCheck.provider memoizes the result, so the first get builds the repository and every
      // later get returns that same instance for the life of this component.
      this.appServiceProvider = DoubleCheck.provider(new SwitchingProvider<SearchRepositoryImpl>(applicationComponent, 0));
    }

    @Override
    public void injectApp(App app) {
    }

    @Override
    public dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new builder, and so a new retained component, all sharing this
      // application component.
      return new ActivityRetainedComponentBuilder(applicationComponent);
    }

    /**
     * Builds objects by id; id 0 makes a SearchRepositoryImpl from the application Context that
     * appModule supplies.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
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
          return (T) new SearchRepositoryImpl(ApplicationContextModule_ProvideContextFactory.provideContext(applicationComponent.appModule));

          // Any id other than 0 fails at once with an AssertionError that carries the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  private static final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
    private final ApplicationComponent applicationComponent;

    private ActivityRetainedComponentBuilder(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public AppActivityRetainedComponent build() {
      // Each build creates a separate retained component with its own lifecycle provider.
      return new ActivityRetainedComponent(applicationComponent);
    }
  }

  private static final class ActivityRetainedComponent extends AppActivityRetainedComponent {

    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent = this;

    /**
     * Wrapped in DoubleCheck, so getActivityRetainedLifecycle returns one cached lifecycle per
     * retained component.
     */
    private Provider<ActivityRetainedLifecycle> activityRetainedLifecycleProvider;

    private ActivityRetainedComponent(ApplicationComponent applicationComponent) {

      this.applicationComponent = applicationComponent;
      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // Provider id 0 returns the result of ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle().
      this.activityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(applicationComponent, activityRetainedComponent, 0));
    }

    @Override
    public dagger.hilt.android.internal.builders.ActivityComponentBuilder activityComponentBuilder() {
      // The activity builder receives both parents so that view-model builders it creates later
      // can reach them.
      return new ActivityComponentBuilder(applicationComponent, activityRetainedComponent);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return activityRetainedLifecycleProvider.get();
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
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
        // Only id 0 is handled; any other id throws an AssertionError.
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent;

    private Activity activity;

    private ActivityComponentBuilder(ApplicationComponent applicationComponent,
        ActivityRetainedComponent activityRetainedComponent) {
      this.applicationComponent = applicationComponent;
      this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
      // A null activity throws a NullPointerException here; build then also requires that this was
      // called.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public AppActivityComponent build() {
      // Throws an IllegalStateException when no activity was set.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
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
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(applicationComponent, activityRetainedComponent));
    }

    public Set<String> getViewModelKeys() {
      // Exactly one key, from SearchViewModelKeyModule, so only SearchViewModel is offered through
      // this factory.
      return Collections.<String>singleton(SearchViewModelKeyModule.provideKey());
    }
  }

  /**
   * Both savedStateHandle and viewModelLifecycle must be set, each with a non-null value, before
   * build.
   */
  private static final class ViewModelCBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(ApplicationComponent applicationComponent,
        ActivityRetainedComponent activityRetainedComponent) {
      this.applicationComponent = applicationComponent;
      this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public AppViewModelComponent build() {
      // Each missing requirement throws an IllegalStateException, checked in this order.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(applicationComponent, activityRetainedComponent, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * One instance per view model being created; it exposes a single-entry map that the factory uses
   * to find the SearchViewModel provider.
   */
  private static final class ViewModelCImpl extends AppViewModelComponent {

    private final ApplicationComponent applicationComponent;

    private final ActivityRetainedComponent activityRetainedComponent;

    private final ViewModelCImpl viewModelCImpl = this;

    private Provider<SearchViewModel> searchViewModelProvider;

    private ViewModelCImpl(ApplicationComponent applicationComponent,
        ActivityRetainedComponent activityRetainedComponent, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {

      this.applicationComponent = applicationComponent;
      this.activityRetainedComponent = activityRetainedComponent;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam, final ViewModelLifecycle viewModelLifecycleParam) {
      // Not wrapped in DoubleCheck, so each get on this provider builds a new SearchViewModel.
      this.searchViewModelProvider = new SwitchingProvider<SearchViewModel>(applicationComponent, activityRetainedComponent, viewModelCImpl, 0);
    }

    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      // Single entry keyed by SearchViewModel's fully qualified name. The raw cast is needed
      // because the provider is typed SearchViewModel, not ViewModel.
      return Collections.<String, Provider<ViewModel>>singletonMap("nl.brivilio.fleetselect.SearchViewModel", ((Provider) searchViewModelProvider));
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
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
          // Every SearchViewModel gets the application-wide repository, which is cached, so all
          // view models share one SearchRepositoryImpl.
          return (T) new SearchViewModel(applicationComponent.appServiceProvider.get());

          default: throw new AssertionError(id);
        }
      }
    }
  }
}
