package nl.brivilio.fleetselect;

import java.util.Hashtable;
import java.util.Map;

/**
 * A list row made of a set of values and the key of the value it shows.
 */
public class KeyValueItem {

    private final Hashtable<String, String> values;
    private final String key;

    public KeyValueItem(Hashtable<String, String> values, String displayKey) {
        this.values = values;
        this.key = displayKey;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * The key whose value the row shows.
     */
    public String getKey() {
        return key;
    }
}
