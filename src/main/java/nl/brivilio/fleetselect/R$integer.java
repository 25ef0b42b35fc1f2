package nl.brivilio.fleetselect;

/**
 * Integer resource ID; the integer itself is read from resources, not stored here.
 */
public final class R$integer {
	private R$integer() {
	}

	public static final int photos_grid_view_columns = 2131361797;
}
