package nl.brivilio.fleetselect;

/**
 * Style resource IDs; AppTheme and each AppV2x variant are distinct values.
 */
public final class R$style {
	private R$style() {
	}

	public static final int AppTheme = 2131755013;

	public static final int AppV23Theme = 2131755014;

	public static final int AppV26Theme = 2131755015;

	public static final int AppV27Theme = 2131755016;

	public static final int DialogTheme = 2131755173;

	public static final int MBCleanBtn = 2131755177;

	public static final int MainAppTheme = 2131755178;

	public static final int defaultBtn = 2131755374;

	public static final int gebruikVlak = 2131755375;

	public static final int menuBar = 2131755376;

	public static final int tabBar = 2131755377;
}
