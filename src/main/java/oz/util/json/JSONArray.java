package oz.util.json;

import java.util.List;

/**
 * A JSON array, parsed from its text.
 */
public class JSONArray {

    private final List list;

    public JSONArray(String source) throws JSONException {
        Object value = new JSONTokener(source).nextValue();
        if (!(value instanceof JSONArray))
            throw new JSONException("A JSONArray text must start with '['");
        // Shares the parsed list instead of copying it; the temporary JSONArray is then dropped.
        this.list = ((JSONArray) value).list;
    }

    JSONArray(List list) {
        this.list = list;
    }

    public int length() {
        return list.size();
    }

    /**
     * The element at index: a JSONObject, a JSONArray, a String, a Number or a Boolean.
     */
    public Object get(int index) throws JSONException {
        if (index < 0 || index >= list.size())
            throw new JSONException("JSONArray[" + index + "] not found.");
        Object value = list.get(index);
        // A JSON null element is reported as missing, the same as an index out of range.
        if (value == null)
            throw new JSONException("JSONArray[" + index + "] not found.");
        // Nested maps and lists come back wrapped, with a new wrapper on each call.
        return JSONTokener.wrap(value);
    }

    public String toString() {
        return org.json.simple.JSONArray.toJSONString(list);
    }
}
