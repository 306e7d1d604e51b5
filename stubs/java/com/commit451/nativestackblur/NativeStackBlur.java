/*
 * Stand-in for the NativeStackBlur library, which the registry does not serve: only the member
 * this app calls, done in plain Java instead of native code.
 */
package com.commit451.nativestackblur;

import android.graphics.Bitmap;

/**
 * Stack blur: every pixel becomes an average of its neighbours within the radius, weighted by a
 * triangle that falls from the pixel itself to the edge of the radius. The triangle is built from
 * two box averages of radius + 1 pixels each, run across the rows and then down the columns.
 * Pixels beyond the edges repeat the edge pixel.
 */
public final class NativeStackBlur {

    private NativeStackBlur() {
    }

    /**
     * A blurred copy of the bitmap; the original is left as it is.
     *
     * @param radius blur radius in pixels; below 1 the copy is not blurred
     */
    public static Bitmap process(Bitmap original, int radius) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius >= 1) {
            int[] buffer = new int[pixels.length];
            // The two windows lean to opposite sides, so together they are centred on the pixel.
            int before = radius / 2;
            int after = radius - before;
            boxPass(pixels, buffer, width, height, before, after, true);
            boxPass(buffer, pixels, width, height, after, before, true);
            boxPass(pixels, buffer, width, height, before, after, false);
            boxPass(buffer, pixels, width, height, after, before, false);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each channel over the window from before pixels ahead of a pixel to after pixels
     * behind it, along the rows (horizontal) or the columns.
     */
    private static void boxPass(int[] src, int[] dst, int width, int height, int before, int after,
                                boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int size = before + after + 1;
        int half = size / 2;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            long a = 0, r = 0, g = 0, b = 0;
            for (int k = -before; k <= after; k++) {
                int p = src[start + clamp(k, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = (int) ((a + half) / size) << 24
                        | (int) ((r + half) / size) << 16
                        | (int) ((g + half) / size) << 8
                        | (int) ((b + half) / size);

                int out = src[start + clamp(i - before, length) * step];
                int in = src[start + clamp(i + after + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
