package nl.brivilio.fleetselect;

/**
 * Supplies the key under which SearchViewModel is known to the view-model factory.
 */
public final class SearchViewModelKeyModule {
    public static String provideKey() {
        return ViewModelNames.getViewModelClassName();
    }
}
