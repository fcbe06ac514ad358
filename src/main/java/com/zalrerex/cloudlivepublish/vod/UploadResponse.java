/*
 * Persists upload progress for a course and its resources, then passes course-level changes to the
 * main thread for listeners. onStatusChanged writes both records to the database through a weakly
 * held controller on the calling thread, then posts only the course info as a message.
 * handleMessage runs on the main looper, looks up the listener registered for that course id and
 * calls it.
 */
package com.zalrerex.cloudlivepublish.vod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrerex.cloudlivepublish.common.CourseResDBController;
import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.vod.events.OnCourseUploadStatusChangeListener;
import com.zalrerex.cloudlivepublish.vod.events.UploadStatusChangedListener;

import java.lang.ref.WeakReference;

public class UploadResponse implements Handler.Callback, UploadStatusChangedListener {
    private WeakReference<CourseResDBController> controllerRef;
    /**
     * Bound to the main looper, so handleMessage runs on the main thread whichever thread reports
     * the status.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * The context argument is not stored; the controller is held weakly, and once it is collected
     * persistence is skipped but listeners are still notified.
     */
    public UploadResponse(Context context, CourseResDBController dbController) {
        controllerRef = new WeakReference<>(dbController);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is always a CourseUploadInfo, because the private handler is only fed by
        // onStatusChanged.
        CourseUploadInfo cuInfo = (CourseUploadInfo) msg.obj;
        OnCourseUploadStatusChangeListener listener = (OnCourseUploadStatusChangeListener) ListenerManger.getListener(cuInfo.getCourseId());
        if (listener != null) {
            listener.onStatusChanged(cuInfo);
        }
        return true;
    }

    @Override
    public void onStatusChanged(CourseUploadInfo courseInfo, VODResInfo liveInfo) {
        if (courseInfo == null && liveInfo == null) {
            return;
        }

        CourseResDBController dbController = controllerRef.get();
        if (dbController != null) {
            if (courseInfo != null) {
                dbController.updateCourseUploadInfo(courseInfo.getCourseId(), courseInfo.getTotalSize(), courseInfo.getFinishSize(), courseInfo.getStatus());
            }
            if (liveInfo != null) {
                dbController.updateLiveResInfo(liveInfo.getLiveId(), liveInfo.getTotalSize(), liveInfo.getFinishSize(), liveInfo.getState());
            }
        }

        // Resource-only updates, where courseInfo is null, are persisted but never reach
        // listeners.
        if (courseInfo != null) {
            Message msg = handler.obtainMessage();
            msg.obj = courseInfo;
            msg.what = 1;
            msg.sendToTarget();
        }
    }
}
