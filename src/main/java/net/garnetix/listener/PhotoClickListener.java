package net.garnetix.listener;

import android.view.View;

/**
 * Callbacks of an attached photo: a tap on the photo and a tap on its delete mark.
 */
public interface PhotoClickListener {
    void onPhotoClick(View view, int position);

    /**
     * position is the photo's index among the attached photos at the time of the tap.
     */
    void onDeleteClick(int position);
}
