package com.zalrerex.cloudlivepublish.model.bean;

/**
 * One picture of a document page.
 */
public class DocPicBean {
    private final String path;

    public DocPicBean(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
