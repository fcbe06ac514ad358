package com.zalrerex.cloudlivepublish.vod;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.presenter.VODResManager;

/**
 * Keeps the class recordings' upload manager while it is bound, with the records of the user's
 * bid loaded; binding gives the ServiceStub (same process).
 */
public class VODResService extends Service {
    private ServiceStub stub;

    @Override
    public void onCreate() {
        super.onCreate();
        VODResManager manager = VODResManager.getInstance(this);
        manager.init(VODConfig.bid);
        stub = new ServiceStub(manager);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    @Override
    public void onDestroy() {
        stub.getVODResManager().release();
        super.onDestroy();
    }

    public static class ServiceStub extends Binder {
        private final VODResManager manager;

        ServiceStub(VODResManager manager) {
            this.manager = manager;
        }

        public VODResManager getVODResManager() {
            return manager;
        }
    }
}
