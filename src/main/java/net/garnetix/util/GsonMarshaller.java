package net.garnetix.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Writes Gson model objects to JSON text, with the same field naming as the Retrofit converter, so
 * a response written here reads back the same way. Null fields are left out.
 */
public final class GsonMarshaller {

    /**
     * Gson instances are thread-safe, so one serves every call. Field firstName is written as
     * first_name.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private GsonMarshaller() {
    }

    public static String marshal(Object object) {
        return GSON.toJson(object);
    }
}
