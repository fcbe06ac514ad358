/*
 * Splits a '|'-separated page-turn string into a page id, a step and a scroll offset, and builds
 * an image URL for document pages.
 */
package com.zalrerex.cloudlivepublish.whiteboard;

import android.text.TextUtils;

import com.zalrerex.common.utils.CommonUtils;
import com.zalrerex.whiteboard.util.StringUtil;

/**
 * 解析翻页命令的pageUrl字符串的解析类
 */
public final class PageUrlParser {
    private int pageId;
    private int step;
    private float scrollY = 0;
    private float scale;
    private String imgUrl;

    public PageUrlParser(String pageUrl) {
        if (!TextUtils.isEmpty(pageUrl)) {
            String urls[] = pageUrl.split("\\|");
            // Fewer than five fields leave every value at its default: page id 0, step 0, scrollY
            // 0 and no image URL.
            if (urls == null || urls.length < 5) return;

            String cord[] = urls[3].split(",");
            pageId = StringUtil.getInt(urls[1], -1);
            int pageType = StringUtil.getInt(urls[2], 0);
            int color = CommonUtils.getAndroidColorValue(StringUtil.getInt(urls[4], 0));
            // A sixth field gives the step; without it the step is 1.
            step = urls.length != 5 ? StringUtil.getInt(urls[5], 1) : 1;

            if (cord != null) {
                scale = cord.length > 0 ? StringUtil.getFloat(cord[0], 1) : 1;
                scrollY = cord.length >= 6 ? StringUtil.getFloat(cord[5], 0) : 0;
                // Example: "base|3|0|2,0,0,0,0,-400|0|2" gives page 3, step 2, scale 2, and
                // scrollY = -(-400/2) = 200.
                scrollY = -(scrollY/scale);
            }
            // Page ids of 10000 or more get no image URL. For the example above, the URL is
            // base/3_2.jpg.
            if(!TextUtils.isEmpty(urls[0]) && pageId < 10000){
                String baseUrl = urls[0].endsWith("/") ? urls[0] : urls[0] + "/";
                imgUrl = baseUrl + pageId + "_" + step + ".jpg";
            }
        }
    }

    public final int getPageId() {
        return this.pageId;
    }

    public final int getStep() {
        return this.step;
    }

    public final float getScrollY() {
        return this.scrollY;
    }

    /**
     * A document page's picture at its step, or null for a whiteboard page.
     */
    public final String getImgUrl() {
        return this.imgUrl;
    }
}
