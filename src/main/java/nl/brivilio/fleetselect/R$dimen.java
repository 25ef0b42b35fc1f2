package nl.brivilio.fleetselect;

/**
 * Dimension resource IDs, not sizes; the actual size is read from resources.
 */
public final class R$dimen {
	private R$dimen() {
	}

	public static final int default_font_size = 2131099736;

	public static final int increased_font_size = 2131099746;

	public static final int item_notes_new_padding = 2131099747;

	public static final int item_notes_scrollview_top_margin = 2131099748;

	public static final int photos_grid_view_padding = 2131099764;

	public static final int search_result_image_view_height = 2131099765;

	public static final int search_result_image_view_width = 2131099766;

	public static final int smaller_font_size = 2131099767;
}
