package net.garnetix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.AuthenticationDialog;
import net.garnetix.model.Worker;
import net.garnetix.preferences.Preferences;

/**
 * Helpers shared by many screens: the guest check, worker lookup, reminder choices, day-part
 * labels, button backgrounds, distances and file paths of picked content.
 */
public class GarnetixUtils {

    /**
     * Reminder lead times in hours, in spinner order. 0 means no reminder and stays first.
     */
    private static final int[] REMIND_VALUES = {0, 1, 2, 3, 6, 12, 24};

    private GarnetixUtils() {
    }

    /**
     * True for a signed-in user. A guest is shown the login prompt and gets false.
     */
    public static boolean checkAuth(FragmentManager fragmentManager) {
        if (Preferences.getInstance().isUserAuthenticated()) {
            return true;
        }
        // The prompt is shown on every call made by a guest.
        new AuthenticationDialog().show(fragmentManager, AuthenticationDialog.class.getSimpleName());
        return false;
    }

    /**
     * The worker with this id, or null when the list has none.
     */
    public static Worker findWorkerByID(int id, ArrayList<Worker> workers) {
        if (workers == null) return null;
        for (Worker worker : workers) {
            if (worker != null && worker.getID() == id) {
                return worker;
            }
        }
        return null;
    }

    public static int remindSize() {
        return REMIND_VALUES.length;
    }

    public static int getRemindValueAt(int index) {
        // index must be 0 to remindSize() - 1. R.array.remind_labels is read by the same index, so
        // its labels must follow REMIND_VALUES order.
        return REMIND_VALUES[index];
    }

    public static String getRemindLabelAt(int index) {
        return Garnetix.getAppContext().getResources().getStringArray(R.array.remind_labels)[index];
    }

    /**
     * Spinner index of a reminder value; a value that is not a choice selects "no reminder".
     */
    public static int getRemindIndexByValue(int value) {
        for (int i = 0; i < REMIND_VALUES.length; i++) {
            if (REMIND_VALUES[i] == value) {
                return i;
            }
        }
        // Index 0 is the "no reminder" choice.
        return 0;
    }

    /**
     * Label of a reminder value in hours; a lead time that is not a choice is shown as it is.
     */
    public static String getRemindLabelByValue(int value) {
        for (int i = 0; i < REMIND_VALUES.length; i++) {
            if (REMIND_VALUES[i] == value) {
                return getRemindLabelAt(i);
            }
        }
        // A lead time that is not a choice, e.g. 48, is formatted with remind_label_hours.
        return Garnetix.getStr(R.string.remind_label_hours, String.valueOf(value));
    }

    /**
     * Name of a quarter of the day: 0 night, 1 morning, 2 day, 3 evening.
     */
    public static String getLabel(int dayPart) {
        return Garnetix.getAppContext().getResources().getStringArray(R.array.day_part_labels)[dayPart];
    }

    /**
     * A rounded button background filled with the colour; the radius and the white stroke width
     * are in dp, and a stroke width of 0 draws no stroke.
     */
    public static Drawable createBackground(Integer color, int cornerRadiusDp, int strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        // color must not be null; it is unboxed here.
        drawable.setColor(color);
        // dp times density gives pixels: 8 dp at density 2 is 16 px.
        drawable.setCornerRadius(cornerRadiusDp * Garnetix.getDensity());
        if (strokeWidthDp > 0) {
            // The stroke width is cut to whole pixels.
            drawable.setStroke((int) (strokeWidthDp * Garnetix.getDensity()), Garnetix.getClr(R.color.white));
        }
        return drawable;
    }

    /**
     * Distance between two points in metres.
     */
    public static float calculateRange(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    /**
     * A file path for picked content: the file itself for a file Uri or a media item that has
     * one, otherwise a copy in the cache directory. Null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        ContentResolver resolver = context.getContentResolver();
        String name = null;
        String data = null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // Only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex >= 0) data = cursor.getString(dataIndex);
            }
        } catch (RuntimeException e) {
            // A provider that refuses the query still may open the stream below.
        }
        // The media path is used only when the file can be read; otherwise the stream is copied.
        if (data != null && new File(data).canRead()) {
            return data;
        }

        if (name == null || name.isEmpty()) {
            // Without a display name the last path segment's file name is used, or else
            // "attachment".
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "attachment";
        }
        // A folder of its own keeps the original file name, which the upload sends along.
        File folder = new File(context.getCacheDir(), "picked_" + System.nanoTime());
        // getName drops any directory parts of the name, so the copy always lands inside the
        // folder.
        File copy = new File(folder, new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri)) {
            // Created inside the try so the opened stream is closed on this early return.
            if (!folder.isDirectory() && !folder.mkdirs()) return null;
            if (in == null) return null;
            copy(in, copy);
        } catch (IOException | RuntimeException e) {
            // Only the partial file is removed; its folder stays.
            copy.delete();
            return null;
        }
        return copy.getAbsolutePath();
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
