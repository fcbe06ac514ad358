/*
 * Static facade to the VODResManager of a bound service. bindService binds with a wrapper
 * connection that stores the service binder as a shared ServiceStub once connected. Every other
 * method fetches the manager from that stub and does nothing, or returns null or false, before
 * connection or after disconnection. Wrappers are kept per context string so unBindService can
 * find the matching one.
 */
package com.zalrerex.cloudlivepublish.vod;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;
import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.presenter.VODResManager;
import com.zalrerex.cloudlivepublish.vod.events.OnCourseUploadStatusChangeListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class VODResServiceManager {

    /**
     * Set by whichever wrapper connects and cleared on disconnect; one stub is held no matter how
     * many contexts bind.
     */
    private static VODResService.ServiceStub serviceStub;
    private static InnerServiceConnection serviceConnection;
    /**
     * Keyed by Context.toString(), so binding twice from the same context replaces the earlier
     * entry.
     */
    private static HashMap<String, InnerServiceConnection> connectionMap = new HashMap<>();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private static VODResManager currentManager() {
        return serviceStub != null ? serviceStub.getVODResManager() : null;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the wrapper is stored only when binding
     * succeeds.
     */
    public static boolean bindService(Context ctx, ServiceConnection conn) {
        boolean result = false;
        Intent service = new Intent(ctx, VODResService.class);
        serviceConnection = new InnerServiceConnection(conn);
        result = ctx.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        if (result) {
            connectionMap.put(ctx.toString(), serviceConnection);
        }
        return result;
    }

    public static void unBindService(Context ctx) {
        // Uses the same toString key as bindService, removing the entry before unbinding.
        ctx.unbindService(connectionMap.remove(ctx.toString()));
    }

    /**
     * When not connected the request is dropped and the callback is never called.
     */
    public static void buildVODResRecord(String courseId, CourseBean courseBean, UploadServerBean uploadServerBean, VODResManager.Callback callback) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.buildVODResRecord(courseId, courseBean, uploadServerBean, callback);
        }
    }

    public static void deleteCourseData(String courseId) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.deleteCourseData(courseId);
        }
    }

    public static void deleteCourseData(CourseUploadInfo courseInfo) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.deleteCourseData(courseInfo);
        }
    }

    public static List<CourseUploadInfo> getCourseUploadInfos() {
        final VODResManager manager = currentManager();
        // Returns null, not an empty list, when not connected.
        return manager != null ? manager.getAllCourseUploadInfo() : null;
    }

    public static boolean isUploading(CourseUploadInfo courseInfo) {
        final VODResManager manager = currentManager();
        // False both when the course is not uploading and when the service is not connected.
        return manager != null ? manager.isUploading(courseInfo) : false;
    }

    public static boolean isUploading(String courseId) {
        final VODResManager manager = currentManager();
        return manager != null ? manager.isUploading(courseId) : false;
    }

    public static void pause(CourseUploadInfo courseInfo) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.pause(courseInfo);
        }
    }

    public static void pause(String courseId) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.pause(courseId);
        }
    }

    public static void pauseAll() {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.pauseAll();
        }
    }

    public static void reUpload(CourseUploadInfo courseInfo) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.reUpload(courseInfo);
        }
    }

    public static void reUpload(String courseId) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.reUpload(courseId);
        }
    }

    public static void removeAllOnCourseUploadStateListener() {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.removeAllOnCourseUploadStateListener();
        }
    }

    public static void setOnCourseUploadStatusChangeListener(String key, OnCourseUploadStatusChangeListener listener) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            // Dropped if the service is not yet connected, so a listener set before
            // onServiceConnected is lost.
            manager.setOnCourseUploadStatusListener(key, listener);
        }
    }

    public static void upload(CourseUploadInfo courseInfo) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.upload(courseInfo);
        }
    }

    public static void upload(String courseId) {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.upload(courseId);
        }
    }

    public static void uploadAll() {
        final VODResManager manager = currentManager();
        if (manager != null) {
            manager.uploadAll();
        }
    }

    /**
     * Holds the caller's connection weakly so the static map does not keep the caller alive, and
     * records the binder in the shared stub before forwarding.
     */
    static class InnerServiceConnection implements ServiceConnection {
        private WeakReference<ServiceConnection> connectionRef;

        public InnerServiceConnection(ServiceConnection conn) {
            // A null conn is allowed; connecting then only sets the shared stub.
            if (conn != null) {
                connectionRef = new WeakReference<>(conn);
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The stub is stored before forwarding, so the caller's onServiceConnected can already
            // use the static methods.
            serviceStub = (VODResService.ServiceStub) iBinder;
            ServiceConnection conn = connectionRef == null ? null : connectionRef.get();
            if (conn != null) {
                conn.onServiceConnected(componentName, iBinder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The caller is told first and the stub cleared after, so during its
            // onServiceDisconnected the static methods still reach the manager.
            ServiceConnection conn = connectionRef == null ? null : connectionRef.get();
            if (conn != null) {
                conn.onServiceDisconnected(componentName);
            }
            serviceStub = null;
        }
    }
}
