package com.zalrerex.livepublish.interfaces;

/**
 * A layout sized once by its owner and torn down when no longer shown.
 */
public interface ResizableLayout {
    void init(int width, int height);

    void destroy();
}
