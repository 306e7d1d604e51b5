/*
 * Extends Worker for favourites lists by attaching the worker's Company. The JSON path marks both
 * the worker and its company as favourites and takes the thumbnail from the nested image object.
 * The Parcel path writes the Worker fields first and the company after, and reads them back in the
 * same order.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class FavoritesWorker extends Worker {

    private Company company;

    public FavoritesWorker(JSON json) {
        super(json);
        setFavorites(true);

        // Both the company and image objects must be present, since getString is called on the
        // image object directly.
        this.company = new Company(json.getJSONObject("company"), false);
        company.setFavorites(true);
        // Overrides the inherited thumb with the thumb from the nested image object.
        thumb = json.getJSONObject("image").getString("thumb");
    }

    public Company getCompany() {
        return company;
    }

    protected FavoritesWorker(Parcel in) {
        super(in);
        company = in.readParcelable(Company.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(company, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FavoritesWorker> CREATOR = new Parcelable.Creator<FavoritesWorker>() {
        @Override
        public FavoritesWorker createFromParcel(Parcel in) {
            return new FavoritesWorker(in);
        }

        @Override
        public FavoritesWorker[] newArray(int size) {
            return new FavoritesWorker[size];
        }
    };
}
