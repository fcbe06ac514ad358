/*
 * Requests live-room initialisation data and turns the JSON reply into a LiveInitInfo for the
 * caller. init sends the params through ApiService. checkResponse then screens the body for
 * emptiness, bad JSON and non-zero codes and reports those failures itself. Only a code-0 body
 * goes on to be read for InitData, room settings and, through fillUserCameraInfo, the usercamera
 * section. Local failures reach the callback as code 10006, and server failures carry the server's
 * code.
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.http.BaseObserver;
import com.zalrerex.cloudlivepublish.model.bean.InitDataBean;
import com.zalrerex.cloudlivepublish.model.bean.LiveInitInfo;
import com.zalrerex.cloudlivepublish.model.bean.RoomInfo;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.model.bean.UserCameraInfo;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.VideoProfile;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveInitModel {

    public void init(String params, final OnLiveInitCallback callback) {
        ApiService.initLive(params, new BaseObserver<ResponseBody>() {

            @Override
            public void onNext(ResponseBody responseBody) {
                try {
                    String json = responseBody.string();
                    // checkResponse returns true only when the callback is non-null, so callback
                    // is known to be non-null at onInitSuccess below.
                    if (!checkResponse(json, callback)) {
                        //错误已经处理,不做处理
                        return;
                    }
                    // Failures while building the result, or reading the body, are reported as
                    // 10006.
                    try {
                        JSONObject jsonObj = new JSONObject(json);

                        LiveInitInfo liveInitInfo = new LiveInitInfo();
                        JSONObject initDataJsonObj = jsonObj.optJSONObject("InitData");
                        if (initDataJsonObj != null) {
                            // InitData is serialised again and parsed on its own; a missing block
                            // or a null parse result leaves it unset instead of failing the whole
                            // init.
                            InitDataBean initData = InitDataBean.objectFromData(initDataJsonObj.toString());
                            if (initData != null) {
                                liveInitInfo.setInitData(initData);
                            }
                        }
                        JSONObject roomJsonObj = jsonObj.optJSONObject("room");
                        long nowTime = jsonObj.optLong("nowTime");
                        // A RoomInfo is set even without a room object, in which case streamMode
                        // is never set; a room lacking streamMode gives 1, and nowTime is 0 when
                        // absent.
                        RoomInfo roomInfo = new RoomInfo();
                        if (roomJsonObj != null) {
                            roomInfo.setStreamMode(roomJsonObj.optInt("streamMode", 1));
                        }
                        roomInfo.setNowTime(nowTime);
                        liveInitInfo.setRoomInfo(roomInfo);
                        fillUserCameraInfo(jsonObj, liveInitInfo);
                        callback.onInitSuccess(liveInitInfo);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onInitFail(10006, e.getMessage());
                        }
                    }

                } catch (Exception e) {
                    // This outer catch covers reading the body, a null body included, and reports
                    // 10006 with a fixed message rather than the exception text.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onInitFail(10006, "请求失败");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (callback != null) {
                    callback.onInitFail(10006, "请求失败");
                }
            }
        });
    }

    /**
     * Validates the raw body and reports any failure itself, so the caller acts only on true. With
     * a null callback it returns false at once, and init then does nothing further.
     */
    private static boolean checkResponse(String json, OnLiveInitCallback callback) {
        if (callback == null) {
            return false;
        }

        if (TextUtils.isEmpty(json)) {
            callback.onInitFail(10006, "请求失败");
            return false;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            callback.onInitFail(10006, "请求失败");
            return false;
        }

        // A missing code counts as -1 and so fails.
        int code = jsonObject.optInt("code", -1);

        if (code != 0) {
            // For code 1262 the message is the whole reply as JSON text rather than its msg field.
            if (code == 1262) {
                callback.onInitFail(code, jsonObject.toString());
            } else {
                String msg = jsonObject.optString("msg", "请求失败");
                callback.onInitFail(code, msg);
            }
            return false;
        }

        return true;
    }

    /**
     * Runs only when the reply has a usercamera object; otherwise the LiveInitInfo gets no
     * UserCameraInfo. Missing fields fall back to "" for status and the video profile and to 0 for
     * autoUp.
     */
    private void fillUserCameraInfo(JSONObject jsonObj, LiveInitInfo liveInitInfo) {
        JSONObject userCamera = jsonObj.optJSONObject("usercamera");
        if (userCamera != null) {
            UserCameraInfo info = new UserCameraInfo();
            Map<Integer, RtcUserEntity> map = new ConcurrentHashMap<>();
            String status = userCamera.optString("status");
            JSONObject upUsers = userCamera.optJSONObject("upUsers");
            String videoProfile = userCamera.optString("rtcVideoProfile", "");
            JSONArray applylistArray = userCamera.optJSONArray("applyList");
            int isAutoUp = userCamera.optInt("autoUp");

            info.setStatus(status);
            info.setVideoProfile(VideoProfile.parseData(videoProfile));
            info.setAutoUp(isAutoUp);
            if (applylistArray != null) {
                // Gson builds a CopyOnWriteArrayList here.
                Type type = new TypeToken<CopyOnWriteArrayList<RtcApplyEntity>>() {
                }.getType();
                info.setApplylist(new Gson().fromJson(applylistArray.toString(), type));
            }

            if (upUsers != null) {
                // The keys of upUsers are not used: each entry is stored under the xid parsed from
                // its own body, so two entries with the same xid leave only one of them.
                Iterator<String> keys = upUsers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject entity = upUsers.optJSONObject(key);
                    if (entity != null) {
                        RtcUserEntity rtcUserEntity = RtcUserEntity.parseData(entity.toString());
                        map.put(rtcUserEntity.getXid(), rtcUserEntity);
                    }
                }
            }
            info.setUpUserEntityHashMap(map);

            JSONObject zhuboMedia = userCamera.optJSONObject("zhuboMedia");
            JSONObject smallRtmp = userCamera.optJSONObject("small_rtmp");

            // This entity is built whatever the reply holds, with fixed xid 1 and role spadmin;
            // uid is "" when small_rtmp is present without one, and video and audio are set only
            // when their objects exist, to their status or 0.
            RtcUserEntity zhuboEntity = new RtcUserEntity();
            zhuboEntity.setXid(1);
            zhuboEntity.setRole("spadmin");
            if (smallRtmp != null) {
                zhuboEntity.setUid(smallRtmp.optString("uid", ""));
            }

            if (zhuboMedia != null) {
                JSONObject videoObj = zhuboMedia.optJSONObject("video");
                JSONObject audioObj = zhuboMedia.optJSONObject("audio");
                if (videoObj != null) {
                    zhuboEntity.setVideo(videoObj.optInt("status", 0));
                }
                if (audioObj != null) {
                    zhuboEntity.setAudio(audioObj.optInt("status", 0));
                }
            }
            info.setZhuboEntity(zhuboEntity);

            liveInitInfo.setUserCameraInfo(info);
        }
    }

    /**
     * onInitFail gets 10006 for local failures and otherwise the server's code.
     */
    public interface OnLiveInitCallback {
        void onInitSuccess(LiveInitInfo info);

        void onInitFail(int errorCode, String message);
    }
}
