package com.zalrerex.sdk.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hears the answer of one SDK request, on the main thread: onNext with the body, then onComplete,
 * or onError. Subclasses override what they use and call super.
 */
public abstract class BaseResponseObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T value) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
