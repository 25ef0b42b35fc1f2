/*
 * An empty final class that declares no members.
 */
package nl.brivilio.fleetselect;

public final class Constants {}
