/*
 * Lets a running job ask whether it has been told to stop.
 */
package com.zalrerex.cloudlivepublish.vod.events;

public interface CancelledHandler {
    boolean isCanceled();
}
