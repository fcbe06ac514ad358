package com.zalrerex.cloudlivepublish.model.bean;

import java.util.List;

/**
 * A picture album of the device: its id, its name and its pictures' paths.
 */
public class DevicePictureBucket {
    public int id;
    public String bucketName;
    public List<String> picList;
}
