package nl.brivilio.fleetselect;

/**
 * Holds the ID of a boolean resource, not the boolean value itself.
 */
public final class R$bool {
	private R$bool() {
	}

	public static final int item_notes_scrollview_top_border = 2130968578;
}
