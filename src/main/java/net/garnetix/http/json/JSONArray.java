package net.garnetix.http.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient view over an org.json array, read by index: an element that is missing, null or of
 * another kind reads as null or 0 instead of throwing.
 */
public class JSONArray {

    private final org.json.JSONArray array;

    /**
     * Null or text that is not a JSON array gives an empty array.
     */
    public JSONArray(String json) {
        this(parse(json));
    }

    public JSONArray(org.json.JSONArray array) {
        // A failed parse arrives here as null and becomes an empty array, so no read below needs a
        // null check.
        this.array = array == null ? new org.json.JSONArray() : array;
    }

    private static org.json.JSONArray parse(String json) {
        if (json == null) return null;
        try {
            return new org.json.JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private Object value(int index) {
        Object value = array.opt(index);
        // org.json keeps JSON null as the non-null JSONObject.NULL marker; without this mapping
        // getString would return the text "null".
        return value == JSONObject.NULL ? null : value;
    }

    public int size() {
        return array.length();
    }

    /**
     * Strings are returned as they are and other values in their JSON text form.
     */
    public String getString(int index) {
        Object value = value(index);
        return value == null ? null : value.toString();
    }

    public int getInt(int index) {
        // optInt also converts numeric strings; any other value, or an index out of range, reads
        // as 0.
        return array.optInt(index, 0);
    }

    public JSON getJSONObject(int index) {
        Object value = value(index);
        if (value instanceof JSONObject) return new JSON((JSONObject) value);
        // An element stored as string text is parsed; text that is not an object gives null, as
        // does any other kind.
        if (value instanceof String) {
            try {
                return new JSON(new JSONObject((String) value));
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public JSONArray getArray(int index) {
        Object value = value(index);
        if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) value);
        // Same for arrays: string text is parsed, and text that is not an array gives null.
        if (value instanceof String) {
            org.json.JSONArray parsed = parse((String) value);
            return parsed == null ? null : new JSONArray(parsed);
        }
        return null;
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
