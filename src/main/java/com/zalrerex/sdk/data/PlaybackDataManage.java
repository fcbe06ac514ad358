package com.zalrerex.sdk.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalrerex.sdk.event.HtDispatchPlaybackMsgListener;
import com.zalrerex.sdk.event.PlaybackBroadcastListener;
import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.QuestionEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 回放数据: the playback's album and its recorded chat, questions and broadcasts. Of the album item
 * that plays, the lists hold the messages that play time has passed; the listeners hear when they
 * change.
 */
public class PlaybackDataManage {
    private static final PlaybackDataManage instance = new PlaybackDataManage();
    private final Gson gson = new Gson();
    private List<AlbumItemEntity> album = new ArrayList<>();
    private JsonArray chats = new JsonArray();
    private JsonArray questions = new JsonArray();
    private JsonArray broadcasts = new JsonArray();
    private AlbumItemEntity current;
    /**
     * Play time of the current item, in milliseconds.
     */
    private long time;
    private int chatCount;
    private int questionCount;
    private int broadcastCount;
    private HtDispatchPlaybackMsgListener chatListener;
    private HtDispatchPlaybackMsgListener questionListener;
    private PlaybackBroadcastListener broadcastListener;

    public static PlaybackDataManage getInstance() {
        return instance;
    }

    /**
     * Takes the playback's data and selects its first item.
     */
    public void load(JsonObject data) {
        album = gson.fromJson(data.get("album"), new TypeToken<List<AlbumItemEntity>>() {
        }.getType());
        chats = data.getAsJsonArray("chatList");
        questions = data.getAsJsonArray("questionList");
        broadcasts = data.getAsJsonArray("broadcasts");
        select(0);
    }

    /**
     * Makes the album's item the one that plays, from its start.
     */
    public void select(int index) {
        current = album.get(index);
        time = 0;
        chatCount = 0;
        questionCount = 0;
        broadcastCount = 0;
        PlaybackInfo.getInstance().update(current, index, album.size() > 1);
    }

    /**
     * The playback's data could not be had.
     */
    public void fail(String error) {
        if (chatListener != null) {
            chatListener.getPlaybackMsgFail(error);
        }
        if (questionListener != null) {
            questionListener.getPlaybackMsgFail(error);
        }
    }

    /**
     * Play time has reached the milliseconds: the lists follow it, and their listeners hear of it.
     */
    public void onTime(long time) {
        this.time = time;
        int count = passed(chats).size();
        if (count != chatCount) {
            chatCount = count;
            if (chatListener != null) {
                chatListener.getPlaybackMsgSuccess(count - 1);
            }
        }
        count = passed(questions).size();
        if (count != questionCount) {
            questionCount = count;
            if (questionListener != null) {
                questionListener.getPlaybackMsgSuccess(count - 1);
            }
        }
        List<JsonObject> passed = passed(broadcasts);
        List<JsonObject> fresh = passed.subList(Math.min(broadcastCount, passed.size()), passed.size());
        broadcastCount = passed.size();
        try {
            if (broadcastListener != null && fresh.size() == 1) {
                broadcastListener.onBroadcast(new JSONObject(fresh.get(0).toString()));
            } else if (broadcastListener != null && fresh.size() > 1) {
                broadcastListener.onBroadcastArray(new JSONArray(fresh.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The messages of the current item that play time has passed, in their order.
     */
    private List<JsonObject> passed(JsonArray messages) {
        List<JsonObject> passed = new ArrayList<>();
        if (current == null) {
            return passed;
        }
        for (JsonElement message : messages) {
            long offset = (message.getAsJsonObject().get("time").getAsLong() - current.startTime) * 1000;
            if (offset >= 0 && offset <= current.duration && offset <= time) {
                passed.add(message.getAsJsonObject());
            }
        }
        return passed;
    }

    public List<ChatEntity> getChatList() {
        return gson.fromJson(gson.toJsonTree(passed(chats)), new TypeToken<List<ChatEntity>>() {
        }.getType());
    }

    public void setChatListener(HtDispatchPlaybackMsgListener listener) {
        chatListener = listener;
    }

    /**
     * The questions and the answers, as recorded.
     */
    public List<QuestionEntity> getRawQuestionList() {
        return gson.fromJson(gson.toJsonTree(passed(questions)), new TypeToken<List<QuestionEntity>>() {
        }.getType());
    }

    public void setQuestionListener(HtDispatchPlaybackMsgListener listener) {
        questionListener = listener;
    }

    public List<AlbumItemEntity> getAlbumList() {
        return album;
    }

    public void setBroadcastListener(PlaybackBroadcastListener listener) {
        broadcastListener = listener;
    }
}
