/*
 * Single-method callback that receives one string value through onValue.
 */
package nl.brivilio.fleetselect;

public interface ValueCallback {
    void onValue(String value);
}
