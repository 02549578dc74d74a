package com.obvetro.safebox.ui.dialog;

import android.app.Activity;
import android.text.format.Formatter;

import java.io.File;

/**
 * Info about one audio file: its name as the title, its path and size as the text.
 */
public class AudioInfoDialog extends HintDialog {

    public AudioInfoDialog(Activity activity, String path) {
        super(activity, new File(path).getName(), "路径：" + path + "\n大小："
                + Formatter.formatFileSize(activity, new File(path).length()), null, null);
    }
}
