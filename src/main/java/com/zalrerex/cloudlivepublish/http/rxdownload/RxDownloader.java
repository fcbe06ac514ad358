/*
 * Downloads a list of URLs into their matching save paths in order, one blocking OkHttp call per
 * file on the io scheduler. It streams each body to disk while emitting a running byte total. Once
 * all files are done it emits the last File. The subscriber separates File from Long events and
 * forwards them, or the error, to the DownloadListener on the main thread. Any failure stops the
 * remaining files.
 */
package com.zalrerex.cloudlivepublish.http.rxdownload;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads files one after the other into their save paths; a URL without a host is taken
 * relative to the base URL. The listener hears on the main thread; downloads start at the first
 * byte. Disposing the result cancels the running download.
 */
public class RxDownloader {
    private final OkHttpClient client = new OkHttpClient();
    /**
     * May be unparseable; fetch then treats each URL as absolute.
     */
    private final String baseUrl;

    public RxDownloader(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Wraps a single download as a one-item list.
     */
    public Disposable download(String url, String savePath, DownloadListener listener) {
        return downloadList(Collections.singletonList(url), Collections.singletonList(savePath), listener);
    }

    /**
     * urls.get(i) is saved to savePaths.get(i); onDownload counts the bytes of all files, and
     * onComplete comes once, with the last file.
     */
    public Disposable downloadList(final List<String> urls, final List<String> savePaths, final DownloadListener listener) {
        // Called on the caller's thread, before the work is subscribed.
        listener.onInit(0);
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                try {
                    // Carried from file to file, so the totals keep rising: with files of 1000 and
                    // 500 bytes, the counts climb to 1000, then on to 1500.
                    long written = 0;
                    File file = null;
                    // savePaths is indexed alongside urls, so it needs at least as many entries; a
                    // shorter list ends in onError.
                    for (int i = 0; i < urls.size(); i++) {
                        file = new File(savePaths.get(i));
                        written = fetch(urls.get(i), file, written, emitter);
                    }
                    // Emitted only after every fetch returns, carrying the last file.
                    emitter.onNext(file);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.tryOnError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        // A File marks the end; every other event is the running Long total.
                        if (event instanceof File) {
                            listener.onComplete((File) event);
                        } else {
                            listener.onDownload((Long) event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onError(throwable);
                    }
                });
    }

    /**
     * Writes one URL into the file and returns the byte count so far.
     */
    private long fetch(String url, File file, long written, ObservableEmitter<Object> emitter) throws IOException {
        HttpUrl base = HttpUrl.parse(baseUrl);
        HttpUrl target = base == null ? HttpUrl.parse(url) : base.resolve(url);
        if (target == null) {
            throw new IOException("bad URL " + url);
        }
        final Call call = client.newCall(new Request.Builder().url(target).build());
        // Lets disposal cancel the download now in flight.
        emitter.setCancellable(new Cancellable() {
            @Override
            public void cancel() throws Exception {
                call.cancel();
            }
        });
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx reply aborts this file and every later one.
                throw new IOException(url + " answered HTTP " + response.code());
            }
            File dir = file.getParentFile();
            // Creates missing parent folders and fails only if they still do not exist afterwards.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // FileOutputStream truncates an existing file, so each download rewrites from the
            // first byte.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    // Emits the cumulative count after every read of up to 8192 bytes.
                    emitter.onNext(written);
                }
            }
        }
        return written;
    }
}
