package main.java.com.mz_map_adjunct.util;

import android.graphics.BitmapFactory;

/**
 * Works out a power-free decode sample size from the bounds already read into Options.
 */
public class SampleSize {

    /**
     * 通过BitmapFactory.Options 设置采样率
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return inSampleSize the sample size
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only shrinks, so a source no larger than the request in both sides always keeps size 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            float heightRatio = (float) height / (float) reqHeight;
            float widthRatio = (float) width / (float) reqWidth;

            // Choose the smallest ratio as inSampleSize value,this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.round(Math.min(heightRatio, widthRatio));
        }

        return inSampleSize;
    }
}
