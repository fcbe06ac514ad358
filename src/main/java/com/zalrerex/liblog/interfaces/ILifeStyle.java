package com.zalrerex.liblog.interfaces;

/**
 * Parts that hold threads, timers or buffers and give them up in release().
 */
public interface ILifeStyle {
    void release();
}
