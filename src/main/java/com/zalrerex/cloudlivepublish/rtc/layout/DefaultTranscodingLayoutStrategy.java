/*
 * Places up to nine transcoding users on a three-by-three grid of the canvas, or stretches a lone
 * user over the whole canvas; the list's own user objects are changed in place and the same list
 * is returned.
 */
package com.zalrerex.cloudlivepublish.rtc.layout;

import io.agora.rtc.live.LiveTranscoding;

import java.util.ArrayList;

/**
 * 多分屏转码布局
 */

public class DefaultTranscodingLayoutStrategy extends BaseTranscodingLayoutStrategy {

    public DefaultTranscodingLayoutStrategy(int width, int height) {
        super(width, height);
    }

    @Override
    public ArrayList<LiveTranscoding.TranscodingUser> updateLayout(ArrayList<LiveTranscoding.TranscodingUser> list) {
        // A null list yields a new empty list, while the caller's own reference stays null.
        if (list == null) {
            list = new ArrayList<>();
        } else if (list.size() == 1) {
            LiveTranscoding.TranscodingUser user = list.get(0);
            user.x = 0;
            user.y = 0;
            user.width = width;
            user.height = height;
        } else {
            for (int i = 0; i < list.size(); i++) {
                LiveTranscoding.TranscodingUser user = list.get(i);
                user.width = width / 3;
                user.height = height / 3;
                // Index 0 takes the centre cell, 1 to 3 run down the left column, 4 is
                // bottom-middle, 5 to 7 run up the right column and 8 is top-middle; at 480x360
                // each cell is 160x120 and index 0 sits at (160,120).
                if (i == 0) {
                    user.x = width / 3;
                    user.y = height / 3;
                } else if (i > 0 && i <= 3) {
                    user.x = 0;
                    user.y = (i - 1) * height / 3;
                } else if (i == 4 || i == 8) {
                    user.x = width / 3;
                    user.y = i % 8 == 0 ? 0 : (height / 3) * 2;
                } else if (i >= 5 && i <= 7) {
                    user.x = width / 3 * 2;
                    user.y = (7 - i) * height / 3;
                }
            }
        }
        return list;
    }
}
