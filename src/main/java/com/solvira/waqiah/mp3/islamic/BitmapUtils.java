package com.solvira.waqiah.mp3.islamic;

import android.graphics.BitmapFactory;

/**
 * Bitmap decoding helpers.
 */
final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * @return The largest power of two that keeps the decoded image at least as large as requested
     *   in both dimensions
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        final int halfHeight = options.outHeight / 2;
        final int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
