package com.zalrerex.common.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own files folder on shared storage, or in internal storage when there is none.
 */
public class ExternalStorageUtils {

    public static String getDiskFilesDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getPath();
    }
}
