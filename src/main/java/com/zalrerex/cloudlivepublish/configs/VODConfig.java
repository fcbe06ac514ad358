/*
 * Builds the on-disk paths for the app's storage, cache and on-demand playback resources, all
 * under one root held in storagePath. init sets the package name and, when external storage is not
 * mounted or is removable, points the root at the app's own files dir. Otherwise
 * getAppStorageDirPath fills the root lazily from the external storage dir plus the package name.
 * The bid field, when set, adds a per-user segment to the cache and save trees, and getCmdFilePath
 * caches the command file path for each live folder.
 */
package com.zalrerex.cloudlivepublish.configs;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zalrerex.common.utils.ExternalStorageUtils;
import com.zalrerex.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频点播配置
 */

public class VODConfig {
    /**
     * 包名
     */
    private static String packageName = "com.zalrerex.cloudlive";
    /**
     * 命令文件版本
     */
    private static int commandFileVersion = 1;


    /**
     * Maps a live folder path to its command file path, so each path string is built once; because
     * the folder path includes bid, a new bid gives new keys.
     */
    private static Map<String, String> commandPaths = new HashMap<>();
    /**
     * 应用存储路径
     */
    private static String storagePath;

    /**
     * Integer.MIN_VALUE means no user id, and the cache and save paths then leave out the bid
     * segment.
     */
    public static int bid = Integer.MIN_VALUE;

    /**
     * @return 应用缓存根路径
     */
    public static String getAppCacheDirPath() {
        StringBuilder builder = new StringBuilder(getAppStorageDirPath())
                .append(File.separatorChar).append("cache");
        return builder.toString();
    }

    /**
     * @return 应用存储根目录
     */
    public static String getAppStorageDirPath() {
        // Double-checked lazy fill: the root is built only while it is empty, so a path set by
        // init first is kept. Calling this before init fixes the root with the default package
        // name when storage is mounted and not removable.
        if (TextUtils.isEmpty(storagePath)) {
            synchronized (VODConfig.class) {
                if (TextUtils.isEmpty(storagePath)) {
                    storagePath = new StringBuilder(Environment.getExternalStorageDirectory().getPath())
                            .append(File.separatorChar).append(packageName)
                            .toString();
                }
            }
        }
        return storagePath;
    }


    /**
     * 获取命令文件路径
     *
     * @param courseId 课程号
     * @param liveId   直播间号
     */
    public static String getCmdFilePath(String courseId, String liveId) {
        String folderPath = getLiveVODResFoldPath(courseId, liveId);
        String filePath = commandPaths.get(folderPath);
        if (TextUtils.isEmpty(filePath)) {
            // With version 1 the result is <folder>/commands_1.txt.
            filePath = new StringBuilder(folderPath)
                    .append(File.separatorChar)
                    .append("commands_").append(commandFileVersion).append(".txt")
                    .toString();
            commandPaths.put(folderPath, filePath);
        }
        return filePath;
    }

    /**
     * 课程视频点播资源文件夹路径
     */
    public static String getCourseVODResFoldPath(String courseId) {
        StringBuilder builder = new StringBuilder(getVODResCacheDirPath())
                .append(File.separatorChar).append(courseId);
        return builder.toString();
    }

    /**
     * 直播间资源文件夹
     */
    public static File getLiveVODResFold(String courseId, String liveId) throws IOException {
        return FileUtils.createFile(getLiveVODResFoldPath(courseId, liveId));
    }

    /**
     * 直播间资源文件夹路径
     */
    public static String getLiveVODResFoldPath(String courseId, String liveId) {
        return new StringBuilder(getVODResCacheDirPath()).append(File.separatorChar)
                .append(courseId).append(File.separatorChar)
                .append(liveId)
                .toString();
    }

    /**
     * 根据服务器路径获取本地缓存文件
     *
     * @param urlPath url
     */
    public static File getLocalCacheFile(String urlPath) {
        File file = null;
        if (TextUtils.isEmpty(urlPath)) {
            return null;
        }
        // Example: for a URL whose text after ".com" is "/a/b/c.mp4", the directory is the user
        // cache path plus "/a/b", created if absent, and the file name is "c.mp4". Only the first
        // ".com" and the last "/" are used.
        if (urlPath.contains(".com") && urlPath.contains("/")) {
            String path = new StringBuilder(getUserCachePath())
                    .append(urlPath.substring(urlPath.indexOf(".com") + 4, urlPath.lastIndexOf("/"))).toString();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());
            file = new File(dir, fileName);
        } else {
            // Anything without both ".com" and a slash is taken as a local file path as given.
            file = new File(urlPath);
        }
        return file;
    }

    /**
     * @return 用户缓存路径
     */
    public static String getUserCachePath() {
        StringBuilder builder = new StringBuilder(getAppCacheDirPath());
        if (bid != Integer.MIN_VALUE) {
            builder.append(File.separatorChar).append(bid);
        }
        return builder.toString();
    }

    /**
     * @return 点播文件缓存目录路径
     */
    public static String getVODResCacheDirPath() {
        // Example: with bid 7 the result is <root>/save/7, and course and live folders hang below
        // it.
        StringBuilder builder = new StringBuilder(
                getAppStorageDirPath()).append(File.separatorChar).append("save");
        if (bid != Integer.MIN_VALUE) {
            builder.append(File.separatorChar).append(bid);
        }
        return builder.toString();
    }

    /**
     * 初始化配置
     */
    public static void init(Context context) {
        setPackageName(context.getPackageName());
        // storagePath is set directly here, so the lazy default in getAppStorageDirPath is
        // skipped.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.isExternalStorageRemovable()) {
            storagePath = ExternalStorageUtils.getDiskFilesDir(context, null);
        }
    }

    public static void setPackageName(String packageName) {
        VODConfig.packageName = packageName;
    }
}
