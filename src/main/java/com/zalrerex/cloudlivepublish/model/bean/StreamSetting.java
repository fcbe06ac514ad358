/*
 * Built from server JSON by Gson through objectFromData. Each bitrate choice is read-only apart
 * from select, which callers change to move the choice.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * The push settings of the entered course: frame size, push statistics interval and the bitrate
 * choices, of which the one with select 1 is chosen.
 */
public class StreamSetting implements Serializable {
    public int width;
    public int height;
    public int pushStatsInterval;
    /**
     * Null when the JSON lacks the list, since Gson leaves missing fields unset.
     */
    public List<BitrateConfig> bitrateConfigList;

    public static StreamSetting objectFromData(String str) {
        // Gson throws JsonSyntaxException on malformed text and returns null for null or empty
        // input, so callers must handle both.
        return new Gson().fromJson(str, StreamSetting.class);
    }

    public static class BitrateConfig implements Serializable {
        private String desc;
        private int bitrate;
        private int fps;
        private int width;
        private int height;
        private int select;

        public String getDesc() {
            return desc;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getFps() {
            return fps;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getSelect() {
            return select;
        }

        /**
         * To change the choice, set the old entry to 0 and the new one to 1, so that only one
         * stays selected.
         */
        public void setSelect(int select) {
            this.select = select;
        }
    }
}
