package com.zalrerex.cloudlivepublish.rtc.layout;

/**
 * Places the users of a CDN mix on its canvas.
 */
public interface TranscodingLayoutStrategy<T> {
    T updateLayout(T users);
}
