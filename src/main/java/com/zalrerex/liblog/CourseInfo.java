package com.zalrerex.liblog;

/**
 * The course an entry belongs to, when the caller knows it better than the config does.
 */
public class CourseInfo {
    public String courseid;
    public int roomid;
    public int pid;
}
