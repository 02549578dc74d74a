package com.obvetro.safebox.utils;

import android.widget.Toast;

import com.obvetro.safebox.client.MyApplication;

public class ToastUtils {

    /**
     * 需在主线程调用
     */
    public static void showToast(String msg) {
        Toast.makeText(MyApplication.get(), msg, Toast.LENGTH_SHORT).show();
    }
}
