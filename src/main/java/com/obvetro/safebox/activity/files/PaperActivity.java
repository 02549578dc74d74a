/*
 * Adds card images to the current folder saveDir through a full-screen popup with three routes:
 * images chosen in ImgPickActivity, a photo from the system camera, or a new subfolder named in an
 * InputDialog. Picked images are encrypted into saveDir on a pool thread, and the outcome is
 * posted to the base class handler. A camera photo is written to a temporary file, encrypted on
 * the main thread and then deleted. Results come back by request code, 16 for the picker and 17
 * for the camera, and each route first checks write-storage permission and otherwise requests it
 * with code 65.
 */
package com.obvetro.safebox.activity.files;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.obvetro.safebox.activity.BaseFileActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ToastUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.filepick.ImgPickActivity;
import com.obvetro.safebox.client.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Card screen: encrypts images from the picker or a camera capture into saveDir, and creates
 * subfolders under saveDir.
 */
public class PaperActivity extends BaseFileActivity {
    /**
     * Temporary photo target under Path.PATH_TEM_PIC, set just before the camera starts and read
     * back when a result arrives. It is not cleared after use, so a later result still sees the
     * old File, whose exists check fails once the file has been deleted.
     */
    public File captureFile;
    /**
     * Kept in a field so the dialog's callback can dismiss it; an anonymous class cannot refer to
     * the local it is being assigned to.
     */
    public InputDialog dirDialog;

    @Override
    public int getPickType() {
        return 4;
    }

    @Override
    public void initPopup() {
        // Full-screen, focusable popup; the three add items, the icon and the backdrop all route
        // their taps to onClick.
        final View popView = inflater.inflate(R.layout.pop_add_card, null);
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);

        popView.findViewById(R.id.ctl_addpic_album).setOnClickListener(this);
        popView.findViewById(R.id.ctl_addpic_camera).setOnClickListener(this);
        popView.findViewById(R.id.ctl_addpic_dir).setOnClickListener(this);
        popupIcon = popView.findViewById(R.id.iv_add_pop);
        popupIcon.setOnClickListener(this);
        popView.findViewById(R.id.ctl_rootView).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 16:
                if (resultCode == RESULT_OK && data != null) {
                    // The picker returns its selection as a serializable list under "extra_data";
                    // only each entry's path is used.
                    List<AudioInfo> pickedPapers = (List<AudioInfo>) data.getSerializableExtra("extra_data");
                    if (pickedPapers != null && pickedPapers.size() > 0) {
                        progressDialog.show(getString(R.string.progress_encode));
                        // Encryption runs on a pool thread; the handler dismisses the dialog on the main thread.
                        ThreadPoolOperator.get().excute(new Runnable() {
                            @Override
                            public void run() {
                                // Only paths whose Encoder result code is 0 are collected, and
                                // empty paths are skipped without counting as failures; with three
                                // picks where one path is empty, one fails and one succeeds,
                                // message 2 carries a one-element list.
                                List<String> encryptedPapers = new ArrayList<>();
                                boolean isPaperSuc = false;
                                for (AudioInfo paperInfo : pickedPapers) {
                                    String paperPath = paperInfo.getPath();
                                    if (TextUtils.isEmpty(paperPath)) {
                                        continue;
                                    }
                                    Result result = Encoder.encryptFile(paperPath, saveDir);
                                    if (result.getCode() == 0) {
                                        isPaperSuc = true;
                                        encryptedPapers.add(paperPath);
                                    }
                                }
                                // One success is enough for message 2 with the encrypted paths,
                                // while message 3 means none succeeded; both are delivered one
                                // second later.
                                if (isPaperSuc) {
                                    Message message = handler.obtainMessage();
                                    message.what = 2;
                                    message.obj = encryptedPapers;
                                    handler.sendMessageDelayed(message, 1000);

                                } else {
                                    Message message = handler.obtainMessage();
                                    message.what = 3;
                                    handler.sendMessageDelayed(message, 1000);
                                }
                            }
                        });
                    }
                }
                // falls through: a pending capture file is handled here as well
            case 17:
                // Reached for code 17 and also, through the fall-through, after a picker result.
                // Encryption here runs on the main thread, and the photo is deleted whether or not
                // encryption succeeded.
                if (resultCode == RESULT_OK) {
                    if (captureFile != null && captureFile.exists()) {
                        Result result = Encoder.encryptFile(captureFile.getAbsolutePath(), saveDir);
                        if (result.getCode() == 0) {
                            refreshDir(saveDir);
                        } else {
                            ToastUtils.showToast("加密失败:" + result.getMsg());
                        }
                        captureFile.delete();
                    }
                }
                break;
            default:
                break;
        }
    }

    public static Uri getCaptureUri(Context context, File captureFile) {
        if (context == null || captureFile == null) {
            throw new NullPointerException();
        }
        Uri cameraUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(context, Global.getPackageName() + ".fileProvider", captureFile);
        } else {
            cameraUri = Uri.fromFile(captureFile);
        }
        return cameraUri;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.ctl_addpic_album://从相册添加卡卷
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(this, ImgPickActivity.class);
                    startActivityForResult(intent, 16);
                } else {
                    PermissionMamager.requestPermissions(PaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_camera://拍照添加卡卷
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The temporary folder is created on demand, and the millisecond timestamp
                    // gives each capture its own .jpg name.
                    File capturePath = new File(Path.PATH_TEM_PIC);
                    if (!capturePath.exists()) {
                        capturePath.mkdirs();
                    }
                    captureFile = new File(capturePath, System.currentTimeMillis() + ".jpg");
                    captureFile.setWritable(true);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The grant flag gives read access to the URI, and EXTRA_OUTPUT makes the
                    // camera store its full-size photo at captureFile, which result code 17 then
                    // looks for.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri cameraUri = getCaptureUri(this, captureFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(intent, 17);
                    MyApplication.get().setNotLock();
                } else {
                    PermissionMamager.requestPermissions(PaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_dir://添加文件夹
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String defaultName = getString(R.string.default_dirName);
                    // Free-name search: if the base name exists, base+1, base+2 and so on up to
                    // base+999999 are tried, and the first that is absent becomes the dialog's
                    // default text.
                    if (FileManager.checkDirExists(defaultName, saveDir)) {
                        for (int index = 1; index < 1000000; index++) {
                            String newName = defaultName + index;
                            if (!FileManager.checkDirExists(newName, saveDir)) {
                                defaultName = newName;
                                break;
                            }
                        }
                    }

                    dirDialog = new InputDialog(this, defaultName, new CallBack<String>() {
                        @Override
                        public void action(String dirName) {
                            // An empty entry only shows a hint; the dialog stays open.
                            if (TextUtils.isEmpty(dirName)) {
                                ToastUtils.showToast(getString(R.string.hint_input_dirName));
                                return;
                            }
                            String sanitizedDirName = Encoder.genDirName(dirName);
                            File file = new File(saveDir + "/" + sanitizedDirName);
                            // The existence check runs on the name returned by Encoder.genDirName,
                            // because that is the name mkdirs will use.
                            if (file.exists()) {
                                ToastUtils.showToast(getString(R.string.hint_error_dir_exists));
                                return;
                            }
                            // Requires two or more characters with no whitespace or \ / : * ? " <
                            // > | at either end, plain spaces allowed inside, and no trailing dot;
                            // for example "my cards" passes and "cards." fails.
                            if (sanitizedDirName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                // Dismissal, keyboard hiding and the refresh happen only after the
                                // folder really exists; a failed mkdirs only shows a toast.
                                if (file.mkdirs()) {
                                    dirDialog.dismiss();
                                    DeviceUtil.hindSoftKeyPad(v);
                                    refreshDir(saveDir);
                                } else {
                                    ToastUtils.showToast(getString(R.string.hint_error_createDir));
                                }
                            } else {
                                ToastUtils.showToast(getString(R.string.hint_error_dirName));
                            }
                        }
                    });
                    dirDialog.show();
                } else {
                    PermissionMamager.requestPermissions(PaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }

                break;
            default:
                break;
        }
    }
}
