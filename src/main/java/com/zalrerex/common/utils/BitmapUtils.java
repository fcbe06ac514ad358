package com.zalrerex.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading, shrinking and saving images.
 */
public class BitmapUtils {

    /**
     * Decodes the image, sampled down by powers of two while it stays at least reqWidth x
     * reqHeight; lowMemory decodes 16-bit RGB_565. Null when the file is not an image.
     */
    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight, boolean lowMemory) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        if (lowMemory) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The bitmap scaled down, keeping its proportions, to fit maxWidth x maxHeight; a bitmap that
     * fits (or null) is returned as it is.
     */
    public static Bitmap scaleBimtap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Saves the bitmap as dir/fileName, PNG for a .png name and JPEG otherwise. Null when there is
     * no bitmap or it cannot be written.
     */
    public static File saveToFile(Bitmap bitmap, File dir, String fileName) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(dir, fileName);
        Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out) ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
