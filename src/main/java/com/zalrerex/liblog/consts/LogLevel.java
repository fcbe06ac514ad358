/*
 * Seven log severities declared in order, from ALL through FATAL to NONE.
 */
package com.zalrerex.liblog.consts;

public enum LogLevel {
    ALL,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL,
    NONE
}
