package com.allavio.radio.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blur in plain Java, so it runs wherever the app does.
 */
public class Blur {

    /**
     * A copy of the bitmap blurred by a box of the given radius, across and then down; a radius
     * below 1 gives an unblurred copy.
     */
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        blurLines(pix, tmp, h, w, 1, w, radius);
        blurLines(tmp, pix, w, h, w, 1, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Each pixel of each line becomes the mean of the pixels within radius of it on that line.
     */
    private static void blurLines(int[] src, int[] dst, int lines, int length, int step, int lineStep, int radius) {
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = src[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                dst[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
