/*
 * Stand-in for the Matisse image picker library, which the registry does not serve: only the
 * members this app calls.
 */
package com.zhihu.matisse;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (appContext == null) return null;

        ContentResolver resolver = appContext.getContentResolver();
        String name = null;
        String data = null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex >= 0) data = cursor.getString(dataIndex);
            }
        } catch (RuntimeException e) {
            // Some providers refuse queries but still open their streams.
        }
        if (data != null && new File(data).canRead()) {
            return data;
        }

        if (name == null || name.isEmpty()) name = "image";
        File folder = new File(appContext.getCacheDir(), "matisse_" + System.nanoTime());
        File copy = new File(folder, new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null || (!folder.isDirectory() && !folder.mkdirs())) return null;
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | RuntimeException e) {
            copy.delete();
            return null;
        }
        return copy.getAbsolutePath();
    }
}
