/*
 * Stand-in for the Matisse image picker library, which the registry does not serve: only the
 * members this app calls.
 */
package com.zhihu.matisse.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/**
 * The image loader a picker is given for its previews. The stand-in picker hands the choice to the
 * system picker, which draws its own previews, so it does not call this itself.
 */
public interface ImageEngine {

    /**
     * Loads the image at uri into imageView, decoded at about resizeX by resizeY pixels.
     */
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
