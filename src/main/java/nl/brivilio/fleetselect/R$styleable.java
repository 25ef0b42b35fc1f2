package nl.brivilio.fleetselect;

/**
 * Index tables for reading styled attributes.
 */
public final class R$styleable {
	private R$styleable() {
	}

	/**
	 * Order matters: element 0 equals R$attr.bounded_height and element 1 equals
	 * R$attr.bounded_width, matching the index constants below.
	 */
	public static final int[] BoundedView = new int[] {
			2130903114,
			2130903115 };

	/**
	 * This is a position in BoundedView, not an attribute ID; it must track the array order.
	 */
	public static final int BoundedView_bounded_height = 0;

	public static final int BoundedView_bounded_width = 1;
}
