package nl.brivilio.fleetselect;

/**
 * Receives the search results activity once its results are ready.
 */
public interface SearchResultsCallback {
    void onResultsReady(SearchResultsActivity searchResultsActivity);
}
