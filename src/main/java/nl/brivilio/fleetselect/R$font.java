package nl.brivilio.fleetselect;

/**
 * Font resource IDs with consecutive values in name order.
 */
public final class R$font {
	private R$font() {
	}

	public static final int extra_bold_font = 2131230720;

	public static final int main_font = 2131230721;

	public static final int roboto_bold = 2131230722;

	public static final int roboto_italic = 2131230723;

	public static final int roboto_light = 2131230724;

	public static final int roboto_light_italic = 2131230725;

	public static final int roboto_regular = 2131230726;
}
