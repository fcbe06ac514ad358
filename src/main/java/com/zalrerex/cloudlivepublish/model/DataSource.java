/*
 * Declares a generic load callback with three outcomes: a non-null list, no data, or a failure
 * code and message.
 */
package com.zalrerex.cloudlivepublish.model;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * 数据加载回调
 */
public interface DataSource {

    interface LoadDataCallback<T> {
        void onDataLoaded(@NonNull List<T> data);

        void onDataNotAvailable();

        void onDataLoadFail(int code, String msg);
    }
}
