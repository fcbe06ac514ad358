package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A push definition (bitrate choice) by its description, selected or not.
 */
public class DefinitionBean {
    public String desc;
    public int select;
}
