/*
 * Keeps one course-upload status listener per course id in a static map that any thread can use;
 * putting under an existing id replaces its listener.
 */
package com.zalrerex.cloudlivepublish.vod;

import com.zalrerex.cloudlivepublish.vod.events.OnCourseUploadStatusChangeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The upload status listeners, one per course id.
 */
public class ListenerManger {
    /**
     * A ConcurrentHashMap takes no null key, so a null course id throws NullPointerException here.
     */
    private static final Map<String, OnCourseUploadStatusChangeListener> listeners = new ConcurrentHashMap<>();

    /**
     * Null when no listener is registered for the id.
     */
    public static Object getListener(String courseId) {
        return listeners.get(courseId);
    }

    public static void putListener(String courseId, OnCourseUploadStatusChangeListener listener) {
        listeners.put(courseId, listener);
    }

    public static void removeListener(String courseId) {
        listeners.remove(courseId);
    }

    public static void removeAllListener() {
        listeners.clear();
    }
}
