/*
 * Loads an image from a URL off the main thread, cuts a horizontal strip from a scaled square
 * copy, blurs it, and sets it on the given ImageView on the UI thread.
 */
package net.garnetix.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.commit451.nativestackblur.NativeStackBlur;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.garnetix.Garnetix;

public class BlurExecutor extends AsyncTask<String, Void, Bitmap> {

    private static final int DEFAULT_HEIGHT = 120;

    private final ImageView imageView;
    /**
     * Read in the background step, so setImageHeight must be called before execute.
     */
    private int imageHeight = DEFAULT_HEIGHT;

    public BlurExecutor(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    private Bitmap createSource(Bitmap sourceBitmap) {
        Bitmap source;

        if (sourceBitmap == null) return null;

        int size = Garnetix.getWidth();
        int offset = (int) (imageHeight * Garnetix.getDensity());

        source = Bitmap.createScaledBitmap(sourceBitmap, size, size, true);

        // Example with imageHeight 120, density 2 and width 1080: integer division gives 120/2/2 =
        // 30, so y = 540 - 60 = 480, and the strip runs 240 rows from there.
        source = Bitmap.createBitmap(source, 0, source.getHeight() / 2 - (int) (imageHeight / 2 / 2 * Garnetix.getDensity()), size, offset);

        source = NativeStackBlur.process(source, 20);

        return source;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String url = params[0];

        ImageLoader loader = ImageLoader.getInstance();
        // A failed load yields null, which createSource passes on and onPostExecute sets, clearing
        // the image.
        Bitmap bitmap = loader.loadImageSync(url);

        return createSource(bitmap);
    }

    @Override
    public void onPostExecute(Bitmap source) {
        imageView.setImageBitmap(source);
    }
}
