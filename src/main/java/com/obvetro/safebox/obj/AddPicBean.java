/*
 * Holds a picture's file path and its Bitmap together; both are set once in the constructor and
 * only read afterwards.
 */
package com.obvetro.safebox.obj;

import android.graphics.Bitmap;

/**
 * 反馈中添加的图片：原图路径与缩略图
 */
public class AddPicBean {
    private String path;
    private Bitmap bitmap;

    public AddPicBean(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
