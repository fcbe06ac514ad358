/*
 * Gives static read and write access to three on/off settings and to the download cache. Each
 * setter updates the in-memory field in DataRepository first and then persists it under
 * DataRepository.SP_NAME. Each getter reads only the in-memory field. The cache size is the
 * recursive byte total of the cache directory, formatted for display.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.content.Context;
import android.text.format.Formatter;

import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.common.utils.FileUtils;
import com.zalrerex.common.utils.SPUtils;

import java.io.File;

/**
 * The user's settings: each is kept in DataRepository and in the sp_huantuo preferences, from
 * which UserManager.isLogin reloads them. The cache is the downloaded files under
 * VODConfig.getAppCacheDirPath().
 */
public class SettingManager {

    public static boolean isOpenSkinBlurFunction() {
        return DataRepository.isSkinBlur;
    }

    public static void setIsOpenSkinBlurFunction(Context context, boolean isOpen) {
        DataRepository.isSkinBlur = isOpen;
        SPUtils.put(context, DataRepository.SP_NAME, DataRepository.SP_ISOPENSKINBLUR_KEY, isOpen);
    }

    public static boolean isOpenDrawFunction() {
        return DataRepository.isOpenDraw;
    }

    public static void setIsOpenDrawFunction(Context context, boolean isOpen) {
        DataRepository.isOpenDraw = isOpen;
        SPUtils.put(context, DataRepository.SP_NAME, DataRepository.SP_ISOPENDRAW_KEY, isOpen);
    }

    public static boolean isOpenUploadAutoFunction() {
        return DataRepository.isUploadAuto;
    }

    public static void setIsOpenUploadAutoFunction(Context context, boolean isOpen) {
        DataRepository.isUploadAuto = isOpen;
        SPUtils.put(context, DataRepository.SP_NAME, DataRepository.SP_ISUPLOADAUTO_KEY, isOpen);
    }

    /**
     * 缓存大小, e.g. "1.2 MB"
     */
    public static String getCacheSize() {
        // Formatter needs a Context, so this depends on DataRepository.getContext() being
        // available when it is called.
        return Formatter.formatFileSize(DataRepository.getContext(), sizeOf(new File(VODConfig.getAppCacheDirPath())));
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        // This deletes the whole cache directory path, so a later getCacheSize on it reports 0
        // bytes until files are downloaded again.
        FileUtils.deleteDirectory(VODConfig.getAppCacheDirPath());
    }

    /**
     * listFiles returns null for a plain file or a missing or unreadable path, and length then
     * gives its bytes, or 0 if it is missing. An empty directory returns an empty array, so its
     * size is 0. For example, files of 100 and 200 bytes plus a subfolder holding 50 bytes add up
     * to 350.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
