package com.ixvenor.ivoted.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes smaller JPEG copies of pictures into one folder, for upload.
 */
public class ImageCompression {

    static final int MAX_WIDTH = 1280;
    static final int MAX_HEIGHT = 1280;
    static final int QUALITY = 80;

    String mFolder;

    public ImageCompression(String folder) {
        mFolder = folder;
    }

    /**
     * Scales the picture at path down to fit MAX_WIDTH x MAX_HEIGHT, keeping its aspect, writes it
     * as a JPEG under a new name in the folder (made when missing) and returns that file's path,
     * or null when it cannot be written.
     */
    public String compressImage(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float scale = Math.min(1f, Math.min((float) MAX_WIDTH / options.outWidth,
                (float) MAX_HEIGHT / options.outHeight));
        int width = Math.round(options.outWidth * scale);
        int height = Math.round(options.outHeight * scale);
        Bitmap sampled = ImageScalingUtilities.decodeSampled(path, options, width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);

        File folder = new File(mFolder);
        folder.mkdirs();
        File compressed = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(compressed);
            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            out.close();
        } catch (IOException exception) {
            return null;
        }
        return compressed.getAbsolutePath();
    }
}
