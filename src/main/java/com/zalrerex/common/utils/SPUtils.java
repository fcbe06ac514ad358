/*
 * Reads and writes one key in a private SharedPreferences file; only a Boolean is stored as a
 * boolean, every other value as its String.valueOf text, so get returns a String unless the
 * default is a Boolean.
 */
package com.zalrerex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in a named SharedPreferences file; the type of a value follows its default.
 */
public class SPUtils {

    public static Object get(Context context, String fileName, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        // Reading a key stored as a boolean with a non-Boolean default makes getString throw
        // ClassCastException.
        return sp.getString(key, String.valueOf(defaultValue));
    }

    public static void put(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
