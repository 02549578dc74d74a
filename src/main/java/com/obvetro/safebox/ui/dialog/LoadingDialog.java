package com.obvetro.safebox.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Waiting dialog for a load or an encryption that runs in the background.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    public void show(String message) {
        setMessage(message);
        show();
    }
}
