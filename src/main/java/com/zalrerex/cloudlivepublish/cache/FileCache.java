/*
 * Keeps a directory of cached files, named by URL hash and bounded by file count and total bytes,
 * alongside unrelated static helpers for drawables, encoder settings, avatar URLs, user agents,
 * decryption, page lists and shell commands. The constructor starts a CacheLoader thread that
 * fills lastModifiedTimes, currentSize and fileCount from what is already on disk. put registers a
 * file and calls evictOldest until the limits fit. touchFile refreshes a file's recorded time, and
 * remove deletes a file and subtracts it from the counters. Cached data may begin with a time
 * header, which isExpired reads and clearDateInfo strips.
 */
package com.zalrerex.cloudlivepublish.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.zalrerex.cloudlivepublish.consts.Constants;
import com.zalrerex.cloudlivepublish.model.bean.DefaultAvatarBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.PicturesBean;
import com.zalrerex.cloudlivepublish.rtc.entity.VideoProfile;
import com.zalrerex.common.utils.MD5Utils;
import com.zalrerex.liblog.ZalreRexLogger;
import com.zalrerex.whiteboard.drawable.CArrow;
import com.zalrerex.whiteboard.drawable.CCircle;
import com.zalrerex.whiteboard.drawable.CDottedLine;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CLine;
import com.zalrerex.whiteboard.drawable.CPath;
import com.zalrerex.whiteboard.drawable.CRectangle;
import com.zalrerex.whiteboard.drawable.CText;
import com.zalrerex.whiteboard.model.PageBean;

import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCache {

    /**
     * Shared by CacheLoader and every mutating method; any iteration must hold the map's own lock,
     * as evictOldest does.
     */
    final Map<File, Long> lastModifiedTimes = Collections.synchronizedMap(new HashMap<File, Long>());
    /**
     * Built once by getUserAgent and reused while it is non-empty.
     */
    private static String userAgent;
    protected File cacheDir;
    final long maxSize;
    final int maxCount;
    /**
     * Both counters start at zero, are overwritten by CacheLoader when its scan completes, and are
     * then adjusted by put and remove.
     */
    final AtomicLong currentSize;
    final AtomicInteger fileCount;

    /**
     * Create file cache in the specified folder.
     *
     * @param cacheDir     Directory for file caching
     * @param maxSize      Max cache size in bytes.
     * @param maxFileCount Max file count in cache.
     */
    FileCache(File cacheDir, long maxSize, int maxFileCount) {
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
        this.maxCount = maxFileCount;
        this.currentSize = new AtomicLong();
        this.fileCount = new AtomicInteger();
        // The scan runs concurrently with the caller, so counters and the map fill in only once it
        // finishes.
        new Thread(new CacheLoader(this)).start();
    }

    /**
     * Returns the index of the first byte equal to a space, or -1; the header parser uses it to
     * find where the lifetime field ends.
     */
    private static int indexOfSpace(byte[] data, char spaceChar) {
        int index = -1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == ' ') {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Removes the least-recently used file.
     *
     * @return length in bytes of the removed file
     */
    final long evictOldest() {
        // Picks the entry with the smallest recorded time, keeping the first one iterated on ties.
        // It deletes only the file and its map entry, so callers must subtract the returned length
        // from currentSize and update fileCount themselves.
        long oldestTime = 0;

        if (lastModifiedTimes.isEmpty()) {
            return 0;
        } else {
            Set<Map.Entry<File, Long>> entries;
            entries = lastModifiedTimes.entrySet();
            File file = null;

            // Iterating a synchronizedMap's entry set requires holding the map's lock, or
            // concurrent puts from other threads can throw ConcurrentModificationException.
            synchronized (lastModifiedTimes) {
                for (Map.Entry<File, Long> entry : entries) {
                    if (file == null) {
                        file = entry.getKey();
                        oldestTime = entry.getValue();
                    } else {
                        Long lastModifiedTime = entry.getValue();
                        if (lastModifiedTime < oldestTime) {
                            file = entry.getKey();
                            oldestTime = lastModifiedTime;
                        }
                    }

                }
            }

            // The length is read before deletion, since a deleted file reports 0.
            long fileSize = file.length();
            file.delete();
            lastModifiedTimes.remove(file);
            return fileSize;
        }
    }

    /**
     * Maps a numeric shape code to a new drawable and lets it parse path; an unknown code returns
     * null, as does a path that decode rejects with IllegalArgumentException.
     */
    public static CDrawable createDrawable(int shape, String path) {
        CDrawable drawable = null;
        switch (shape) {
            case 18: {
                drawable = new CLine();
                break;
            }
            case 16: {
                drawable = new CCircle();
                break;
            }
            case 25: {
                drawable = new CPath();
                break;
            }
            case 17: {
                drawable = new CRectangle();
                break;
            }
            case 15: {
                drawable = new CText();
                break;
            }
            case 19: {
                drawable = new CArrow();
                break;
            }
            case 21: {
                drawable = new CDottedLine();
                break;
            }
        }
        try {
            if (null != drawable) drawable.decode(path);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return drawable;
    }
    public static VideoEncoderConfiguration createEncoderConfiguration(VideoProfile profile) {
        if (profile == null) {
            return null;
        }
        //videoDimensions
        VideoEncoderConfiguration.VideoDimensions videoDimensions;
        // True when the ratio is missing or either side is zero, in which case fixed 320x240
        // dimensions are used instead of the profile's width and height.
        boolean aspectRatioIsLegal = profile.getAspectRatio() == null
                                    || profile.getAspectRatio().getH() == 0
                                    || profile.getAspectRatio().getW() == 0;
        if (aspectRatioIsLegal) {
            videoDimensions = VideoEncoderConfiguration.VD_320x240;
        } else {
            videoDimensions = new VideoEncoderConfiguration.VideoDimensions(profile.getAspectRatio().getW(), profile.getAspectRatio().getH());
        }
        //frameRate
        VideoEncoderConfiguration.FRAME_RATE frameRate;
        // Only 7, 24 and 30 get their own rates; 15 and every other value, such as 60, fall back
        // to 15 fps.
        switch (profile.getFps()){
            case 7:
                frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7;
                break;
            case 24:
                frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
                break;
            case 30:
                frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
                break;
            case 15:
            default:
                frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
                break;
        }
        return new VideoEncoderConfiguration(
                videoDimensions,
                frameRate,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
        );
    }

    /**
     * With showHead 1 and a base URL, builds a sharded path from the user id; e.g. userId 1000
     * gives base + "/avatar/235/400/1000/1000.jpg". Otherwise picks the role's default from
     * defaultAvatar, using the user icon for an empty or unknown role, or returns null when
     * defaultAvatar is null.
     */
    public static String getAvatarUrl(int showHead, int userId, String role, String avatarUrl, DefaultAvatarBean defaultAvatar) {
        String url = null;
        if (showHead == 1 && !TextUtils.isEmpty(avatarUrl)) {
            url = avatarUrl + "/avatar/" + userId % 255 + "/" + userId % 600 + "/" + userId % 1024 + "/" + userId + ".jpg";
        } else {
            if (defaultAvatar != null) {
                url = defaultAvatar.user;//默认用户图标
                if (!TextUtils.isEmpty(role)) {
                    switch (role) {
                        case "admin":
                            url = defaultAvatar.admin;//默认管理员图标
                            break;
                        case "spadmin":
                            url = defaultAvatar.spadmin;
                            break;
                        case "user":
                        default:
                            url = defaultAvatar.user;//默认用户图标
                            break;
                    }
                }
            }
        }
        return url;
    }
    public static String getUserAgent(Context context) {
        // Cached in a static field, so the context is only consulted until a value has been built.
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        userAgent = "Android";
        try {
            // Falls back to "Android" when the property is unset; the WebView string is used only
            // if reading the property throws, and only with a non-null context.
            userAgent = System.getProperty("http.agent", userAgent);
        } catch (Exception e) {
            if (context != null) {
                userAgent = new WebView(context).getSettings().getUserAgentString();
            }
        }
        StringBuilder sb = new StringBuilder(userAgent)
                .append(" ")
                .append("Zalrerex-android-CloudLive")
                .append("/")
                .append(Constants.VERSION);
        // Appends packageName/versionName; if the package is not found that part is left out but
        // the rest is kept.
        if (null != context) {
            try {
                String packageName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                String versionName = pi.versionName;
                sb.append(" ")
                        .append(packageName)
                        .append("/")
                        .append(versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        userAgent = sb.toString();
        return userAgent;
    }

    /**
     * Returns null for a null or malformed string, since URI.create throws and the exception is
     * caught, and also for a URI with no host component.
     */
    public static String getHost(String urlString) {
        String host = null;
        try {
            URI uri = URI.create(urlString);
            host = uri.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }

    /**
     * 解密字符串
     *
     * @param src           要解密的字符串
     * @return  解密后的字符串
     */
    public static String decryptAes(String src, String srcName, String timeStamp) {
        String dst = "";
        // If any argument is empty, the empty string is returned without attempting decryption.
        if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(srcName) && !TextUtils.isEmpty(timeStamp)) {
            byte[] pastr = Base64.decode(src, Base64.NO_WRAP);

            // The key is the first 16 bytes of srcName joined with a fixed suffix, encoded in the
            // platform default charset.
            String keyString = srcName + "KEY_SALT_PLACEHOLDER";
            byte[] keyBytes = keyString.getBytes();
            byte[] key = new byte[16];
            System.arraycopy(keyBytes, 0, key, 0, 16);
            // The IV is the first 16 characters of the string MD5Utils.md5 returns for srcName
            // plus timeStamp, so the same name and time always give the same IV.
            byte[] ivBytes = MD5Utils.md5(srcName + timeStamp).substring(0,16).getBytes();


            try {
                Cipher cl = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
                IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
                cl.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
                // Decrypt cipher here
                byte[] data = cl.doFinal(pastr);
                dst = new String(data);
            } catch (Exception e) {
                dst = "";
                ZalreRexLogger.e(e.getMessage());
            }

        }
        return dst;
    }

    public static List<PageBean> getPageList(DocDetailBean docDetailBean) {
        ArrayList<PageBean> pageList;
        // Always returns a new list, empty when there is no document or no pictures, never null.
        if (docDetailBean == null || docDetailBean.pictures == null) {
            pageList = new ArrayList<>();
        } else {
            pageList = new ArrayList<>();
            for (int i = 0; i < docDetailBean.pictures.size(); i++) {
                PicturesBean picturesBean = docDetailBean.pictures.get(i);
                // Takes the last thumbnail URL in the list, or null when there is none.
                String thumbnailUrl = picturesBean.thumbnailUrls == null || picturesBean.thumbnailUrls.isEmpty()
                        ? null : picturesBean.thumbnailUrls.get(picturesBean.thumbnailUrls.size() - 1);
                PageBean pageBean = new PageBean(picturesBean.urls,
                        thumbnailUrl,
                        picturesBean.title,
                        -1);
                pageList.add(pageBean);
            }
        }
        return pageList;
    }

    /**
     * Registers a file in the cache, evicting least-recently used files
     * until both the file count and the total size fit the limits, or no file is left to evict.
     */
    void put(File file) {
        // Evicts until one more file fits under maxCount; each pass lowers fileCount by one even
        // when evictOldest finds nothing, so the loop always ends. E.g. with maxCount 3 and count
        // 3, one eviction brings count to 2 and the increment below raises it back to 3.
        int count = fileCount.get();
        while (count + 1 > maxCount) {
            long freedSize = evictOldest();
            currentSize.addAndGet(-freedSize);
            count = fileCount.addAndGet(-1);
        }
        fileCount.addAndGet(1);

        long size = file.length();
        long totalSize = currentSize.get();
        // The emptiness check stops the loop once nothing is left to evict, so a file larger than
        // maxSize on its own is still stored over the limit.
        while (totalSize + size > maxSize && !lastModifiedTimes.isEmpty()) {
            long freedSize = evictOldest();
            totalSize = currentSize.addAndGet(-freedSize);
        }
        currentSize.addAndGet(size);

        // Setting the file's own modification time too keeps the on-disk order in line with the
        // map for the next CacheLoader scan.
        Long now = System.currentTimeMillis();
        file.setLastModified(now);
        lastModifiedTimes.put(file, now);
    }

    /**
     * True only for 11 through 49; both bounds are exclusive.
     */
    public static boolean isInRange(int rating) {
        if (rating > 10 && rating < 50) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether data carrying a time header (save time and lifetime in seconds) has expired.
     */
    static boolean isExpired(byte[] data) {
        // The header is a 13-character save time in milliseconds, a '-' at index 13, then lifetime
        // seconds up to the first space. E.g. "0000000001000-60 ..." gives save time 1000 and
        // lifetime 60, so it expires once the clock passes 1000 + 60 * 1000 = 61000 ms. Without a
        // valid header the data never counts as expired.
        String[] dateInfo;
        if (isValidHeader(data)) {
            dateInfo = new String[]{new String(copyRange(data, 0, 13)),
                    new String(copyRange(data, 14, indexOfSpace(data, ' ')))};
        } else {
            dateInfo = null;
        }
        if (dateInfo != null && dateInfo.length == 2) {
            String saveTimeString = dateInfo[0];
            while (saveTimeString.startsWith("0")) {
                saveTimeString = saveTimeString.substring(1, saveTimeString.length());
            }
            long saveTime = Long.valueOf(saveTimeString);
            long lifetimeSeconds = Long.valueOf(dateInfo[1]);
            if (System.currentTimeMillis() > saveTime + lifetimeSeconds * 1000L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies from[start, end); if the source ends before end, the rest of the result stays zero.
     * An end before start throws IllegalArgumentException.
     */
    private static byte[] copyRange(byte[] from, int start, int end) {
        int length = end - start;
        if (length < 0) {
            throw new IllegalArgumentException(start + " > " + end);
        }
        byte[] result = new byte[length];
        System.arraycopy(from, start, result, 0, Math.min(from.length - start, result.length));
        return result;
    }

    long calculateSize(File file) {
        return file.length();
    }

    /**
     * Runs a command and returns its standard output.
     */
    public static String execCommand(String cmd) {
        Process process = null;
        String result = null;
        try {
            // Only standard output is read, each line followed by a newline; an IOException
            // returns null, and the process is destroyed in either case.
            process = Runtime.getRuntime().exec(cmd);
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            inputStream.close();
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Strips the time header from the data, if it has one.
     */
    static byte[] clearDateInfo(byte[] data) {
        // Drops everything up to and including the first space; e.g. "0000000001000-60 abc"
        // becomes "abc". Data without a header is returned as the same array.
        return isValidHeader(data) ? copyRange(data, indexOfSpace(data, ' ') + 1, data.length) : data;
    }

    /**
     * Marks the URL's file as most recently used without touching size or count; the map entry is
     * written even if the file does not exist.
     */
    File touchFile(String url) {
        File file = cacheFileFor(url);
        Long now = System.currentTimeMillis();
        file.setLastModified(now);
        lastModifiedTimes.put(file, now);
        return file;
    }

    boolean remove(String url) {
        File file = cacheFileFor(url);
        // The size is taken before deleting, since a deleted file reports 0. The counters change
        // only when deletion succeeded and the file was tracked in the map.
        long size = file.length();
        boolean deleted = file.delete();
        if (deleted && lastModifiedTimes.remove(file) != null) {
            currentSize.addAndGet(-size);
            fileCount.addAndGet(-1);
        }
        return deleted;
    }

    /**
     * 校验数据是否带有时间头
     *
     * @param header 数据
     * @return boolean
     */
    private static boolean isValidHeader(byte[] header) {
        // Requires more than 15 bytes, a '-' at index 13 and the first space after index 14, so
        // the lifetime field has at least one character.
        return header != null && header.length > 15 && header[13] == '-'
                && indexOfSpace(header, ' ') > 14;
    }

    /**
     * The file name is the decimal String.hashCode of url, which can be negative, such as "-42";
     * URLs with equal hash codes share one file.
     */
    final File cacheFileFor(String url) {
        int hashcode = url.hashCode();
        return new File(cacheDir, "" + hashcode);
    }
}
