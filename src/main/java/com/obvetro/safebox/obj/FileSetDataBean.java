package com.obvetro.safebox.obj;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

/**
 * Holds a Bitmap together with the ImageView that shows it and the file it was decoded from. The
 * constructor sets none of them.
 */
public class FileSetDataBean {
    public Bitmap icon;
    public ImageView iv_icon;
    public File file;

    public FileSetDataBean() {
    }
}
