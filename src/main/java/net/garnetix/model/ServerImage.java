/*
 * Builds a media reference from a two-item JSON array: a type string, and a nested JSON array held
 * as a string that carries the server ID, the item ID and a path.
 */
package net.garnetix.model;

import net.garnetix.http.json.JSONArray;

public class ServerImage {

    private String link;
    private long id, serverId;
    private String type;

    public ServerImage(JSONArray array, String baseUrl) {
        this.type = array.getString(0);
        JSONArray obj = new JSONArray(array.getString(1));
        this.serverId = obj.getInt(0);
        this.id = obj.getInt(1);
        // Only the type image gets the .jpg suffix, giving baseUrl + path + .jpg; other types keep
        // the bare path.
        this.link = baseUrl + obj.getString(2) + (type.equals("image") ? ".jpg" : "");
    }

    public long getServerId() {
        return serverId;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }

    public boolean isImage() {
        return type.equals("image");
    }

    /**
     * Appends the size=m query to request the medium variant.
     */
    public String getMedium() {
        return link + "?size=m";
    }
}
