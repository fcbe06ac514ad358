package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.http.ApiService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Selects a push line (main, proxy or room acceleration) for a push server; the reply's data is
 * the line's settings as JSON text.
 */
public class SelectProxyModel {
    public static void selectProxy(int type, int lineType, String host, String cdn, OnCallback callback) {
        ApiService.selectProxy(type, lineType, host, cdn)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SelectProxyObserver(callback));
    }

    public interface OnCallback {
        void onSuccess(String data);

        void onFail(int code, String msg);
    }
}
