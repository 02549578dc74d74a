/*
 * Adds arbitrary files to the folder in saveDir, and creates subfolders there, through a
 * full-screen popup with two entries: new folder and the system content picker. Both entries need
 * storage permission, which is requested under code 65 if missing. The picker result (16) is
 * handled on a ThreadPoolOperator thread. Each returned URI is turned into a path by
 * FileUtil.getFilePathByUri and encrypted into saveDir by Encoder.encryptFile. The outcome goes to
 * the handler as message 2 with the encrypted paths, or message 3 with an error text.
 */
package com.obvetro.safebox.activity.files;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvetro.safebox.activity.BaseFileActivity;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;
import com.obvetro.safebox.utils.FileUtil;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileActivity extends BaseFileActivity {


    /**
     * Runs BaseFileActivity.onClick first; both entries dismiss the popup before checking storage
     * permission.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ctl_addDir:
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String defName = getString(R.string.default_dirName);
                    // Proposes the base name or the first free suffix, e.g. base+"2" when base and
                    // base+"1" exist; if all suffixes up to 999999 are taken, the base name is
                    // kept.
                    if (FileManager.checkDirExists(defName, saveDir)) {
                        for (int i = 1; i < 1000000; i++) {
                            if (!FileManager.checkDirExists(defName + i, saveDir)) {
                                defName = defName + i;
                                break;
                            }
                        }
                    }

                    // On confirm, empty input, an existing folder, a rejected name or a failed
                    // mkdirs each shows a toast and keeps the dialog open.
                    dirDialog = new InputDialog(this, defName, new CallBack<String>() {
                        @Override
                        public void action(String dirName) {
                            if (TextUtils.isEmpty(dirName)) {
                                ToastUtils.showToast(FileActivity.this.getString(R.string.hint_input_dirName));
                                return;
                            }
                            String checkDirName = Encoder.genDirName(dirName);
                            File dir = new File(saveDir + "/" + checkDirName);
                            if (dir.exists()) {
                                ToastUtils.showToast(FileActivity.this.getString(R.string.hint_error_dir_exists));
                            } else {
                                // valid name: no reserved characters, no leading whitespace, no trailing dot or whitespace
                                if (checkDirName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                    if (dir.mkdirs()) {
                                        dirDialog.dismiss();
                                        DeviceUtil.hindSoftKeyPad(view);
                                        refreshDir(saveDir);
                                    } else {
                                        ToastUtils.showToast(FileActivity.this.getString(R.string.hint_error_createDir));
                                    }
                                } else {
                                    ToastUtils.showToast(FileActivity.this.getString(R.string.hint_error_dirName));
                                }
                            }
                        }
                    });
                    dirDialog.show();

                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addFile:
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, 16);
                    // Set right after handing off to the system picker; setNotLock covers that
                    // single return.
                    MyApplication.get().setNotLock();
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
        // The value is returned to BaseFileActivity for that class's own use.
        return 6;
    }

    @Override
    public void initPopup() {
        // This popup has only the file and folder entries; icon and root-view taps match no case
        // here.
        View popView = inflater.inflate(R.layout.pop_add_file, null);
        popupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popView.findViewById(R.id.ctl_addFile).setOnClickListener(this);
        popView.findViewById(R.id.ctl_addDir).setOnClickListener(this);
        popupIcon = popView.findViewById(R.id.iv_add_pop);
        popupIcon.setOnClickListener(this);
        popView.findViewById(R.id.ctl_rootView).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                // The progress dialog is shown on the main thread before the work is handed to the
                // pool thread.
                progressDialog.show(getString(R.string.progress_encode));
                // Encryption runs on a pool thread; the handler dismisses the dialog on the main thread.
                ThreadPoolOperator.get().excute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ClipData clipData = data.getClipData();
                            Uri oneUri = data.getData();
                            // ClipData is checked first, because a multi-pick fills it while a single pick
                            // may fill only getData(). Each URI is resolved to a path by FileUtil.getFilePathByUri.
                            if (clipData != null) {
                                List<String> adds = new ArrayList<>();
                                // Failed items are skipped. Message 2 is sent even if adds is
                                // empty, e.g. 2 picked with both failing sends message 2 with an
                                // empty list.
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    String srcPath = FileUtil.getFilePathByUri(FileActivity.this, item.getUri());
                                    //执行加密，判断加密是否成功
                                    if (Encoder.encryptFile(srcPath, saveDir).getCode() == 0) {
                                        adds.add(srcPath);
                                    }
                                }

                                Message msg = handler.obtainMessage();
                                msg.what = 2;
                                msg.obj = adds;
                                handler.sendMessageDelayed(msg, 1000);

                            } else if (oneUri != null) {
                                List<String> adds = new ArrayList<>();
                                // A single URI is resolved and encrypted once. Success sends
                                // message 2 with that one path; failure sends message 3 with
                                // Result.getMsg().
                                String path = FileUtil.getFilePathByUri(FileActivity.this, oneUri);
                                Result result = Encoder.encryptFile(path, saveDir);
                                //执行加密，判断加密是否成功
                                if (result.getCode() == 0) {
                                    adds.add(path);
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
                            // Any exception, from resolving a URI or from encryption, ends the
                            // batch. Items encrypted before it are not reported; only message 3
                            // with the exception text is sent.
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
        }
    }

    /**
     * Held so the dialog callback can dismiss it after creating the folder; each tap on the folder
     * entry replaces it.
     */
    public InputDialog dirDialog;
}
