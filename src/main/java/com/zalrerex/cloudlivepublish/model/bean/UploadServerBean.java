package com.zalrerex.cloudlivepublish.model.bean;

/**
 * Where recorded lives are uploaded; DataRepository holds the current one.
 */
public class UploadServerBean {
}
