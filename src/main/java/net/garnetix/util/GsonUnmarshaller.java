package net.garnetix.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Reads JSON text into a Gson model class, with the same field naming as the Retrofit converter.
 * Empty text gives null; malformed text throws com.google.gson.JsonSyntaxException.
 */
public final class GsonUnmarshaller {

    /**
     * Must keep the naming policy of GsonMarshaller, or the names it writes would not read back
     * into their fields.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private GsonUnmarshaller() {
    }

    public static <T> T unmarshal(Class<T> type, String json) {
        return GSON.fromJson(json, type);
    }
}
