/*
 * Declares an empty final class with no members, state or behaviour.
 */
package nl.brivilio.fleetselect;

public final class Markers {}
