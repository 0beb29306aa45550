package com.ixvenor.ivoted.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes pictures to a given size.
 */
public class ImageScalingUtilities {

    /**
     * CROP fills the whole target size and cuts what stands out of it, keeping the centre.
     */
    public enum ScalingLogic {
        CROP
    }

    /**
     * Decodes the file at path to exactly width x height.
     */
    public static Bitmap decodeFile(String path, int width, int height, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Bitmap source = decodeSampled(path, options, width, height);

        // The centre part of the source that has the target's aspect
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int cropWidth = Math.round(width / scale);
        int cropHeight = Math.round(height / scale);
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;

        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return scaled;
    }

    /**
     * Decodes the file at path whose bounds options holds, with the largest sample size that keeps
     * the picture at least width x height.
     */
    static Bitmap decodeSampled(String path, BitmapFactory.Options options, int width, int height) {
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
