package com.zalrerex.cloudlivepublish.http;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.ResultBean;
import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.model.gson.CoverProgressGson;
import com.zalrerex.cloudlivepublish.model.gson.UserGson;
import com.zalrerex.sdk.http.okhttp.interceptor.CommonInterceptor;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The platform API. Calls after login carry the user's authtoken; replies are {code, msg, data},
 * code 0 meaning success. The base URL is the setting zalrerex.api.url.
 */
public class ApiService {
    private static final String BASE_URL = "http://api.example/";
    private static Api api;
    private static String apiBaseUrl;

    interface Api {
        @FormUrlEncoded
        @POST("cloudlive/login")
        Observable<UserGson> login(@Field("key") String key, @Field("sendToken") String sendToken);

        @FormUrlEncoded
        @POST("cloudlive/logout")
        Observable<ResponseBody> logout(@Field("token") String token);

        @GET("cloudlive/course/list")
        Observable<ResponseBody> loadCourseList(@Query("token") String token);

        @GET("cloudlive/course/allowed")
        Observable<ResponseBody> checkAllowedToLive(@Query("token") String token);

        @GET("cloudlive/course/init")
        Observable<ResponseBody> initCourse(@Query("token") String token, @Query("course_id") String courseId);

        @GET("cloudlive/course/heartbeat")
        Call<ResponseBody> sendHeartbeat(@Query("token") String token, @Query("course_id") String courseId, @Query("fps") float fps);

        @POST("cloudlive/course/add")
        Observable<ResponseBody> addCourse(@Query("token") String token, @Body RequestBody course);

        @FormUrlEncoded
        @POST("cloudlive/live/cmd")
        Single<ResponseBody> postCmd(@Field("access_token") String accessToken, @Field("cmd") String cmd);

        @FormUrlEncoded
        @POST("cloudlive/rtc/cmd")
        Single<ResponseBody> postRtcCmd(@Field("access_token") String accessToken, @Field("cmd") String cmd);
        @GET("cloudlive/vod/upload")
        Observable<UploadServerBean> getUploadVodResUrl(@Query("token") String token, @Query("live_id") String liveId);

        @FormUrlEncoded
        @POST
        Observable<ResponseBody> postRxRequest(@Url String url, @FieldMap Map<String, String> form);

        @GET("cloudlive/doc/list")
        Call<ResponseBody> loadDocumentList(@Query("token") String token, @Query("course_id") String courseId, @Query("type") int fileType);

        @GET("cloudlive/doc/detail")
        Call<ResponseBody> loadDocument(@Query("token") String token, @Query("id") String docId);

        @GET
        Observable<ResponseBody> get(@Url String url);

        @GET("cloudlive/doc/uploadurl")
        Observable<ResponseBody> getUploadFileUrl(@Query("token") String token, @Query("folder_id") String folderId, @Query("md5s") String md5s);

        @GET("cloudlive/doc/progress")
        Observable<CoverProgressGson> getDocumentCovertProgress(@Query("token") String token, @Query("time") long time, @Query("ids") String docIds);

        @FormUrlEncoded
        @POST("cloudlive/live/auth")
        Call<ResponseBody> liveStreamAuth(@Field("access_token") String accessToken, @Field("url") String url);

        @GET
        Call<ResponseBody> commonGetRequest(@Url String url, @HeaderMap Map<String, String> headers);

        @FormUrlEncoded
        @POST("cloudlive/live/proxy")
        Observable<ResponseBody> selectProxy(@Field("access_token") String accessToken, @Field("type") int type,
                                             @Field("line_type") int lineType, @Field("host") String host, @Field("cdn") String cdn);

        @FormUrlEncoded
        @POST("cloudlive/member/{act}")
        Observable<ResponseBody> sendAward(@Path("act") String act, @Field("token") String token, @Field("target_uid") String targetUid,
                                           @Field("number") int number, @Field("type") int type);

        @GET("cloudlive/rtc/init")
        Observable<ResponseBody> initRtc(@Query("access_token") String accessToken);

        @FormUrlEncoded
        @POST("cloudlive/rtc/operate")
        Observable<ResponseBody> rtcOperate(@Field("access_token") String accessToken, @Field("command") String command,
                                            @Field("xid") String xid, @Field("job") int job);

        @FormUrlEncoded
        @POST("cloudlive/live/init")
        Observable<ResponseBody> initLive(@Field("access_token") String accessToken, @Field("params") String params);

        @GET("cloudlive/whiteboard/command")
        Observable<ResponseBody> getCommand(@Query("access_token") String accessToken, @Query("pid") int pid);
    }

    public static String getBaseUrl() {
        return System.getProperty("zalrerex.api.url", BASE_URL);
    }

    /**
     * Built on first use, and again when the base URL setting changed.
     */
    private static synchronized Api api() {
        String baseUrl = getBaseUrl();
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new CommonInterceptor(FileCache.getUserAgent(DataRepository.getContext())))
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(Api.class);
            apiBaseUrl = baseUrl;
        }
        return api;
    }

    private static String token() {
        UserBean user = DataRepository.getUser();
        return user == null ? null : user.authtoken;
    }

    /**
     * By user id and password, or by a token alone (sendToken null).
     */
    public static Observable<UserGson> login(String key, String sendToken) {
        return api().login(key, sendToken);
    }

    /**
     * Subscribes the observer itself: io thread, results on the main thread.
     */
    public static void logout(BaseObserver<ResponseBody> observer) {
        api().logout(token())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static Observable<ResponseBody> loadCourseList() {
        return api().loadCourseList(token());
    }

    public static Observable<ResponseBody> checkAllowedToLive() {
        return api().checkAllowedToLive(token());
    }

    public static Observable<ResponseBody> initCourse(String courseId) {
        return api().initCourse(token(), courseId);
    }

    public static Call<ResponseBody> sendHeartbeat(String courseId, float fps) {
        return api().sendHeartbeat(token(), courseId, fps);
    }

    public static Observable<ResponseBody> addCourse(JSONObject course) {
        return api().addCourse(token(), RequestBody.create(MediaType.parse("application/json; charset=utf-8"), course.toString()));
    }

    /**
     * A classic (RTMP) class command, sent with the course's access token; the reply is kept as
     * its JSON text.
     */
    public static Single<ResultBean> postCmd(String cmd) {
        return api().postCmd(accessToken(), cmd).map(ApiService::toResult);
    }

    /**
     * An interactive (RTC) class command, as postCmd.
     */
    public static Single<ResultBean> postRtcCmd(String cmd) {
        return api().postRtcCmd(accessToken(), cmd).map(ApiService::toResult);
    }

    private static String accessToken() {
        UserBean user = DataRepository.getUser();
        return user == null ? null : user.accessToken;
    }

    private static ResultBean toResult(ResponseBody body) throws java.io.IOException {
        return new ResultBean(body.string());
    }

    /**
     * The upload server for a live's recording, the server's reply as it is.
     */
    public static Observable<UploadServerBean> getUploadVodResUrl(String liveId) {
        return api().getUploadVodResUrl(token(), liveId);
    }

    /**
     * Posts a form to a full URL.
     */
    public static Observable<ResponseBody> postRxRequest(String url, Map<String, String> form) {
        return api().postRxRequest(url, form);
    }

    /**
     * The course's documents of a file type (2 office documents).
     */
    public static Call<ResponseBody> loadDocumentList(String courseId, int fileType) {
        return api().loadDocumentList(token(), courseId, fileType);
    }

    public static Call<ResponseBody> loadDocument(String docId) {
        return api().loadDocument(token(), docId);
    }

    /**
     * Subscribes the observer itself: io thread, results on the main thread.
     */
    public static void loadDocumentByUrl(String url, BaseObserver<ResponseBody> observer) {
        api().get(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Where to post files into the folder, and which of the files (by MD5) the server holds.
     */
    public static Observable<ResponseBody> getUploadFileUrl(String folderId, List<String> md5s) {
        return api().getUploadFileUrl(token(), folderId, TextUtils.join(",", md5s));
    }

    public static Observable<CoverProgressGson> getDocumentCovertProgress(long time, List<String> docIds) {
        return api().getDocumentCovertProgress(token(), time, TextUtils.join(",", docIds));
    }

    /**
     * Authorizes a push URL for the course's live; the reply gives the URL to push to and its
     * query.
     */
    public static Call<ResponseBody> liveStreamAuth(String url) {
        return api().liveStreamAuth(accessToken(), url);
    }

    /**
     * A GET of a full URL, such as an NGB IP lookup at a CDN.
     */
    public static Call<ResponseBody> commonGetRequest(String url) {
        return commonGetRequest(url, new java.util.HashMap<String, String>());
    }

    public static Call<ResponseBody> commonGetRequest(String url, Map<String, String> headers) {
        return api().commonGetRequest(url, headers);
    }

    /**
     * Selects a push line: type is the push server's NGB type, lineType 0 main, 1 proxy, 2 room
     * acceleration.
     */
    public static Observable<ResponseBody> selectProxy(int type, int lineType, String host, String cdn) {
        return api().selectProxy(accessToken(), type, lineType, host, cdn);
    }

    /**
     * A member command over HTTP (act "award": a reward to a member); subscribes the observer
     * itself, results on the main thread.
     */
    public static void sendAward(String act, String targetUid, int number, int type, BaseObserver<ResponseBody> observer) {
        api().sendAward(act, token(), targetUid, number, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The RTC channel of the room whose access token is given; the observer gets the reply on the
     * main thread.
     */
    public static void initRtc(String accessToken, BaseObserver<ResponseBody> observer) {
        subscribe(api().initRtc(accessToken), observer);
    }

    /**
     * An RTC stage operation (open, close, apply, cancel, up, down, kick, media, power) on the
     * user xid, with its job (media: 1/2 video on/off, 3/4 audio on/off; power: 1 give, 2 take).
     */
    public static Observable<ResponseBody> rtcOperate(String command, String xid, int job) {
        return api().rtcOperate(accessToken(), command, xid, job);
    }

    /**
     * The class's state for a live session that starts or resumes.
     */
    public static void initLive(String params, BaseObserver<ResponseBody> observer) {
        subscribe(api().initLive(accessToken(), params), observer);
    }

    /**
     * The whiteboard commands stored for the page pid.
     */
    public static void getCommand(int pid, BaseObserver<ResponseBody> observer) {
        subscribe(api().getCommand(accessToken(), pid), observer);
    }

    private static void subscribe(Observable<ResponseBody> call, BaseObserver<ResponseBody> observer) {
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
