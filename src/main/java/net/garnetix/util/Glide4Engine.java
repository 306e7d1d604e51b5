/*
 * Loads an image URI into the picker's view through Glide, scaled and centre-cropped to the size
 * the picker asks for.
 */
package net.garnetix.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Image loading for the picker through Glide.
 */
public class Glide4Engine implements ImageEngine {

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // override decodes at resizeX by resizeY, and centerCrop fills those bounds by cutting off
        // the longer side.
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions().override(resizeX, resizeY).centerCrop())
                .into(imageView);
    }
}
