package oz.util.json;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads the JSON value that a text holds; the parsing is json-simple's.
 */
public class JSONTokener {

    private final String source;

    public JSONTokener(String source) {
        this.source = source;
    }

    /**
     * The value of the text: a JSONObject, a JSONArray, a String, a Number, a Boolean or null.
     */
    public Object nextValue() throws JSONException {
        try {
            // Parses the whole text at once; the JSON text "null" gives null.
            return wrap(new JSONParser().parse(source));
        } catch (ParseException e) {
            // Keeps json-simple's description of the error.
            throw new JSONException(e.toString());
        }
    }

    /**
     * Wraps only this level; deeper values are wrapped when JSONArray.get reads them.
     */
    static Object wrap(Object value) {
        if (value instanceof org.json.simple.JSONObject)
            return new JSONObject((java.util.Map) value);
        if (value instanceof org.json.simple.JSONArray)
            return new JSONArray((java.util.List) value);
        return value;
    }
}
