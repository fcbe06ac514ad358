/*
 * Splits the canvas into two side-by-side halves, each tile scaled to the canvas aspect ratio and
 * centred vertically, while a single user fills the whole canvas.
 */
package com.zalrerex.cloudlivepublish.rtc.layout;

import io.agora.rtc.live.LiveTranscoding;

import java.util.ArrayList;

public class DoubleTranscodingLayoutStrategy extends BaseTranscodingLayoutStrategy {

    public DoubleTranscodingLayoutStrategy(int width, int height) {
        super(width, height);
    }

    @Override
    public ArrayList<LiveTranscoding.TranscodingUser> updateLayout(ArrayList<LiveTranscoding.TranscodingUser> list) {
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
                user.width = width / 2;
                // Height keeps the canvas ratio: at 480x360 a tile is 240 wide and 240*360/480 =
                // 180 high, placed at y = 90, with index 0 at x = 0 and index 1 at x = 240.
                user.height = user.width * height / width;
                user.x = width * i / 2;
                user.y = (height - user.height) / 2;
            }
        }

        return list;
    }
}
