package net.garnetix.http.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lenient view over an org.json object: a missing key or a JSON null reads as null, 0 or false
 * instead of throwing, so callers check contains() or null only where a key may be absent.
 * Child objects are views over the same data, so a setString on them shows in toString().
 */
public class JSON {

    private final JSONObject object;

    /**
     * Null or text that is not a JSON object gives an empty object.
     */
    public JSON(String json) {
        this(parse(json));
    }

    public JSON(JSONObject object) {
        // A null object becomes an empty one, so every getter works without a null check.
        this.object = object == null ? new JSONObject() : object;
    }

    private static JSONObject parse(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Bad text gives null, which the constructor turns into an empty object; parse errors
            // never reach the caller.
            return null;
        }
    }

    /**
     * The raw value, or null for a missing key and for a JSON null.
     */
    private Object value(String key) {
        Object value = object.opt(key);
        // opt returns JSONObject.NULL for a JSON null, which is a non-null object, so it is mapped
        // to null here.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * True when the key is present with a value other than JSON null.
     */
    public boolean contains(String key) {
        return value(key) != null;
    }

    /**
     * Strings are returned as they are and other values in their JSON text form, e.g. 1 gives "1".
     */
    public String getString(String key) {
        Object value = value(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        // optInt converts values: "12" gives 12, 3.9 gives 3, and a missing key, a JSON null or
        // non-numeric text give 0.
        return object.optInt(key, 0);
    }

    public long getLong(String key) {
        // Same conversion as getInt, with 0 for missing or non-numeric values.
        return object.optLong(key, 0);
    }

    public float getFloat(String key) {
        // Narrowed to float, so about 7 significant digits remain: 123456789 reads as 123456792.
        return (float) object.optDouble(key, 0);
    }

    /**
     * true, "true", "1" and any non-zero number read as true; everything else as false.
     */
    public boolean getBoolean(String key) {
        Object value = value(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        // "TRUE" counts as true, but "yes" and "01" count as false.
        if (value instanceof String) return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        return false;
    }

    /**
     * The child object, or null when it is missing or not an object. A string holding a JSON
     * object (e.g. the "{}" set for an empty login answer) is parsed into a detached copy.
     */
    public JSON getJSONObject(String key) {
        Object value = value(key);
        if (value instanceof JSONObject) return new JSON((JSONObject) value);
        if (value instanceof String) {
            JSONObject parsed = parse((String) value);
            return parsed == null ? null : new JSON(parsed);
        }
        return null;
    }

    /**
     * The child array, or null when it is missing or not an array; a string holding a JSON array
     * is parsed.
     */
    public JSONArray getArray(String key) {
        Object value = value(key);
        // The package's own JSONArray wraps the org.json one, hence the full name for the org.json
        // type.
        if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) value);
        if (value instanceof String) {
            try {
                return new JSONArray(new org.json.JSONArray((String) value));
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public void setString(String key, String value) {
        try {
            // org.json removes the key when the value is null, so setString(key, null) makes
            // contains false.
            object.put(key, value);
        } catch (JSONException e) {
            // put throws only for a null key; the error is printed and the object is left
            // unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Keys in the order the object holds them (the order of the server's text).
     */
    public ArrayList<String> keys() {
        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    public int size() {
        // Counts keys that hold a JSON null as well, unlike contains().
        return object.length();
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
