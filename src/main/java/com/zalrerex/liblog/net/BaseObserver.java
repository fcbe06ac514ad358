/*
 * Base Rx observer for log requests. It registers each subscription in LogApiService's shared
 * CompositeDisposable and removes it when the request completes or fails, so
 * LogApiService.release() can cancel requests still in flight.
 */
package com.zalrerex.liblog.net;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> implements Observer<T> {
    private static final String TAG = BaseObserver.class.getSimpleName();
    /**
     * The subscription of the current request, kept so the terminal callbacks can remove it; one
     * instance serves one subscription.
     */
    private Disposable d;

    @Override
    public void onSubscribe(Disposable d) {
        CompositeDisposable compositeDisposable = LogApiService.getCompositeDisposable();
        if (compositeDisposable != null) {
            this.d = d;
            compositeDisposable.add(d);
        }
    }

    @Override
    public void onNext(T response) {

    }

    @Override
    public void onError(Throwable e) {
        CompositeDisposable compositeDisposable = LogApiService.getCompositeDisposable();
        if (compositeDisposable != null) {
            // CompositeDisposable.remove also disposes the subscription it removes.
            compositeDisposable.remove(d);
            d = null;
        }
    }

    @Override
    public void onComplete() {
        CompositeDisposable compositeDisposable = LogApiService.getCompositeDisposable();
        if (compositeDisposable != null) {
            compositeDisposable.remove(d);
            d = null;
        }
    }
}
