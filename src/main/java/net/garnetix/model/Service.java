/*
 * Describes one bookable service: a name, a duration in minutes, a regular cost and a discounted
 * price, a discount percentage and the worker IDs that offer it. When given a non-empty category,
 * it instead acts as a header row in a list. Instances come from server JSON, from a copy of
 * another Service, or from a Parcel. The copy keeps the pricing and timing but not the category or
 * the worker IDs. Display helpers format the price and the duration, and pick a color resource by
 * discount level.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.http.json.JSON;
import net.garnetix.util.FormatUtils;

public class Service implements Parcelable {

    /**
     * An empty category marks a normal service; any other value turns the object into a header, as
     * isHeader checks.
     */
    private String name, category = "";
    private int time, bID, serviceID;
    private float cost, discountCost;
    private int discount;
    private boolean floating, hasDiscount;
    private ArrayList<String> workerIDs;

    public Service() {

    }

    public Service(String category) {
        this.category = category;
    }

    public Service(Service service) {
        this.name = service.getName();
        this.serviceID = service.getID();
        this.floating = service.isFloating();
        this.time = service.getTime();
        this.cost = service.getCost();

        this.discount = service.getDiscount();
        this.discountCost = service.getDiscountCost();
        this.hasDiscount = service.hasDiscount();
    }

    public Service(JSON object) {
        // The name is read from title when the object has no name key.
        if (!object.contains("name"))
            name = object.getString("title");
        else
            name = object.getString("name");

        discount = object.getInt("discount");
        // price fills discountCost, while cost is read separately from cost as an integer.
        discountCost = object.getFloat("price");
        floating = object.getString("floating").equals("1");

        time = object.getInt("time");
        cost = object.getInt("cost");
        serviceID = object.getInt("id");

        // A discount applies when a percentage is given or when a positive price differs from the
        // cost: cost 1000, price 800 and discount 0 still set hasDiscount.
        if (discount > 0 || (discountCost > 0 && discountCost != cost)) {
            hasDiscount = true;
        }
    }

    public boolean isHeader() {
        return !"".equals(category);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTime() {
        return time;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getID() {
        return serviceID;
    }

    public String getPrice() {
        return FormatUtils.getMoneyValue(cost);
    }

    public int getColor() {
        // Maps the discount percentage to a color resource: below 30 gives level 1, 30 to 49 gives
        // level 2, and 50 or above gives level 3.
        if (discount < 30)
            return R.color.discount_level_1;
        else if (discount >= 30 && discount < 50)
            return R.color.discount_level_2;
        else if (discount >= 50)
            return R.color.discount_level_3;

        return R.color.discount_level_1;
    }

    public String getDiscountPrice() {
        return FormatUtils.getMoneyValue(discountCost);
    }

    public float getCost() {
        return cost;
    }

    public int getDiscount() {
        return discount;
    }

    public float getDiscountCost() {
        return discountCost;
    }

    public boolean hasDiscount() {
        return hasDiscount;
    }

    public boolean isFloating() {
        return floating;
    }

    /**
     * Minutes to "h:mm": 120 gives "2:00", and 65 gives "1:05" because the minute value is
     * padded to two digits.
     */
    public String getTimeString() {
        int hours = time / 60;
        int minutes = time - hours * 60;

        String timeString = hours + "";
        timeString += ":";
        timeString += minutes < 10 ? "0" + minutes : minutes;
        return timeString;
    }

    public ArrayList<String> getWorkerIDs() {
        return workerIDs;
    }

    public void setWorkerIDs(ArrayList<String> workerIDs) {
        this.workerIDs = workerIDs;
    }

    public void setId(int serviceID) {
        this.serviceID = serviceID;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match Service(Parcel) exactly, including bID and the worker ID list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.category);
        dest.writeInt(this.bID);
        dest.writeInt(this.serviceID);
        dest.writeInt(this.time);
        dest.writeFloat(this.cost);
        dest.writeByte(this.floating ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.workerIDs);
        dest.writeFloat(this.discountCost);
        dest.writeInt(this.discount);
        dest.writeByte(this.hasDiscount ? (byte) 1 : (byte) 0);
    }

    protected Service(Parcel in) {
        this.name = in.readString();
        this.category = in.readString();
        this.bID = in.readInt();
        this.serviceID = in.readInt();
        this.time = in.readInt();
        this.cost = in.readFloat();
        this.floating = in.readByte() != 0;
        this.workerIDs = in.createStringArrayList();
        this.discountCost = in.readFloat();
        this.discount = in.readInt();
        this.hasDiscount = in.readByte() != 0;
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel source) {
            return new Service(source);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * Sets the discounted price, not the regular cost.
     */
    public void setPrice(float price) {
        this.discountCost = price;
    }
}
