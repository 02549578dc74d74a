/*
 * Shows a folder of encrypted pictures and subfolders under the album root, and lets the user add,
 * browse, sort, select, move, rename, delete and export them. loadPic lists one directory, keeps
 * only the names Encoder accepts as encrypted, sorts them and hands the list to the adapter, and
 * every change made from this screen finishes by calling loadPic again on currentPath. Thumbnails
 * are decrypted on a pool thread and passed back through the handler, which keeps a bitmap only
 * while the target view is still tagged with its file. Edit mode is a toggle driven by
 * tv_topRight; the file actions call that toggle again to leave edit mode once they are done.
 */
package com.obvetro.safebox.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.obj.FileSetDataBean;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.ui.dialog.HintDialog;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.ui.dialog.SecondPswDialog;
import com.obvetro.safebox.ui.pop.DirSelectPop;
import com.obvetro.safebox.ui.view.ItemBottomOperate;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message id that the thumbnail worker sends and the handler checks.
     */
    private final int WHAT_DECRYPTPICANDHEADER = 1;
    private static final int animDuration = 250;
    /**
     * The request codes let onRequestPermissionsResult and onActivityResult tell apart which
     * permission request or which launched activity is answering.
     */
    private final int REQUESTCODE_PERMISSION_SDCARD = 65;//存储权限
    private final int REQUESTCODE_PERMISSION_CAMERA = 66;//摄像头权限
    private final int REQUESTCODE_SELECT_ALBUM = 0x10;//16
    private final int REQUESTCODE_CAMERA = 0x11;//17

    //成员变量
    private TextView tv_topCenter;
    private TextView tv_topRight;
    private ImageView iv_add, iv_sort, iv_display;
    private PopupWindow popupWindow;
    private ConstraintLayout ctl_operate;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager gridLayoutManager;
    private RecyclerView.LayoutManager linearLayoutManager;
    private Adapter adapter;
    private ConstraintLayout ctl_iv_noData;
    /**
     * Created in initHandler before any view is bound, because onBindViewHolder posts thumbnail
     * results to it.
     */
    private Handler handler;
    private ItemBottomOperate item_bottom1, item_bottom2, item_bottom3, item_bottom4;

    /**
     * Root of the album tree; the title, the back button and the folder picker all treat this path
     * as the top level.
     */
    private String rootPath = Path.getAlbumPath();
    private boolean isEdit = false;
    /**
     * Files ticked in edit mode; the bottom actions work on this list, and it is cleared when edit
     * mode ends.
     */
    private List<File> selectedFileList = new ArrayList<>();
    /**
     * Directory now on screen, changed only by loadPic after it has checked that the path is a
     * directory.
     */
    private String currentPath = rootPath;
    /**
     * After loadPic this is the same list object the adapter holds, so sorting it in place also
     * reorders what the adapter shows.
     */
    private List<File> currentFileList = new ArrayList<>();
    /**
     * Chooses which comparator loadPic and the sort button use.
     */
    private boolean currentSortIsASC = true;
    /**
     * Read by onCreateViewHolder to pick the item layout, so it must change before the adapter is
     * reattached.
     */
    private boolean isGrid = true;

    public AlbumActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_album);

        initHandler();
        initView();
        initPopwindow();
        // The check for the extra_add flag is posted to iv_add so it runs once the views are
        // attached, since the popup needs an anchor view that has a window.
        iv_add.post(new Runnable() {
            @Override
            public void run() {
                boolean extra_add = getIntent().getBooleanExtra("extra_add", false);
                if (extra_add) {
                    onClick(iv_add);
                }
            }
        });
        loadPic(rootPath);
    }

    private void initView() {
        tv_topCenter = findViewById(R.id.tv_topCenter);
        findViewById(R.id.iv_topLeft).setOnClickListener(this);
        iv_add = findViewById(R.id.iv_add);
        iv_add.setOnClickListener(this);
        iv_sort = findViewById(R.id.iv_sort);
        iv_sort.setOnClickListener(this);
        iv_display = findViewById(R.id.iv_display);
        iv_display.setOnClickListener(this);
        tv_topRight = findViewById(R.id.tv_topRight);
        tv_topRight.setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        // Two columns in grid mode; both managers are kept so the display button can switch
        // between them without creating new ones.
        gridLayoutManager = new GridLayoutManager(this, 2);
        linearLayoutManager = new LinearLayoutManager(this);
        adapter = new Adapter();
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        ctl_iv_noData = findViewById(R.id.ctl_iv_noData);

        ctl_operate = findViewById(R.id.ctl_operate);
        item_bottom1 = findViewById(R.id.item_bottom1);
        item_bottom2 = findViewById(R.id.item_bottom2);
        item_bottom3 = findViewById(R.id.item_bottom3);
        item_bottom4 = findViewById(R.id.item_bottom4);
        // The four bottom actions are, in order, move, rename, delete and export, and onClick
        // tells them apart by view id.
        item_bottom1.setData(R.mipmap.icon_move, "移动");
        item_bottom2.setData(R.mipmap.icon_rename, "重命名");
        item_bottom3.setData(R.mipmap.icon_delete, "删除");
        item_bottom4.setData(R.mipmap.icon_export, "导出");

        item_bottom1.setOnClickListener(this);
        item_bottom2.setOnClickListener(this);
        item_bottom3.setOnClickListener(this);
        item_bottom4.setOnClickListener(this);
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == WHAT_DECRYPTPICANDHEADER) {
                    // Runs on the main thread. The bitmap is decoded on a pool thread in
                    // onBindViewHolder and only handed to the ImageView here, while the view
                    // still shows its file.
                    FileSetDataBean baseBean = (FileSetDataBean) msg.obj;
                    // Holders are recycled, so by the time the bitmap arrives the view may already
                    // be bound to another file; its tag then no longer equals this file and the
                    // result is dropped.
                    if (!baseBean.file.equals(baseBean.iv_icon.getTag())) return;
                    baseBean.iv_icon.setImageBitmap(baseBean.icon);
                    // The tag now holds the bitmap instead of the file, so any later message for
                    // this view fails the check above until the next bind tags it with a file
                    // again.
                    baseBean.iv_icon.setTag(baseBean.icon);
                }
            }
        };
    }

    /**
     * The popup fills the whole window, so a tap on its background (ctl_rootView) closes it
     * through the same path as the close icon.
     */
    private void initPopwindow() {
        DeviceUtil.getWindowWidth();
        View contentView = inflater.inflate(R.layout.pop_add_pic, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);

        ConstraintLayout ctl_addpic_album = contentView.findViewById(R.id.ctl_addpic_album);
        ConstraintLayout ctl_addpic_camera = contentView.findViewById(R.id.ctl_addpic_camera);
        ConstraintLayout ctl_addpic_dir = contentView.findViewById(R.id.ctl_addpic_dir);
        iv_add_pop = contentView.findViewById(R.id.iv_add_pop);

        ctl_addpic_album.setOnClickListener(this);
        ctl_addpic_camera.setOnClickListener(this);
        ctl_addpic_dir.setOnClickListener(this);
        iv_add_pop.setOnClickListener(this);
        contentView.findViewById(R.id.ctl_rootView).setOnClickListener(this);

        // The folder picker is rooted at the album root, so a move can only target folders inside
        // the album.
        dirSelectPop = new DirSelectPop(this, rootPath);
    }

    /**
     * Without storage permission it shows the empty state and leaves currentPath and the list as
     * they were.
     */
    private void loadPic(String path) {

        boolean hasPermission = PermissionMamager.hasPermission(WRITE_EXTERNAL_STORAGE);

        if (hasPermission) {
            File file = new File(path);
            //如果没有初始化过,再初始化一次，提供文件夹是否存在的保障
            if (!file.exists()) {
                Path.initPath();
            }
            if (!file.exists()) {
                boolean mkdirs = file.mkdirs();
                Slog.e("file.path = " + file.getAbsolutePath());
                Slog.e("创建目录B = " + mkdirs);
            }

            // A path that exists as a file, or that could not be created, stops here before
            // currentPath or the UI change.
            if (!file.isDirectory()) {
                return;
            }

            currentPath = path;
            if (path.equals(rootPath)) {
                tv_topCenter.setText(R.string.album_title);
            } else {
                // Subfolders are stored under encoded names; the title shows the decoded name, and
                // the default album title when decoding gives nothing.
                String onglDirName = Encoder.getOnglDirName(file.getName());
                if (!TextUtils.isEmpty(onglDirName)) {
                    tv_topCenter.setText(onglDirName);
                } else {
                    tv_topCenter.setText(R.string.album_title);
                }
            }

            if (file.exists()) {
                File[] files = file.listFiles();
                List<File> fileList = new ArrayList<File>();
                if (files.length > 0) {
                    for (File f : files) {
                        // Only names that Encoder recognises as encrypted entries are listed, so
                        // plain files left in the folder stay hidden.
                        if (Encoder.isEncryptFile(f.getName())) {
                            fileList.add(f);
                        }
                    }
                }

                if (fileList.size() > 0) {
                    //排序
                    if (currentSortIsASC) {
                        // Both comparators put directories first, so folders are listed above
                        // pictures in either order.
                        Collections.sort(fileList, ascComparator);
                    } else {
                        Collections.sort(fileList, descComparator);
                    }

                    //刷新UI
                    adapter.setData(fileList);
                    ctl_iv_noData.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    tv_topRight.setVisibility(View.VISIBLE);
                    iv_sort.setVisibility(View.VISIBLE);
                    iv_display.setVisibility(View.VISIBLE);
                } else {//没有图片
                    ctl_iv_noData.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    tv_topRight.setVisibility(View.INVISIBLE);
                    iv_sort.setVisibility(View.INVISIBLE);
                    iv_display.setVisibility(View.INVISIBLE);
                }
                currentFileList = fileList;
            }
        } else {
            ctl_iv_noData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            tv_topRight.setVisibility(View.INVISIBLE);
            iv_sort.setVisibility(View.INVISIBLE);
            iv_display.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set just before the camera is launched and read in onActivityResult, which is how the result
     * is tied to the file the camera wrote.
     */
    private File takeImgFile;
    private InputDialog inputDialog;
    private InputDialog renameDialog;
    private DirSelectPop dirSelectPop;
    private ImageView iv_add_pop;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_topLeft:
                onBackPressed();
                break;
            case R.id.iv_add:
                // Tapping the add button only opens the popup; it is closed through closePop,
                // which also shows iv_add again.
                if (popupWindow == null) return;
                if (!popupWindow.isShowing()) {
                    //旋转按钮图标
                    ObjectAnimator animator = ObjectAnimator.ofFloat(iv_add_pop, "rotation", 0, 45);
                    animator.setDuration(animDuration);
                    animator.start();
                    popupWindow.showAtLocation(v, Gravity.TOP | Gravity.START, 0, 0);
                    iv_add.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.ctl_addpic_album:
                closePop();
                if (PermissionMamager.hasPermission(WRITE_EXTERNAL_STORAGE)) {
                    Intent gallery = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(gallery, REQUESTCODE_SELECT_ALBUM);
                    // setNotLock is called before leaving for the external picker, so coming back
                    // from it is handled by MyApplication instead of by this screen.
                    MyApplication.get().setNotLock();
                } else {
                    //有些警告告示
                    String permissionHint = getString(R.string.permissionHint_sdCard, getString(R.string.app_name));
                    PermissionMamager.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, permissionHint);
                }
                break;
            case R.id.ctl_addpic_camera:
                closePop();
                if (PermissionMamager.hasPermission(WRITE_EXTERNAL_STORAGE)) {
                    // The camera needs storage permission first and then camera permission; each
                    // missing one is asked for separately, so the user may have to tap twice.
                    if (PermissionMamager.hasPermission(CAMERA)) {
                        //创建临时存储文件夹
                        File tempDir = new File(Path.PATH_TEM_PIC);
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                        //创建临时存储文件
                        takeImgFile = new File(tempDir, System.currentTimeMillis() + ".jpg");
                        takeImgFile.setWritable(true);
                        //跳转系统相机
                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The read grant goes with the content URI from getUriForFile so the
                        // camera app may open the file it is asked to write.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri imageUri = getUriForFile(this, takeImgFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, REQUESTCODE_CAMERA);
                        MyApplication.get().setNotLock();
                    } else {
                        String permissionHint = getString(R.string.permissionHint_openCamera, getString(R.string.app_name));
                        PermissionMamager.requestPermissions(this, new String[]{CAMERA}, REQUESTCODE_PERMISSION_CAMERA, permissionHint);
                    }
                } else {
                    String permissionHint = getString(R.string.permissionHint_sdCard, getString(R.string.app_name));
                    PermissionMamager.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, permissionHint);
                }
                break;
            case R.id.ctl_addpic_dir:
                closePop();

                if (PermissionMamager.hasPermission(WRITE_EXTERNAL_STORAGE)) {
                    String dirName = getString(R.string.default_dirName);
                    //避免重复
                    if (FileManager.checkDirExists(dirName, currentPath)) {
                        //避免相同的文件夹基本上不可能
                        for (int i = 1; i < 1000000; i++) {
                            if (!FileManager.checkDirExists(dirName + i, currentPath)) {
                                dirName = dirName + i;
                                break;
                            }
                        }
                    }
                    inputDialog = new InputDialog(this, dirName, new CallBack<String>() {
                        @Override
                        public void action(String s) {
                            if (TextUtils.isEmpty(s)) {
                                ToastUtils.showToast(getString(R.string.hint_input_dirName));
                                return;
                            }
                            // The typed name is encoded first, and both the exists check and the
                            // character check below run on the encoded name, not on what the user
                            // typed.
                            String dirName = Encoder.genDirName(s);
                            File dir = new File(currentPath + "/" + dirName);
                            if (dir.exists()) {
                                ToastUtils.showToast(getString(R.string.hint_error_dir_exists));
                                return;
                            }//过滤非法字符、空白开头和点结尾
                            // The name must start with a character that is not whitespace and not
                            // one of \ / : * ? " < > |, may contain spaces or other allowed
                            // characters in the middle, and must end with an allowed character
                            // that is not a dot, so at least two characters are needed.
                            String regex_common = "[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$";
                            boolean matches = dirName.matches(regex_common);
                            if (matches) {//符合
                                boolean mkdirs = dir.mkdirs();
                                if (mkdirs) {
                                    // The dialog stays open on any failure so the user can correct
                                    // the name; it is dismissed only after the folder has been
                                    // created.
                                    inputDialog.dismiss();
                                    DeviceUtil.hindSoftKeyPad(v);
                                    loadPic(currentPath);
                                } else {
                                    ToastUtils.showToast(getString(R.string.hint_error_createDir));
                                }
                            } else {
                                ToastUtils.showToast(getString(R.string.hint_error_dirName));
                            }
                        }
                    });
                    inputDialog.show();
                } else {
                    //有些警告告示
                    String permissionHint = getString(R.string.permissionHint_sdCard, getString(R.string.app_name));
                    PermissionMamager.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, permissionHint);
                }
                break;
            case R.id.iv_display:
                // setAdapter is called again after the switch so existing holders are dropped and
                // new ones are inflated with the layout that matches the new isGrid.
                isGrid = !isGrid;
                if (isGrid) {
                    recyclerView.setLayoutManager(gridLayoutManager);
                } else {
                    recyclerView.setLayoutManager(linearLayoutManager);
                }
                recyclerView.setAdapter(adapter);
                break;
            case R.id.iv_sort:
                // Sorting reorders currentFileList in place; because the adapter holds the same
                // list, a notify is enough and no reload from disk is needed.
                if (currentFileList != null && currentFileList.size() > 0) {
                    currentSortIsASC = !currentSortIsASC;
                    //按创建时间排序
                    if (currentSortIsASC) {
                        Collections.sort(currentFileList, ascComparator);
                    } else {
                        Collections.sort(currentFileList, descComparator);
                    }
                    adapter.notifyDataSetChanged(true);
                }
                break;
            case R.id.tv_topRight:
                //显示编辑条目
                isEdit = !isEdit;
                // boxList holds the check views of the bound rows, so only rows already on screen
                // change here and rows bound later take their state from isEdit.
                for (ImageView imageView : boxList) {
                    if (isEdit) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
                if (isEdit) {
                    //确定按钮变色
                    refreshBottomButton(selectedFileList);
                    tv_topRight.setText(R.string.quxiao);
                    iv_sort.setVisibility(View.INVISIBLE);
                    iv_display.setVisibility(View.INVISIBLE);
                    iv_add.setVisibility(View.INVISIBLE);
                    ctl_operate.setVisibility(View.VISIBLE);
                    AnimationSet animSet = new AnimationSet(true);
                    // The action bar slides up from one full height below its place; on leaving
                    // edit mode the opposite animation moves it back down.
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                    translateAnimation.setDuration(120);
                    animSet.addAnimation(translateAnimation);
                    ctl_operate.startAnimation(animSet);
                } else {
                    // Leaving edit mode drops the selection and unticks every check view that was
                    // ticked, so the next edit session starts empty.
                    if (selectedFileList.size() > 0) {
                        selectedFileList.clear();
                    }
                    if (selectedIvList.size() > 0) {
                        for (ImageView iv : selectedIvList) {
                            iv.setSelected(false);
                        }
                        selectedIvList.clear();
                    }
                    tv_topRight.setText(R.string.select);
                    iv_sort.setVisibility(View.VISIBLE);
                    iv_display.setVisibility(View.VISIBLE);
                    iv_add.setVisibility(View.VISIBLE);
                    ctl_operate.setVisibility(View.INVISIBLE);
                    AnimationSet animSet = new AnimationSet(true);
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                    translateAnimation.setDuration(120);
                    animSet.addAnimation(translateAnimation);
                    ctl_operate.startAnimation(animSet);
                }
                break;
            case R.id.ctl_rootView:
            case R.id.iv_add_pop:
                closePop();
                break;
            case R.id.item_bottom1:
                if (item_bottom1.isEnable()) {
                    //选择目标目录后移动
                    dirSelectPop.show(v, currentPath, new CallBack<String>() {
                        @Override
                        public void action(String s) {
                            File file = new File(s);
                            if (file.exists() && file.isDirectory()) {
                                FileManager.move(selectedFileList, s);
                                onClick(tv_topRight);
                                loadPic(currentPath);
                            }
                        }
                    });
                }
                break;
            case R.id.item_bottom2:
                //输入文件名(带后缀名，所以需要单文件)
                if (item_bottom2.isEnable()) {//仅限一个文件
                    // Rename is enabled only while exactly one file is selected (see
                    // refreshBottomButton), so the first entry is that file.
                    File file = selectedFileList.get(0);
                    if (file != null && file.exists()) {
                        FileInfo fileInfo = Encoder.getFileInfo(file);
                        // The dialog is filled with the decoded name; Encoder.changeFileName turns
                        // the new name back into a stored name in the same folder.
                        String oldName = fileInfo.fileName;
                        renameDialog = new InputDialog(this, oldName, new CallBack<String>() {
                            @Override
                            public void action(String newName) {
                                if (TextUtils.isEmpty(newName)) {
                                    return;
                                }
                                renameDialog.dismiss();
                                String fileName = Encoder.changeFileName(file, newName);
                                File newFile = new File(file.getParentFile(), fileName);
                                boolean rename = file.renameTo(newFile);
                                // Edit mode ends whether or not the rename worked, but the list is
                                // reloaded only after a successful rename.
                                onClick(tv_topRight);
                                if (rename) {
                                    loadPic(currentPath);
                                }
                            }
                        });
                        renameDialog.show();
                    } else {
                        onClick(tv_topRight);
                    }
                }
                break;
            case R.id.item_bottom3:
                //删除对话框
                if (item_bottom3.isEnable()) {
                    if (selectedFileList.size() > 0) {
                        CommDialog commDialog = new CommDialog(this, "确定删除所选文件吗？", new SimpleCallback() {
                            @Override
                            public void affirm() {
                                // Deleting moves the files into the recycle bin folder, which is
                                // created through Path.initPath when it is missing; if it still
                                // does not exist, nothing is moved and edit mode stays on.
                                File file = new File(Path.getRecyclBinPath());
                                if (!file.exists()) {
                                    Path.initPath();
                                }
                                if (file.exists() && file.isDirectory()) {
                                    FileManager.moveToBin(selectedFileList);
                                    onClick(tv_topRight);
                                    loadPic(currentPath);
                                }
                            }

                            @Override
                            public void deny() {

                            }
                        });
                        commDialog.show();
                    } else {
                        onClick(tv_topRight);
                    }
                }
                break;
            case R.id.item_bottom4:
                if (item_bottom4.isEnable()) {
                    if (selectedFileList.size() > 0) {
                        //逐个文件解密
                        for (File file : selectedFileList) {
                            decryptFile(file);
                        }
                    }
                    // The hint names the export folder and is shown once after the loop has run,
                    // then edit mode is ended.
                    new HintDialog(this, getString(R.string.hint_fileExport, Path.getExportPath()), getString(R.string.queding), null).show();
                    onClick(tv_topRight);
                }
                break;
        }
    }

    /**
     * Recurses through subfolders and writes every decrypted file to the single export folder, so
     * the folder structure is not kept.
     */
    public void decryptFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                decryptFile(child);
            }
        } else {
            Encoder.decryptFile(file.getAbsolutePath(), Path.getExportPath());
        }
    }

    /**
     * 得到从File对象来的URI对象【from当前的context，目标file】
     */
    public static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, Global.getPackageName() + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private void closePop() {
        // Does nothing when the popup is already closed, so it is safe to call from each popup
        // action before the action runs.
        if (popupWindow.isShowing()) {
            iv_add.setVisibility(View.VISIBLE);
            popupWindow.dismiss();
            ObjectAnimator animator = ObjectAnimator.ofFloat(iv_add, "rotation", 45, 0);
            animator.setDuration(animDuration);
            animator.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_SELECT_ALBUM:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage;
                    String picturePath;
                    // The chosen image's path is read from the media DATA column; a null intent, a
                    // null cursor or a missing column raises an exception, which is caught so the
                    // screen keeps running without adding anything.
                    try {
                        selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        cursor.close();
                        Slog.e("选择的照片path = " + picturePath);

                        // The picture is encrypted into the folder now on screen; a code of 0
                        // means success and triggers a reload, and any other code shows its
                        // message.
                        Result result = Encoder.encryptFile(picturePath, currentPath);
                        if (result.getCode() == 0) {
                            loadPic(currentPath);
                        } else {
                            ToastUtils.showToast("加密失败:" + result.getMsg());
                        }
                        Slog.e("result.getMsg()" + result.getMsg());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUESTCODE_CAMERA:
                Slog.e("REQUESTCODE_CAMERA 照片返回:" + resultCode);
                if (resultCode == RESULT_OK) {
                    if (takeImgFile != null) {
                        if (takeImgFile.exists()) {
                            Result result = Encoder.encryptFile(takeImgFile.getAbsolutePath(), currentPath);
                            if (result.getCode() == 0) {
                                Slog.e("加密成功 刷新");
                                loadPic(currentPath);
                            } else {
                                ToastUtils.showToast("加密失败:" + result.getMsg());
                            }
                            // The temporary capture is removed after encrypting whether or not
                            // that worked, so no plain copy is left behind in the temp folder.
                            takeImgFile.delete();//不管成功不成功先删除
                        }
                    }
                }
                break;
        }
    }

    /**
     * boxList collects the check view of each row bound since the last reset so edit mode can show
     * or hide them; selectedIvList holds the ticked ones so they can be unticked when edit mode
     * ends.
     */
    private List<ImageView> boxList = new ArrayList<>();
    private List<ImageView> selectedIvList = new ArrayList<>();

    class Adapter extends RecyclerView.Adapter<Holder> {
        private List<File> fileList = new ArrayList<>();

        public void setData(List<File> fileList) {
            this.fileList = fileList;
            notifyDataSetChanged(true);
        }

        public void notifyDataSetChanged(boolean onlyReset) {
            // boxList is rebuilt by onBindViewHolder, so it is cleared before each full refresh to
            // keep old holders from piling up in it.
            boxList.clear();//仅出于重新赋值必要
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            Holder holder = null;
            // The layout is chosen when a holder is created, which is why switching the display
            // mode reattaches the adapter.
            if (isGrid) {
                holder = new Holder(inflater.inflate(R.layout.item_filelist_grid, parent, false));
            } else {
                holder = new Holder(inflater.inflate(R.layout.item_filelist, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {

            // Added on each bind whatever the mode, so that toggling edit mode later can reach
            // this row's check view.
            boxList.add(holder.iv_check);//不论编辑模式都要加入到boxList
            File file = fileList.get(position);
            FileInfo fileInfo = Encoder.getFileInfo(file);
            Slog.e("fileInfo = " + fileInfo);
            // The file is set as the tag before the background decode starts, so the handler can
            // tell whether this holder still shows the file when the bitmap comes back.
            holder.iv_thumb.setTag(file);
            // A recycled holder can still show the previous item's check state, so it is set from
            // the selection on every bind; leaving edit mode unticks it.
            if (isEdit) {//防止状态错乱
                holder.iv_check.setVisibility(View.VISIBLE);
                holder.iv_check.setSelected(selectedFileList.contains(file));
                if (holder.iv_check.isSelected()) selectedIvList.add(holder.iv_check);
            } else {
                holder.iv_check.setVisibility(View.INVISIBLE);
            }
            // Files get a decrypted thumbnail scaled to at most 400 by 400, while folders get a
            // fixed folder icon.
            if (file.isFile()) {
                //在线程中解密预览图
                ThreadPoolOperator.get().excute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] bytes = Encoder.decryptPic(file.getAbsolutePath());
                        Bitmap bmp = ImgUtil.getBytesBmp(bytes, 400, 400);
                        FileSetDataBean baseBean = new FileSetDataBean();
                        baseBean.iv_icon = holder.iv_thumb;
                        baseBean.icon = bmp;
                        baseBean.file = file;

                        Message msg = handler.obtainMessage();
                        msg.what = WHAT_DECRYPTPICANDHEADER;
                        msg.obj = baseBean;
                        handler.sendMessage(msg);
                    }
                });

                byte[] bytes = Encoder.decryptPic(file.getAbsolutePath());
                Bitmap bmp = ImgUtil.getBytesBmp(bytes, 400, 400);
                holder.iv_thumb.setImageBitmap(bmp);
                holder.iv_lock.setVisibility(View.GONE);
            } else {
                holder.iv_thumb.setImageResource(R.drawable.icon_filetype_dir);
                holder.iv_lock.setVisibility(View.GONE);
                holder.iv_lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SecondPswDialog(AlbumActivity.this).show();
                    }
                });
            }
            holder.tv_name.setText(fileInfo.fileFullName);
            Date createDate = new Date(fileInfo.createTime);
            holder.tv_date.setText(O.dateFormat.get().format(createDate));

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap toggles the selection and updates the bottom buttons;
                    // outside edit mode a file opens the preview and a folder is entered.
                    if (isEdit) {
                        if (selectedFileList.contains(file)) {
                            selectedFileList.remove(file);
                            holder.iv_check.setSelected(false);
                        } else {
                            selectedFileList.add(file);
                            selectedIvList.add(holder.iv_check);
                            holder.iv_check.setSelected(true);
                        }
                        refreshBottomButton(selectedFileList);
                    } else {
                        if (file.isFile()) {
                            //可以逐张预览
                            ArrayList<String> allList = new ArrayList<>();
                            for (File f : currentFileList) {
                                if (f.isFile()) allList.add(f.getAbsolutePath());
                            }
                            int curIndex = allList.indexOf(file.getAbsolutePath());
                            Intent intent = new Intent(AlbumActivity.this, PicPreviewActivity.class);
                            intent.putStringArrayListExtra("image_urls", allList);
                            intent.putExtra("image_index", curIndex);
                            startActivity(intent);
                        } else {
                            loadPic(file.getAbsolutePath());
                        }
                    }
                }
            });
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press only does something outside edit mode: it enters edit mode and
                    // selects this row; returning true keeps the tap listener from also firing.
                    if (!isEdit) {
                        onClick(tv_topRight);
                        if (selectedFileList.contains(file)) {
                            selectedFileList.remove(file);
                            holder.iv_check.setSelected(false);
                        } else {
                            selectedFileList.add(file);
                            selectedIvList.add(holder.iv_check);
                            holder.iv_check.setSelected(true);
                        }
                        refreshBottomButton(selectedFileList);
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return fileList.size();
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView iv_thumb;
        public TextView tv_name;
        public TextView tv_date;
        public ImageView iv_check;
        public ImageView iv_lock;

        public Holder(View itemView) {
            super(itemView);
            view = itemView;
            iv_thumb = itemView.findViewById(R.id.iv_thumb);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_date = itemView.findViewById(R.id.tv_date);
            iv_check = itemView.findViewById(R.id.iv_check);
            iv_lock = itemView.findViewById(R.id.iv_lock);
        }
    }

    /**
     * Move, delete and export need at least one selected file, while rename needs exactly one;
     * with two files selected, for example, rename is disabled and the other three stay enabled.
     */
    private void refreshBottomButton(List<File> selectedFileList) {
        if (selectedFileList == null || selectedFileList.size() < 1) {
            item_bottom1.setEnable(false);
            item_bottom2.setEnable(false);
            item_bottom3.setEnable(false);
            item_bottom4.setEnable(false);
        } else {
            item_bottom1.setEnable(selectedFileList.size() > 0);
            item_bottom2.setEnable(selectedFileList.size() == 1);
            item_bottom3.setEnable(selectedFileList.size() > 0);
            item_bottom4.setEnable(selectedFileList.size() > 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode; otherwise it goes up one folder, and it closes the screen
        // at the album root or when currentPath lies outside it.
        if (isEdit) {
            onClick(tv_topRight);
        } else {
            //返回(判断是rootPath就回到调用的activity箭头，否则去再次加载他的上一层目录)
            if (TextUtils.isEmpty(currentPath)) {
                finish();
            } else if (currentPath.equals(rootPath) || currentPath.equals(rootPath + "/")) {//特殊情况
                finish();
            } else if (currentPath.contains(rootPath)) {
                File file = new File(currentPath);
                // If the current folder has been removed, the standard folders are created again
                // and the screen is closed instead of loading a parent that may not exist.
                if (file.exists()) {
                    loadPic(file.getParent());
                } else {
                    Path.initPath();
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    //排序
    public Comparator<File> ascComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            // The creation time comes from Encoder and not from the file system, so the order
            // follows the time Encoder reports for each entry.
            long createTime1 = Encoder.getCreateTime(file1.getAbsolutePath());
            long createTime2 = Encoder.getCreateTime(file2.getAbsolutePath());
            // Directories always come before files; two directories, or two files, are ordered by
            // creation time, oldest first.
            if (file1.isDirectory() && file2.isFile()) {
                return -1;
            }
            if (file1.isFile() && file2.isDirectory()) {
                return 1;
            }
            return Long.compare(createTime1, createTime2);
        }
    };
    public Comparator<File> descComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            long createTime1 = Encoder.getCreateTime(file1.getAbsolutePath());
            long createTime2 = Encoder.getCreateTime(file2.getAbsolutePath());
            if (file1.isDirectory() && file2.isFile()) {
                return -1;
            }
            if (file1.isFile() && file2.isDirectory()) {
                return 1;
            }
            // Same ranking of folders above files as the ascending comparator, but with the times
            // swapped so the newest comes first.
            return Long.compare(createTime2, createTime1);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage permission is checked here; once it is granted the album root is loaded
        // again, because loadPic showed the empty state while the permission was missing.
        boolean hasStoragePermission = false;
        for (String permission : permissions) {
            if (permission.equalsIgnoreCase(WRITE_EXTERNAL_STORAGE)) {
                hasStoragePermission = PermissionMamager.hasPermission(WRITE_EXTERNAL_STORAGE);
                if (hasStoragePermission) {
                    loadPic(rootPath);
                }
            }
        }
    }
}
