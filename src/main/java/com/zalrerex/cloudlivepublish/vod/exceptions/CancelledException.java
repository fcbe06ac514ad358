/*
 * A checked exception for work that ended because it was cancelled.
 */
package com.zalrerex.cloudlivepublish.vod.exceptions;

public class CancelledException extends Exception {
    public CancelledException() {
    }

    public CancelledException(String message) {
        super(message);
    }
}
