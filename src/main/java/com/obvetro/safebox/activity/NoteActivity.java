/*
 * Lists the encrypted notes and folders under the note root as a grid or a list, and lets the user
 * browse folders, add notes or folders, and move, rename or delete selected entries. loadData
 * reads a directory, keeps only names Encoder accepts, sorts them by Encoder's creation time and
 * hands the same list to the Adapter, so later sorting of currentFileList reorders what is shown.
 * Edit mode is one toggle on tv_topRight that shows the checkboxes and the bottom bar; move,
 * rename and delete call that toggle afterwards to clear the selection, then reload the current
 * directory. Note editing runs in NoteEditActivity, and a RESULT_OK reply triggers a reload.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.obj.FileSetDataBean;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.ui.pop.DirSelectPop;
import com.obvetro.safebox.ui.view.ItemBottomOperate;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Length in milliseconds of the plus-button rotation when the add popup opens or closes.
     */
    private static final int animDuration = 250;
    private Adapter adapter;
    private ConstraintLayout ctl_iv_noData;
    private ConstraintLayout ctl_operate;
    private DirSelectPop dirSelectPop;
    private RecyclerView.LayoutManager gridLayoutManager;
    private Handler handler;
    private InputDialog inputDialog;
    private ItemBottomOperate item_bottom1;
    private ItemBottomOperate item_bottom2;
    private ItemBottomOperate item_bottom3;
    private ItemBottomOperate item_bottom4;
    private ImageView iv_add;
    private ImageView iv_add_pop;
    private ImageView iv_display;
    private ImageView iv_sort;
    private RecyclerView.LayoutManager linearLayoutManager;
    private PopupWindow popupWindow;
    private RecyclerView recyclerView;
    private InputDialog renameDialog;
    private TextView tv_topCenter;
    private TextView tv_topRight;
    /**
     * Message code that initHandler answers by putting a decoded bitmap into its ImageView.
     */
    private final int WHAT_DECRYPTPICANDHEADER = 1;
    private final int REQUESTCODE_PERMISSION_SDCARD = 65;
    private final int REQUESTCODE_EDIT_NOTE = 16;
    /**
     * Top of the browsable tree; onBackPressed finishes the activity here instead of going to a
     * parent.
     */
    private String rootPath = Path.getNotePath();
    private boolean isEdit = false;
    /**
     * Files ticked in edit mode; move, rename and delete act on this list, and leaving edit mode
     * empties it.
     */
    private List<File> selectedFileList = new ArrayList<>();
    /**
     * Directory now on screen; set only by loadData once the path is known to be a directory.
     */
    private String currentPath = this.rootPath;
    /**
     * Same list object that the Adapter holds after loadData, so sorting it in place changes the
     * displayed order.
     */
    private List<File> currentFileList = new ArrayList<>();
    /**
     * true sorts oldest first, false newest first; loadData and the sort button both read it.
     */
    private boolean currentSortIsASC = true;
    /**
     * Chooses both the RecyclerView's layout manager and the item layout inflated in
     * onCreateViewHolder.
     */
    private boolean isGrid = true;
    // Directories first, then oldest first
    public Comparator<File> ascComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            long f1createTime = Encoder.getCreateTime(f1.getAbsolutePath());
            long f2createTime = Encoder.getCreateTime(f2.getAbsolutePath());
            if (f1.isDirectory() && f2.isFile()) {
                return -1;
            }
            if (f1.isFile() && f2.isDirectory()) {
                return 1;
            }
            // Two files or two directories fall through to creation time; for example times 100
            // and 200 give a negative result, so the older entry comes first.
            return Long.compare(f1createTime, f2createTime);
        }
    };
    // Directories first, then newest first
    public Comparator<File> descComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            long f1createTime = Encoder.getCreateTime(f1.getAbsolutePath());
            long f2createTime = Encoder.getCreateTime(f2.getAbsolutePath());
            if (f1.isDirectory() && f2.isFile()) {
                return -1;
            }
            if (f1.isFile() && f2.isDirectory()) {
                return 1;
            }
            // The arguments are swapped against ascComparator, so times 100 and 200 give a
            // positive result and the newer entry comes first.
            return Long.compare(f2createTime, f1createTime);
        }
    };
    /**
     * Checkbox views of bound items, filled in onBindViewHolder and cleared before each full
     * refresh; the edit toggle shows or hides every view in it.
     */
    private List<ImageView> boxList = new ArrayList<>();
    /**
     * Checkbox views that are ticked, kept so that leaving edit mode can untick them without a
     * rebind.
     */
    private List<ImageView> selectedIvList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_note);
        initHandler();
        initView();
        initPopwindow();
        // Posting defers the check until the view is attached, so a launch with extra_add set to
        // true opens the editor for a new note in the current directory over this screen.
        this.iv_add.post(new Runnable() {
            @Override
            public void run() {
                boolean isAdd = NoteActivity.this.getIntent().getBooleanExtra("extra_add", false);
                if (isAdd) {
                    Intent intent = new Intent(NoteActivity.this, NoteEditActivity.class);
                    intent.putExtra(NoteEditActivity.EXTRA_IS_CREATE_NOTE, true);
                    intent.putExtra(NoteEditActivity.EXTRA_PATH, NoteActivity.this.currentPath);
                    NoteActivity.this.startActivityForResult(intent, NoteActivity.this.REQUESTCODE_EDIT_NOTE);
                }
            }
        });
        loadData(this.rootPath);
    }

    private void initView() {
        this.tv_topCenter = findViewById(R.id.tv_topCenter);
        findViewById(R.id.iv_topLeft).setOnClickListener(this);
        this.iv_add = findViewById(R.id.iv_add);
        this.iv_add.setOnClickListener(this);
        this.iv_sort = findViewById(R.id.iv_sort);
        this.iv_sort.setOnClickListener(this);
        this.iv_display = findViewById(R.id.iv_display);
        this.iv_display.setOnClickListener(this);
        this.tv_topRight = findViewById(R.id.tv_topRight);
        this.tv_topRight.setOnClickListener(this);
        this.recyclerView = findViewById(R.id.recyclerView);
        // Both layout managers are built once and swapped by the display button; the grid has two
        // columns.
        this.gridLayoutManager = new GridLayoutManager(this, 2);
        this.linearLayoutManager = new LinearLayoutManager(this);
        this.adapter = new Adapter();
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.ctl_iv_noData = findViewById(R.id.ctl_iv_noData);
        this.ctl_operate = findViewById(R.id.ctl_operate);
        this.item_bottom1 = findViewById(R.id.item_bottom1);
        this.item_bottom2 = findViewById(R.id.item_bottom2);
        this.item_bottom3 = findViewById(R.id.item_bottom3);
        this.item_bottom4 = findViewById(R.id.item_bottom4);
        // The four bottom buttons map to move, rename, delete and export in onClick;
        // refreshBottomButton decides which are enabled.
        this.item_bottom1.setData(R.mipmap.icon_move, "移动");
        this.item_bottom2.setData(R.mipmap.icon_rename, "重命名");
        this.item_bottom3.setData(R.mipmap.icon_delete, "删除");
        this.item_bottom4.setData(R.mipmap.icon_export, "导出");
        this.item_bottom1.setOnClickListener(this);
        this.item_bottom2.setOnClickListener(this);
        this.item_bottom3.setOnClickListener(this);
        this.item_bottom4.setOnClickListener(this);
    }

    private void initHandler() {
        // Created on the thread that runs onCreate, so handleMessage runs there too and may touch
        // views.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == WHAT_DECRYPTPICANDHEADER) {
                    FileSetDataBean baseBean = (FileSetDataBean) msg.obj;
                    baseBean.iv_icon.setImageBitmap(baseBean.icon);
                }
            }
        };
    }

    private void initPopwindow() {
        DeviceUtil.getWindowWidth();
        View contentView = this.inflater.inflate(R.layout.pop_add_note, null);
        // The popup fills the window and its background view closes it on click; being focusable
        // lets it take touches and the back key while shown.
        this.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setFocusable(true);
        contentView.findViewById(R.id.ctl_addNote).setOnClickListener(this);
        contentView.findViewById(R.id.ctl_addDir).setOnClickListener(this);
        this.iv_add_pop = contentView.findViewById(R.id.iv_add_pop);
        this.iv_add_pop.setOnClickListener(this);
        contentView.findViewById(R.id.ctl_rootView).setOnClickListener(this);
        // Folder picker used by the move action, limited to the tree under rootPath.
        this.dirSelectPop = new DirSelectPop(this, this.rootPath);
    }

    /**
     * Reads path into the list and switches between the list and the empty state; without storage
     * permission only the empty state is shown and currentPath is unchanged.
     */
    private void loadData(String path) {
        if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File file = new File(path);
            // Path.initPath is asked to rebuild the app folders first, and mkdirs covers a path it
            // did not create.
            if (!file.exists()) {
                Path.initPath();
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            if (!file.isDirectory()) {
                return;
            }
            this.currentPath = path;
            // The root shows the fixed title; a subfolder shows the name Encoder decodes from the
            // folder name, or the fixed title when that decodes to empty.
            if (path.equals(this.rootPath)) {
                this.tv_topCenter.setText(R.string.note_title);
            } else {
                String name = Encoder.getOnglDirName(file.getName());
                if (!TextUtils.isEmpty(name)) {
                    this.tv_topCenter.setText(name);
                } else {
                    this.tv_topCenter.setText(R.string.note_title);
                }
            }
            if (file.exists()) {
                File[] files = file.listFiles();
                ArrayList<File> fileList = new ArrayList<>();
                if (files.length > 0) {
                    for (File f : files) {
                        // Only entries whose names Encoder reports as encrypted are listed; any
                        // other file in the folder is ignored.
                        if (Encoder.isEncryptFile(f.getName())) {
                            fileList.add(f);
                        }
                    }
                }
                if (fileList.size() > 0) {
                    if (this.currentSortIsASC) {
                        Collections.sort(fileList, this.ascComparator);
                    } else {
                        Collections.sort(fileList, this.descComparator);
                    }
                    this.adapter.setData(fileList);
                    this.ctl_iv_noData.setVisibility(View.INVISIBLE);
                    this.recyclerView.setVisibility(View.VISIBLE);
                    this.tv_topRight.setVisibility(View.VISIBLE);
                    this.iv_sort.setVisibility(View.VISIBLE);
                    this.iv_display.setVisibility(View.VISIBLE);
                } else {
                    this.ctl_iv_noData.setVisibility(View.VISIBLE);
                    this.recyclerView.setVisibility(View.INVISIBLE);
                    this.tv_topRight.setVisibility(View.INVISIBLE);
                    this.iv_sort.setVisibility(View.INVISIBLE);
                    this.iv_display.setVisibility(View.INVISIBLE);
                }
                this.currentFileList = fileList;
                return;
            }
            return;
        }
        this.ctl_iv_noData.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.INVISIBLE);
        this.tv_topRight.setVisibility(View.INVISIBLE);
        this.iv_sort.setVisibility(View.INVISIBLE);
        this.iv_display.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.item_bottom4) {
            // The export button's state is read, but no action follows it.
            this.item_bottom4.isEnable();
            return;
        }
        if (id != R.id.ctl_rootView) {
            switch (id) {
                case R.id.ctl_addDir:
                    closePop();
                    if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String dirName = getString(R.string.default_dirName);
                        // Append the first free number when the default name is taken
                        if (FileManager.checkDirExists(dirName, this.currentPath)) {
                            for (int i = 1; i < 1000000; i++) {
                                if (!FileManager.checkDirExists(dirName + i, this.currentPath)) {
                                    dirName = dirName + i;
                                    break;
                                }
                            }
                        }
                        this.inputDialog = new InputDialog(this, dirName, new CallBack<String>() {
                            @Override
                            public void action(String str) {
                                if (TextUtils.isEmpty(str)) {
                                    ToastUtils.showToast(NoteActivity.this.getString(R.string.hint_input_dirName));
                                    return;
                                }
                                // The typed name is turned into the on-disk folder name first, so
                                // the existence check and the pattern test both look at Encoder's
                                // output, not the typed text.
                                String s = Encoder.genDirName(str);
                                File dir = new File(NoteActivity.this.currentPath + "/" + s);
                                if (dir.exists()) {
                                    ToastUtils.showToast(NoteActivity.this.getString(R.string.hint_error_dir_exists));
                                } else if (s.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
                                    boolean succ = dir.mkdirs();
                                    if (succ) {
                                        // The dialog stays open after any error toast, so the user
                                        // can correct the name.
                                        NoteActivity.this.inputDialog.dismiss();
                                        DeviceUtil.hindSoftKeyPad(view);
                                        NoteActivity.this.loadData(NoteActivity.this.currentPath);
                                        return;
                                    }
                                    ToastUtils.showToast(NoteActivity.this.getString(R.string.hint_error_createDir));
                                } else {
                                    ToastUtils.showToast(NoteActivity.this.getString(R.string.hint_error_dirName));
                                }
                            }
                        });
                        this.inputDialog.show();
                        return;
                    }
                    // Without the permission, a request is made under
                    // REQUESTCODE_PERMISSION_SDCARD; onRequestPermissionsResult reloads the root
                    // once it is granted.
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                    return;
                case R.id.ctl_addNote:
                    closePop();
                    if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Intent intent = new Intent(this, NoteEditActivity.class);
                        intent.putExtra(NoteEditActivity.EXTRA_IS_CREATE_NOTE, true);
                        intent.putExtra(NoteEditActivity.EXTRA_PATH, this.currentPath);
                        startActivityForResult(intent, this.REQUESTCODE_EDIT_NOTE);
                        return;
                    }
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                    return;
                default:
                    switch (id) {
                        case R.id.item_bottom1:
                            if (this.item_bottom1.isEnable()) {
                                // The picker opens from the current directory and reports the
                                // chosen path; nothing happens unless that path is an existing
                                // directory.
                                this.dirSelectPop.show(view, this.currentPath, new CallBack<String>() {
                                    @Override
                                    public void action(String path) {
                                        File file = new File(path);
                                        if (file.exists() && file.isDirectory()) {
                                            // Moving must come before the edit toggle, because
                                            // leaving edit mode clears selectedFileList.
                                            FileManager.move(NoteActivity.this.selectedFileList, path);
                                            NoteActivity.this.onClick(NoteActivity.this.tv_topRight);
                                            NoteActivity.this.loadData(NoteActivity.this.currentPath);
                                        }
                                    }
                                });
                                return;
                            }
                            return;
                        case R.id.item_bottom2:
                            if (this.item_bottom2.isEnable()) {
                                // Rename is enabled only for exactly one selection, so the first
                                // entry is the one to rename.
                                final File file = this.selectedFileList.get(0);
                                if (file != null && file.exists()) {
                                    String oldName = Encoder.getFileInfo(file).fileName;
                                    this.renameDialog = new InputDialog(this, oldName, new CallBack<String>() {
                                        @Override
                                        public void action(String str) {
                                            if (!TextUtils.isEmpty(str)) {
                                                NoteActivity.this.renameDialog.dismiss();
                                                // Encoder builds the new stored name from the typed
                                                // text, and the rename stays inside the same parent
                                                // directory.
                                                String fileName = Encoder.changeFileName(file, str);
                                                File destFile = new File(file.getParentFile(), fileName);
                                                boolean result = file.renameTo(destFile);
                                                // Edit mode ends whether the rename worked or not,
                                                // but the list reloads only on success.
                                                NoteActivity.this.onClick(NoteActivity.this.tv_topRight);
                                                if (result) {
                                                    NoteActivity.this.loadData(NoteActivity.this.currentPath);
                                                }
                                            }
                                        }
                                    });
                                    this.renameDialog.show();
                                    return;
                                }
                                // A selection that has vanished from disk just ends edit mode.
                                onClick(this.tv_topRight);
                                return;
                            }
                            return;
                        case R.id.item_bottom3:
                            if (this.item_bottom3.isEnable()) {
                                if (this.selectedFileList.size() > 0) {
                                    new CommDialog(this, "确定删除所选文件吗？", new SimpleCallback() {
                                        @Override
                                        public void affirm() {
                                            // The recycle bin folder is rebuilt through
                                            // Path.initPath when absent, and deletion goes ahead
                                            // only if it then exists as a directory.
                                            File file = new File(Path.getRecyclBinPath());
                                            if (!file.exists()) {
                                                Path.initPath();
                                            }
                                            if (file.exists() && file.isDirectory()) {
                                                // The files go to the bin, not straight off the
                                                // disk; as with move, this must come before the
                                                // toggle that clears the selection.
                                                FileManager.moveToBin(NoteActivity.this.selectedFileList);
                                                NoteActivity.this.onClick(NoteActivity.this.tv_topRight);
                                                NoteActivity.this.loadData(NoteActivity.this.currentPath);
                                            }
                                        }

                                        @Override
                                        public void deny() {
                                        }
                                    }).show();
                                    return;
                                } else {
                                    onClick(this.tv_topRight);
                                    return;
                                }
                            }
                            return;
                        default:
                            switch (id) {
                                case R.id.iv_add:
                                    if (this.popupWindow == null) {
                                        return;
                                    }
                                    if (!this.popupWindow.isShowing()) {
                                        // The popup's own plus icon turns 45 degrees while the
                                        // button under it is hidden, and closePop turns iv_add
                                        // back later.
                                        ObjectAnimator animator = ObjectAnimator.ofFloat(this.iv_add_pop, "rotation", 0.0f, 45.0f);
                                        animator.setDuration(animDuration);
                                        animator.start();
                                        this.popupWindow.showAtLocation(view, Gravity.TOP | Gravity.START, 0, 0);
                                        this.iv_add.setVisibility(View.INVISIBLE);
                                        return;
                                    }
                                    return;
                                case R.id.iv_add_pop:
                                    // closes the popup below
                                    break;
                                case R.id.iv_display:
                                    this.isGrid = !this.isGrid;
                                    if (this.isGrid) {
                                        this.recyclerView.setLayoutManager(this.gridLayoutManager);
                                    } else {
                                        this.recyclerView.setLayoutManager(this.linearLayoutManager);
                                    }
                                    // Setting the adapter again makes the RecyclerView drop its
                                    // current item views, so onCreateViewHolder builds new ones
                                    // with the layout that matches isGrid.
                                    this.recyclerView.setAdapter(this.adapter);
                                    return;
                                case R.id.iv_sort:
                                    // An empty list leaves the order flag alone, so the next
                                    // loadData still uses the old order.
                                    if (this.currentFileList != null && this.currentFileList.size() > 0) {
                                        this.currentSortIsASC = !this.currentSortIsASC;
                                        if (this.currentSortIsASC) {
                                            Collections.sort(this.currentFileList, this.ascComparator);
                                        } else {
                                            Collections.sort(this.currentFileList, this.descComparator);
                                        }
                                        // The overload clears boxList before rebinding, since
                                        // every bound item adds its checkbox again.
                                        this.adapter.notifyDataSetChanged(true);
                                        return;
                                    }
                                    return;
                                case R.id.iv_topLeft:
                                    onBackPressed();
                                    return;
                                case R.id.tv_topRight:
                                    // Toggles edit (selection) mode
                                    this.isEdit = !this.isEdit;
                                    for (ImageView iv_check : this.boxList) {
                                        if (this.isEdit) {
                                            iv_check.setVisibility(View.VISIBLE);
                                        } else {
                                            iv_check.setVisibility(View.GONE);
                                        }
                                    }
                                    if (this.isEdit) {
                                        // The buttons are refreshed on entry so their state
                                        // matches a selection that may already exist.
                                        refreshBottomButton(this.selectedFileList);
                                        this.tv_topRight.setText(R.string.quxiao);
                                        this.iv_sort.setVisibility(View.INVISIBLE);
                                        this.iv_display.setVisibility(View.INVISIBLE);
                                        this.iv_add.setVisibility(View.INVISIBLE);
                                        this.ctl_operate.setVisibility(View.VISIBLE);
                                        AnimationSet animationSetIn = new AnimationSet(true);
                                        // The bar slides up from one of its own heights below its
                                        // resting place to its resting place over 120 ms.
                                        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                                        translateAnimation.setDuration(120L);
                                        animationSetIn.addAnimation(translateAnimation);
                                        this.ctl_operate.startAnimation(animationSetIn);
                                        return;
                                    }
                                    // The selection is cleared only on exit, so move, rename and
                                    // delete can use it before calling this toggle.
                                    if (this.selectedFileList.size() > 0) {
                                        this.selectedFileList.clear();
                                    }
                                    if (this.selectedIvList.size() > 0) {
                                        for (ImageView iv_check2 : this.selectedIvList) {
                                            iv_check2.setSelected(false);
                                        }
                                        this.selectedIvList.clear();
                                    }
                                    this.tv_topRight.setText(R.string.select);
                                    this.iv_sort.setVisibility(View.VISIBLE);
                                    this.iv_display.setVisibility(View.VISIBLE);
                                    this.iv_add.setVisibility(View.VISIBLE);
                                    this.ctl_operate.setVisibility(View.INVISIBLE);
                                    AnimationSet animationSetOut = new AnimationSet(true);
                                    // The exit slide runs from resting place to one own height
                                    // lower, after the bar has been set invisible.
                                    TranslateAnimation translateAnimation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                                    translateAnimation2.setDuration(120L);
                                    animationSetOut.addAnimation(translateAnimation2);
                                    this.ctl_operate.startAnimation(animationSetOut);
                                    return;
                                default:
                                    return;
                            }
                    }
            }
        }
        closePop();
    }

    /**
     * Builds a shareable Uri for file: from Android N on through the FileProvider whose authority
     * is the package name plus .fileProvider, and before that a plain file Uri; a null argument
     * throws NullPointerException.
     */
    public static Uri getUriForFile(Context context, File file) {
        Uri uri;
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, Global.getPackageName() + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Does nothing while the popup is hidden; otherwise it shows iv_add again and turns it back
     * from 45 to 0 degrees.
     */
    private void closePop() {
        if (this.popupWindow.isShowing()) {
            this.iv_add.setVisibility(View.VISIBLE);
            this.popupWindow.dismiss();
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.iv_add, "rotation", 45.0f, 0.0f);
            animator.setDuration(animDuration);
            animator.start();
        }
    }

    class Adapter extends RecyclerView.Adapter<Holder> {
        private List<File> fileList = new ArrayList<>();

        Adapter() {
        }

        public void setData(List<File> data) {
            // The list is stored by reference, so the caller and the adapter share it.
            this.fileList = data;
            notifyDataSetChanged(true);
        }

        /**
         * The boolean is not read; this overload exists to empty boxList before a full rebind.
         */
        public void notifyDataSetChanged(boolean update) {
            NoteActivity.this.boxList.clear();
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Holder holder;
            // isGrid is read when the holder is made, so a holder keeps the layout it was created
            // with until the adapter is set again.
            if (NoteActivity.this.isGrid) {
                holder = new Holder(NoteActivity.this.inflater.inflate(R.layout.item_filelist_grid, viewGroup, false));
            } else {
                holder = new Holder(NoteActivity.this.inflater.inflate(R.layout.item_filelist, viewGroup, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            NoteActivity.this.boxList.add(holder.iv_check);
            final File file = this.fileList.get(position);
            final FileInfo fileInfo = Encoder.getFileInfo(file);
            if (NoteActivity.this.isEdit) {
                // A rebound item shows whether it is selected; leaving edit mode unticks it.
                holder.iv_check.setVisibility(View.VISIBLE);
                // A rebound item shows its tick from selectedFileList, because recycled views can
                // carry another item's state.
                holder.iv_check.setSelected(NoteActivity.this.selectedFileList.contains(file));
                if (holder.iv_check.isSelected()) NoteActivity.this.selectedIvList.add(holder.iv_check);
            } else {
                holder.iv_check.setVisibility(View.INVISIBLE);
            }
            if (file.isFile()) {
                holder.iv_thumb.setImageResource(R.drawable.icon_filetype_note);
                holder.tv_name.setText(fileInfo.fileName);
            } else {
                holder.iv_thumb.setImageResource(R.drawable.icon_filetype_dir);
                holder.tv_name.setText(Encoder.getOnglDirName(file.getName()));
            }
            // The date comes from Encoder's stored creation time, the same value the comparators
            // sort by.
            Date date = new Date(Encoder.getCreateTime(file.getAbsolutePath()));
            holder.tv_date.setText(O.dateFormat.get().format(date));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap toggles the selection; otherwise a file opens in the
                    // editor and a directory opens in place through loadData.
                    if (NoteActivity.this.isEdit) {
                        if (NoteActivity.this.selectedFileList.contains(file)) {
                            NoteActivity.this.selectedFileList.remove(file);
                            holder.iv_check.setSelected(false);
                        } else {
                            NoteActivity.this.selectedFileList.add(file);
                            NoteActivity.this.selectedIvList.add(holder.iv_check);
                            holder.iv_check.setSelected(true);
                        }
                        // Every change to the selection updates the bottom bar, for example
                        // enabling rename only while exactly one entry is ticked.
                        NoteActivity.this.refreshBottomButton(NoteActivity.this.selectedFileList);
                    } else if (file.isFile()) {
                        Intent intent = new Intent(NoteActivity.this, NoteEditActivity.class);
                        intent.putExtra(NoteEditActivity.EXTRA_IS_CREATE_NOTE, false);
                        intent.putExtra(NoteEditActivity.EXTRA_PATH, file.getAbsolutePath());
                        NoteActivity.this.startActivityForResult(intent, NoteActivity.this.REQUESTCODE_EDIT_NOTE);
                    } else {
                        NoteActivity.this.loadData(file.getAbsolutePath());
                    }
                }
            });
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no normal click follows it.
                    if (NoteActivity.this.isEdit) {
                        return true;
                    }
                    // Enter edit mode and select the pressed item
                    NoteActivity.this.onClick(NoteActivity.this.tv_topRight);
                    if (NoteActivity.this.selectedFileList.contains(file)) {
                        NoteActivity.this.selectedFileList.remove(file);
                        holder.iv_check.setSelected(false);
                    } else {
                        NoteActivity.this.selectedFileList.add(file);
                        NoteActivity.this.selectedIvList.add(holder.iv_check);
                        holder.iv_check.setSelected(true);
                    }
                    NoteActivity.this.refreshBottomButton(NoteActivity.this.selectedFileList);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.fileList.size();
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        public ImageView iv_check;
        public ImageView iv_thumb;
        public TextView tv_date;
        public TextView tv_name;
        public View view;

        public Holder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.iv_thumb = itemView.findViewById(R.id.iv_thumb);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_date = itemView.findViewById(R.id.tv_date);
            this.iv_check = itemView.findViewById(R.id.iv_check);
        }
    }

    /**
     * Export is disabled on every call; with nothing selected all buttons are off. Otherwise move
     * and delete are on, and rename is on only when exactly one entry is selected: for example 2
     * entries give move and delete but not rename.
     */
    private void refreshBottomButton(List<File> list) {
        this.item_bottom4.setEnable(false);
        if (list == null || list.size() < 1) {
            this.item_bottom1.setEnable(false);
            this.item_bottom2.setEnable(false);
            this.item_bottom3.setEnable(false);
            return;
        }
        this.item_bottom2.setEnable(list.size() == 1);
        this.item_bottom1.setEnable(list.size() > 0);
        this.item_bottom3.setEnable(list.size() > 0);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, then finishes at the root, outside the root, or when the
        // directory is gone, and otherwise goes up one level.
        if (this.isEdit) {
            onClick(this.tv_topRight);
        } else if (TextUtils.isEmpty(this.currentPath)) {
            finish();
        } else if (this.currentPath.equals(this.rootPath) || this.currentPath.equals(this.rootPath + "/")) {
            finish();
        } else if (!this.currentPath.contains(this.rootPath)) {
            finish();
        } else {
            File file = new File(this.currentPath);
            if (!file.exists()) {
                Path.initPath();
                finish();
                return;
            }
            // Going up from rootPath plus /a loads rootPath, where the next back press finishes
            // the activity.
            loadData(file.getParent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The root is reloaded once for each matching entry, and only if the permission is now
        // granted.
        for (String permission : permissions) {
            if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                loadData(this.rootPath);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_EDIT_NOTE:
                // The editor reports RESULT_OK when a note changed, and the current directory is
                // reloaded to show it; any other result leaves the list as it is.
                if (resultCode == RESULT_OK) {
                    loadData(this.currentPath);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
