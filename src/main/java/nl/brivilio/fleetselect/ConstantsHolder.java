/*
 * Declares an empty final class with no members.
 */
package nl.brivilio.fleetselect;

public final class ConstantsHolder {
}
