/*
 * Tracks the Retrofit calls a model starts so they can be cancelled later. Calls are kept in a
 * concurrent map under string keys, and the key of the latest one added is remembered for
 * cancel(). Subclasses may also keep one call in currentCall outside the map. The cancel methods
 * call Call.cancel(), while removeActiveCall only forgets a call without cancelling it.
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class BaseModel {
    protected Call<ResponseBody> currentCall;
    /**
     * ConcurrentHashMap rejects null keys and values. addActiveCall guards only the value, so a
     * null key throws NullPointerException.
     */
    private ConcurrentMap<String, Call<ResponseBody>> activeCalls = new ConcurrentHashMap<>();
    /**
     * Every addActiveCall overwrites this, so it names only the latest call. cancel(String) and
     * removeActiveCall leave it set, so a later cancel() may find no entry under it.
     */
    private String activeCallKey;

    public void addActiveCall(String key, Call<ResponseBody> call) {
        if (call != null) {
            activeCallKey = key;
            activeCalls.put(key, call);
        }
    }

    public void addActiveCall(Call<ResponseBody> call) {
        if (call != null) {
            // The key is the call's hash code as text. This overload does not return it, so
            // removeActiveCall(Call) is the natural way to drop the call later.
            addActiveCall(String.valueOf(call.hashCode()), call);
        }
    }

    public void cancalAll() {
        // Removing through the entry-set iterator is allowed while iterating a ConcurrentHashMap,
        // and calls added during the loop may or may not be seen.
        Iterator<Map.Entry<String, Call<ResponseBody>>> iterator = activeCalls.entrySet().iterator();
        while (iterator.hasNext()) {
            Call<ResponseBody> call = iterator.next().getValue();
            if (call != null) {
                call.cancel();
            }
            iterator.remove();
        }
    }

    /**
     * Cancels the most recently added call, then the current call, unless the current call is that
     * same object and was already cancelled.
     */
    public void cancel() {
        Call<ResponseBody> call = null;
        if (!TextUtils.isEmpty(activeCallKey)) {
            call = activeCalls.remove(activeCallKey);
        }
        if (call != null) {
            call.cancel();
        }
        if (currentCall != call) {
            if (currentCall != null) {
                if (!currentCall.isCanceled()) {
                    currentCall.cancel();
                }
            }
        }
    }

    /**
     * A key that is not in the map is ignored.
     */
    public void cancel(String key) {
        Call<ResponseBody> call = activeCalls.get(key);
        if (call != null) {
            call.cancel();
            activeCalls.remove(key);
        }
    }

    public void removeActiveCall(String key) {
        activeCalls.remove(key);
    }

    public void removeActiveCall(Call<ResponseBody> call) {
        if (call != null) {
            Iterator<Map.Entry<String, Call<ResponseBody>>> iterator = activeCalls.entrySet().iterator();
            while (iterator.hasNext()) {
                Call<ResponseBody> next = iterator.next().getValue();
                // Removes every entry holding an equal call, so a call stored under two keys is
                // dropped from both.
                if (call.equals(next)) {
                    iterator.remove();
                }
            }
        }
    }
}
