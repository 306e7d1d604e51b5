/*
 * Represents one gallery example item: its favourite count and state, its insertion time, the
 * worker and company it belongs to, and the image URLs and address shown with it. It is filled
 * from a JSON response and moved between components as a Parcel. setFavorite and addCount change
 * the flag and the count independently; neither one updates the other.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;
import net.garnetix.util.DateUtil;

public class Example implements Parcelable {

    private int id;
    private int favoritesCount;
    private long insertDate;
    private int workerId;
    private String workerName;
    private boolean worker;

    private boolean favorite;
    private int companyId;
    private String companyName;

    private String workerIcon;
    private String companyIcon;
    private String galleryItem;
    private String address;

    public Example(JSON json) {
        id = json.getInt("id");

        favoritesCount = json.getInt("favorites_count");
        // DateUtil.getMillisWithTime turns the insert string into epoch milliseconds.
        insertDate = DateUtil.getMillisWithTime(json.getString("insert"));
        workerId = json.getInt("master_id");
        workerName = json.getString("master");
        // is_master fills the worker flag and infav fills favorite.
        worker = json.getBoolean("is_master");
        favorite = json.getBoolean("infav");

        workerIcon = json.getString("master_image");
        // The image key fills companyIcon, while gallery_image fills galleryItem.
        companyIcon = json.getString("image");
        galleryItem = json.getString("gallery_image");
        address = json.getString("address");

        companyId = json.getInt("company_id");
        companyName = json.getString("company");
    }

    /**
     * The order differs from the field declarations but matches writeToParcel exactly: the ints
     * and the long, then the company name, then the two flags as bytes, then the five strings.
     */
    protected Example(Parcel in) {
        id = in.readInt();
        favoritesCount = in.readInt();
        insertDate = in.readLong();
        workerId = in.readInt();
        companyId = in.readInt();
        companyName = in.readString();
        worker = in.readByte() != 0;
        favorite = in.readByte() != 0;
        workerIcon = in.readString();
        workerName = in.readString();
        companyIcon = in.readString();
        galleryItem = in.readString();
        address = in.readString();
    }

    public int getId() {
        return id;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public long getInsertDate() {
        return insertDate;
    }

    public int getWorkerId() {
        return workerId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isWorker() {
        return worker;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getWorkerIcon() {
        return workerIcon;
    }

    public String getWorkerName() {
        return workerName;
    }

    public String getCompanyIcon() {
        return companyIcon;
    }

    public String getGalleryItem() {
        return galleryItem;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(favoritesCount);
        dest.writeLong(insertDate);
        dest.writeInt(workerId);
        dest.writeInt(companyId);
        dest.writeString(companyName);
        // Each boolean goes out as a single byte, 1 or 0, and reads back as true for any non-zero
        // byte.
        dest.writeByte((byte) (worker ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(workerIcon);
        dest.writeString(workerName);
        dest.writeString(companyIcon);
        dest.writeString(galleryItem);
        dest.writeString(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }

    /**
     * Adds a signed delta, e.g. 10 with -1 gives 9; the favorite flag is not touched.
     */
    public void addCount(int count) {
        this.favoritesCount += count;
    }

    public static final Creator<Example> CREATOR = new Creator<Example>() {
        @Override
        public Example createFromParcel(Parcel in) {
            return new Example(in);
        }

        @Override
        public Example[] newArray(int size) {
            return new Example[size];
        }
    };
}
