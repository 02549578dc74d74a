/*
 * Wraps one private SharedPreferences file as a typed store: put picks the editor call from the
 * value's runtime type, and get picks the getter from the default's type, so reads must use a
 * default of the type that was written.
 */
package com.obvetro.safebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvetro.safebox.client.MyApplication;

/**
 * 应用设置存储。值按 put 传入的类型保存，get 按默认值的类型取回。
 */
public class SPUtils {

    private static final String SP_NAME = "safebox";

    private static SharedPreferences getSp() {
        return MyApplication.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getSp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Anything not Boolean or Integer, such as a Long, is stored as its toString text; a
            // null value removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit: some callers exit the process right after writing
        editor.commit();
    }

    public static Object get(String key, Object defaultValue) {
        SharedPreferences sp = getSp();
        if (defaultValue instanceof Boolean) {
            // If the key holds another type, SharedPreferences throws ClassCastException.
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        }
        // A Long default still comes back as a String.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }
}
