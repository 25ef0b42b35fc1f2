package nl.brivilio.fleetselect;

/**
 * Told by SortFragment which sort key the user chose.
 */
public interface SortListener {
    void onSortChanged(String sortKey);
}
