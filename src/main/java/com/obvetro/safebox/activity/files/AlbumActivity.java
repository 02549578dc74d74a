/*
 * Adds pictures to the folder in saveDir, and creates subfolders there, through a full-screen
 * popup with three entries: an in-app picker, the camera and a new folder. onClick handles the
 * popup taps. Each entry first checks storage permission, and the camera entry also checks camera
 * permission; a missing permission is requested under code 65 or 66 and nothing else starts.
 * Results come back through onActivityResult, where Encoder.encryptFile writes each source file
 * into saveDir. Batch results are encrypted on a ThreadPoolOperator thread and reported through
 * handler messages 2 or 3. The camera result is encrypted inline and then refreshDir runs.
 * cameraFile is set when the camera is launched and read again when request 17 returns.
 */
package com.obvetro.safebox.activity.files;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.filepick.ImgPickActivity;
import com.obvetro.safebox.client.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseFileActivity {
    /**
     * Capture target for the camera entry; each launch replaces it, so only the latest capture is
     * tracked, and it is deleted only after it is encrypted.
     */
    public File cameraFile;

    /**
     * Runs BaseFileActivity.onClick first, then matches the three popup entries. Each entry
     * dismisses the popup before checking permissions, so a denied permission still closes it.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ctl_addpic_album:
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(this, ImgPickActivity.class);
                    // Request code 16 is matched in onActivityResult, which expects the picker to
                    // return a serializable list under "extra_data".
                    startActivityForResult(intent, 16);
                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_camera:
                dismissPopup();
                // Storage is checked before the camera, so a user missing both is asked for
                // storage (65) and must tap again to be asked for the camera (66).
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (PermissionMamager.hasPermission(Manifest.permission.CAMERA)) {
                        File photoDir = new File(Path.PATH_TEM_PIC);
                        if (!photoDir.exists()) {
                            photoDir.mkdirs();
                        }
                        // The file is named after the current epoch milliseconds, e.g. a clock of
                        // 1234567890123 gives 1234567890123.jpg inside PATH_TEM_PIC.
                        cameraFile = new File(photoDir, System.currentTimeMillis() + ".jpg");
                        cameraFile.setWritable(true);
                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // getFileUri supplies a FileProvider content URI on API 24+ and a plain
                        // file URI below; the camera app writes the photo to that URI.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(this, cameraFile));
                        startActivityForResult(intent, 17);
                        // Set right after handing off to the external camera app; setNotLock
                        // covers that single return.
                        MyApplication.get().setNotLock();
                    } else {
                        PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 66, getString(R.string.permissionHint_openCamera, getString(R.string.app_name)));
                    }
                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_dir:
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String defName = getString(R.string.default_dirName);
                    // Picks a free default name: if the base name and base+"1" both exist, the
                    // loop tries 1, then 2, and proposes base+"2". If every suffix up to 999999 is
                    // taken, the base name is kept.
                    if (FileManager.checkDirExists(defName, saveDir)) {
                        for (int i = 1; i < 1000000; i++) {
                            if (!FileManager.checkDirExists(defName + i, saveDir)) {
                                defName = defName + i;
                                break;
                            }
                        }
                    }

                    // The callback runs on confirm. Every error path only shows a toast and leaves
                    // the dialog open; it closes only when mkdirs succeeds.
                    dirDialog = new InputDialog(this, defName, new CallBack<String>() {
                        @Override
                        public void action(String dirName) {
                            if (TextUtils.isEmpty(dirName)) {
                                ToastUtils.showToast(AlbumActivity.this.getString(R.string.hint_input_dirName));
                                return;
                            }
                            // The exists check and the pattern both test the Encoder.genDirName
                            // output, not the typed text, so the folder on disk carries the
                            // generated name.
                            String checkDirName = Encoder.genDirName(dirName);
                            File dir = new File(saveDir + "/" + checkDirName);
                            if (dir.exists()) {
                                ToastUtils.showToast(AlbumActivity.this.getString(R.string.hint_error_dir_exists));
                            } else {
                                // valid name: no reserved characters, no leading whitespace, no trailing dot or whitespace
                                if (checkDirName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                    if (dir.mkdirs()) {
                                        dirDialog.dismiss();
                                        DeviceUtil.hindSoftKeyPad(view);
                                        // Runs only after the folder exists on disk, so the new
                                        // entry can appear in saveDir.
                                        refreshDir(saveDir);
                                    } else {
                                        ToastUtils.showToast(AlbumActivity.this.getString(R.string.hint_error_createDir));
                                    }
                                } else {
                                    ToastUtils.showToast(AlbumActivity.this.getString(R.string.hint_error_dirName));
                                }
                            }
                        }
                    });
                    dirDialog.show();

                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getPickType() {
        return 1;
    }

    @Override
    public void initPopup() {
        View popView = inflater.inflate(R.layout.pop_add_pic, null);
        popupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
            //从相册选择
            case 16:
                if (resultCode == RESULT_OK && data != null) {
                    // The picker's selection arrives as a list of AudioInfo even for images. A
                    // null or empty list shows no progress dialog and starts no work.
                    List<AudioInfo> audioInfoList = (List<AudioInfo>) data.getSerializableExtra("extra_data");
                    if (audioInfoList != null && audioInfoList.size() > 0) {
                        progressDialog.show(getString(R.string.progress_encode));
                        // Encryption runs on a pool thread; the handler dismisses the dialog on the main thread.
                        ThreadPoolOperator.get().excute(new Runnable() {
                            @Override
                            public void run() {
                                // Entries with an empty path or a non-zero encryption code are
                                // skipped. For example, with 3 picked and 1 failing, adds holds 2
                                // paths and message 2 is sent.
                                boolean hasAdd2Encode = false;
                                List<String> adds = new ArrayList<>();
                                for (AudioInfo audio : audioInfoList) {
                                    String absolutePath = audio.getPath();
                                    //执行加密，判断加密是否成功
                                    if (!TextUtils.isEmpty(absolutePath) && Encoder.encryptFile(absolutePath, saveDir).getCode() == 0) {
                                        adds.add(absolutePath);
                                        hasAdd2Encode = true;
                                    }
                                }
                                //如果加密成功的有则进行回调，否则
                                if (hasAdd2Encode) {
                                    // Message 2 carries the list of successfully encrypted source
                                    // paths; message 3 carries no obj here. Both are posted after
                                    // a 1000 ms delay.
                                    Message msg = handler.obtainMessage();
                                    msg.what = 2;
                                    msg.obj = adds;
                                    handler.sendMessageDelayed(msg, 1000);
                                } else {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;
                                    handler.sendMessageDelayed(msg, 1000);
                                }
                            }
                        });
                    }
                }
                break;
            case 17:
                if (resultCode == RESULT_OK) {
                    // Runs on the main thread with no progress dialog. A cancelled capture leaves
                    // no file, so nothing happens. On success the folder is refreshed and then the
                    // temporary photo deleted; on failure the photo is kept and the encryption
                    // message is toasted.
                    if (cameraFile != null && cameraFile.exists()) {
                        Result ret = Encoder.encryptFile(cameraFile.getAbsolutePath(), saveDir);
                        if (ret.getCode() == 0) {
                            refreshDir(saveDir);
                            cameraFile.delete();
                        } else {
                            ToastUtils.showToast("加密失败:" + ret.getMsg());
                        }
                    }
                }
                break;
            case 1111:     //加密选中的文件
                if (resultCode == RESULT_OK) {
                    progressDialog.show(getString(R.string.progress_encode));
                    // Encryption runs on a pool thread; the handler dismisses the dialog on the main thread.
                    ThreadPoolOperator.get().excute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // ClipData is checked before getData(), so a multi-item result is
                                // never read as a single URI.
                                ClipData clipData = data.getClipData();
                                Uri oneUri = data.getData();
                                if (clipData != null) {
                                    boolean hasAdd2Encode = false;
                                    List<String> adds = new ArrayList<>();
                                    for (int i = 0; i < clipData.getItemCount(); i++) {
                                        ClipData.Item item = clipData.getItemAt(i);
                                        // Each URI is resolved to a filesystem path by querying
                                        // the MediaStore DATA column and reading it from the first
                                        // row.
                                        String[] proj = {MediaStore.Images.Media.DATA};
                                        ContentResolver resolver = getContentResolver();
                                        Cursor cursor = resolver.query(item.getUri(), proj, null, null, null);
                                        cursor.moveToFirst();
                                        int column_index = cursor.getColumnIndex(proj[0]);
                                        String srcPath = cursor.getString(column_index);
                                        cursor.close();
                                        //执行加密，判断加密是否成功
                                        if (Encoder.encryptFile(srcPath, saveDir).getCode() == 0) {
                                            adds.add(srcPath);
                                            hasAdd2Encode = true;
                                        }
                                    }

                                    //如果加密成功的有则进行回调，否则
                                    if (hasAdd2Encode) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 2;
                                        msg.obj = adds;
                                        handler.sendMessageDelayed(msg, 1000);
                                    } else {
                                        // When every item fails, message 3 is sent with no message
                                        // text, unlike the single-URI branch, which attaches
                                        // Result.getMsg().
                                        Message msg = handler.obtainMessage();
                                        msg.what = 3;
                                        handler.sendMessageDelayed(msg, 1000);
                                    }
                                } else if (oneUri != null) {
                                    List<String> adds = new ArrayList<>();
                                    String[] proj = {MediaStore.Images.Media.DATA};
                                    ContentResolver resolver = getContentResolver();
                                    Cursor cursor = resolver.query(oneUri, proj, null, null, null);
                                    cursor.moveToFirst();
                                    int column_index = cursor.getColumnIndex(proj[0]);
                                    String srcPath = cursor.getString(column_index);
                                    cursor.close();
                                    // A single URI goes through the same DATA-column lookup, then
                                    // one encryptFile call.
                                    Result result = Encoder.encryptFile(srcPath, saveDir);
                                    //执行加密，判断加密是否成功
                                    if (result.getCode() == 0) {
                                        adds.add(srcPath);
                                        //如果加密成功的有则进行回调，否则
                                        Message msg = handler.obtainMessage();
                                        msg.what = 2;
                                        msg.obj = adds;
                                        handler.sendMessageDelayed(msg, 1000);
                                    } else {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 3;
                                        msg.obj = result.getMsg();
                                        handler.sendMessageDelayed(msg, 1000);
                                    }
                                }


                            } catch (Exception e) {
                                // An exception in any item stops the remaining items. Paths
                                // already encrypted are not reported; only message 3 with the
                                // exception text is sent.
                                e.printStackTrace();
                                Slog.e("异常e= " + e.getMessage());
                                e.printStackTrace();
                                Message msg = handler.obtainMessage();
                                msg.what = 3;
                                msg.obj = e.getMessage();
                                handler.sendMessageDelayed(msg, 1000);
                            }
                        }
                    });
                }

                break;
        }
    }

    /**
     * Kept as a field so the dialog callback can dismiss it after a folder is created; each tap on
     * the folder entry replaces it.
     */
    public InputDialog dirDialog;

    /**
     * Throws NullPointerException when context or file is null. The authority is the package name
     * plus ".fileProvider" and has to match a FileProvider declared for the app, or getUriForFile
     * fails.
     */
    public static Uri getFileUri(Context context, File file) {
        if (context != null && file != null) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context, Global.getPackageName() + ".fileProvider", file) : Uri.fromFile(file);
        } else {
            throw new NullPointerException();
        }
    }
}
