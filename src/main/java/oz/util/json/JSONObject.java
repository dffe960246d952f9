package oz.util.json;

import java.util.Iterator;
import java.util.Map;

/**
 * A JSON object, as JSONTokener reads it.
 */
public class JSONObject {

    private final Map map;

    JSONObject(Map map) {
        this.map = map;
    }

    /**
     * The names of the object's members.
     */
    public Iterator keys() {
        return map.keySet().iterator();
    }

    /**
     * The member's value as text; a missing member is a JSONException.
     */
    public String getString(String key) throws JSONException {
        // Uses containsKey, so a member whose value is null is still found.
        if (!map.containsKey(key))
            throw new JSONException("JSONObject[" + key + "] not found.");
        Object value = map.get(key);
        // A JSON null gives the text "null"; numbers and booleans give their printed form.
        return String.valueOf(value);
    }

    public String toString() {
        return org.json.simple.JSONObject.toJSONString(map);
    }
}
