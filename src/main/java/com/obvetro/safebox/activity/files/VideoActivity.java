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

import app.box.core.base.activity.BaseActivity;
import app.box.core.common.AppConfig;
import app.box.core.common.InputCallback;
import app.box.core.common.StoragePaths;
import app.box.core.util.FileHelper;
import app.box.core.util.FileNameChecker;
import app.box.core.util.PermissionUtil;
import app.box.core.model.AudioInfo;
import app.box.core.model.EncryptResult;
import app.box.core.widget.dialog.CreateDirDialog;
import app.box.core.tools.DimenUtils;
import app.box.core.tools.ToastUtil;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.filepick.VideoPickActivity;
import com.obvetro.safebox.client.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Video screen: encrypts videos from the picker or a camera recording into currentPath, and
 * creates subfolders under currentPath.
 */
public class VideoActivity extends BaseActivity {

    public File captureFile;
    public CreateDirDialog dirDialog;

    @Override
    public int getAddType() {
        return 2;
    }

    @Override
    public void showAddPopup() {
        View popView = layoutInflater.inflate(R.layout.pop_add_video, null);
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
                // The picker returns a serialized List of AudioInfo under "extra_data". A null or
                // empty list shows no progress and posts no message.
                if (resultCode == RESULT_OK && data != null) {
                    String extraKey = "extra_data";
                    List<AudioInfo> selectedVideos = (List<AudioInfo>) data.getSerializableExtra(extraKey);
                    if (selectedVideos != null && selectedVideos.size() > 0) {
                        ProgressHelper.showProgress(getString(R.string.progress_encode));
                        List<String> encryptedVideos = new ArrayList<>();
                        boolean videoSuccess = false;
                        // Entries with an empty path are skipped and count as neither success nor
                        // failure. Only a result code of 0 is a success.
                        for (AudioInfo audioInfo : selectedVideos) {
                            String videoPath = audioInfo.getPath();
                            if (TextUtils.isEmpty(videoPath)) {
                                continue;
                            }
                            EncryptResult result = FileHelper.encryptFile(videoPath, currentPath);
                            if (result.getCode() == 0) {
                                videoSuccess = true;
                                encryptedVideos.add(videoPath);
                            }
                        }
                        // One success is enough to post message 2, whose obj lists the source
                        // paths that encrypted. If there are no successes, message 3 is posted
                        // without a payload. Both are delivered after 1000 ms.
                        if (videoSuccess) {
                            Message message = uiHandler.obtainMessage();
                            message.what = 2;
                            message.obj = encryptedVideos;
                            uiHandler.sendMessageDelayed(message, 1000);

                        } else {
                            Message message = uiHandler.obtainMessage();
                            message.what = 3;
                            uiHandler.sendMessageDelayed(message, 1000);
                        }
                    }

                }
                // The picker branch ends here, so a pending recording is handled only for request
                // 17.
                break;
            case 17:
                if (resultCode == RESULT_OK) {
                    // captureFile is never reset to null. The exists check keeps a recording that
                    // was already deleted from being encrypted again.
                    if (captureFile != null && captureFile.exists()) {
                        EncryptResult result = FileHelper.encryptFile(captureFile.getAbsolutePath(), currentPath);
                        if (result.getCode() == 0) {
                            refreshList(currentPath);
                        } else {
                            ToastUtil.show("加密失败:" + result.getMessage());
                        }
                        // The recording is deleted whether or not encryption succeeded.
                        captureFile.delete();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Throws NullPointerException when the context or file is null.
     */
    public static Uri getCaptureUri(Context context, File captureFile) {
        if (context == null || captureFile == null) {
            throw new NullPointerException();
        }
        Uri cameraUri;
        if (Build.VERSION.SDK_INT >= 24) {
            cameraUri = FileProvider.getUriForFile(context, AppConfig.getApplicationId() + ".fileProvider", captureFile);
        } else {
            cameraUri = Uri.fromFile(captureFile);
        }
        return cameraUri;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ctl_addpic_album://从相册添加视频
                closePopup();
                if (PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(this, VideoPickActivity.class);
                    // 16 routes the result to the picker branch of onActivityResult.
                    startActivityForResult(intent, 16);
                } else {
                    PermissionUtil.requestPermission(VideoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }

                break;
            case R.id.ctl_addpic_camera://拍照添加视频
                closePopup();
                if (PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Both permissions must be held before recording. Storage is requested first
                    // (65), and camera (66) is asked only once storage is granted. In either case
                    // recording does not start in this call.
                    if (PermissionUtil.hasPermission(Manifest.permission.CAMERA)) {
                        File capturePath = new File(StoragePaths.CAPTURE_DIR);
                        if (!capturePath.exists()) {
                            capturePath.mkdirs();
                        }
                        // A millisecond timestamp keeps recordings from separate taps apart.
                        captureFile = new File(capturePath, System.currentTimeMillis() + ".mp4");
                        captureFile.setWritable(true);

                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri cameraUri = getCaptureUri(this, captureFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        // 17 routes the result to the recording branch, which relies on
                        // captureFile set just above.
                        startActivityForResult(intent, 17);
                        MyApplication.getInstance().markExternalLaunch();
                    } else {
                        PermissionUtil.requestPermission(VideoActivity.this, new String[]{Manifest.permission.CAMERA}, 66, getString(R.string.permissionHint_openCamera, getString(R.string.app_name)));
                    }

                } else {
                    PermissionUtil.requestPermission(VideoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_dir://添加文件夹
                closePopup();
                if (PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String defaultName = getString(R.string.default_dirName);
                    if (FileNameChecker.isNameTaken(defaultName, currentPath)) {
                        // Offers the first free numbered name, e.g. "Name2" when "Name" and
                        // "Name1" are taken. If all suffixes up to 999999 are taken, the base name
                        // stays and the exists check rejects it.
                        for (int index = 1; index < 1000000; index++) {
                            String newName = defaultName + index;
                            if (!FileNameChecker.isNameTaken(newName, currentPath)) {
                                defaultName = newName;
                                break;
                            }
                        }
                    }

                    dirDialog = new CreateDirDialog(this, defaultName, new InputCallback<String>() {
                        @Override
                        public void onInput(String dirName) {
                            if (TextUtils.isEmpty(dirName)) {
                                ToastUtil.show(getString(R.string.hint_input_dirName));
                                return;
                            }
                            // The name is sanitized before the exists check, so both the duplicate
                            // test and mkdirs use the sanitized name.
                            String sanitizedDirName = FileHelper.sanitizeName(dirName);
                            File file = new File(currentPath + "/" + sanitizedDirName);
                            if (file.exists()) {
                                ToastUtil.show(getString(R.string.hint_error_dir_exists));
                                return;
                            }
                            // The name needs at least two characters, with no whitespace except a
                            // plain space and none of \ / : * ? " < > |. The first and last
                            // characters cannot be a space, and the last cannot be a dot. "ab" and
                            // "a b" pass; "a", "ab." and " ab" fail.
                            if (sanitizedDirName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                if (file.mkdirs()) {
                                    // The dialog closes only once mkdirs succeeds; every failure
                                    // path leaves it open.
                                    dirDialog.dismiss();
                                    DimenUtils.hideSoftInput(v);
                                    refreshList(currentPath);
                                } else {
                                    ToastUtil.show(getString(R.string.hint_error_createDir));
                                }
                            } else {
                                ToastUtil.show(getString(R.string.hint_error_dirName));
                            }
                        }
                    });
                    dirDialog.show();
                } else {
                    PermissionUtil.requestPermission(VideoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            default:
                break;
        }
    }
}
