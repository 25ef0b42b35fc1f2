package nl.brivilio.fleetselect;

/**
 * Mipmap resource IDs with consecutive values.
 */
public final class R$mipmap {
	private R$mipmap() {
	}

	public static final int ic_launcher = 2131558400;

	public static final int ic_launcher_foreground = 2131558401;

	public static final int ic_launcher_round = 2131558402;
}
