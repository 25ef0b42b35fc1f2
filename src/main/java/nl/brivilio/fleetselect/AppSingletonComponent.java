package nl.brivilio.fleetselect;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The application-level component built by DaggerAppComponent: hands out the activity-retained
 * component builder and injects App.
 */
public abstract class AppSingletonComponent implements SingletonComponent, GeneratedComponent,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    AppCallback {
}
