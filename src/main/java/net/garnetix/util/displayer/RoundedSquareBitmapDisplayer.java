/*
 * Shows a loaded image as a square with every corner rounded by the same radius. An image that is
 * not square already is first cut to its centred square, and the result is drawn through
 * RoundedCornersDrawable.
 */
package net.garnetix.util.displayer;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the centred square of the image with all four corners rounded, for grid thumbnails.
 */
public class RoundedSquareBitmapDisplayer implements BitmapDisplayer {

    private final int cornerRadius;

    /**
     * @param cornerRadius corner radius in px
     */
    public RoundedSquareBitmapDisplayer(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = bitmap;
        if (bitmap.getWidth() != bitmap.getHeight()) {
            // The crop starts half the extra length in. For example, a 300 by 200 bitmap gives a
            // side of 200 and starts at x 50, y 0, so the middle is kept.
            square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                    (bitmap.getHeight() - side) / 2, side, side);
        }
        float r = cornerRadius;
        imageAware.setImageDrawable(new RoundedCornersDrawable(square,
                new float[]{r, r, r, r, r, r, r, r}));
    }
}
