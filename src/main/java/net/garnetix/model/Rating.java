/*
 * Keeps a running average rating together with the number of reviews behind it, and formats the
 * average for display.
 */
package net.garnetix.model;

import java.text.DecimalFormat;

public class Rating {

    private float rating;
    private int reviewsCount;

    public Rating(float rating, int reviewsCount) {
        this.rating = rating;
        this.reviewsCount = reviewsCount;
    }

    /**
     * Updates the mean without storing the scores: 4.0 over 3 reviews plus a 5 gives (12 + 5) / 4
     * = 4.25.
     */
    public void addRating(float rating) {
        this.rating = (this.rating * (float) reviewsCount + rating) / ((float) reviewsCount + 1);
        reviewsCount++;
    }

    /**
     * Undoes addRating: from 4.25 over 4 reviews, removing a 5 gives (17 - 5) / 3 = 4.0. When the
     * count drops to zero, the average resets to 0.
     */
    public void removeRating(float ratingValue) {
        reviewsCount--;
        if(reviewsCount ==0)
            this.rating = 0;
        else
            rating = (rating * ((float)reviewsCount + 1) - ratingValue)/reviewsCount;

    }

    /**
     * Shows at most one decimal and drops a trailing zero, so 4.0 prints as 4.
     */
    public String getFormatRating() {
        DecimalFormat f = new DecimalFormat("##.#");
        return f.format(rating);
    }

    public void setValue(float value) {
        this.rating = value;
    }

    public void setCount(int count) {
        this.reviewsCount = count;
    }

    public float getValue() {
        return rating;
    }


}
