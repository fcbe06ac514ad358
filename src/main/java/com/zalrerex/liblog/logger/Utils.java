/*
 * Returns its argument unchanged, throwing NullPointerException when that argument is null.
 */
package com.zalrerex.liblog.logger;

public class Utils {

    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }
}
