package nl.brivilio.fleetselect;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The per-view-model component: maps view-model class names to their providers.
 */
public abstract class AppViewModelComponent implements ViewModelComponent, GeneratedComponent,
    HiltViewModelFactory.ViewModelFactoriesEntryPoint {
}
