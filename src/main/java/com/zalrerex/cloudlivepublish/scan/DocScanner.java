package com.zalrerex.cloudlivepublish.scan;

import android.Manifest;
import android.os.Environment;

import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Scans the device's shared storage, hidden folders aside, for office documents (PDF, Word,
 * PowerPoint, Excel) on a thread of its own. Each find and then the end are reported with the list
 * so far; the last scan's list is kept, each document with its place in it as index. A new scan or
 * stopScan ends the running one, which then reports nothing more.
 */
public class DocScanner {
    /** The error code when the storage cannot be read. */
    public static final int PERMISSION_INACCESSIBLE = 1;
    private static final String[] SUFFIXES = {".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx"};
    private static ArrayList<LocalDocInfoBean> docList = new ArrayList<>();
    private static volatile Thread scanThread;

    public static synchronized void startScan(final ScanCallback callback) {
        stopScan();
        final File root = Environment.getExternalStorageDirectory();
        if (root == null || root.listFiles() == null) {
            callback.onScanFileError(PERMISSION_INACCESSIBLE, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        final ArrayList<LocalDocInfoBean> found = new ArrayList<>();
        docList = found;
        scanThread = new Thread("DocScanner") {
            @Override
            public void run() {
                if (scan(root, found, callback)) {
                    callback.onScanComplete(copy(found));
                }
            }
        };
        scanThread.start();
    }

    public static void stopScan() {
        scanThread = null;
    }

    /**
     * The documents of the last scan, found so far.
     */
    public static ArrayList<LocalDocInfoBean> getDocList() {
        return copy(docList);
    }

    /**
     * False once the scan was stopped.
     */
    private static boolean scan(File dir, ArrayList<LocalDocInfoBean> found, ScanCallback callback) {
        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }
        for (File file : files) {
            if (scanThread != Thread.currentThread()) {
                return false;
            }
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                if (!scan(file, found, callback)) {
                    return false;
                }
            } else if (isDocument(file.getName())) {
                LocalDocInfoBean doc = new LocalDocInfoBean();
                doc.setName(file.getName());
                doc.setPath(file.getPath());
                doc.setSize(file.length());
                doc.setStatus(1);
                synchronized (found) {
                    doc.setIndex(found.size());
                    found.add(doc);
                }
                callback.onScanning(copy(found));
            }
        }
        return true;
    }

    private static boolean isDocument(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String suffix : SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private static ArrayList<LocalDocInfoBean> copy(ArrayList<LocalDocInfoBean> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public interface ScanCallback {
        void onScanning(ArrayList<LocalDocInfoBean> filesArr);

        void onScanComplete(ArrayList<LocalDocInfoBean> filesArr);

        void onScanFileError(int permissionInaccessible, String permissionNeeded);
    }
}
