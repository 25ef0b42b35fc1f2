package nl.brivilio.fleetselect;

/**
 * Animation resource IDs. Each value is a compile-time constant, so classes using it keep the
 * number they were compiled with.
 */
public final class R$anim {
	/**
	 * Private so this constant holder is never instantiated.
	 */
	private R$anim() {
	}

	public static final int fade_in = 2130771992;

	public static final int fade_out = 2130771993;

	public static final int hold = 2130771995;

	public static final int slide_in = 2130771996;

	public static final int slide_in_from_bottom = 2130771997;

	public static final int slide_in_from_right = 2130771998;

	public static final int slide_out = 2130771999;

	public static final int slide_out_to_bottom = 2130772000;

	public static final int slide_out_to_right = 2130772001;
}
