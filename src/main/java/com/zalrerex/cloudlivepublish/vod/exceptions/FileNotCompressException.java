package com.zalrerex.cloudlivepublish.vod.exceptions;

/**
 * A recording is to be uploaded before its archive was made.
 */
public class FileNotCompressException extends Exception {
}
