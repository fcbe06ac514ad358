package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A document of the course's document list.
 */
public class DocDataBean {
    public String id;
}
