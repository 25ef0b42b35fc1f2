package nl.brivilio.json;

import org.json.JSONArray;

/**
 * A JSONArray whose objects come back as MBJSONObject; holds repeated sibling elements.
 */
public class MBJSONArray extends JSONArray {

    public MBJSONArray() {
        super();
    }

    /**
     * Returns the value at the index when it is an MBJSONObject, else null.
     */
    @Override
    public MBJSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof MBJSONObject ? (MBJSONObject) value : null;
    }
}
