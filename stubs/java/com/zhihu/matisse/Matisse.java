/*
 * Stand-in for the Matisse image picker library, which the registry does not serve: only the
 * members this app calls.
 */
package com.zhihu.matisse;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.garnetix.util.GarnetixUtils;

/**
 * Entry point of the picker: Matisse.from(fragment).choose(types)...forResult(requestCode) opens
 * the system picker for the fragment, and obtainPathResult turns the result into file paths.
 */
public final class Matisse {

    /**
     * The application, kept from the last from(...) so that obtainPathResult, which only gets the
     * result intent, can read the picked content.
     */
    private static Context appContext;
    /**
     * The maxSelectable of the last picker started; the system picker cannot enforce it, so the
     * result is cut to it.
     */
    static int lastMaxSelectable = Integer.MAX_VALUE;

    private final Fragment fragment;

    private Matisse(Fragment fragment) {
        this.fragment = fragment;
    }

    public static Matisse from(Fragment fragment) {
        appContext = fragment.getActivity().getApplicationContext();
        return new Matisse(fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(fragment, mimeTypes);
    }

    /**
     * File paths of the picked images, in the order picked, at most maxSelectable of them. A
     * content item without a readable file is copied into the cache directory; an item that
     * cannot be read is left out.
     */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        // A null intent gives an empty list here, whereas Matisse reads a list extra from the
        // intent and fails on null.
        if (data == null) return paths;

        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        for (Uri uri : uris) {
            if (paths.size() >= lastMaxSelectable) break;
            String path = toPath(uri);
            if (path != null) paths.add(path);
        }
        return paths;
    }

    private static String toPath(Uri uri) {
        return appContext == null ? null : GarnetixUtils.getPath(appContext, uri);
    }
}
