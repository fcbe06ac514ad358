/*
 * Turns each stage operation into one call to post with a command name, a target xid as text and a
 * job code. The media commands use jobs 1 to 4 as in the methods below, and the others use -1.
 * post runs the request on the io scheduler and delivers the parsed reply on the main thread.
 */
package com.zalrerex.cloudlivepublish.rtc.impl;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.http.BaseObserver;
import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * The teacher's RTC stage operations, sent to the server; their effects come back as the room's
 * rtc:* socket events. The callback hears the server's {code, msg} on the main thread: code 0
 * success with msg, any other code failed with msg.
 */
public class RtcOperatorImpl {

    /**
     * The callback may be null; the request is still sent, and the reply is parsed but not
     * reported.
     */
    static void post(String command, String xid, int job, final Callback callback) {
        ApiService.rtcOperate(command, xid, job)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody body) {
                        // super.onNext runs first, so BaseObserver's handling happens before the
                        // reply is parsed.
                        super.onNext(body);
                        try {
                            // body.string() reads the whole body. A body that is not a JSON object
                            // throws here and is reported through failed with the exception's
                            // message.
                            JSONObject reply = new JSONObject(body.string());
                            if (callback == null) {
                                return;
                            }
                            // A missing code defaults to -1 and so fails. For example,
                            // {"code":0,"msg":"ok"} gives success("ok"), and {"msg":"busy"} gives
                            // failed("busy").
                            if (reply.optInt("code", -1) == 0) {
                                callback.success(reply.optString("msg", ""));
                            } else {
                                callback.failed(reply.optString("msg", ""));
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.failed(e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and HTTP errors arrive here, not in onNext, and are passed on
                        // with the throwable's message, which may be null.
                        super.onError(e);
                        if (callback != null) {
                            callback.failed(e.getMessage());
                        }
                    }
                });
    }

    public void openRtc(Callback<String> callback) {
        // Opening and closing the stage always target xid "1", the teacher in RtcUserEntity's
        // terms.
        post("open", "1", -1, callback);
    }

    public void closeRtc(Callback callback) {
        post("close", "1", -1, callback);
    }

    public void openVideo(int xid, Callback<String> callback) {
        // The four media methods differ only in the job code: 1 opens video, 2 closes video, 3
        // opens audio and 4 closes audio, all for the given xid.
        post("media", String.valueOf(xid), 1, callback);
    }

    public void closeVideo(int xid, Callback<String> callback) {
        post("media", String.valueOf(xid), 2, callback);
    }

    public void openAudio(int xid, Callback<String> callback) {
        post("media", String.valueOf(xid), 3, callback);
    }

    public void closeAudio(int xid, Callback<String> callback) {
        post("media", String.valueOf(xid), 4, callback);
    }

    /**
     * up and kick both send job -1; only the command name tells them apart.
     */
    public void up(int xid, Callback<String> callback) {
        post("up", String.valueOf(xid), -1, callback);
    }

    public void kick(int xid, Callback<String> callback) {
        post("kick", String.valueOf(xid), -1, callback);
    }
}
