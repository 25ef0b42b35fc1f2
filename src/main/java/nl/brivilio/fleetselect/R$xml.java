package nl.brivilio.fleetselect;

/**
 * XML resource IDs with consecutive values.
 */
public final class R$xml {
	private R$xml() {
	}

	public static final int file_paths = 2131886080;

	public static final int global_tracker = 2131886081;
}
