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

import lib.box.core.ui.activity.BaseFileActivity;
import lib.box.core.common.Callback;
import lib.box.core.util.DirUtils;
import lib.box.core.util.FileUtils;
import lib.box.core.util.PermissionUtils;
import lib.box.core.model.EncryptResult;
import lib.box.core.view.dialog.NewDirDialog;
import lib.box.core.helper.DimenUtils;
import lib.box.core.helper.LogUtil;
import lib.box.core.helper.ToastUtil;
import lib.box.core.helper.UriUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File screen: adds files of any type through the system content picker and creates subfolders in
 * saveDir. Request codes: 16 picker, 65 storage permission.
 */
public class FileActivity extends BaseFileActivity {


    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ctl_addDir:
                dismissPopup();
                if (PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String defName = getString(R.string.default_dirName);
                    // Tries default1, default2 and so on for the first free name. If all names up
                    // to default999999 exist, the plain default is kept and the existence check
                    // rejects it unless the user edits it.
                    if (DirUtils.exists(defName, saveDir)) {
                        for (int i = 1; i < 1000000; i++) {
                            if (!DirUtils.exists(defName + i, saveDir)) {
                                defName = defName + i;
                                break;
                            }
                        }
                    }

                    dirDialog = new NewDirDialog(this, defName, new Callback<String>() {
                        @Override
                        public void onInput(String dirName) {
                            if (TextUtils.isEmpty(dirName)) {
                                ToastUtil.show(FileActivity.this.getString(R.string.hint_input_dirName));
                                return;
                            }
                            String checkDirName = FileUtils.formatName(dirName);
                            File dir = new File(saveDir + "/" + checkDirName);
                            if (dir.exists()) {
                                ToastUtil.show(FileActivity.this.getString(R.string.hint_error_dir_exists));
                            } else {
                                // valid name: no reserved characters, no leading whitespace, no trailing dot or whitespace
                                if (checkDirName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                    if (dir.mkdirs()) {
                                        dirDialog.dismiss();
                                        DimenUtils.hideKeyboard(view);
                                        refreshDir(saveDir);
                                    } else {
                                        ToastUtil.show(FileActivity.this.getString(R.string.hint_error_createDir));
                                    }
                                } else {
                                    ToastUtil.show(FileActivity.this.getString(R.string.hint_error_dirName));
                                }
                            }
                        }
                    });
                    dirDialog.show();

                } else {
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addFile:
                dismissPopup();
                if (PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, 16);
                    // Set right after handing off to the system picker; skipLockOnce covers that
                    // single return.
                    MyApplication.getInstance().skipLockOnce();
                } else {
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getPickType() {
        return 6;
    }

    @Override
    public void initPopup() {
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
        // Only request 16 is handled here; every other result goes to super alone.
        if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                try {
                    progressDialog.show(getString(R.string.progress_encode));
                    ClipData clipData = data.getClipData();
                    Uri oneUri = data.getData();
                    // ClipData is checked first, because a multi-pick fills it while a single pick
                    // may fill only getData(). Each URI is resolved to a path by UriUtils.getPath.
                    if (clipData != null) {
                        List<String> adds = new ArrayList<>();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            String srcPath = UriUtils.getPath(this, item.getUri());
                            //执行加密，判断加密是否成功
                            if (FileUtils.encryptFile(srcPath, saveDir).getCode() == 0) {
                                adds.add(srcPath);
                            }
                        }

                        // This branch always posts 2, with an empty list if no file encrypted.
                        // Only the single-file branch reports a failure with 3.
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.obj = adds;
                        handler.sendMessageDelayed(msg, 1000);

                    } else if (oneUri != null) {
                        List<String> adds = new ArrayList<>();
                        String path = UriUtils.getPath(this, oneUri);
                        EncryptResult result = FileUtils.encryptFile(path, saveDir);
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
                            msg.obj = result.getMessage();
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }

                } catch (Exception e) {
                    LogUtil.log("异常e= " + e.getMessage());
                    e.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = e.getMessage();
                    handler.sendMessageDelayed(msg, 1000);
                }

            }
        }
    }

    public NewDirDialog dirDialog;
}
