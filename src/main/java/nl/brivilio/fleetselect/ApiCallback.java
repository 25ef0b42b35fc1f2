/*
 * Declares a callback receiving a FieldPickerHandler and a string value.
 */
package nl.brivilio.fleetselect;

public interface ApiCallback {
    public void onResult(FieldPickerHandler detailFieldHolder, String value);
}
