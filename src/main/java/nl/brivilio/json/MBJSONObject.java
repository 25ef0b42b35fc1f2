package nl.brivilio.json;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JSONObject whose nested objects come back as MBJSONObject, as the SOAP replies are read.
 */
public class MBJSONObject extends JSONObject {

    public MBJSONObject() {
        super();
    }

    public MBJSONObject(Map<String, String> values) {
        super(values);
    }

    /**
     * Returns the value for the key when it is an MBJSONObject, else null.
     */
    @Override
    public MBJSONObject optJSONObject(String name) {
        Object value = opt(name);
        return value instanceof MBJSONObject ? (MBJSONObject) value : null;
    }
}
