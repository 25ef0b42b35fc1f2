package nl.brivilio.fleetselect;

/**
 * Color resource IDs, not color values; they must be resolved through resources before use.
 */
public final class R$color {
	/**
	 * Private so this constant holder is never instantiated.
	 */
	private R$color() {
	}

	public static final int button_dark = 2131034151;

	public static final int button_primary = 2131034154;

	public static final int button_white = 2131034155;

	public static final int colorAccent = 2131034156;

	public static final int colorBlue = 2131034157;

	public static final int colorDarkText = 2131034158;

	public static final int colorGray = 2131034159;

	public static final int colorGrayLine = 2131034160;

	public static final int colorLightGray = 2131034161;

	public static final int colorLightGray2 = 2131034162;

	public static final int colorOrange = 2131034163;

	public static final int colorPrimary = 2131034164;

	public static final int colorPrimaryDark = 2131034165;

	public static final int colorRed = 2131034166;

	public static final int ic_launcher_background = 2131034188;

	public static final int image_and_title_text = 2131034189;

	public static final int image_and_title_text_red = 2131034190;
}
