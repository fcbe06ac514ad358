package com.zalrerex.liblog;

/**
 * Server logging settings, as the log config server sends them (the field names are the JSON
 * names).
 */
public class LogConfig {
    /**
     * 1 turns server logging on.
     */
    public int enable;
    /**
     * Entries whose priority is at or below this level are sent.
     */
    public int globalLogLevel;
    public int channel;
    public User user;
    public HandlerConfig handlerConfig;

    public static class User {
        public String uid;
        public String course_id;
        public int roomid;
        public int pid;
    }

    public static class HandlerConfig {
        /**
         * Where batches are posted; empty keeps LogConsts.URL.
         */
        public String serverUrl;
        /**
         * Entries per batch.
         */
        public int queueSize;
        /**
         * Seconds that a partial batch waits before it is sent.
         */
        public int queueTime;
    }
}
