/*
 * Three logging methods with empty bodies; calling them has no effect.
 */
package nl.brivilio.fleetselect;

public class LogHelper {

    protected static void logWarning(String message) {}

    protected static void logInfo(String message) {}

    protected static void logFormatted(String logFormat, Object logData) {}

}
