package com.zalrerex.cloudlivepublish.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A document page: its picture URLs, its thumbnails (the last is the one shown) and its title.
 */
public class PicturesBean {
    public List<String> urls;
    public List<String> thumbnailUrls;
    public String title;

    /**
     * The page's pictures, one for each URL.
     */
    public List<DocPicBean> getPictures() {
        List<DocPicBean> pictures = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                pictures.add(new DocPicBean(url));
            }
        }
        return pictures;
    }
}
