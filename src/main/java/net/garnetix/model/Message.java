/*
 * Models one chat message, created either locally when the user sends text or from a server JSON
 * object, and parceled for passing between Android components. Both paths take sender data from
 * Preferences. A local message uses the current user's id and name. A parsed message compares its
 * user_id with the stored id to set fromMe. Attachments are kept as ServerImage objects in images,
 * which getImages and getFiles both return.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.DateUtil;

public class Message implements Parcelable {

    private boolean emoji;
    private int id;
    private int userId;
    private long headerID;
    private String text;
    private long added;
    private String status;
    private boolean fromMe;
    private String userName;
    private int readCount;
    private boolean seen;
    private ArrayList<ServerImage> images;
    private boolean error;
    private boolean out;


    /**
     * Builds an outgoing message from the current user, timestamped now and marked active and out.
     * headerID is derived from that timestamp through DateUtil.
     */
    public Message(int id, String text) {
        this.text = "";
        this.images = new ArrayList<>();
        this.id = id;
        this.text = text;
        this.added =  System.currentTimeMillis();
        this.userId = Preferences.getInstance().getUserId();
        this.status = "active";
        this.out = true;
        this.fromMe = true;
        this.userName = Preferences.getInstance().getUserName();
        this.headerID = DateUtil.getMillis(DateUtil.createDate(this.added));
    }

    /**
     * Reads fields in the order writeToParcel writes them; booleans come back from single bytes.
     */
    protected Message(Parcel in) {
        this.text = "";
        this.images = new ArrayList<>();
        id = in.readInt();
        userId = in.readInt();
        readCount = in.readInt();
        text = in.readString();
        status = in.readString();
        added = in.readLong();
        fromMe = in.readByte() != 0;
        seen = in.readByte() != 0;
        emoji = in.readByte() != 0;
        userName = in.readString();
    }

    public Message(JSON jsonObject) {
        this.text = "";
        this.images = new ArrayList<>();
        this.id = jsonObject.getInt("id");
        this.userId = jsonObject.getInt("user_id");
        this.userName = jsonObject.getString("user_name");
        this.readCount = jsonObject.getInt("read");
        this.status = jsonObject.getString("status");
        this.text = jsonObject.getString("text");
        // A missing text becomes "", so text is non-null right after parsing.
        if (text == null) {
            text = "";
        }
        // The server address of the stored user is passed to each ServerImage built below.
        String server = Preferences.getInstance().getUser().getServer();


        if (jsonObject.contains("joining")) {

            // Each entry of "joining" is itself a string holding a JSON array, so it is parsed
            // again with new JSONArray before becoming a ServerImage.
            JSONArray files = jsonObject.getArray("joining");
            for (int i = 0; i < files.size(); i++) {
                String fileJson = files.getString(i);
                ServerImage fileString = new ServerImage(new JSONArray(fileJson), server);
                images.add(fileString);
            }
        }

        this.emoji = jsonObject.getBoolean("emoji");
        this.out = jsonObject.getBoolean("out");
        this.seen = jsonObject.getBoolean("seen");
        // The server date is in seconds; multiplying by 1000 gives milliseconds, e.g. 1500 becomes
        // 1500000.
        this.added = jsonObject.getLong("date") * 1000;
        this.headerID = DateUtil.getMillis(DateUtil.createDate(this.added));
        this.fromMe = Preferences.getInstance().getUserId() == this.userId;
    }


    /**
     * True when at least one attachment has a type other than "image". With no attachments, or
     * only images, it returns false.
     */
    public boolean containsFiles() {
        for (ServerImage image : images) {
            if (!image.getType().equals("image")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAttachments() {
        return !images.isEmpty();
    }

    public ArrayList<ServerImage> getImages() {
        return images;
    }


    /**
     * True once at least one reader is counted; updateReadersCount raises the count by one.
     */
    public boolean isMyReaded() {
        return readCount > 0;
    }

    public long getHeaderID() {
        return headerID;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getAdded() {
        return added;
    }

    /**
     * The match is exact and case-sensitive against the status "systems".
     */
    public boolean isSystem() {
        return this.status.equals("systems");
    }

    public boolean isRemoved() {
        return this.status.equals("removed");

    }

    public void setStatusRemoved() {
        this.status = "removed";
    }

    public void setAdded(long added) {
        this.added = added;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return DateUtil.createFullUnixDateTime(added) + ":" + text;
    }

    public boolean isSeen() {
        return seen;
    }

    public int getReadCount() {
        return readCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeInt(readCount);
        dest.writeString(text);
        dest.writeString(status);
        dest.writeLong(added);
        dest.writeByte((byte) (fromMe ? 1 : 0));
        dest.writeByte((byte) (seen ? 1 : 0));
        dest.writeByte((byte) (emoji ? 1 : 0));
        dest.writeString(userName);
    }

    public void makeSeen() {
        seen = true;
    }

    public void updateReadersCount() {
        readCount++;
    }


    public void setError(boolean isError) {
        this.error = isError;
    }

    public boolean isError() {
        return error;
    }


    /**
     * Replaces the list by reference, so getImages and getFiles then return the very list passed
     * in.
     */
    public void setFiles(ArrayList<ServerImage> files) {
        this.images = files;
    }

    public ArrayList<ServerImage> getFiles() {
        return images;
    }
}
