package com.zalrerex.cloudlivepublish.whiteboard;

/**
 * A fetch of a page's stored whiteboard commands; the commands come back one by one.
 */
public class CommandRequest {

    public interface CommandCallback {
        void getCommandError(int status, String reason);

        void getCommandSuccess(String command);
    }
}
