/*
 * Shows the details of one recycle-bin entry, namely its name, a readable origin path and its
 * deletion time, and offers delete and recover buttons. initView reads the stored file from the
 * recycle-bin folder through Encoder.getFileInfo to get the display name. It rewrites the original
 * folder path so that a known storage root appears as its string-resource title, and it formats
 * deleteTime. Delete and recover clicks close the dialog and call deny or affirm respectively,
 * while the close icon only dismisses it.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.db.obj.RecycleBinFileBean;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.utils.DeviceUtil;

import java.io.File;
import java.util.Date;

public class RecycleDialog extends Dialog implements View.OnClickListener {

    private RecycleBinFileBean recycleBinFileBean;
    private SimpleCallback simpleCallback;

    public RecycleDialog(Context context, RecycleBinFileBean recycleBinFileBean, SimpleCallback callback) {
        super(context);
        simpleCallback = callback;
        this.recycleBinFileBean = recycleBinFileBean;
        initDialog();
        initView();
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_recycle);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = (int) (DeviceUtil.getWindowWidth() * 0.88);
        lp.dimAmount = 0.65f;
        lp.y = -100;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        // The entry is found under Path.getRecyclBinPath() by its stored fileName, but the name
        // shown comes from fileInfo.fileFullName.
        File insidePath = new File(Path.getRecyclBinPath(), recycleBinFileBean.fileName);
        FileInfo fileInfo = Encoder.getFileInfo(insidePath);
        TextView tv_fileName = findViewById(R.id.tv_fileName);
        String fileName = fileInfo.fileFullName;
        tv_fileName.setText(fileName);
        TextView tv_filePath = findViewById(R.id.tv_filePath);
        // This is the parent folder of ongPath. If it lies under none of the four roots, it is
        // shown as-is, without the file name appended.
        String path = new File(recycleBinFileBean.ongPath).getParent();
        // For example, a parent made of the album root plus /trip becomes the album_title string,
        // then /trip/, then the file name. String.replace swaps every occurrence of the root, not
        // only the prefix.
        if (path.startsWith(Path.getAlbumPath())) {
            path = path.replace(Path.getAlbumPath(), getContext().getString(R.string.album_title)) + "/" + fileName;
        }
        // The checks run in sequence on the possibly rewritten path, so once a title has replaced
        // a root, the later startsWith tests compare against the new text.
        if (path.startsWith(Path.getCardPath())) {
            path = path.replace(Path.getCardPath(), getContext().getString(R.string.card_title)) + "/" + fileName;
        }
        if (path.startsWith(Path.getNotePath())) {
            path = path.replace(Path.getNotePath(), getContext().getString(R.string.note_title)) + "/" + fileName;
        }
        if (path.startsWith(Path.getFilePath())) {
            path = path.replace(Path.getFilePath(), getContext().getString(R.string.file_title)) + "/" + fileName;
        }
        tv_filePath.setText(path);
        TextView tv_deleteDate = findViewById(R.id.tv_deleteDate);
        // new Date treats deleteTime as milliseconds since the epoch.
        String deleteTime = O.dateFormat.get().format(new Date(recycleBinFileBean.deleteTime));
        tv_deleteDate.setText(deleteTime);
        ImageView iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        TextView tv_delete = findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(this);
        TextView tv_recover = findViewById(R.id.tv_recover);
        tv_recover.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // dismiss covers all three listeners; iv_close matches neither id below, so it only closes
        // the dialog.
        dismiss();
        if (view.getId() == R.id.tv_delete) {
            // simpleCallback must be non-null for the delete and recover buttons, since neither
            // call is guarded.
            simpleCallback.deny();
        }
        if (view.getId() == R.id.tv_recover) {
            simpleCallback.affirm();
        }
    }
}
