/*
 * Keeps one listener per integer event id in a process-wide singleton. Parts of the live session
 * register by id, and readers fetch by the same id and cast to the type they expect. The
 * concurrent map lets registration and lookup happen from different threads.
 */
package com.zalrerex.cloudlivepublish;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live session's listeners by event id: 4099 RTC errors, 4100 RTC media status, 4104 live
 * duration, 4112 RTC connection status.
 */
public class LiveEventDispatcher {
    private static LiveEventDispatcher instance;
    private final Map<Integer, Object> listeners = new ConcurrentHashMap<>();

    /**
     * Synchronized so that racing first calls still create a single instance.
     */
    public static synchronized LiveEventDispatcher getInstance() {
        if (instance == null) {
            instance = new LiveEventDispatcher();
        }
        return instance;
    }

    /**
     * Holds one listener per id: a second add replaces the first, and a null listener removes the
     * entry.
     */
    public void addListener(int event, Object listener) {
        if (listener == null) {
            listeners.remove(event);
        } else {
            listeners.put(event, listener);
        }
    }

    public Object getListener(int event) {
        return listeners.get(event);
    }

    public void clear() {
        listeners.clear();
    }
}
