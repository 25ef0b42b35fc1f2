/*
 * Single-method callback that receives a boolean outcome through onResult.
 */
package nl.brivilio.fleetselect;

public interface ResultCallback {
    void onResult(boolean success);
}
