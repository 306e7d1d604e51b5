package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * One personal discount ("user/discount/" answer, data.discounts[]).
 */
public class Discount {

    /**
     * The company id as numeric text; the company screen is opened with it.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("image")
    private String image;
    /**
     * The percentage, shown as "<discount>%".
     */
    @SerializedName("discount")
    private String discount;

    /**
     * Numeric text, so parse it before opening the company screen.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /**
     * The server's text as is; a JSON number is turned into text by Gson, e.g. 10 gives "10".
     */
    public String getDiscount() {
        return discount;
    }
}
