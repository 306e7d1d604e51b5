package net.garnetix.listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Fades an image in the first time its address is shown; later displays of the same address
 * (e.g. a recycled row) appear at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

    private static final int FADE_DURATION_MS = 500;

    /**
     * Shared by every instance, since each bind creates a new listener.
     */
    private static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Failed loads and non-ImageView targets are neither animated nor recorded, so a later
        // successful load still fades in.
        if (loadedImage == null || !(view instanceof ImageView)) return;
        // Never cleared, so each address fades in at most once while the process lives; contains
        // scans every address shown so far.
        if (!displayedImages.contains(imageUri)) {
            FadeInBitmapDisplayer.animate(view, FADE_DURATION_MS);
            displayedImages.add(imageUri);
        }
    }
}
