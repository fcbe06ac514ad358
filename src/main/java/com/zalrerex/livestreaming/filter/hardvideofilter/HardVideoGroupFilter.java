/*
 * Makes a list of hard filters act as one, passing init and destroy to each member in list order.
 */
package com.zalrerex.livestreaming.filter.hardvideofilter;

import java.util.LinkedList;

/**
 * Hard filters applied one after another.
 */
public class HardVideoGroupFilter extends BaseHardVideoFilter {
    private final LinkedList<BaseHardVideoFilter> filters;

    public HardVideoGroupFilter(LinkedList<BaseHardVideoFilter> filters) {
        this.filters = filters;
    }

    @Override
    public void onInit(int width, int height) {
        // The super call records the size on the group itself before the members receive it.
        super.onInit(width, height);
        for (BaseHardVideoFilter filter : filters) {
            filter.onInit(width, height);
        }
    }

    @Override
    public void onDestroy() {
        for (BaseHardVideoFilter filter : filters) {
            filter.onDestroy();
        }
    }
}
