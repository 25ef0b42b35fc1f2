/*
 * Supplies one fixed, fully qualified class name as a string.
 */
package nl.brivilio.fleetselect;

public final class ViewModelNames {
    public static String getViewModelClassName() {
        return "nl.brivilio.fleetselect.SearchViewModel";
    }
}
