package com.obvetro.safebox.obj;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Holds a Bitmap together with the ImageView that shows it. The constructor sets neither.
 */
public class FileSetDataBean {
    public Bitmap icon;
    public ImageView iv_icon;

    public FileSetDataBean() {
    }
}
