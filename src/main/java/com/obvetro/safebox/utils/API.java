/*
 * Static helpers for starting screens and reading app and locale facts. Both startActivity
 * overloads end in the Intent one, which adds a new-task flag when the context is not an Activity.
 */
package com.obvetro.safebox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obvetro.safebox.client.MyApplication;

import java.util.Locale;

public class API {

    public static void startActivity(Context context, Class<?> cls) {
        startActivity(context, new Intent(context, cls));
    }

    public static void startActivity(Context context, Intent intent) {
        // 非 Activity 的 context 需要新任务栈
        if (!(context instanceof Activity)) {
            // Without this flag, starting an activity from a non-Activity context such as the
            // Application throws an AndroidRuntimeException.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getVersionName() {
        Context context = MyApplication.get();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On lookup failure the caller gets an empty string instead of an exception.
            return "";
        }
    }

    /**
     * e.g. "zh_CN"
     */
    public static String getSysLocale() {
        Locale locale = Locale.getDefault();
        // getCountry may be empty, which yields a value like "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
