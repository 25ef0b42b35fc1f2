/*
 * A single callback that takes the changed car as a JSON object.
 */
package nl.brivilio.fleetselect;

import org.json.JSONObject;

/**
 * Told when a car changed (after a bid), so the screen can redraw its row.
 */
public interface CarDetailListener {
    void onCarUpdated(JSONObject car);
}
