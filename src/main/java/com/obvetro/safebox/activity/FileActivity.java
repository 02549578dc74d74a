/*
 * Browses a folder tree of encrypted files under Path.getFilePath() and lets the user add, open,
 * move, rename, delete and export them. loadFile lists a directory, keeps only entries that
 * Encoder.isEncryptFile accepts, sorts them by Encoder's creation time with folders first, and
 * hands the list to the inner Adapter, which decrypts image thumbnails on a worker thread and
 * delivers them back through the main-thread Handler. Clicking tv_topRight toggles an edit mode in
 * which taps build selectedFileList and the four bottom buttons act on that selection. The
 * operations call onClick(tv_topRight) to leave that mode, which clears the selection, so each
 * operation must finish with the selection before that call. Files chosen in the system picker are
 * encrypted into currentPath in onActivityResult.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.obj.FileItemBean;
import com.obvetro.safebox.obj.FileSetDataBean;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.ui.dialog.HintDialog;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.ui.pop.DirSelectPop;
import com.obvetro.safebox.ui.view.ItemBottomOperate;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.FileTypeUtil;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.SPUtils;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Holds the folder being shown, the selection and the display mode as fields shared by the click
 * handler, the adapter and the navigation methods.
 */
public class FileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message code sent by the thumbnail worker in onBindViewHolder and matched in the Handler.
     */
    private final int WHAT_DECRYPTPICANDHEADER = 1;
    /**
     * Passed with each storage permission request; onRequestPermissionsResult reacts to the
     * permission name, not to this code.
     */
    private final int REQUESTCODE_PERMISSION_SDCARD = 0x41;
    /**
     * Request code of the file picker started in onClick, matched in onActivityResult.
     */
    private final int REQUESTCODE_SELECT_FILE = 0x10;
    /**
     * Duration in milliseconds of the plus-icon rotation when the add menu opens or closes.
     */
    private final static int animDuration = 250;

    private TextView tv_topCenter, tv_topRight;
    private ImageView iv_add, iv_sort, iv_display, iv_add_pop;
    private RecyclerView recyclerView;
    /**
     * Both layout managers are built once in initView and swapped by the iv_display branch of
     * onClick.
     */
    private RecyclerView.LayoutManager gridLayoutManager;
    private RecyclerView.LayoutManager linearLayoutManager;
    private Adapter adapter;
    private ConstraintLayout ctl_iv_noData;
    private ConstraintLayout ctl_operate;

    /**
     * Move, rename, delete and export buttons; refreshBottomButton sets their enabled state and
     * onClick checks it before acting.
     */
    private ItemBottomOperate item_bottom1;
    private ItemBottomOperate item_bottom2;
    private ItemBottomOperate item_bottom3;
    private ItemBottomOperate item_bottom4;

    private Handler handler;

    /**
     * Read once when the activity is built; it is the top of navigation in onBackPressed and the
     * root of the move-target picker.
     */
    private String rootPath = Path.getFilePath();
    /**
     * Flipped only in the tv_topRight branch of onClick; the adapter reads it on bind and on every
     * item click.
     */
    private boolean isEdit = false;
    /**
     * Files ticked in edit mode; move, rename, delete and export act on it, and leaving edit mode
     * clears it.
     */
    private List<File> selectedFileList = new ArrayList<>();
    /**
     * Set only by loadFile once the path is known to be a directory, so a failed load leaves the
     * previous folder current.
     */
    private String currentPath = rootPath;
    /**
     * After a non-empty load this is the same list object the adapter holds, so sorting it in
     * place in the iv_sort branch reorders the adapter too.
     */
    private List<FileItemBean> currentFileList = new ArrayList<>();

    private PopupWindow popupWindow;

    /**
     * Picks the comparator in loadFile and is flipped by the sort button.
     */
    private boolean currentSortIsASC = true;//默认正序
    /**
     * Chooses both the layout manager and the item layout inflated in onCreateViewHolder.
     */
    private boolean isGrid = true;
    private SpannableStringBuilder ssb = new SpannableStringBuilder();
    /**
     * Kept in a field so the dialog callback can dismiss it after the folder is created.
     */
    private InputDialog inputDialog;
    private InputDialog renameDialog;

    /**
     * Built with rootPath, so move targets are chosen from the same tree this screen browses.
     */
    private DirSelectPop dirSelectPop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_file);
        initHandler();
        initView();
        initPopwindow();
        // Posted so the add menu opens only after iv_add is attached to a window, which
        // showAtLocation needs; it runs after initPopwindow, so popupWindow exists when
        // onClick(iv_add) checks it.
        iv_add.post(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra("extra_add", false)) {
                    onClick(iv_add);
                }
            }
        });
        // Runs after initView because loadFile sets the title and the visibility of views found
        // there.
        loadFile(rootPath);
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
        // Two columns, and the grid is set first to match the initial isGrid value of true.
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

        // The labels mean move, rename, delete and export; all four buttons and the top views
        // share the activity as listener, and onClick dispatches by view id.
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

        // Created in onCreate, so this Handler uses the main thread's looper. The bitmap is
        // applied only when decoding produced one and the view still shows its file (the tag set
        // at bind); otherwise the view keeps what it already shows.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only the thumbnail message is handled; its obj is the FileSetDataBean built by
                // the worker in onBindViewHolder.
                if (msg.what == WHAT_DECRYPTPICANDHEADER) {
                    FileSetDataBean baseBean = (FileSetDataBean) msg.obj;
                    if (baseBean.icon != null && baseBean.file.equals(baseBean.iv_icon.getTag())) {
                        baseBean.iv_icon.setImageBitmap(baseBean.icon);
                    }
                }
            }
        };
    }

    /**
     * The add menu fills the whole screen and takes focus; tapping its background or its own plus
     * icon closes it through closePop.
     */
    private void initPopwindow() {
        View contentView = inflater.inflate(R.layout.pop_add_file, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        contentView.findViewById(R.id.ctl_addFile).setOnClickListener(this);
        contentView.findViewById(R.id.ctl_addDir).setOnClickListener(this);
        iv_add_pop = contentView.findViewById(R.id.iv_add_pop);
        iv_add_pop.setOnClickListener(this);
        contentView.findViewById(R.id.ctl_rootView).setOnClickListener(this);

        dirSelectPop = new DirSelectPop(this, rootPath);
    }

    /**
     * 加载文件列表
     *
     * @param path 文件路径
     */
    private void loadFile(String path) {
        // Without the storage permission the empty state is shown and currentPath keeps its old
        // value.
        if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File file = new File(path);
            // A missing folder first gets Path.initPath, then mkdirs if it is still absent.
            if (!file.exists()) {
                Path.initPath();
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            // A path that names a regular file returns here before currentPath or the title
            // change, so the screen stays as it was.
            if (!file.isDirectory()) {
                return;
            }
            currentPath = path;
            // Subfolder names are decoded by Encoder.getOnglDirName; an empty result falls back to
            // the default title, as the root does.
            if (path.equals(rootPath)) {
                tv_topCenter.setText(R.string.file_title);
            } else {
                String name = Encoder.getOnglDirName(file.getName());
                if (!TextUtils.isEmpty(name)) {
                    tv_topCenter.setText(name);
                } else {
                    tv_topCenter.setText(R.string.file_title);
                }
            }
            if (file.exists()) {
                File[] files = file.listFiles();
                ArrayList<FileItemBean> fileList = new ArrayList<>();
                if (files.length > 0) {
                    for (File f : files) {
                        //只加载加密文件
                        if (Encoder.isEncryptFile(f.getName())) {
                            FileItemBean fileItemBean = new FileItemBean();
                            fileItemBean.file = f;
                            fileList.add(fileItemBean);
                        }
                    }
                }

                // With entries, the list is sorted and shown together with the select, sort and
                // display controls; with none, those controls are hidden and the empty view is
                // shown.
                if (fileList.size() > 0) {
                    if (currentSortIsASC) {
                        Collections.sort(fileList, ascComparator);
                    } else {
                        Collections.sort(fileList, descComparator);
                    }

                    adapter.setData(fileList);
                    ctl_iv_noData.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    tv_topRight.setVisibility(View.VISIBLE);
                    iv_sort.setVisibility(View.VISIBLE);
                    iv_display.setVisibility(View.VISIBLE);
                } else {
                    ctl_iv_noData.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    tv_topRight.setVisibility(View.INVISIBLE);
                    iv_sort.setVisibility(View.INVISIBLE);
                    iv_display.setVisibility(View.INVISIBLE);
                }
                // Kept so the sort button can reorder this same list without listing the folder
                // again.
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

    @Override
    public void onClick(final View view) {
        // One listener serves every view; it is also called directly, as onClick(tv_topRight) to
        // toggle edit mode and as onClick(iv_add) from onCreate.
        switch (view.getId()) {
            case R.id.ctl_addDir://添加文件夹
                closePop();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String dirName = getString(R.string.default_dirName);

                    // Finds the first free numbered name: if the default name and the name with 1
                    // appended both exist, the name with 2 appended is offered; if every suffix up
                    // to 999999 is taken, the default name stays.
                    if (FileManager.checkDirExists(dirName, currentPath)) {
                        for (int i = 1; i < 1000 * 1000; i++) {
                            if (!FileManager.checkDirExists(dirName + i, currentPath)) {
                                dirName = dirName + i;
                                break;
                            }
                        }
                    }
                    // Each failure returns with a toast and leaves the dialog open for another
                    // try; only a successful mkdirs closes it and reloads the folder.
                    inputDialog = new InputDialog(this, dirName, new CallBack<String>() {
                        @Override
                        public void action(String text) {
                            if (TextUtils.isEmpty(text)) {
                                ToastUtils.showToast(getString(R.string.hint_input_dirName));
                                return;
                            }
                            // The typed text is turned into the stored folder name first, so the
                            // existence and pattern checks below apply to that stored name.
                            text = Encoder.genDirName(text);
                            File newDir = new File(currentPath + "/" + text);
                            if (newDir.exists()) {
                                ToastUtils.showToast(getString(R.string.hint_error_dir_exists));
                                return;
                            }
                            // The name must start with a character that is neither whitespace nor
                            // one of \ / : * ? " < > |, may contain plain spaces in the middle,
                            // and must not end with such a character or with a period.
                            if (!text.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                ToastUtils.showToast(getString(R.string.hint_error_dirName));
                                return;
                            }

                            boolean create = newDir.mkdirs();

                            if (create) {
                                inputDialog.dismiss();
                                DeviceUtil.hindSoftKeyPad(view);
                                loadFile(currentPath);
                            } else {
                                ToastUtils.showToast(getString(R.string.hint_error_createDir));
                            }
                        }
                    });
                    inputDialog.show();
                } else {
                    // After the user grants this, onRequestPermissionsResult reloads the root
                    // folder.
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }

                break;
            case R.id.ctl_addFile://添加文件
                closePop();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Any type may be picked and several at once; the result comes back to
                    // onActivityResult under REQUESTCODE_SELECT_FILE.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    //添加允许多选
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, REQUESTCODE_SELECT_FILE);
                    MyApplication.get().setNotLock();
                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            // Tapping the menu's background or its plus icon only closes the menu.
            case R.id.ctl_rootView:
            case R.id.iv_add_pop:
                closePop();
                break;
            case R.id.iv_add:
                if (popupWindow == null) {
                    return;
                }
                // The menu's plus turns from 0 to 45 degrees while the screen's own plus is
                // hidden, so only one plus shows; closePop restores the screen's plus.
                if (!popupWindow.isShowing()) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(iv_add_pop, "rotation", 0f, 45f);
                    animator.setDuration(animDuration);
                    animator.start();
                    popupWindow.showAtLocation(view, Gravity.TOP | Gravity.START, 0, 0);
                    iv_add.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.iv_display:
                // Setting the adapter again after the layout-manager swap makes the RecyclerView
                // rebuild its item views, so onCreateViewHolder inflates the layout that matches
                // the new isGrid.
                isGrid = !isGrid;
                if (isGrid) {
                    recyclerView.setLayoutManager(gridLayoutManager);
                } else {
                    recyclerView.setLayoutManager(linearLayoutManager);
                }
                recyclerView.setAdapter(adapter);
                break;
            case R.id.iv_sort:
                // The toggle applies only when there is something to sort;
                // notifyDataSetChanged(true) empties boxList before the rebind refills it.
                if (currentFileList != null && currentFileList.size() > 0) {
                    currentSortIsASC = !currentSortIsASC;
                    if (currentSortIsASC) {
                        Collections.sort(currentFileList, ascComparator);
                    } else {
                        Collections.sort(currentFileList, descComparator);
                    }

                    adapter.notifyDataSetChanged(true);
                }
                break;
            case R.id.item_bottom1://移动
                if (item_bottom1.isEnable()) {

                    // The move runs before onClick(tv_topRight), because leaving edit mode clears
                    // selectedFileList; a path that is not an existing folder does nothing and
                    // edit mode stays on.
                    dirSelectPop.show(view, currentPath, new CallBack<String>() {
                        @Override
                        public void action(String path) {
                            File moveDir = new File(path);
                            if (moveDir.exists() && moveDir.isDirectory()) {
                                FileManager.move(selectedFileList, path);
                                onClick(tv_topRight);
                                loadFile(currentPath);
                            }

                        }
                    });
                }
                break;
            case R.id.item_bottom2://重命名
                if (item_bottom2.isEnable()) {
                    // Rename is enabled only when exactly one file is selected, so index 0 is that
                    // file; a file that has vanished just ends edit mode.
                    File file = selectedFileList.get(0);
                    if (file == null || !file.exists()) {
                        onClick(tv_topRight);
                        return;
                    }
                    FileInfo fileInfo = Encoder.getFileInfo(file);
                    String oldName = fileInfo.fileName;
                    // The dialog is filled with the name Encoder.getFileInfo reads from the file;
                    // empty text does nothing and leaves the dialog open.
                    renameDialog = new InputDialog(this, oldName, new CallBack<String>() {
                        @Override
                        public void action(String text) {
                            if (!TextUtils.isEmpty(text)) {
                                renameDialog.dismiss();
                                // Encoder.changeFileName builds the new stored name, which is
                                // renamed within the same parent folder; edit mode ends whether or
                                // not the rename works, and the list reloads only when it does.
                                String newFileName = Encoder.changeFileName(file, text);

                                File newFile = new File(file.getParentFile(), newFileName);
                                boolean renamed = file.renameTo(newFile);
                                onClick(tv_topRight);
                                if (renamed) {
                                    loadFile(currentPath);
                                }
                            }
                        }
                    });
                    renameDialog.show();
                }

                break;
            case R.id.item_bottom3://删除
                if (item_bottom3.isEnable()) {
                    if (selectedFileList.size() > 0) {

                        // On confirmation the selection goes to the recycle-bin folder, created
                        // through Path.initPath if missing; if the bin still does not exist
                        // nothing moves and edit mode stays on.
                        new CommDialog(this, "确定删除所选文件吗？", new SimpleCallback() {
                            @Override
                            public void affirm() {
                                File binFile = new File(Path.getRecyclBinPath());
                                if (!binFile.exists()) {
                                    Path.initPath();
                                }
                                if (binFile.exists() && binFile.isDirectory()) {
                                    FileManager.moveToBin(selectedFileList);
                                    onClick(tv_topRight);
                                    loadFile(currentPath);
                                }
                            }

                            @Override
                            public void deny() {

                            }
                        }).show();

                    } else {
                        onClick(tv_topRight);
                    }
                }
                break;
            // Each selected entry is decrypted into the export folder, folders recursively through
            // decryptFile; the hint with the export path is shown and edit mode ends after the
            // loop, whatever each decryption returned.
            case R.id.item_bottom4://导出
                if (item_bottom4.isEnable()) {
                    if (selectedFileList.size() > 0) {
                        for (File file : selectedFileList) {
                            decryptFile(file);
                        }
                    }
                    new HintDialog(this, getString(R.string.hint_fileExport, Path.getExportPath()), getString(R.string.queding), null).show();
                    onClick(tv_topRight);
                }
                break;
            case R.id.iv_topLeft:
                onBackPressed();
                break;
            // Shows or hides the check boxes of every holder bound since the last full refresh,
            // since those are the ones recorded in boxList.
            case R.id.tv_topRight:
                isEdit = !isEdit;
                for (ImageView iv : boxList) {
                    if (isEdit) {
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        iv.setVisibility(View.GONE);
                    }
                }
                // Entering edit mode sets the buttons from the current selection and hides sort,
                // display and add so they cannot act during selection.
                if (isEdit) {
                    refreshBottomButton(selectedFileList);
                    tv_topRight.setText(R.string.quxiao);
                    iv_sort.setVisibility(View.INVISIBLE);
                    iv_display.setVisibility(View.INVISIBLE);
                    iv_add.setVisibility(View.INVISIBLE);
                    ctl_operate.setVisibility(View.VISIBLE);
                    // Slides the operation bar up from one bar-height below into place over 120
                    // ms.
                    AnimationSet animationSet = new AnimationSet(true);
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f);
                    animation.setDuration(120);
                    animationSet.addAnimation(animation);
                    ctl_operate.startAnimation(animationSet);
                } else {
                    // Leaving edit mode clears both the selected files and their ticked boxes, so
                    // every operation that calls this branch ends with no selection.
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
                    AnimationSet animationSet = new AnimationSet(true);
                    // Moves the bar down by its own height, the reverse of the entering animation.
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f);
                    animation.setDuration(120);
                    animationSet.addAnimation(animation);
                    ctl_operate.startAnimation(animationSet);
                }
                break;
        }
    }

    /**
     * 解密文件 递归
     */
    public void decryptFile(File file) {
        // Folders are walked depth-first and every file is decrypted straight into the export
        // folder, so files from different subfolders all land in that one folder.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                decryptFile(child);
            }
        } else {
            Encoder.decryptFile(file.getAbsolutePath(), Path.getExportPath());
        }
    }

    private void closePop() {
        // Acts only while the menu is showing: the screen's plus is made visible again and turned
        // from 45 back to 0 degrees.
        if (popupWindow.isShowing()) {
            iv_add.setVisibility(View.VISIBLE);
            popupWindow.dismiss();
            ObjectAnimator animator = ObjectAnimator.ofFloat(iv_add, "rotation", 45f, 0f);
            animator.setDuration(animDuration);
            animator.start();
        }
    }

    /**
     * Check boxes of holders bound since the last notifyDataSetChanged(true); a holder bound again
     * is added again.
     */
    private List<ImageView> boxList = new ArrayList<>();
    /**
     * 选中的imageView
     */
    private List<ImageView> selectedIvList = new ArrayList<>();


    /**
     * Shows the current folder's entries in the layout chosen by isGrid and turns taps into
     * selection, navigation or opening.
     */
    class Adapter extends RecyclerView.Adapter<Holder> {
        private List<FileItemBean> fileList = new ArrayList<>();

        /**
         * Keeps the list it is given rather than a copy, which is what lets the sort button
         * reorder it in place.
         */
        public void setData(List<FileItemBean> fileList) {
            this.fileList = fileList;
            notifyDataSetChanged(true);
        }

        /**
         * Empties boxList before a full rebind so it is refilled only from holders bound after
         * this call.
         */
        public void notifyDataSetChanged(boolean onlyReset) {
            boxList.clear();
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Holder holder;
            if (isGrid) {
                holder = new Holder(inflater.inflate(R.layout.item_filelist_grid, viewGroup, false));
            } else {
                holder = new Holder(inflater.inflate(R.layout.item_filelist, viewGroup, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            // Each bind records the check box and tags the thumbnail with its file; if the holder
            // is rebound from file A to file B before A's thumbnail arrives, the tag is B and the
            // Handler drops A's bitmap.
            boxList.add(holder.iv_check);
            final File file = fileList.get(position).file;
            final FileInfo fileInfo = Encoder.getFileInfo(file);
            holder.iv_thumb.setTag(file);
            if (isEdit) {
                // A rebound item shows whether it is selected; leaving edit mode unticks it.
                holder.iv_check.setVisibility(View.VISIBLE);
                holder.iv_check.setSelected(selectedFileList.contains(file));
                if (holder.iv_check.isSelected()) selectedIvList.add(holder.iv_check);
            } else {
                holder.iv_check.setVisibility(View.INVISIBLE);
            }
            if (file.isDirectory()) {
                holder.iv_thumb.setImageResource(R.drawable.icon_filetype_dir);
            } else {
                // The type comes from the MIME type and suffix that Encoder.getFileInfo reads for
                // the file.
                int fileType = FileTypeUtil.getFileType(fileInfo.mineType, fileInfo.postFix);
                if (fileType == FileTypeUtil.TYPE_IMG) {
                    // Images are decrypted on a ThreadPoolOperator worker and scaled to 400 by 400
                    // through ImgUtil.getBytesBmp; the view is only touched later by the
                    // main-thread Handler.
                    ThreadPoolOperator.get().excute(new Runnable() {
                        @Override
                        public void run() {
                            byte[] fileOriginData = Encoder.decryptPic(file.getAbsolutePath());
                            Bitmap bitmap = ImgUtil.getBytesBmp(fileOriginData, 400, 400);
                            FileSetDataBean baseBean = new FileSetDataBean();
                            baseBean.iv_icon = holder.iv_thumb;
                            baseBean.icon = bitmap;
                            baseBean.file = file;
                            Message msg = handler.obtainMessage();
                            msg.what = WHAT_DECRYPTPICANDHEADER;
                            msg.obj = baseBean;
                            handler.sendMessage(msg);
                        }
                    });

                } else if (fileType == FileTypeUtil.TYPE_NOTE) {
                    holder.iv_thumb.setImageResource(R.drawable.icon_filetype_note);
                } else if (fileType == FileTypeUtil.TYPE_AUDIO) {
                    holder.iv_thumb.setImageResource(R.drawable.icon_filetype_audio);
                } else if (fileType == FileTypeUtil.TYPE_VIDEO) {
                    holder.iv_thumb.setImageResource(R.drawable.icon_filetype_video);
                } else if (fileType == FileTypeUtil.TYPE_TXT) {
                    holder.iv_thumb.setImageResource(R.drawable.icon_filetype_txt);
                } else if (fileType == FileTypeUtil.TYPE_PDF) {
                    holder.iv_thumb.setImageResource(R.drawable.icon_filetype_pdf);
                } else if (fileType == FileTypeUtil.TYPE_ZIP) {
                    holder.iv_thumb.setImageResource(R.drawable.icon_filetype_zip);
                } else {
                    holder.iv_thumb.setImageResource(R.drawable.icon_filetype_file);
                }
            }
            holder.tv_name.setText(fileInfo.fileFullName);
            // The date is the creation time Encoder reads for the file, the same value the
            // comparators sort by.
            Date date = new Date(Encoder.getCreateTime(file.getAbsolutePath()));
            holder.tv_date.setText(O.dateFormat.get().format(date));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode a tap toggles the item in the selection and updates the
                    // buttons; otherwise files open and folders are entered through loadFile.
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
                            int fileType = FileTypeUtil.getFileType(fileInfo.mineType, fileInfo.postFix);
                            // Images open in PicPreviewActivity with a one-path list; notes open
                            // in NoteEditActivity as an existing note at that path.
                            if (fileType == FileTypeUtil.TYPE_IMG) {
                                ArrayList<String> urls = new ArrayList<>();
                                urls.add(file.getAbsolutePath());
                                Intent intent = new Intent(FileActivity.this, PicPreviewActivity.class);
                                intent.putStringArrayListExtra("image_urls", urls);
                                startActivity(intent);
                            } else if (fileType == FileTypeUtil.TYPE_NOTE) {
                                Intent intent = new Intent(FileActivity.this, NoteEditActivity.class);
                                intent.putExtra("isCreateNote", false);
                                intent.putExtra("path", file.getAbsolutePath());
                                startActivity(intent);
                            } else {
                                // Other files are decrypted next to the encrypted file under their
                                // full original name and handed to an outside viewer through
                                // examineFile.
                                Result result = Encoder.decryptFile(file.getAbsolutePath(), file.getParent());
                                if (result.getCode() == 0) {
                                    String path = file.getParent() + File.separator + fileInfo.fileFullName;
                                    String temp = (String) SPUtils.get(C.SP.DECODE_PATHS, "");
                                    // Each opened copy's path is appended to the stored string
                                    // with C.DECODE_FILE_SEPARATOR, so after two opens it holds
                                    // the separator, the first path, the separator and the second
                                    // path.
                                    temp += C.DECODE_FILE_SEPARATOR + path;
                                    SPUtils.put(C.SP.DECODE_PATHS, temp);
                                    Slog.e("解密成功 开始打开 " + path);
                                    examineFile(path, fileInfo.mineType);
                                } else {
                                    ToastUtils.showToast("解密文件失败");
                                }
                            }

                        } else {
                            loadFile(file.getAbsolutePath());
                        }
                    }
                }
            });

            // Returning true consumes the long press so no click follows; in edit mode it does
            // nothing else.
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!isEdit) {
                        // This resolves to the activity's onClick and enters edit mode; the
                        // selection is empty then, because leaving edit mode clears it, so this
                        // item is then ticked as the first one.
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

    public void setImgOnUiThread(final ImageView iv, final int res) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iv.setImageResource(res);
            }
        });
    }

    /**
     * Caches the item's views once; iv_check is the selection box that edit mode shows and ticks.
     */
    class Holder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView iv_thumb;
        public TextView tv_name;
        public TextView tv_date;
        public ImageView iv_check;

        public Holder(View itemView) {
            super(itemView);
            view = itemView;
            iv_thumb = itemView.findViewById(R.id.iv_thumb);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_date = itemView.findViewById(R.id.tv_date);
            iv_check = itemView.findViewById(R.id.iv_check);
        }
    }

    private void examineFile(String filePath, String mimeType) {
        // The path is URL-decoded and trimmed, and single quotes are doubled before parsing, so
        // "it's.pdf" becomes "it''s.pdf" in the Uri. NEW_TASK lets the viewer start in its own
        // task. With no viewer for the type only a toast is shown.
        String dealPath = Uri.decode(filePath).trim();
        String dealedPath = dealPath.replace("'", "''");
        Uri uri = Uri.parse(dealedPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast("没有可以打开此文件的应用");
        }
    }

    /**
     * 刷新底部按钮显示
     */
    private void refreshBottomButton(List<File> files) {
        // No selection disables all four buttons; otherwise rename needs exactly one file, so with
        // three selected, move, delete and export are on and rename is off.
        if (files == null || files.size() < 1) {
            item_bottom1.setEnable(false);
            item_bottom2.setEnable(false);
            item_bottom3.setEnable(false);
            item_bottom4.setEnable(false);
        } else {
            item_bottom2.setEnable(files.size() == 1);
            item_bottom1.setEnable(files.size() > 0);
            item_bottom3.setEnable(files.size() > 0);
            item_bottom4.setEnable(files.size() > 0);
        }
    }

    /**
     * 正序排序
     */
    public Comparator<FileItemBean> ascComparator = new Comparator<FileItemBean>() {
        @Override
        public int compare(FileItemBean f1, FileItemBean f2) {
            // Both times are read on every comparison, so a sort reads the creation time many
            // times for each entry.
            long f1createTime = Encoder.getCreateTime(f1.file.getAbsolutePath());
            long f2createTime = Encoder.getCreateTime(f2.file.getAbsolutePath());
            if (f1.file.isDirectory() && f2.file.isFile()) {
                return -1;
            } else if (f1.file.isFile() && f2.file.isDirectory()) {
                return 1;
            }
            // Two folders or two files fall through to the time comparison.
            return Long.compare(f1createTime, f2createTime);
        }
    };

    /**
     * 反序排序
     */
    public Comparator<FileItemBean> descComparator = new Comparator<FileItemBean>() {
        @Override
        public int compare(FileItemBean f1, FileItemBean f2) {
            long f1createTime = Encoder.getCreateTime(f1.file.getAbsolutePath());
            long f2createTime = Encoder.getCreateTime(f2.file.getAbsolutePath());
            if (f1.file.isDirectory() && f2.file.isFile()) {
                return -1;
            } else if (f1.file.isFile() && f2.file.isDirectory()) {
                return 1;
            }
            return Long.compare(f2createTime, f1createTime);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker result is handled; a cancelled pick does nothing.
        switch (requestCode) {
            case REQUESTCODE_SELECT_FILE:
                if (resultCode == RESULT_OK) {
                    try {
                        ClipData clipData = data.getClipData();
                        Uri uri = data.getData();
                        //填充路径
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri itemUri = item.getUri();
                                String uriPath = FileUtil.getFilePathByUri(this, itemUri);
                                Encoder.encryptFile(uriPath, currentPath);

                            }
                            loadFile(currentPath);
                        } else if (uri != null) {
                            String uriPath = FileUtil.getFilePathByUri(this, uri);
                            Result result = Encoder.encryptFile(uriPath, currentPath);
                            if (result.getCode() == 0) {
                                loadFile(currentPath);
                            } else {
                                ToastUtils.showToast("加密失败:" + result.getMsg());
                            }
                        }

                    } catch (Exception e) {
                        Slog.e("异常e= " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * 权限返回触发 已获得存储权限则重新加载文件列表
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reloads the root rather than currentPath, once for each matching permission entry that
        // is granted.
        for (String permission : permissions) {
            if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                loadFile(rootPath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        //如果处于编辑模式 点击返回等同于点击取消
        if (isEdit) {
            onClick(tv_topRight);
            return;
        }
        // An empty path or the root, with or without a trailing slash, closes the screen instead
        // of going up.
        if (TextUtils.isEmpty(currentPath)) {
            finish();
            return;
        }
        if (currentPath.equals(rootPath) || currentPath.equals(rootPath + "/")) {
            finish();
            return;
        }
        //currentPath 不包含rootPath也结束page
        if (!currentPath.contains(rootPath)) {
            finish();
            return;
        }

        File file = new File(currentPath);
        // A folder that no longer exists re-creates the base paths and closes the screen.
        if (!file.exists()) {
            Path.initPath();
            finish();
            return;
        }
        // Goes up one level: with root R and current R/A/B, the folder R/A is loaded.
        String parentPath = file.getParent();
        loadFile(parentPath);
    }

}
