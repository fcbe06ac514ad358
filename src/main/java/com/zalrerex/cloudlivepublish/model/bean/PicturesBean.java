package com.zalrerex.cloudlivepublish.model.bean;

import java.util.List;

/**
 * A document page: its picture URLs, its thumbnails (the last is the one shown) and its title.
 */
public class PicturesBean {
    public List<String> urls;
    public List<String> thumbnailUrls;
    public String title;
}
