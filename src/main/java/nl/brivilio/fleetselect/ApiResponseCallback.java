/*
 * The one method that FleetApi calls with a result map whose status is always a String.
 */
package nl.brivilio.fleetselect;

import java.util.HashMap;

/**
 * Receives the result map of a request together with the caller's request code.
 */
public interface ApiResponseCallback {
    void onResponse(HashMap<String, Object> result, int requestCode);
}
