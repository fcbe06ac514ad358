package com.zalrerex.cloudlivepublish;

import android.content.Context;

import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.vod.VODResServiceManager;
import com.zalrerex.liblog.net.LogApiService;

/**
 * SDK初始化: the data store (its cache, the stored user, and the context the settings use), the
 * storage paths, the log service and the class recordings' upload service. Runs before any other
 * SDK call.
 */
public class CloudLiveSdkIniter {

    public static void init(Context context) {
        DataRepository.init(context);
        VODConfig.init(context);
        LogApiService.init(context);
        VODResServiceManager.bindService(context, null);
    }
}
