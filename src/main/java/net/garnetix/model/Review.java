/*
 * Represents one review read from a server JSON object: the author, the text, the rating, an
 * optional answer with its date, an icon and an optional list of attached images. It travels
 * between Android components as a Parcelable. Review(Parcel) reads the fields back in the order
 * writeToParcel writes them.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.util.DateUtil;

public class Review implements Parcelable {

    private String reviewerName, reviewText, answerText, image, answerDateText;
    private float rating;
    private ArrayList<ImagesURL> images;
    private long date, answerDate;
    private int id;
    private boolean myReview;

    public Review(){

    }

    public Review(JSON json) {
        answerDateText = json.getString("answer_date_text");
        reviewerName = json.getString("author");
        rating = json.getFloat("rating");
        reviewText = json.getString("text");
        answerText = json.getString("answer");
        id = json.getInt("id");
        // Only the presence of the key my is checked; its value is ignored.
        myReview = json.contains("my");
        image = json.getString("icon");
        answerDate = json.getLong("answer_date");

        // When the numeric date reads as zero, the string under date is parsed; otherwise the
        // string under date_text is parsed. Either way, DateUtil turns it into milliseconds.
        String dateString = json.getLong("date") == 0 ?
                json.getString("date") : json.getString("date_text");
        date = DateUtil.getMillisWithTime(dateString);

        // Without an images key the list stays null, so callers of getImages must handle null.
        if (!json.contains("images"))
            return;

        JSONArray array = json.getArray("images");
        images = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            images.add(new ImagesURL(array.getJSONObject(i)));
        }
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getReviewText() {
        return reviewText;
    }

    public ArrayList<ImagesURL> getImages() {
        return images;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match Review(Parcel). image is not written, so it is null
        // after unparceling.
        dest.writeInt(this.id);
        dest.writeString(this.reviewerName);
        dest.writeString(this.reviewText);
        dest.writeFloat(this.rating);
        dest.writeByte(this.myReview ? (byte) 1 : (byte) 0);
        dest.writeString(this.answerText);
        dest.writeLong(this.date);
        dest.writeLong(this.answerDate);
        dest.writeString(this.answerDateText);
        // A null images is written as a null array, which Review(Parcel) reads back as null.
        dest.writeArray(images != null ? this.images.toArray() : null);
    }

    protected Review(Parcel in) {
        this.id = in.readInt();
        this.reviewerName = in.readString();
        this.reviewText = in.readString();
        this.rating = in.readFloat();
        this.myReview = in.readByte() != 0;
        this.answerText = in.readString();
        this.date = in.readLong();
        this.answerDate = in.readLong();
        this.answerDateText = in.readString();
        // Restores the list through the ImagesURL class loader so that its elements can be
        // rebuilt.
        this.images = in.readArrayList(ImagesURL.class.getClassLoader());
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel source) {
            return new Review(source);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    public String getAnswerText() {
        return answerText;
    }

    public int getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getAnswerDate() {
        return answerDate;
    }

    public boolean isMyReview() {
        return myReview;
    }

    public String getImage() {
        return image;
    }

    public String getAnswerDateText() {
        return answerDateText;
    }
}
