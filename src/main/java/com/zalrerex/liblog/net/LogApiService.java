/*
 * Static gateway for log uploads. init() stores the application context, getLogApi() lazily builds
 * the Retrofit LogApi from it, and the post methods run the request on the io scheduler and
 * deliver results on the Android main thread. A shared CompositeDisposable, created on demand,
 * collects live subscriptions so release() can cancel them all.
 */
package com.zalrerex.liblog.net;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class LogApiService {

    private static Context context;
    private final static String url = " http://logs.example";
    private static LogApi mLogApi;
    private static CompositeDisposable compositeDisposable;

    public static void init(Context context) {
        // The application context is stored so no Activity is held. init() must run before the
        // first request, because getLogApi() builds Retrofit from this context.
        LogApiService.context = context.getApplicationContext();
    }


    /**
     * Double-checked lazy creation: the first call builds LogApi once, and later calls return the
     * same instance.
     */
    private static LogApi getLogApi() {
        if (mLogApi == null) {
            synchronized (LogApiService.class) {
                if (mLogApi == null) {
                    mLogApi = LogRetrofitGenerator.getRetrofit(context, url).
                            create(LogApi.class);
                }
            }
        }
        return mLogApi;
    }

    /**
     * 因为要上报log,所以这里只做通用的post上报
     */
    public static Observable<ResponseBody> postRequestIgnoreProxy(String url, Map<String, String> map, Observer<ResponseBody> connection) {
        Observable<ResponseBody> observable = getLogApi().postRxRequest(url, map);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connection);
        return observable;
    }

    /**
     * 因为要上报log,所以这里只做通用的post上报
     */
    public static Observable<Response<Void>> postRequestIgnoreProxyAndNoBody(String url, RequestBody requestBody, Observer<Response<Void>> connection) {
        Observable<Response<Void>> observable = getLogApi().postRequestNoBody(url, requestBody);
        // The method returns the unscheduled source, not this scheduled chain. With a null
        // observer nothing subscribes here, so no request is sent.
        Observable<Response<Void>> scheduled = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (connection != null) {
            scheduled.subscribe(connection);
        }

        return observable;
    }

    /**
     * 订阅关系管理
     */
    public static CompositeDisposable getCompositeDisposable() {
        if (compositeDisposable == null) {
            synchronized (CompositeDisposable.class) {
                if (compositeDisposable == null) {
                    compositeDisposable = new CompositeDisposable();
                }
            }
        }
        return compositeDisposable;
    }

    /**
     * Clearing disposes every tracked subscription. The field is then nulled, so the next
     * getCompositeDisposable() call makes a fresh container.
     */
    public static void release() {
        if (compositeDisposable != null) {
            compositeDisposable.clear();
            compositeDisposable = null;
        }
    }
}
