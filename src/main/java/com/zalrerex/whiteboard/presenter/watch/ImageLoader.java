/*
 * Loads a page image as a Bitmap through Glide, trying candidate urls that
 * TextPresenter.buildUrlCandidates builds from the url and its host groups. load starts at the
 * first candidate. Each failure reports that item, and while candidates remain the next one is
 * posted to the main handler. The last failure reports the original url. Every attempt hands its
 * Glide Target to onLoad so that the caller can cancel it later with clear.
 */
package com.zalrerex.whiteboard.presenter.watch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrerex.common.utils.HandlerUtils;
import com.zalrerex.whiteboard.presenter.TextPresenter;

import java.util.List;

/**
 * Loads a page image with Glide, trying the url on each host of its host group in turn.
 */
public class ImageLoader {

    public interface OnImageLoaderListener {
        void onLoadSuccess(Bitmap resource);

        void onLoadItemFail(String item, String message);

        void onLoadFail(String url, String msg, Drawable errorDrawable);

        void onLoad(Target target);
    }

    public static void load(Context context, String url, List<List<String>> hostGroup, OnImageLoaderListener listener) {
        List<String> candidates = TextPresenter.buildUrlCandidates(url, hostGroup, false);
        // With no candidates the failure is reported at once with a null drawable, and Glide is
        // never called.
        if (candidates == null || candidates.isEmpty()) {
            listener.onLoadFail(url, "no image url", null);
            return;
        }
        // Uses the application context, so the request is tied to the application's lifecycle
        // rather than an activity's.
        loadItem(context.getApplicationContext(), url, candidates, 0, listener);
    }

    private static void loadItem(final Context context, final String url, final List<String> candidates,
                                 final int index, final OnImageLoaderListener listener) {
        final String item = candidates.get(index);
        Target target = Glide.with(context).asBitmap().load(item).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                listener.onLoadSuccess(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                listener.onLoadItemFail(item, "load failed");
                // E.g. with three candidates, failures at index 0 and 1 try the next one, and a
                // failure at index 2 ends with onLoadFail.
                if (index + 1 < candidates.size()) {
                    // Glide starts no new load from inside a callback, so the next host waits a turn.
                    HandlerUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadItem(context, url, candidates, index + 1, listener);
                        }
                    });
                } else {
                    listener.onLoadFail(url, "load failed", errorDrawable);
                }
            }
        });
        // Called for each attempt, including retries, so a listener that keeps the target holds
        // the newest one.
        listener.onLoad(target);
    }

    public static void clear(Context context, Target target) {
        if (context != null && target != null) {
            Glide.with(context.getApplicationContext()).clear(target);
        }
    }
}
