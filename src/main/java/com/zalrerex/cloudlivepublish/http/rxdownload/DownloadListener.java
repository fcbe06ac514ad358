package com.zalrerex.cloudlivepublish.http.rxdownload;

import java.io.File;

/**
 * A download's events: the byte it starts at, the bytes written so far, the last file written,
 * or the failure.
 */
public interface DownloadListener {
    void onInit(long range);

    void onDownload(long downloadSize);

    void onComplete(File file);

    void onError(Throwable throwable);
}
