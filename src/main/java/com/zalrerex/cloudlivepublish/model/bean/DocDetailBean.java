package com.zalrerex.cloudlivepublish.model.bean;

import java.util.List;

/**
 * A document with its pages.
 */
public class DocDetailBean {
    public String id;
    public List<PicturesBean> pictures;
}
