/*
 * Adds audio to the folder in saveDir, and creates subfolders there, through a full-screen popup
 * with three entries: an in-app audio picker, the system recorder and a new folder. onClick checks
 * storage permission first, then record-audio permission for the recorder, and requests a missing
 * permission under code 65 or 66. Picker results (16) are encrypted into saveDir on a
 * ThreadPoolOperator thread and reported through handler messages 2 or 3. A recording (34) is
 * resolved to a path through its content URI, encrypted on the main thread, and then deleted from
 * its source.
 */
package com.obvetro.safebox.activity.files;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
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
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ToastUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.filepick.AudioPickActivity;
import com.obvetro.safebox.client.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioActivity extends BaseFileActivity {

    /**
     * Used as a switch case label, so it must stay a final field set to a constant.
     */
    public final int recordRequestCode = 34;

    /**
     * Runs BaseFileActivity.onClick first; each popup entry then dismisses the popup before any
     * permission check.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ctl_addpic_album:
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(this, AudioPickActivity.class);
                    // Code 16 is matched in onActivityResult, which reads the picked list from
                    // "extra_data".
                    startActivityForResult(intent, 16);
                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_camera:
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (PermissionMamager.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        Intent intent = new Intent();
                        // No output URI is passed, so the recorder chooses where the file goes and
                        // returns its content URI in data.getData().
                        intent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                        startActivityForResult(intent, recordRequestCode);
                        // Set right after handing off to the external recorder app; setNotLock
                        // covers that single return.
                        MyApplication.get().setNotLock();
                    } else {
                        // Reached only once storage permission is held; record-audio permission is
                        // requested under code 66 with the recording hint.
                        PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 66, getString(R.string.permissionHint_record, getString(R.string.app_name)));
                    }
                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_dir:
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String defName = getString(R.string.default_dirName);
                    // Proposes base, or base plus the first free numeric suffix from 1 up, e.g.
                    // base+"1" when only base exists.
                    if (FileManager.checkDirExists(defName, saveDir)) {
                        for (int i = 1; i < 1000000; i++) {
                            if (!FileManager.checkDirExists(defName + i, saveDir)) {
                                defName = defName + i;
                                break;
                            }
                        }
                    }

                    // The dialog stays open on every error toast and is dismissed only after
                    // mkdirs succeeds.
                    dirDialog = new InputDialog(this, defName, new CallBack<String>() {
                        @Override
                        public void action(String dirName) {
                            if (TextUtils.isEmpty(dirName)) {
                                ToastUtils.showToast(AudioActivity.this.getString(R.string.hint_input_dirName));
                                return;
                            }
                            // Existence and pattern checks apply to the genDirName output, which
                            // is also the name created on disk.
                            String checkDirName = Encoder.genDirName(dirName);
                            File dir = new File(saveDir + "/" + checkDirName);
                            if (dir.exists()) {
                                ToastUtils.showToast(AudioActivity.this.getString(R.string.hint_error_dir_exists));
                            } else {
                                // valid name: no reserved characters, no leading whitespace, no trailing dot or whitespace
                                if (checkDirName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                    if (dir.mkdirs()) {
                                        dirDialog.dismiss();
                                        DeviceUtil.hindSoftKeyPad(view);
                                        refreshDir(saveDir);
                                    } else {
                                        ToastUtils.showToast(AudioActivity.this.getString(R.string.hint_error_createDir));
                                    }
                                } else {
                                    ToastUtils.showToast(AudioActivity.this.getString(R.string.hint_error_dirName));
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
        // The value is returned to BaseFileActivity, which defines what it selects.
        return 3;
    }

    @Override
    public void initPopup() {
        // This layout reuses the ctl_addpic ids, so the "camera" id here launches the recorder.
        // Taps on the icon and the root view are handled only by super.onClick.
        View popView = inflater.inflate(R.layout.pop_add_audio, null);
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
            case 16:
                if (resultCode == RESULT_OK && data != null) {
                    // A null or empty list skips both the progress dialog and the worker.
                    List<AudioInfo> audioInfoList = (List<AudioInfo>) data.getSerializableExtra("extra_data");
                    if (audioInfoList != null && audioInfoList.size() > 0) {
                        progressDialog.show(getString(R.string.progress_encode));
                        // Encryption runs on a pool thread; the handler dismisses the dialog on the main thread.
                        ThreadPoolOperator.get().excute(new Runnable() {
                            @Override
                            public void run() {
                                // Only entries with a non-empty path and encryption code 0 go into
                                // adds. Message 2 carries that list; message 3 carries no obj.
                                boolean hasAdd2Encode = false;
                                List<String> adds = new ArrayList<>();
                                for (AudioInfo audio : audioInfoList) {
                                    String absolutePath = audio.getPath();
                                    //执行加密，判断加密是否成功
                                    if (!TextUtils.isEmpty(absolutePath) && Encoder.encryptFile(absolutePath, saveDir).getCode() == 0) {
                                        hasAdd2Encode = true;
                                        adds.add(absolutePath);
                                    }
                                }
                                //如果加密成功的有则进行回调，否则
                                if (hasAdd2Encode) {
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
            case recordRequestCode:
                // Runs on the main thread. The query projects all columns, and the source path is
                // read from the DATA column of the first row.
                if (resultCode == RESULT_OK) {
                    Uri ringUri = data.getData();
                    Cursor cursor = getContentResolver().query(ringUri, null, null, null, null);
                    cursor.moveToFirst();
                    String srcPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    Result result = Encoder.encryptFile(srcPath, saveDir);
                    // On success the folder is refreshed and the recording deleted. On failure the
                    // encryption message is shown as a toast and the recording is kept.
                    if (result.getCode() == 0) {
                        refreshDir(saveDir);
                        // The recording is deleted only after it has been encrypted and the folder
                        // refreshed.
                        new File(srcPath).delete();
                    } else {
                        ToastUtils.showToast("加密失败:" + result.getMsg());
                    }
                }
                break;
        }
    }

    /**
     * Held so the dialog callback can dismiss it; each tap on the folder entry replaces it.
     */
    public InputDialog dirDialog;
}
