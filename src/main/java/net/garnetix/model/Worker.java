package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;

/**
 * A worker (master) of a company, read from the masters list, the master page, the company's
 * masters widget and the masters of a service.
 * <p>
 * JSON: id, name, username (display name; name when absent), category (group of the worker, the
 * lists are sorted and headed by it), post, description, services (number of services),
 * image{thumb}, popular_services[] (services, on the master page).
 */
public class Worker implements Parcelable {

    private int id;
    private String name, username, category, post, description;
    protected String thumb;
    private int services;
    /**
     * Not read from JSON; false until setFavorites, yet kept across parcelling.
     */
    private boolean favorites;
    private ArrayList<CategoryService> popularServices = new ArrayList<>();

    public Worker(JSON json) {
        id = json.getInt("id");
        name = json.getString("name");
        // Falls back to name only when the key is absent; a present key is used however it reads.
        username = json.contains("username") ? json.getString("username") : name;
        category = json.getString("category");
        post = json.getString("post");
        description = json.getString("description");
        services = json.getInt("services");

        JSON image = json.getJSONObject("image");
        // Without an image object thumb stays null.
        if (image != null) {
            thumb = image.getString("thumb");
        }

        JSONArray popular = json.getArray("popular_services");
        // Only the master page carries popular_services; elsewhere the list stays empty, never
        // null.
        if (popular != null) {
            for (int i = 0; i < popular.size(); i++) {
                popularServices.add(new CategoryService(popular.getJSONObject(i)));
            }
        }
    }

    /**
     * The master page answer carries the worker without its id, so the id it was asked for is
     * kept.
     */
    public Worker(JSON json, int id) {
        this(json);
        // Set after this(json) so it overrides whatever id json gave.
        this.id = id;
    }

    /**
     * The read order must match writeToParcel.
     */
    protected Worker(Parcel in) {
        id = in.readInt();
        name = in.readString();
        username = in.readString();
        category = in.readString();
        post = in.readString();
        description = in.readString();
        thumb = in.readString();
        services = in.readInt();
        favorites = in.readByte() != 0;
        // Paired with writeTypedList in writeToParcel; both must stay last or move together.
        popularServices = in.createTypedArrayList(CategoryService.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(category);
        dest.writeString(post);
        dest.writeString(description);
        dest.writeString(thumb);
        dest.writeInt(services);
        // Boolean as a byte; the reader treats any nonzero byte as true.
        dest.writeByte(favorites ? (byte) 1 : (byte) 0);
        dest.writeTypedList(popularServices);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Worker> CREATOR = new Creator<Worker>() {
        @Override
        public Worker createFromParcel(Parcel in) {
            return new Worker(in);
        }

        @Override
        public Worker[] newArray(int size) {
            return new Worker[size];
        }
    };

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getCategory() {
        return category;
    }

    public String getPost() {
        return post;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDescription() {
        // Whitespace-only text counts as no description.
        return description != null && !description.trim().isEmpty();
    }

    public String getThumb() {
        return thumb;
    }

    public int getServices() {
        return services;
    }

    public ArrayList<CategoryService> getPopularServices() {
        // The live list, not a copy; changes reach this worker and what it parcels.
        return popularServices;
    }

    public void setFavorites(boolean favorites) {
        this.favorites = favorites;
    }
}
