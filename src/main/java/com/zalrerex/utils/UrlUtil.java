package com.zalrerex.utils;

import android.net.Uri;

/**
 * Parts of URLs.
 */
public class UrlUtil {

    /**
     * The extension of the URL's last path segment without the dot, e.g. "php" for
     * "http://host/a/b.php?c=d"; empty when it has none.
     */
    public static String parseSuffix(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) {
            return "";
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
