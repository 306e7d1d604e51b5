package net.garnetix.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the company info call. The company is kept as the raw JSON object, because it is
 * written back to text and read by model.Company, which needs every key the server sent.
 */
public class CompanyInfoResponse {

    /**
     * Null when the answer has no "data"; a typed class here would drop keys model.Company reads.
     */
    @SerializedName("data")
    private JsonObject data;

    public JsonObject getData() {
        return data;
    }
}
