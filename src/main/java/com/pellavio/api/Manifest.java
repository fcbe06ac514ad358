/*
 * Holds the full cross-user interaction permission name as a string constant for app code.
 */
package com.pellavio.api;

public final class Manifest {
    public static final class permission {
        /**
         * 允许跨用户操作
         */
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
