package nl.brivilio.fleetselect;

/**
 * Single-method callback that receives a SearchFieldsActivity.
 */
public interface SearchFieldsCallback {
	public void accept(SearchFieldsActivity activity);
}
