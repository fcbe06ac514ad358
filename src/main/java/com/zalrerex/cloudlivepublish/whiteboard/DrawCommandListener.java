package com.zalrerex.cloudlivepublish.whiteboard;

/**
 * Takes one whiteboard command: page id, command type and its content.
 */
public interface DrawCommandListener {
    void addDrawData(int pid, int type, String content);
}
