package com.zalrerex.liblog.interfaces;

/**
 * Parts that buffer entries and send them on in commit().
 */
public interface ICommitable {
    void commit();
}
