/*
 * Picks oval marker backgrounds from a fixed list of seven resource colors, using either a time
 * seed or a caller's id.
 */
package net.garnetix.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.Random;

import net.garnetix.Garnetix;
import net.garnetix.R;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Filled once at class load through an instance initializer, so the color resources are read a
     * single time.
     */
    private static final ArrayList<Integer> ENTRY_COLORS = new ArrayList<Integer>() {
        {
            add(Garnetix.getClr(R.color.marker_0));
            add(Garnetix.getClr(R.color.marker_1));
            add(Garnetix.getClr(R.color.marker_2));
            add(Garnetix.getClr(R.color.marker_3));
            add(Garnetix.getClr(R.color.marker_4));
            add(Garnetix.getClr(R.color.marker_5));
            add(Garnetix.getClr(R.color.marker_6));
        }
    };

    private static int getRandomMarkerID(long id) {
        // A fresh Random with the same seed always gives the same first value, so an id maps to a
        // stable index from 0 to 5.
        return new Random(id).nextInt(6);
    }

    public static int createRandomID() {
        return new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE);
    }

    public static Drawable createRandomBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ENTRY_COLORS.get(getRandomMarkerID(System.currentTimeMillis())));
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    public static Drawable createFixedBackground(int id) {
        GradientDrawable drawable = new GradientDrawable();
        // The int id widens to long, so this overload and the long one give the same color for the
        // same id.
        drawable.setColor(ENTRY_COLORS.get(getRandomMarkerID(id)));
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    public static Drawable createFixedBackgroundStroke(int id) {
        GradientDrawable drawable = new GradientDrawable();
        // The fill is always the color at index 3, with a white stroke 4 pixels wide.
        drawable.setColor(ENTRY_COLORS.get(3));
        drawable.setStroke(4, Garnetix.getClr(R.color.white));
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    public static Drawable createFixedBackground(long id) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ENTRY_COLORS.get(getRandomMarkerID(id)));
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    public static int getEntryColor(int id) {
        // Valid ids are 0 to 6; any other value throws IndexOutOfBoundsException.
        return ENTRY_COLORS.get(id);
    }

    public static ArrayList<Integer> getEntryColors() {
        // Returns the shared list itself, so a caller's changes alter every later background.
        return ENTRY_COLORS;
    }
}
