package nl.brivilio.fleetselect;

/**
 * Injects a SearchFieldsActivity; the activity component does it once, as the activity starts.
 */
public interface SearchFieldsCallback {
	public void injectSearchFieldsActivity(SearchFieldsActivity activity);
}
