package net.garnetix.model;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;

/**
 * One worker's free times on a day (an item of the times list answer): id, name, image{thumb},
 * service (the entry's service with this worker's price and length) and worktime, the lists of
 * free start times ("HH:mm"), one list per free interval.
 */
public class WorkerTime {

    private final int workerID;
    private final String workerName;
    /**
     * Not final because it stays null when the answer has no image object.
     */
    private String image;
    private final Service service;
    private final JSONArray availableTime;

    public WorkerTime(JSON json) {
        workerID = json.getInt("id");
        workerName = json.getString("name");
        JSON imageJson = json.getJSONObject("image");
        if (imageJson != null) {
            image = imageJson.getString("thumb");
        }
        service = new Service(json.getJSONObject("service"));
        // Kept as raw JSON: each element is itself an array of "HH:mm" strings for one free
        // interval.
        availableTime = json.getArray("worktime");
    }

    public int getWorkerID() {
        return workerID;
    }

    public String getWorkerName() {
        return workerName;
    }

    public String getImage() {
        return image;
    }

    public Service getService() {
        return service;
    }

    /**
     * Read interval i with getArray(i), then getString on its items.
     */
    public JSONArray getAvailableTime() {
        return availableTime;
    }
}
