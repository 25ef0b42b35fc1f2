/*
 * Callback for ObservableScrollView scrolls, giving new and previous offsets.
 */
package nl.brivilio.fleetselect;

public interface ScrollViewListener {

	void onScrollChanged(ObservableScrollView scrollView, 

			int x, int y, int oldx, int oldy);
}
