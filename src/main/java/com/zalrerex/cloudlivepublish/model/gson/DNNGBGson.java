package com.zalrerex.cloudlivepublish.model.gson;

import java.util.List;

/**
 * NGB IP lookup reply: suggested and backup IPs.
 */
public class DNNGBGson {
    public List<String> sug;
    public List<String> bak;
}
