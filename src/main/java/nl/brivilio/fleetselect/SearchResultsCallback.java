package nl.brivilio.fleetselect;

/**
 * Injects a SearchResultsActivity; the activity component does it once, as the activity starts.
 */
public interface SearchResultsCallback {
    void injectSearchResultsActivity(SearchResultsActivity searchResultsActivity);
}
