package com.zalrerex.sdk.model.converter;

/**
 * Turns the playback pre-data into the caller's own form. None is defined: the data is handed on
 * as the server's JSON.
 */
public interface DataConverter {
}
