/*
 * Adds items to the current folder saveDir from a full-screen popup menu. A new note is handed to
 * NoteEditActivity, and a new subfolder is named in an InputDialog and created directly. Both
 * actions first check write-storage permission and otherwise request it with code 65. When the
 * editor returns RESULT_OK under request code 16, or a folder is created, refreshDir(saveDir)
 * reloads the listing. The popup, inflater, saveDir and refreshDir come from BaseFileActivity.
 */
package com.obvetro.safebox.activity.files;

import android.Manifest;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvetro.safebox.activity.BaseFileActivity;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ToastUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.NoteEditActivity;

import java.io.File;

/**
 * Notes screen: opens NoteEditActivity to create a note in saveDir, and creates subfolders
 * under saveDir.
 */
public class NoteActivity extends BaseFileActivity {

    /**
     * Held in a field so the dialog's own callback can dismiss it after a successful mkdirs; a
     * local variable could not be referenced inside its own initializer.
     */
    public InputDialog dirDialog;

    @Override
    public int getPickType() {
        return 5;
    }

    @Override
    public void initPopup() {
        // The popup fills the screen and takes focus; each item and the root backdrop send their
        // taps to onClick below.
        View popView = inflater.inflate(R.layout.pop_add_note, null);
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);

        popView.findViewById(R.id.ctl_addNote).setOnClickListener(this);
        popView.findViewById(R.id.ctl_addDir).setOnClickListener(this);
        popupIcon = popView.findViewById(R.id.iv_add_pop);
        popupIcon.setOnClickListener(this);
        popView.findViewById(R.id.ctl_rootView).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor launched with code 16 triggers a reload, so a cancelled edit leaves the
        // listing untouched.
        if (requestCode == 16 && resultCode == RESULT_OK) {
            refreshDir(saveDir);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.ctl_addNote://添加笔记
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(this, NoteEditActivity.class);
                    // The editor gets the create flag and saveDir as its target path, so the new
                    // note lands in the folder being shown.
                    intent.putExtra(NoteEditActivity.EXTRA_IS_CREATE_NOTE, true);//新建笔记
                    intent.putExtra(NoteEditActivity.EXTRA_PATH, saveDir);
                    startActivityForResult(intent, 16);
                } else {
                    PermissionMamager.requestPermissions(NoteActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }

                break;
            case R.id.ctl_addDir://添加文件夹
                dismissPopup();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String defaultName = getString(R.string.default_dirName);
                    // Offers the first free name: if the base name exists, suffixes 1, 2, 3 and so
                    // on are tried in order, so with the base and base+1 both taken, base+2 is
                    // offered; if every suffix up to 999999 is taken, the base name is kept.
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
                            // An empty entry keeps the dialog open with a hint instead of creating
                            // anything.
                            if (TextUtils.isEmpty(dirName)) {
                                ToastUtils.showToast(getString(R.string.hint_input_dirName));
                                return;
                            }
                            String sanitizedDirName = Encoder.genDirName(dirName);
                            File file = new File(saveDir + "/" + sanitizedDirName);
                            if (file.exists()) {
                                ToastUtils.showToast(getString(R.string.hint_error_dir_exists));
                                return;
                            }
                            // The pattern needs at least two characters: the first may not be
                            // whitespace or any of \ / : * ? " < > |, middle characters may also
                            // be plain spaces, and the last may not be whitespace, a dot or those
                            // symbols; "a b" passes while "a", "a." and " a" fail.
                            if (sanitizedDirName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                if (file.mkdirs()) {
                                    // The dialog closes only on success, so after a failed mkdirs
                                    // the entered name stays for another try.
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
                    PermissionMamager.requestPermissions(NoteActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 65, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }

                break;
            default:
                break;
        }
    }
}
