package com.zalrerex.cloudlivepublish.interfaces;

/**
 * The interactive class's running time, in seconds.
 */
public interface OnLiveDurationListener {
    void onTime(int second);
}
