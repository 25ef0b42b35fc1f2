package nl.brivilio.json;

import org.json.JSONException;

/**
 * Thrown when a text cannot be turned into an MBJSONObject.
 */
public class MBJSONException extends JSONException {

    public MBJSONException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
