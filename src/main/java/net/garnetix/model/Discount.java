/*
 * Turns one discount record from JSON into display values. These are a percent label, a background
 * drawable chosen by the discount's size, a day-and-month end label and the owning company's id,
 * name, address and icon. Company details come either from a nested company object or from flat
 * company_ fields. Each company getter reads whichever of the two sources was filled.
 */
package net.garnetix.model;

import net.garnetix.R;
import net.garnetix.http.json.JSON;
import net.garnetix.util.DateUtil;

public class Discount {

    private int id;
    private String name;
    private String icon;
    private String entryCount;
    private int discountValue;
    private String viewed;
    private String endDate;
    private String link;
    private int image;
    private Company company;

    /**
     * Company
     */
    private int companyId;
    private String companyName;
    private String street;
    private String house;
    private String companyIcon;

    public Discount(JSON json) {
        id = json.getInt("id");
        name = json.getString("name");
        // Appends a size query to the icon URL as it was received.
        icon = json.getString("icon") + "?size=b";
        entryCount = json.getString("used_count");
        discountValue = json.getInt("discount_value");
        // Three ranges pick the background: below 30 grey, 30 to 49 yellow, 50 and above red; e.g.
        // 45 gives yellow. Together the ranges cover every int, so image is always set.
        if (discountValue < 30) {
            image = R.drawable.discount_grey;
        }

        if (discountValue >= 30 && discountValue < 50) {
            image = R.drawable.discount_yellow;
        }

        if (discountValue >= 50) {
            image = R.drawable.discount_red;
        }

        viewed = json.getString("view");
        long timeEnd = DateUtil.getMillisWithTime(json.getString("time_stop"));
        // Joins the stop time's day with a month label; the month from getMonthFromDate is lowered
        // by one before it is passed to getMonth.
        endDate = DateUtil.getDayFromDate(timeEnd) + " " + DateUtil.getMonth(DateUtil.getMonthFromDate(timeEnd) - 1);

        // A nested company object takes precedence. The flat company fields are read only when it
        // is absent, and they stay unset otherwise.
        if (json.contains("company")) {
            company = new Company(json.getJSONObject("company"), false);
        } else {
            companyId = json.getInt("company_id");
            companyIcon = json.getString("company_image");
            companyName = json.getString("company_name");
            street = json.getString("company_street");
            house = json.getString("company_house");
        }

        link = json.getString("link");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Formats the value as a percent label, e.g. 45 gives 45%.
     */
    public String getDiscountValue() {
        return this.discountValue + "%";
    }

    public String getViewedCount() {
        return this.viewed;
    }

    public int getBackgroundRes() {
        return this.image;
    }

    public String getIcon() {
        return icon;
    }

    public int getCompanyId() {
        return company == null ? companyId : company.getId();
    }

    public String getCompanyName() {
        return company == null ? companyName : company.getName();
    }

    public String getAddress() {
        // The flat fields join street and house with a comma, e.g. street Main and house 5 give
        // Main, 5.
        return company == null ? street + ", " + house : company.getAddress();
    }

    public String getCompanyIcon() {
        return company == null ? companyIcon : company.getOrigin();
    }

    public String getEntryCount() {
        return entryCount;
    }

    public String getEndDate() {
        return endDate;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getLink() {
        return link;
    }
}
