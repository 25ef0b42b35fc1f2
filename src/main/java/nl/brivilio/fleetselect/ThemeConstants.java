/*
 * Declares an empty final class; it defines no members or constants.
 */
package nl.brivilio.fleetselect;

public final class ThemeConstants {}
