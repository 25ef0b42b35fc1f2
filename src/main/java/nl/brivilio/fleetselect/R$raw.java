package nl.brivilio.fleetselect;

/**
 * Raw resource IDs; each license_ entry names a separate raw resource.
 */
public final class R$raw {
	private R$raw() {
	}

	public static final int license_coil = 2131623937;

	public static final int license_hawk = 2131623938;

	public static final int license_iconify = 2131623939;

	public static final int license_st_falcon_image_viewer = 2131623940;

	public static final int license_zxing = 2131623941;
}
