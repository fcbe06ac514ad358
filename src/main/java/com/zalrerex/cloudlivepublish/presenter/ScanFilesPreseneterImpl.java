/*
 * Bridges the shared DocScanner to a single view callback. doScanLocalDoc starts a scan, and each
 * of the scan's progress, completion and error events is re-posted to the UI thread through
 * HandlerUtils before it reaches the callback. The callback field is read when each event is
 * delivered, so a listener set or cleared after the scan starts still decides who gets later
 * events. A null callback drops them. destroy and stopScanLocalDoc both just stop the scanner.
 * getScanDocList returns the scanner's own list rather than a copy kept here.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.scan.DocScanner;
import com.zalrerex.cloudlivepublish.interfaces.IScanFiles;
import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;
import com.zalrerex.common.utils.HandlerUtils;

import java.util.ArrayList;

public class ScanFilesPreseneterImpl implements IScanFiles.ScanFilesPresenter {
    /**
     * Set by setOnScanDocListener and may be null, in which case every forwarded scan event is
     * dropped.
     */
    IScanFiles.OnScanFileCallback callback;

    @Override
    public void destroy() {
        DocScanner.stopScan();
    }

    @Override
    public void doScanLocalDoc() {
        DocScanner.startScan(new DocScanner.ScanCallback() {
            @Override
            public void onScanning(final ArrayList<LocalDocInfoBean> filesArr) {
                // Events are switched to the UI thread here, so the callback may touch views; the
                // null check runs after the switch, on that thread.
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onScanning(filesArr);
                        }
                    }
                });
            }

            @Override
            public void onScanComplete(final ArrayList<LocalDocInfoBean> filesArr) {
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onScanComplete(filesArr);
                        }
                    }
                });
            }

            @Override
            public void onScanFileError(final int permissionInaccessible, final String permissionNeeded) {
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onScanFileError(permissionInaccessible, permissionNeeded);
                        }
                    }
                });
            }
        });
    }

    @Override
    public ArrayList<LocalDocInfoBean> getScanDocList() {
        return DocScanner.getDocList();
    }

    @Override
    public void setOnScanDocListener(IScanFiles.OnScanFileCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stopScanLocalDoc() {
        DocScanner.stopScan();
    }

}
