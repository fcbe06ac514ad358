/*
 * Uploads a list of local files to one URL in order, one blocking OkHttp call per file on the io
 * scheduler. A single RequestBody counts bytes across every file and emits integer percents. After
 * each post the reply is emitted as a (path, body) Pair. The subscriber tells the two event kinds
 * apart by type and forwards them, with the failure or the completion, to the callback on the main
 * thread. Any non-2xx reply or IOException stops the remaining files.
 */
package com.zalrerex.cloudlivepublish.http;

import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Posts files one after the other to an upload URL, each as a multipart form part "file". The
 * callback hears, on the main thread, each file's reply, the percent of all bytes sent, and the
 * end or the first failure. Disposing the result cancels the running post.
 */
public class RxUploader {
    /**
     * One client per uploader, with OkHttp's default timeouts.
     */
    private final OkHttpClient client = new OkHttpClient();

    public Disposable uploadFileList(final String postUrl, Collection<String> paths, final UpLoadFileCallback callback) {
        // Copied so that later changes to the caller's collection cannot alter a running upload.
        final List<String> files = new ArrayList<>(paths);
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                try {
                    // Blocks the io thread until all files are posted; onComplete is reached only
                    // if none of them threw.
                    post(postUrl, files, emitter);
                    emitter.onComplete();
                } catch (Exception e) {
                    // tryOnError does nothing once the subscriber is disposed, so a cancellation
                    // error after dispose is dropped instead of being raised globally.
                    emitter.tryOnError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void accept(Object event) throws Exception {
                        // File replies arrive as Pairs; every other event is an Integer percent.
                        if (event instanceof Pair) {
                            callback.onUploadNext((Pair<String, ResponseBody>) event);
                        } else {
                            callback.onUpLoadProgress((Integer) event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Only the message is passed on, and it may be null for some exceptions.
                        callback.onUpLoadFailed(throwable.getMessage());
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        callback.onUpLoadComplete();
                    }
                });
    }

    /**
     * Emits the percent sent whenever it changes, and (path, reply) for each file.
     */
    private void post(String postUrl, List<String> files, final ObservableEmitter<Object> emitter) throws IOException {
        // The total is summed over all files up front, so the percent covers the whole batch. For
        // example, with files of 300 and 700 bytes, finishing the first gives 30.
        long total = 0;
        for (String path : files) {
            total += new File(path).length();
        }
        final long allBytes = total;
        // Single-element arrays give the anonymous body classes counters they can change, shared
        // across every file of the batch.
        final long[] sent = {0};
        // Starting at -1 ensures the first chunk always emits, even at 0%.
        final int[] percent = {-1};
        for (String path : files) {
            final File file = new File(path);
            RequestBody fileBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public long contentLength() {
                    return file.length();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    try (Source source = Okio.source(file)) {
                        Buffer buffer = new Buffer();
                        long n;
                        // Reads at most 8192 bytes per chunk, updating the progress after each
                        // one.
                        while ((n = source.read(buffer, 8192)) != -1) {
                            sink.write(buffer, n);
                            sent[0] += n;
                            // Multiplies before dividing in long arithmetic, so 299 of 1000 bytes
                            // gives 29; empty files give 100 instead of dividing by zero.
                            int now = allBytes == 0 ? 100 : (int) (sent[0] * 100 / allBytes);
                            // Emits only when the integer percent changes, not once per chunk.
                            if (now != percent[0]) {
                                percent[0] = now;
                                emitter.onNext(now);
                            }
                        }
                    }
                }
            };
            RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .build();
            final Call call = client.newCall(new Request.Builder().url(postUrl).post(form).build());
            // Points disposal at the call now in flight; the emitter cancels any earlier
            // cancellable at this moment, and that earlier call has already returned.
            emitter.setCancellable(new Cancellable() {
                @Override
                public void cancel() throws Exception {
                    call.cancel();
                }
            });
            // Executes synchronously, and try-with-resources closes the response.
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("upload of " + file.getName() + " answered HTTP " + response.code());
                }
                ResponseBody body = response.body();
                // The body is copied into a new ResponseBody because the response closes on
                // leaving the try; the copy stays readable on the main thread.
                emitter.onNext(new Pair<>(path, ResponseBody.create(body.contentType(), body.bytes())));
            }
        }
    }

    /**
     * Each method is called on the main thread.
     */
    public interface UpLoadFileCallback {
        void onUploadNext(Pair<String, ResponseBody> pair);

        void onUpLoadProgress(int percent);

        void onUpLoadFailed(String message);

        void onUpLoadComplete();
    }
}
