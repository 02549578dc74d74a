/*
 * Posts each toast to the main looper through a new Handler, so worker threads need no Looper of
 * their own; the toast uses the application context, not an Activity.
 */
package com.obvetro.safebox.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvetro.safebox.client.MyApplication;

public class ToastUtils {

    /**
     * 可在任意线程调用，Toast 总在主线程显示
     */
    public static void showToast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.get(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
