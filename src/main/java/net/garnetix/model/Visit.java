package net.garnetix.model;

import android.text.TextUtils;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;

/**
 * A recent visit to a company, offered for a review: company_id, name, icon and the address parts
 * city, street and house.
 */
public class Visit {

    private static final String COMMA = ", ";

    private int bsID;
    private String name;
    private String icon;
    private String fullAddress;
    /**
     * Not in the JSON; false until setWithReview is called.
     */
    private boolean withReview;

    public Visit(JSON json) {
        bsID = json.getInt("company_id");
        name = json.getString("name");
        icon = json.getString("icon");
        fullAddress = createAddress(json.getString("city"), json.getString("street"), json.getString("house"));
    }

    /**
     * Joins the parts that are present, e.g. "Москва, Тверская, 7".
     */
    private String createAddress(String... parts) {
        // Null or empty parts are dropped so no doubled or trailing commas appear: ("Москва", "",
        // "7") gives "Москва, 7".
        ArrayList<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part))
                present.add(part);
        }
        // With every part empty this gives "", never null.
        return TextUtils.join(COMMA, present);
    }

    public int getBsID() {
        return bsID;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public boolean isWithReview() {
        return withReview;
    }

    public void setWithReview(boolean withReview) {
        this.withReview = withReview;
    }
}
