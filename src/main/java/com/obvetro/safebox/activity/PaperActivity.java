/*
 * Lists the encrypted files and folders under a card root directory in a grid or a list. The user
 * can add pictures from the album or the camera, which are encrypted into the current directory,
 * and can create folders. In edit mode the user can move, rename, delete to the recycle bin, or
 * export the selected items. loadPic is the refresh path: it lists a directory, keeps the entries
 * Encoder.isEncryptFile accepts, sorts them in the current order and hands them to the adapter,
 * and most actions end by calling it with currentPath. Edit mode changes only in the tv_topRight
 * branch of onClick, which other branches call to leave it. Thumbnails are decoded on a thread
 * pool and delivered through handler.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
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

import androidx.annotation.NonNull;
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

public class PaperActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_topCenter;
    private TextView tv_topRight;
    private ImageView iv_add;
    private ImageView iv_sort;
    private ImageView iv_display;
    private RecyclerView recyclerView;

    /**
     * Both managers are kept so switching display mode reuses the same instances instead of
     * creating new ones.
     */
    private RecyclerView.LayoutManager gridLayoutManager;
    private RecyclerView.LayoutManager linearLayoutManager;
    private Adapter adapter;
    private ConstraintLayout ctl_iv_noData;
    private ConstraintLayout ctl_operate;
    private ItemBottomOperate item_bottom1;
    private ItemBottomOperate item_bottom2;
    private ItemBottomOperate item_bottom3;
    private ItemBottomOperate item_bottom4;
    private PopupWindow popupWindow;
    /**
     * The only message type handled by handler; it carries a FileSetDataBean with a decoded
     * thumbnail.
     */
    private final int WHAT_DECRYPTPICANDHEADER = 1;
    private final int REQUESTCODE_PERMISSION_SDCARD = 65;
    private final int REQUESTCODE_SELECT_ALBUM = 16;
    private final int REQUESTCODE_CAMERA = 17;
    private InputDialog inputDialog;
    private DirSelectPop dirSelectPop;
    /**
     * Evaluated once when the activity is constructed; back navigation and permission reloads
     * compare against this value.
     */
    private String rootPath = Path.getCardPath();
    private boolean isEdit = false;
    /**
     * Files ticked in edit mode; rename reads index 0, and leaving edit mode clears the list.
     */
    private List<File> selectedFileList = new ArrayList<>();
    private static final int animDuration = 250;
    private ImageView iv_add_pop;
    /**
     * Directory currently shown; loadPic updates it only after the path passes its directory
     * checks.
     */
    private String currentPath = rootPath;
    /**
     * When non-empty, this is the same list instance the adapter holds, so sorting it in place in
     * the sort branch reorders the adapter rows directly.
     */
    private List<File> currentFileList = new ArrayList<>();
    private Handler handler;
    private InputDialog renameDialog;
    /**
     * Camera output target, read back in onActivityResult and deleted after the encryption
     * attempt.
     */
    private File takeImgFile;
    private boolean currentSortIsASC = true;
    private boolean isGrid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_paper);
        initHandler();
        initView();
        initPopwindow();

        // Deferred with post so the simulated click, which shows a PopupWindow anchored on a view,
        // runs after the view is attached to the window.
        iv_add.post(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra("extra_add", false)) {
                    onClick(PaperActivity.this.iv_add);
                }
            }
        });

        // The first listing always starts at the root directory.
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
        // Two columns in grid mode; grid is the starting mode, matching isGrid being true.
        gridLayoutManager = new GridLayoutManager(PaperActivity.this, 2);
        linearLayoutManager = new LinearLayoutManager(PaperActivity.this);
        adapter = new Adapter();
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        ctl_iv_noData = findViewById(R.id.ctl_iv_noData);
        ctl_operate = findViewById(R.id.ctl_operate);
        item_bottom1 = findViewById(R.id.item_bottom1);
        item_bottom2 = findViewById(R.id.item_bottom2);
        item_bottom3 = findViewById(R.id.item_bottom3);
        item_bottom4 = findViewById(R.id.item_bottom4);
        // The four bottom items map in this order to the move, rename, delete and export branches
        // of onClick.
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
        // Created in onCreate, so the handler runs on the main thread and may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_DECRYPTPICANDHEADER:
                        FileSetDataBean baseBean = (FileSetDataBean) msg.obj;
                        // File.equals compares paths, so a holder rebound to another file rejects
                        // a thumbnail that arrives late.
                        if (baseBean.file.equals(baseBean.iv_icon.getTag()))
                            baseBean.iv_icon.setImageBitmap(baseBean.icon);
                        break;
                }
            }
        };
    }

    private void initPopwindow() {
        DeviceUtil.getWindowWidth();
        View contentView = inflater.inflate(R.layout.pop_add_card, null);
        // The popup covers the whole screen and is focusable, so it takes touches and the back key
        // while shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);

        contentView.findViewById(R.id.ctl_addpic_album).setOnClickListener(this);
        contentView.findViewById(R.id.ctl_addpic_camera).setOnClickListener(this);
        contentView.findViewById(R.id.ctl_addpic_dir).setOnClickListener(this);
        iv_add_pop = contentView.findViewById(R.id.iv_add_pop);
        iv_add_pop.setOnClickListener(this);
        // Tapping the dimmed root area is handled like the close button and dismisses the popup.
        contentView.findViewById(R.id.ctl_rootView).setOnClickListener(this);
        // Used by the move action to pick a destination directory below rootPath.
        dirSelectPop = new DirSelectPop(PaperActivity.this, rootPath);
    }

    private void loadPic(String path) {
        // Without storage permission only the empty state is shown, and currentPath keeps its
        // previous value.
        if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File file = new File(path);
            // A missing directory is first recreated through Path.initPath, and if it still does
            // not exist it is created with mkdirs.
            if (!file.exists()) Path.initPath();
            if (!file.exists()) {
                file.mkdirs();
            }
            // A path that is a file leaves the current listing, title and currentPath untouched.
            if (!file.isDirectory()) return;
            currentPath = path;
            if (path.equals(rootPath)) {
                tv_topCenter.setText(R.string.card_title);
            } else {
                // Subdirectory names on disk are encoded; the decoded name is the title, and the
                // card title is used when decoding yields nothing.
                String name = Encoder.getOnglDirName(file.getName());
                if (!TextUtils.isEmpty(name)) tv_topCenter.setText(name);
                else tv_topCenter.setText(R.string.card_title);
            }
            if (file.exists()) {
                File[] files = file.listFiles();
                ArrayList<File> fileList = new ArrayList<>();
                if (files.length > 0) {
                    for (File f : files) {
                        // Only entries whose names pass Encoder.isEncryptFile are listed, so other
                        // files in the directory stay hidden.
                        if (Encoder.isEncryptFile(f.getName())) fileList.add(f);
                    }
                }
                // With nothing to show, the select, sort and display controls are hidden because
                // they would have nothing to act on.
                if (fileList.size() > 0) {
                    if (currentSortIsASC) Collections.sort(fileList, ascComparator);
                    else Collections.sort(fileList, descComparator);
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
    public void onClick(View view) {
        // One dispatcher for the toolbar, the popup entries and the bottom bar; calling it with
        // tv_topRight toggles edit mode from elsewhere.
        switch (view.getId()) {
            case R.id.ctl_addpic_album:
                // Each popup entry closes the popup first, so the plus icon is restored before the
                // next screen or dialog opens.
                closePop();
                Intent intent;
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Lets the user pick one image from external media; the result comes back
                    // under REQUESTCODE_SELECT_ALBUM.
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQUESTCODE_SELECT_ALBUM);
                    MyApplication.get().setNotLock();
                } else {
                    // When the permission is granted later, onRequestPermissionsResult reloads the
                    // root listing.
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_camera:
                closePop();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The photo goes to a temporary directory first and is encrypted into
                    // currentPath only when the camera returns.
                    File dir = new File(Path.PATH_TEM_PIC);
                    if (!dir.exists()) dir.mkdirs();
                    // Named from the current epoch milliseconds plus .jpg, so successive shots get
                    // distinct names unless they fall in the same millisecond.
                    takeImgFile = new File(dir, System.currentTimeMillis()+".jpg");
                    takeImgFile.setWritable(true);
                    Intent cameraintent = new Intent();
                    cameraintent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraintent.addCategory(Intent.CATEGORY_DEFAULT);
                    cameraintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The camera app writes to this URI, which is a content URI on Android N and
                    // later.
                    Uri mImageUri = getUriForFile(PaperActivity.this, takeImgFile);
                    //指定照片保存路径
                    cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    //执行拍照Activity
                    startActivityForResult(cameraintent, REQUESTCODE_CAMERA);
                    MyApplication.get().setNotLock();
                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_addpic_dir:
                closePop();
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Picks the first free default name: if the base name exists, it tries the
                    // base name followed by 1, 2 and so on, as FileManager.checkDirExists reports.
                    // For example, with the base and base1 taken, the result is base2. If all
                    // attempts up to 999999 are taken, the base name is kept.
                    String dirName = getString(R.string.default_dirName);
                    if (FileManager.checkDirExists(dirName, currentPath)) {
                        for (int i = 1; i < 1000000; i++) {
                            if (!FileManager.checkDirExists(dirName + i, currentPath)) {
                                dirName = dirName + i;
                                break;
                            }
                        }
                    }
                    // The dialog stays open on every error path and is dismissed only after mkdirs
                    // succeeds.
                    inputDialog = new InputDialog(PaperActivity.this, dirName, new CallBack<String>() {
                        @Override
                        public void action(String fileName) {
                            if (TextUtils.isEmpty(fileName)) {
                                ToastUtils.showToast(getString(R.string.hint_input_dirName));
                            } else {
                                // The directory on disk uses the encoded name, so the existence
                                // test and the name check below apply to s, not to the typed text.
                                String s = Encoder.genDirName(fileName);
                                File dir = new File(currentPath + "/" + s);
                                if (dir.exists()) {
                                    ToastUtils.showToast(getString(R.string.hint_error_dir_exists));
                                } else {
                                    // 校验目录名是否合法
                                    boolean isValidate = s.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
                                    if (isValidate) {
                                        boolean result = dir.mkdirs();
                                        if (result) {
                                            inputDialog.dismiss();
                                            // view here is the popup entry that was clicked, used
                                            // only to hide the keyboard.
                                            DeviceUtil.hindSoftKeyPad(view);
                                            loadPic(currentPath);
                                        } else {
                                            ToastUtils.showToast(getString(R.string.hint_error_createDir));
                                        }
                                    } else {
                                        ToastUtils.showToast(getString(R.string.hint_error_dirName));
                                    }
                                }
                            }
                        }
                    });
                    inputDialog.show();
                } else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
                }
                break;
            case R.id.ctl_rootView:
            case R.id.iv_add_pop:
                closePop();
                break;
            // Enabled only while something is selected; after a move into an existing directory,
            // edit mode is left and the current directory is reloaded.
            case R.id.item_bottom1:
                if (item_bottom1.isEnable()) {
                    dirSelectPop.show(view, currentPath, new CallBack<String>() {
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
                if (item_bottom2.isEnable()) {
                    // Rename is enabled only when exactly one file is selected, so index 0 is that
                    // file.
                    File file = selectedFileList.get(0);
                    if (file != null && file.exists()) {
                        // The dialog is prefilled with the decoded display name, not the encoded
                        // name on disk.
                        FileInfo fileInfo = Encoder.getFileInfo(file);
                        String oldName = fileInfo.fileName;
                        renameDialog = new InputDialog(PaperActivity.this, oldName, new CallBack<String>() {
                            @Override
                            public void action(String name) {
                                if (!TextUtils.isEmpty(name)) {
                                    renameDialog.dismiss();
                                    // Encoder.changeFileName builds the on-disk name for the new
                                    // display name, and the renamed file stays in the same parent
                                    // directory.
                                    String fileName = Encoder.changeFileName(file, name);
                                    File f = new File(file.getParentFile(), fileName);
                                    boolean result = file.renameTo(f);
                                    // Edit mode is left whether or not renameTo succeeded; the
                                    // listing reloads only on success. An empty name leaves the
                                    // dialog open.
                                    onClick(tv_topRight);
                                    if (result) loadPic(currentPath);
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
                if (item_bottom3.isEnable()) {
                    if (selectedFileList.size() > 0) {
                        // Deletion moves the selected files into the recycle bin rather than
                        // removing them.
                        new CommDialog(PaperActivity.this, "确定删除所选文件吗？", new SimpleCallback() {
                            @Override
                            public void affirm() {
                                File file = new File(Path.getRecyclBinPath());
                                if (!file.exists()) Path.initPath();
                                // If the recycle bin directory still cannot be found after
                                // initPath, nothing is moved and edit mode stays on.
                                if (file.exists() && file.isDirectory()) {
                                    FileManager.moveToBin(selectedFileList);
                                    onClick(tv_topRight);
                                    loadPic(currentPath);
                                }
                            }
                            @Override
                            public void deny() {}
                        }).show();
                    } else {
                        onClick(tv_topRight);
                    }
                }
                break;
            case R.id.item_bottom4:
                if (item_bottom4.isEnable()) {
                    // Each selection is decrypted into the export path, recursing into
                    // directories. The hint naming that path is shown regardless of the individual
                    // results.
                    if (selectedFileList.size() > 0) {
                        for (File file : selectedFileList) {
                            decryptFile(file);
                        }
                    }
                    new HintDialog(PaperActivity.this, getString(R.string.hint_fileExport, Path.getExportPath()), getString(R.string.queding), null).show();
                    onClick(tv_topRight);
                }
                break;
            case R.id.iv_add:
                // The popup is created in onCreate; this guard only covers a click that arrives
                // before that.
                if (popupWindow == null) return;
                if (!popupWindow.isShowing()) {
                    // The popup's own plus icon turns from 0 to 45 degrees and iv_add is hidden,
                    // so only the popup copy is visible; closePop brings iv_add back.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv_add_pop, "rotation", 0, 45);
                    objectAnimator.setDuration(animDuration);
                    objectAnimator.start();
                    popupWindow.showAtLocation(view, Gravity.START | Gravity.TOP, 0, 0);
                    iv_add.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.iv_display:
                isGrid = !isGrid;
                if (isGrid) recyclerView.setLayoutManager(gridLayoutManager);
                else recyclerView.setLayoutManager(linearLayoutManager);
                // Setting the adapter again discards the existing holders, so onCreateViewHolder
                // inflates the layout that matches the new isGrid.
                recyclerView.setAdapter(adapter);
                break;
            case R.id.iv_sort:
                // The sort order flips only when there is something to sort, and the list is
                // sorted in place, so the adapter sees the new order.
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
            case R.id.iv_topLeft:
                onBackPressed();
                break;
            case R.id.tv_topRight:
                isEdit = !isEdit;
                // boxList holds every check view bound since the last data refresh, so each of
                // them follows the new mode.
                for (ImageView imageView : boxList) {
                    if (isEdit) imageView.setVisibility(View.VISIBLE);
                    else imageView.setVisibility(View.GONE);
                }

                if (isEdit) {
                    // On entering edit mode, a long press adds its file only after this call and
                    // then refreshes the buttons again.
                    refreshBottomButton(selectedFileList);
                    tv_topRight.setText(R.string.quxiao);
                    iv_sort.setVisibility(View.INVISIBLE);
                    iv_display.setVisibility(View.INVISIBLE);
                    iv_add.setVisibility(View.INVISIBLE);
                    ctl_operate.setVisibility(View.VISIBLE);
                    // Slides the bottom bar up from one full height below its position to its
                    // place over 120 ms.
                    AnimationSet animIn = new AnimationSet(true);
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1,
                            Animation.RELATIVE_TO_SELF, 0);
                    translateAnimation.setDuration(120);
                    animIn.addAnimation(translateAnimation);
                    ctl_operate.startAnimation(animIn);
                } else {
                    // Leaving edit mode drops the selection and unticks every check view
                    // remembered as ticked.
                    if (selectedFileList.size() > 0) selectedFileList.clear();
                    if (selectedIvList.size() > 0) {
                        for (ImageView imageView : selectedIvList) imageView.setSelected(false);
                        selectedIvList.clear();
                    }
                    tv_topRight.setText(R.string.select);
                    iv_sort.setVisibility(View.VISIBLE);
                    iv_display.setVisibility(View.VISIBLE);
                    iv_add.setVisibility(View.VISIBLE);
                    ctl_operate.setVisibility(View.INVISIBLE);
                    // The bar is already made invisible, and the slide down runs as its exit
                    // animation.
                    AnimationSet animOut = new AnimationSet(true);
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1);
                    translateAnimation.setDuration(120);
                    animOut.addAnimation(translateAnimation);
                    ctl_operate.startAnimation(animOut);
                }
                break;
        }
    }

    /**
     * Directories are walked recursively, and each file inside is decrypted with the same export
     * path as its target.
     */
    public void decryptFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                decryptFile(f);
            }
        } else {
            Encoder.decryptFile(file.getAbsolutePath(), Path.getExportPath());
        }
    }

    /**
     * A null context or file is rejected with a NullPointerException before any URI is built.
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

    // 关闭Popup
    private void closePop() {
        // Does nothing when the popup is not showing, so callers may invoke it unconditionally.
        if (popupWindow.isShowing()) {
            iv_add.setVisibility(View.VISIBLE);
            popupWindow.dismiss();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv_add, "rotation", 45, 0);
            objectAnimator.setDuration(animDuration);
            objectAnimator.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both requests encrypt the returned image into currentPath, which is the directory shown
        // when the request was launched unless navigation happened in between.
        switch (requestCode) {
            case REQUESTCODE_SELECT_ALBUM: // 返回相册选中的图片
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The file path comes from the MediaStore DATA column. A null result, a
                        // null cursor or a missing row throws, and the exception is only printed,
                        // so the user sees no message.
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String path = cursor.getString(columnIndex);
                        cursor.close();
                        Slog.e("选择的照片path = " + path);
                        Result result = Encoder.encryptFile(path, currentPath);
                        // A result code of 0 means success; any other code shows the message from
                        // the Result.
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
            case REQUESTCODE_CAMERA: // 返回相机拍的照片
                Slog.e("REQUESTCODE_CAMERA 照片返回:"+resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    if (takeImgFile != null && takeImgFile.exists()) {
                        Result result = Encoder.encryptFile(takeImgFile.getAbsolutePath(), currentPath);
                        if (result.getCode() == 0) {
                            Slog.e("加密成功 刷新");
                            loadPic(currentPath);
                        } else {
                            ToastUtils.showToast("加密失败:" + result.getMsg());
                        }
                        // The temporary photo is deleted whether encryption succeeded or failed,
                        // so a failed shot is not kept.
                        takeImgFile.delete();
                    }
                }
                break;
        }
    }

    private void refreshBottomButton(List<File> selectedFileList) {
        // With 0 selected, all four are off; with 1, all are on; with 3, move, delete and export
        // are on and rename is off.
        if (selectedFileList == null || selectedFileList.size() < 1) {
            item_bottom1.setEnable(false);
            item_bottom2.setEnable(false);
            item_bottom3.setEnable(false);
            item_bottom4.setEnable(false);
        } else {
            item_bottom2.setEnable(selectedFileList.size() == 1);
            item_bottom1.setEnable(selectedFileList.size() > 0);
            item_bottom3.setEnable(selectedFileList.size() > 0);
            item_bottom4.setEnable(selectedFileList.size() > 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode; only a second back navigates.
        if (isEdit) onClick(tv_topRight);
        else {
            if (TextUtils.isEmpty(currentPath)) {
                finish();
            } else if (currentPath.equals(rootPath) || currentPath.equals(rootPath + "/")) {
                finish();
            } else if (currentPath.contains(rootPath)) {
                File file = new File(currentPath);
                if (!file.exists()) {
                    Path.initPath();
                    finish();
                } else loadPic(file.getParent());
            } else {
                finish();
            }
        }
    }

    /**
     * Holds the views of one row or grid cell; grid and list layouts must both provide these ids.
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

    /**
     * Directories sort before files; items of the same kind are ordered by Encoder.getCreateTime,
     * oldest first.
     */
    public Comparator<File> ascComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            long f1createTime = Encoder.getCreateTime(f1.getAbsolutePath());
            long f2createTime = Encoder.getCreateTime(f2.getAbsolutePath());
            if (f1.isDirectory() && f2.isFile()) return -1;
            if (f1.isFile() && f2.isDirectory()) return 1;
            return Long.compare(f1createTime, f2createTime);
        }
    };

    /**
     * Directories still come first; within each kind the times are reversed, newest first.
     */
    public Comparator<File> descComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            long f1createTime = Encoder.getCreateTime(f1.getAbsolutePath());
            long f2createTime = Encoder.getCreateTime(f2.getAbsolutePath());
            if (f1.isDirectory() && f2.isFile()) return -1;
            if (f1.isFile() && f2.isDirectory()) return 1;
            return Long.compare(f2createTime, f1createTime);
        }
    };

    /**
     * boxList collects check views from each bind since the last notifyDataSetChanged(true), and a
     * recycled view can appear more than once. selectedIvList keeps the ticked check views so
     * leaving edit mode can untick them.
     */
    private List<ImageView> boxList = new ArrayList<>();
    private List<ImageView> selectedIvList = new ArrayList<>();
    class Adapter extends RecyclerView.Adapter<Holder> {
        private List<File> fileList = new ArrayList<>();

        public void setData(List<File> list) {
            // The list is kept by reference, so changes to the caller's list show up at the next
            // notify.
            this.fileList = list;
            notifyDataSetChanged(true);
        }

        public void notifyDataSetChanged(boolean refreshAll) {
            // Cleared before rebinding so boxList is rebuilt only from views bound after this
            // refresh.
            boxList.clear();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Holder holder;
            // The layout is chosen when a holder is created, which is why the display toggle sets
            // the adapter again.
            if (isGrid) holder = new Holder(inflater.inflate(R.layout.item_filelist_grid, parent, false));
            else holder = new Holder(inflater.inflate(R.layout.item_filelist, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Registered on every bind so the edit toggle can show or hide this check view.
            boxList.add(holder.iv_check);

            File file = fileList.get(position);
            FileInfo fileInfo = Encoder.getFileInfo(file);
            // The tag records which file this thumbnail view currently shows, for the check in
            // handler.
            holder.iv_thumb.setTag(file);

            // Check visibility follows isEdit at bind time, and bound check views show whether their
            // file is selected; leaving edit mode unticks them.
            if (isEdit) {
                holder.iv_check.setVisibility(View.VISIBLE);
                holder.iv_check.setSelected(selectedFileList.contains(file));
                // Ticked views are recorded so leaving edit mode can untick them.
                if (holder.iv_check.isSelected()) selectedIvList.add(holder.iv_check);
            } else {
                holder.iv_check.setVisibility(View.INVISIBLE);
            }

            if (file.isFile()) {
                // Decryption and decoding, bounded to 400 by 400, run on the pool. The bitmap
                // reaches holder.iv_thumb through handler, because views must be touched on the
                // main thread, and only while the view still shows this file.
                ThreadPoolOperator.get().excute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = ImgUtil.getBytesBmp(Encoder.decryptPic(file.getAbsolutePath()), 400, 400);
                        FileSetDataBean bean = new FileSetDataBean();
                        bean.iv_icon = holder.iv_thumb;
                        bean.icon = bitmap;
                        bean.file = file;
                        Message msg = handler.obtainMessage();
                        msg.what = WHAT_DECRYPTPICANDHEADER;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                    }
                });
                Bitmap bitmap = ImgUtil.getBytesBmp(Encoder.decryptPic(file.getAbsolutePath()), 400, 400);
                holder.iv_thumb.setImageBitmap(bitmap);
            } else {
                // Directories get a fixed folder icon and no decryption.
                holder.iv_thumb.setImageResource(R.drawable.icon_filetype_dir);
            }
            holder.tv_name.setText(fileInfo.fileFullName);
            Date date = new Date(fileInfo.createTime);
            holder.tv_date.setText(O.dateFormat.get().format(date));

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isEdit) {
                        // Unticking does not remove the view from selectedIvList; leaving edit
                        // mode only unticks what is listed there.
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
                            // Only files go into the preview, so the index counts files alone. For
                            // [dirA, p1, p2], tapping p2 gives paths [p1, p2] and index 1.
                            ArrayList<String> pathList = new ArrayList<>();
                            for (File f : currentFileList) {
                                if (f.isFile()) pathList.add(f.getAbsolutePath());
                            }
                            int index = pathList.indexOf(file.getAbsolutePath());
                            Intent intent = new Intent(PaperActivity.this, PicPreviewActivity.class);
                            intent.putStringArrayListExtra(PicPreviewActivity.EXTRA_IMAGE_URLS, pathList);
                            intent.putExtra(PicPreviewActivity.EXTRA_IMAGE_INDEX, index);
                            startActivity(intent);
                        } else {
                            // Tapping a directory opens it through loadPic, which also becomes the
                            // new currentPath.
                            loadPic(file.getAbsolutePath());
                        }
                    }
                }
            });

            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press outside edit mode enters edit mode and selects that item.
                    // Returning true consumes the press, so no click follows, and inside edit mode
                    // the press does nothing.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any grant that includes storage write permission reloads from the root, which resets
        // currentPath.
        for (String s : permissions) {
            if (s.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    loadPic(rootPath);
                }
            }
        }
    }
}
