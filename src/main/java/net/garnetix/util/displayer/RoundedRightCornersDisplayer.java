package net.garnetix.util.displayer;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the image cropped to fill its view, with the top-right and bottom-right corners rounded
 * and the left corners square.
 */
public class RoundedRightCornersDisplayer implements BitmapDisplayer {

    private final int cornerRadius;

    /**
     * @param cornerRadius corner radius in px
     */
    public RoundedRightCornersDisplayer(int cornerRadius) {
        // Used as given, with no conversion from dp.
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // The left corners get radius 0 and stay square; the centre crop is done by
        // RoundedCornersDrawable, not here.
        float r = cornerRadius;
        // Radii go clockwise from the top-left corner, as x/y pairs.
        imageAware.setImageDrawable(new RoundedCornersDrawable(bitmap,
                new float[]{0, 0, r, r, r, r, 0, 0}));
    }
}
