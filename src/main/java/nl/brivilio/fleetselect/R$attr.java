package nl.brivilio.fleetselect;

/**
 * Attribute IDs; both values reappear as elements of R$styleable.BoundedView and must stay equal
 * to them.
 */
public final class R$attr {
	private R$attr() {
	}

	public static final int bounded_height = 2130903114;

	public static final int bounded_width = 2130903115;
}
