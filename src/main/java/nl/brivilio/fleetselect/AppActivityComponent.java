package nl.brivilio.fleetselect;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The per-activity component: injects the two search activities and supplies the view-model
 * factory.
 */
public abstract class AppActivityComponent implements ActivityComponent, GeneratedComponent,
    DefaultViewModelFactories.ActivityEntryPoint,
    SearchFieldsCallback,
    SearchResultsCallback {
}
