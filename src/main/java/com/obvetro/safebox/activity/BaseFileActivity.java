/*
 * Lists the vault folders and encrypted files of one pick type, lets the user walk into subfolders
 * and back out, and opens files. onCreate wires the views, builds the handler and progressDialog,
 * then calls initPopup so the subclass can build its popup, and only then derives rootDir from
 * getPickType and lists it. refreshDir sets saveDir, the title, the adapter's list and the
 * empty-state view together, and both folder clicks and onBackPressed go through it. Background
 * work reports to handler, which closes progressDialog and either relists saveDir or shows a
 * failure toast.
 */
package com.obvetro.safebox.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.ui.dialog.LoadingDialog;
import com.obvetro.safebox.utils.FileTypeUtil;
import com.obvetro.safebox.utils.SPUtils;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List screen of the vault screens in activity/files: it shows the folders and encrypted files of
 * saveDir, opens them, and shows the add popup that each screen builds in initPopup. The screens
 * post 2 to handler when picked items were encrypted (obj: their source paths) and 3 when none
 * was (obj: the message, if any).
 */
public abstract class BaseFileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Vault folder of each pick type, under Path.getBoxPath().
     */
    private static final String[] DIRS = {"", "album", "video", "audio", "card", "note", "file"};

    /**
     * Folder now listed. refreshDir sets it only after confirming the path is a directory, so it
     * stays null until the first successful listing, and a message 2 relists it.
     */
    public String saveDir;
    /**
     * Built by the subclass in initPopup; onClick shows it with no null check, so it has to be
     * assigned before the add button can be tapped.
     */
    public PopupWindow popupWindow;
    public ImageView popupIcon;
    /**
     * Created before initPopup runs, so anything set up there can already post to it.
     */
    public Handler handler;
    /**
     * Dismissed on every message the handler receives, whatever its what value.
     */
    public LoadingDialog progressDialog;

    /**
     * Top folder of this pick type; pressing back here closes the screen instead of going up a
     * level.
     */
    private String rootDir;
    private TextView tv_topCenter;
    private ImageView iv_add;
    private View tv_noData;
    private Adapter adapter = new Adapter();

    /**
     * 1 album, 2 video, 3 audio, 4 card, 5 note, 6 file.
     */
    public abstract int getPickType();

    /**
     * Called once from onCreate, after handler and progressDialog exist and before the first
     * listing.
     */
    public abstract void initPopup();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_basefile);
        tv_topCenter = findViewById(R.id.tv_topCenter);
        findViewById(R.id.iv_topLeft).setOnClickListener(this);
        iv_add = findViewById(R.id.iv_add);
        iv_add.setOnClickListener(this);
        tv_noData = findViewById(R.id.tv_noData);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        progressDialog = new LoadingDialog(this);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so handleMessage may update views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                // Rebuilds the list of saveDir so the newly added items appear; obj is not read
                // here.
                if (msg.what == 2) {
                    refreshDir(saveDir);
                } else if (msg.what == 3) {
                    // When obj is present it is appended after a colon; a null obj gives the bare
                    // failure text.
                    ToastUtils.showToast("加密失败" + (msg.obj == null ? "" : ":" + msg.obj));
                }
            }
        };
        initPopup();
        // The pick type indexes DIRS, so type 2 gives Path.getBoxPath() + "video"; a value outside
        // 0 to 6 throws ArrayIndexOutOfBoundsException.
        rootDir = Path.getBoxPath() + DIRS[getPickType()];
        refreshDir(rootDir);
    }

    /**
     * Shows the folder at path and makes it saveDir.
     */
    public void refreshDir(String path) {
        File dir = new File(path);
        // mkdirs also creates missing parents on the first visit. If it fails, or the path is a
        // plain file, the isDirectory check returns without touching saveDir or the list.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.isDirectory()) {
            return;
        }
        saveDir = path;
        // The root shows the activity title; a subfolder shows its name as decoded by
        // Encoder.getOnglDirName.
        tv_topCenter.setText(path.equals(rootDir) ? getTitle() : Encoder.getOnglDirName(dir.getName()));
        List<File> files = new ArrayList<>();
        // Only entries whose names Encoder.isEncryptFile accepts are kept, in the order listFiles
        // returns them, with no sorting.
        for (File f : dir.listFiles()) {
            if (Encoder.isEncryptFile(f.getName())) {
                files.add(f);
            }
        }
        // The list object is replaced rather than edited, and the whole adapter is redrawn.
        adapter.files = files;
        adapter.notifyDataSetChanged();
        // The empty-state text shows only when no entry passed the filter.
        tv_noData.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the add button only when a popup was actually showing, undoing the INVISIBLE that
     * onClick set.
     */
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            iv_add.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_topLeft) {
            onBackPressed();
        } else if (view.getId() == R.id.iv_add) {
            // The add button stays hidden while the popup is up; clicks on iv_add_pop or
            // ctl_rootView close it again through dismissPopup.
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.START, 0, 0);
            iv_add.setVisibility(View.INVISIBLE);
        } else if (view.getId() == R.id.iv_add_pop || view.getId() == R.id.ctl_rootView) {
            dismissPopup();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks up one folder at a time: from rootDir/a/b it goes to rootDir/a, then rootDir,
        // then finishes. Before any folder is listed (saveDir null) it finishes at once.
        if (saveDir == null || saveDir.equals(rootDir)) {
            finish();
        } else {
            refreshDir(new File(saveDir).getParent());
        }
    }

    /**
     * Pictures open in the preview and notes in the editor, both from the encrypted file. Other
     * files are decrypted beside it, recorded under decode_paths for deletion, and played by
     * MediaPlayerActivity (video, audio) or handed to an outside viewer.
     */
    public void openFile(File file) {
        // The type is chosen from the mime type and extension that Encoder reads from the
        // encrypted file.
        FileInfo fileInfo = Encoder.getFileInfo(file);
        int fileType = FileTypeUtil.getFileType(fileInfo.mineType, fileInfo.postFix);
        if (fileType == FileTypeUtil.TYPE_IMG) {
            ArrayList<String> urls = new ArrayList<>();
            urls.add(file.getAbsolutePath());
            // The preview receives the encrypted file's own path in the image_urls list.
            startActivity(new Intent(this, PicPreviewActivity.class).putStringArrayListExtra("image_urls", urls));
        } else if (fileType == FileTypeUtil.TYPE_NOTE) {
            Intent intent = new Intent(this, NoteEditActivity.class);
            intent.putExtra("isCreateNote", false);
            intent.putExtra("path", file.getAbsolutePath());
            // Opens the existing note for editing (isCreateNote false) under request code 16.
            startActivityForResult(intent, 16);
        } else if (Encoder.decryptFile(file.getAbsolutePath(), file.getParent()).getCode() == 0) {
            // The decrypted copy is looked up under the original full name from FileInfo.
            File plain = new File(file.getParent(), fileInfo.fileFullName);
            // Appends the separator and the path to the stored string, so the first entry starts
            // with a separator. Opening the same file twice records its path twice.
            SPUtils.put(C.SP.DECODE_PATHS, SPUtils.get(C.SP.DECODE_PATHS, "") + C.DECODE_FILE_SEPARATOR + plain.getAbsolutePath());
            if (fileType == FileTypeUtil.TYPE_VIDEO || fileType == FileTypeUtil.TYPE_AUDIO) {
                MediaPlayerActivity.start(this, plain.getAbsolutePath());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Outside apps get a content URI from the app's FileProvider (authority: package
                // name + ".fileProvider") instead of a file path, and they can read it through the
                // flag below.
                intent.setDataAndType(FileProvider.getUriForFile(this, Global.getPackageName() + ".fileProvider", plain), fileInfo.mineType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            ToastUtils.showToast("解密文件失败");
        }
    }

    class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * Replaced as a whole by refreshDir.
         */
        private List<File> files = new ArrayList<>();

        @Override
        public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_filelist, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final File file = files.get(position);
            holder.iv_thumb.setImageResource(file.isDirectory() ? R.drawable.icon_filetype_dir : R.drawable.icon_filetype_file);
            // The shown name and date come from the encrypted entry: the decoded full name, and
            // the creation time Encoder reads from the file name.
            holder.tv_name.setText(Encoder.getFileInfo(file).fileFullName);
            holder.tv_date.setText(O.dateFormat.get().format(new Date(Encoder.getCreateTime(file.getName()))));
            // file is final, so each row's listener keeps its own entry; folders open in place and
            // files go to openFile.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (file.isDirectory()) {
                        refreshDir(file.getAbsolutePath());
                    } else {
                        openFile(file);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    /**
     * Holds the three views of one item_filelist row so binding does not look them up again.
     */
    class Holder extends RecyclerView.ViewHolder {
        ImageView iv_thumb;
        TextView tv_name;
        TextView tv_date;

        Holder(View itemView) {
            super(itemView);
            iv_thumb = itemView.findViewById(R.id.iv_thumb);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_date = itemView.findViewById(R.id.tv_date);
        }
    }
}
