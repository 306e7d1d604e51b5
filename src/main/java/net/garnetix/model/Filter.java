/*
 * Holds the search filter a user builds: service types, features, districts, metros, cost range,
 * sort order, city and last known coordinates. It is a Parcelable so it can pass between Android
 * components. The no-argument constructor and toDefaultInstanceState fill defaults from stored
 * preferences and the current location state. isFilterChanged compares the fields against those
 * same defaults. writeToParcel and the Parcel constructor must keep one field order, because
 * values are read back by position.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.PermissionUtils;

public class Filter implements Parcelable {
    private boolean workerChecked;

    private boolean beautyShopChecked;

    /**
     * Lists passed to setters are stored by reference, not copied, so later changes the caller
     * makes to them show up here.
     */
    private ArrayList<Feature> features = new ArrayList<>();

    private ArrayList<SimpleItem> checkedServices = new ArrayList<>();

    private int minCost;
    /**
     * The default range is 0 to 10000, and isFilterChanged treats any other bound as a user
     * change.
     */
    private int maxCost;
    private ArrayList<SimpleItem> districts = new ArrayList<>();

    private float lat;
    private float lng;

    private ArrayList<SimpleItem> metros = new ArrayList<>();

    private String sortType;
    private SimpleItem city;
    /**
     * Neither reset by toDefaultInstanceState nor checked by isFilterChanged, so its content
     * survives a reset.
     */
    private ArrayList<Feature> allFeatures = new ArrayList<>();


    public Filter() {
        toDefaultInstanceState();
    }

    /**
     * This constructor skips toDefaultInstanceState, so the lists start as the empty ones from the
     * field initializers and readTypedList fills them in place. Each read must mirror
     * writeToParcel's order, or later fields receive the wrong values.
     */
    protected Filter(Parcel in) {
        in.readTypedList(checkedServices, SimpleItem.CREATOR);
        in.readTypedList(features, Feature.CREATOR);
        in.readTypedList(districts, SimpleItem.CREATOR);
        // Booleans travel as a byte, 1 for true and 0 for false.
        workerChecked = in.readByte() != 0;
        beautyShopChecked = in.readByte() != 0;
        minCost = in.readInt();
        maxCost = in.readInt();
        lat = in.readFloat();
        lng = in.readFloat();
        in.readTypedList(metros, SimpleItem.CREATOR);
        sortType = in.readString();
        city = in.readParcelable(SimpleItem.class.getClassLoader());
        in.readTypedList(allFeatures, Feature.CREATOR);
    }

    public void clearDistricts() {
        districts.clear();
    }

    public void clearMetros() {
        metros.clear();
    }


    /**
     * Resets every user choice except allFeatures. Lists are replaced with new objects rather than
     * cleared, so a list taken earlier from a getter keeps its old items.
     */
    public void toDefaultInstanceState() {
        // Distance sorting is used only when location permission is granted and device location is
        // on; otherwise the sort is "popular".
        sortType = PermissionUtils.isLocationGranted() && Garnetix.isLocationEnabled() ?"distance" : "popular";  //инициализируем изначальный тип сортировки

        city = Preferences.getInstance().getCity();
        minCost = 0;


        maxCost = 10000;
        features = new ArrayList<>();
        checkedServices = new ArrayList<>();
        districts = new ArrayList<>();
        metros = new ArrayList<>();
        beautyShopChecked = true;
        workerChecked = true;

        city = Preferences.getInstance().getCity();
        // Cast to float because lat and lng are stored and parceled as floats.
        lat = (float) Preferences.getInstance().getLastLat();
        lng = (float) Preferences.getInstance().getLastLng();

    }


    /**
     * Returns true as soon as any field differs from its toDefaultInstanceState value: a non-empty
     * list, a cost bound other than 0 or 10000, or an unchecked type. Sort type, city, coordinates
     * and allFeatures are not compared, so changing only the sort still gives false. Example:
     * minCost 0 and maxCost 5000 with everything else at default gives true.
     */
    public boolean isFilterChanged() {
        if (!features.isEmpty()) {
            return true;
        }

        if (!metros.isEmpty()) {
            return true;
        }

        if (!districts.isEmpty()) {
            return true;
        }

        if (!checkedServices.isEmpty()) {
            return true;
        }

        if (minCost != 0 || maxCost != 10000) {
            return true;
        }
        if (!workerChecked || !beautyShopChecked) {
            return true;
        }

        return false;
    }


    public void setCheckedServices(ArrayList<SimpleItem> checkedServices) {
        this.checkedServices = checkedServices;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public ArrayList<Feature> getAllFeatures() {
        return allFeatures;
    }

    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
    }

    /**
     * True only when both worker and beauty shop are selected, which is the default state.
     */
    public boolean isAllChecked() {
        return workerChecked && beautyShopChecked;
    }

    public boolean isWorkerChecked() {
        return workerChecked;
    }

    public void setWorkerChecked(boolean workerChecked) {
        this.workerChecked = workerChecked;
    }

    public boolean isBeautyShopChecked() {
        return beautyShopChecked;
    }

    public void setBeautyShopChecked(boolean beautyShopChecked) {
        this.beautyShopChecked = beautyShopChecked;
    }

    public int getMinCost() {
        return minCost;
    }

    public void setMinCost(int minCost) {
        this.minCost = minCost;
    }

    public int getMaxCost() {
        return maxCost;
    }

    public void setMaxCost(int maxCost) {
        this.maxCost = maxCost;
    }

    public ArrayList<SimpleItem> getDistricts() {
        return districts;
    }

    public void setDistricts(ArrayList<SimpleItem> districts) {
        this.districts = districts;
    }

    public ArrayList<SimpleItem> getCheckedServices() {
        return checkedServices;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public ArrayList<SimpleItem> getMetros() {
        return metros;
    }

    public void setMetros(ArrayList<SimpleItem> metros) {
        this.metros = metros;
    }

    public String getSortType() {
        return sortType;
    }

    /**
     * The comparison ignores case, so "Distance" also counts; sortType must be non-null here.
     */
    public boolean isDistance() {
        return sortType.equalsIgnoreCase("distance");
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(checkedServices);
        dest.writeTypedList(features);
        dest.writeTypedList(districts);
        dest.writeByte((byte) (workerChecked ? 1 : 0));
        dest.writeByte((byte) (beautyShopChecked ? 1 : 0));
        dest.writeInt(minCost);
        dest.writeInt(maxCost);
        dest.writeFloat(lat);
        dest.writeFloat(lng);
        dest.writeTypedList(metros);
        dest.writeString(sortType);
        dest.writeParcelable(city, flags);
        dest.writeTypedList(allFeatures);
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    public SimpleItem getCity() {
        return city;
    }

    public void setCity(SimpleItem city) {
        this.city = city;
    }

}
