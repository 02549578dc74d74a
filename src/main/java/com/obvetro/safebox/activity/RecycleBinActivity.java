/*
 * Shows the app's recycle bin as a four-column grid of files kept in the bin folder. Each file is
 * backed by a database row holding its file name, original path and delete time. On load, the rows
 * are read into recycleBinFileBeanList, rows whose file is gone are dropped, and entries past the
 * keep period are purged from the list, the database and the disk. The adapter then renders that
 * same list, decoding image thumbnails on the thread pool and handing them back through the
 * handler. Tapping a cell restores or permanently deletes the file and reloads, and a button
 * clears the whole bin.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.db.DbRecyleBinOperator;
import com.obvetro.safebox.db.obj.RecycleBinFileBean;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.obj.FileSetDataBean;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.ui.dialog.RecycleDialog;
import com.obvetro.safebox.utils.FileTypeUtil;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleBinActivity extends BaseTopBarActivity implements View.OnClickListener {

    private Adapter adapter;
    /**
     * Keep period in whole days; the purge in loadData and the countdown shown in each cell both
     * measure against it.
     */
    private final int MAX_SAVE_DAY = 30;
    /**
     * Shared by loadData, which replaces it, and the adapter, which reads it by position; the
     * adapter always looks up the current field, so after a reload a notify is enough.
     */
    private List<RecycleBinFileBean> recycleBinFileBeanList = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView tv_deleteAll;
    private TextView tv_noData;
    private TextView tv_hint;

    private Handler handler;
    /**
     * Message code the handler acts on; messages with any other what are ignored.
     */
    private final int WHAT_DECRYPTPICANDHEADER = 1;

    @Override
    public int getContentLayoutId() {
        return R.layout.act_recyclebin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and the views must exist before loadData, which notifies the adapter and
        // toggles the views. Data is loaded only for a logged-in user; otherwise the layout stays
        // as inflated.
        initHandler();
        initView();
        if (UserManager.isLogin()) {
            loadData();
        }
    }

    private void loadData() {
        // Without write storage permission nothing is read and the empty state is shown.
        if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            recycleBinFileBeanList = DbRecyleBinOperator.get().getAllFile();
            Slog.i("读取数据库里删除的条目 = " + recycleBinFileBeanList.size());
            //清理超过30天的数据
            for (RecycleBinFileBean recycleBinFileBean : new ArrayList<>(recycleBinFileBeanList)) {
                // The loop walks a copy of the list, so removing purged entries from the real list
                // cannot break the iteration. Each bin file is found under the bin folder by its
                // stored name.
                File file = new File(Path.getRecyclBinPath(), recycleBinFileBean.fileName);
                // A row whose file has vanished is removed from the database and skipped.
                if (!file.exists()) {
                    //数据实际上都不存在了
                    DbRecyleBinOperator.get().removeByFileName(recycleBinFileBean.fileName);
                    continue;
                }
                long deleteDay = (System.currentTimeMillis() - recycleBinFileBean.deleteTime);
                // Elapsed whole days, truncated by integer division over 86,400,000 ms. An entry
                // deleted 45.5 days ago gives 45, which exceeds 30 and is purged; one deleted 30.9
                // days ago gives 30 and is kept.
                int day = (int) (deleteDay / (24 * 60 * 60 * 1000));
                if (day > MAX_SAVE_DAY) {
                    // A purged entry leaves the list too, before the adapter shows it.
                    recycleBinFileBeanList.remove(recycleBinFileBean);
                    DbRecyleBinOperator.get().removeByFileName(recycleBinFileBean.fileName);
                    FileManager.delete(file);
                }
            }

            if (recycleBinFileBeanList.size() > 0) {
                switchView(true);
                adapter.notifyDataSetChanged();
            } else {
                switchView(false);
            }
        } else {
            switchView(false);
        }
    }

    private void initHandler() {
        // A Handler built without a looper uses the creating thread's, here the main thread from
        // onCreate, so it may touch views for messages sent from pool threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == WHAT_DECRYPTPICANDHEADER) {
                    FileSetDataBean baseBean = (FileSetDataBean) msg.obj;
                    // The bitmap is null when decryption or decoding produced nothing, and then
                    // the item keeps its current image, as it does once the view shows another
                    // file.
                    if (baseBean.iv_icon != null && baseBean.icon != null
                            && baseBean.file.equals(baseBean.iv_icon.getTag()))
                        baseBean.iv_icon.setImageBitmap(baseBean.icon);
                }
            }
        };
    }


    private void initView() {
        getTv_topCenter().setText(R.string.recyclebin_title);
        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        adapter = new Adapter();
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        tv_deleteAll = findViewById(R.id.tv_deleteAll);
        tv_deleteAll.setOnClickListener(this);
        tv_noData = findViewById(R.id.tv_noData);
        tv_hint = findViewById(R.id.tv_hint);
    }

    /**
     * INVISIBLE hides views while keeping their layout space; the no-data text is always in the
     * opposite state from the list, the clear button and the hint.
     */
    private void switchView(boolean hasData) {
        if (hasData) {
            tv_noData.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            tv_deleteAll.setVisibility(View.VISIBLE);
            tv_hint.setVisibility(View.VISIBLE);
        } else {
            tv_noData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            tv_deleteAll.setVisibility(View.INVISIBLE);
            tv_hint.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_deleteAll) {
            if (!UserManager.isLogin())
                return;
            // The list is visible only after loadData found entries, so the confirm dialog is
            // offered only when there is something to clear.
            if (recyclerView.getVisibility() == View.VISIBLE) {
                CommDialog commDialog = new CommDialog(this, getString(R.string.recyclebin_hint_clearAll), new SimpleCallback() {
                    @Override
                    public void affirm() {
                        //清空数据库里的内容和存储的
                        DbRecyleBinOperator.get().clearAll();
                        // Clearing removes every database row first, then deletes each entry in
                        // the bin folder, then switches to the empty state.
                        File file = new File(Path.getRecyclBinPath());
                        for (File f : file.listFiles()) {
                            FileManager.delete(f);
                        }
                        switchView(false);
                    }

                    @Override
                    public void deny() {

                    }
                });
                commDialog.show();

            }
        }
    }

    public class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_recyclebin, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            final RecycleBinFileBean recycleBinFileBean = recycleBinFileBeanList.get(position);
            final File file = new File(Path.getRecyclBinPath(), recycleBinFileBean.fileName);
            final FileInfo fileInfo = Encoder.getFileInfo(file);
            // Tagging the view with its file lets the handler ignore a bitmap that arrives after
            // this holder was rebound to another file.
            holder.iv.setTag(file);

            // Directories get a folder icon without a type lookup; other files get an icon by the
            // type derived from the file info's MIME type and suffix.
            if (file.isDirectory()) {
                holder.iv.setImageResource(R.drawable.icon_filetype_dir);
            } else {
                int fileType = FileTypeUtil.getFileType(fileInfo.mineType, fileInfo.postFix);
                // Image files are decrypted and decoded on the thread pool, bounded to 400x400.
                // The result is posted to the handler because views must only be touched on the
                // main thread.
                if (fileType == FileTypeUtil.TYPE_IMG) {
                    ThreadPoolOperator.get().excute(new Runnable() {
                        @Override
                        public void run() {
                            //解密文件，解析图片
                            byte[] bytes = Encoder.decryptPic(file.getAbsolutePath());
                            Bitmap bitmap = ImgUtil.getBytesBmp(bytes, 400, 400);
                            FileSetDataBean baseBean = new FileSetDataBean();
                            baseBean.iv_icon = holder.iv;
                            baseBean.icon = bitmap;
                            baseBean.file = file;
                            // obtainMessage takes a pooled Message already targeted at this
                            // handler.
                            Message message = handler.obtainMessage();
                            message.what = WHAT_DECRYPTPICANDHEADER;
                            message.obj = baseBean;
                            handler.sendMessage(message);
                        }
                    });
                } else if (fileType == FileTypeUtil.TYPE_NOTE) {
                    holder.iv.setImageResource(R.drawable.icon_filetype_note);
                } else if (fileType == FileTypeUtil.TYPE_AUDIO) {
                    holder.iv.setImageResource(R.drawable.icon_filetype_audio);
                } else if (fileType == FileTypeUtil.TYPE_VIDEO) {
                    holder.iv.setImageResource(R.drawable.icon_filetype_video);
                } else if (fileType == FileTypeUtil.TYPE_TXT) {
                    holder.iv.setImageResource(R.drawable.icon_filetype_txt);
                } else if (fileType == FileTypeUtil.TYPE_PDF) {
                    holder.iv.setImageResource(R.drawable.icon_filetype_pdf);
                } else if (fileType == FileTypeUtil.TYPE_ZIP) {
                    holder.iv.setImageResource(R.drawable.icon_filetype_zip);
                } else {
                    holder.iv.setImageResource(R.drawable.icon_filetype_file);
                }

            }
            holder.tv_fileName.setText(fileInfo.fileFullName);
            // Days left: with 12.7 days elapsed the whole days are 12 and the cell shows 18天; at
            // 30.9 days it shows 0天.
            long deleteDay = (System.currentTimeMillis() - recycleBinFileBean.deleteTime);
            int day = (int) (deleteDay / (24 * 60 * 60 * 1000));
            day = MAX_SAVE_DAY - day;
            // Below 0 means more than 30 whole days have passed; above 30 happens only for a
            // delete time at least a day in the future. Either way the entry is deleted from disk,
            // database and list, and the grid is redrawn.
            if (day < 0 || day > MAX_SAVE_DAY) {
                //直接在列表里去除
                FileManager.delete(file);
                DbRecyleBinOperator.get().removeByFileName(recycleBinFileBean.fileName);
                recycleBinFileBeanList.remove(recycleBinFileBean);
                notifyDataSetChanged();
            } else {
                holder.tv_date.setText(day + "天");
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog's affirm restores the file and its deny deletes it permanently;
                    // both reload the list from the database afterwards.
                    RecycleDialog recycleDialog = new RecycleDialog(RecycleBinActivity.this, recycleBinFileBean, new SimpleCallback() {
                        @Override
                        public void affirm() {
                            // Restoring moves the file back to its recorded path by rename, then
                            // drops the row and reloads. When the rename fails (its folder is
                            // gone) the file and its row stay in the bin.
                            if (!file.renameTo(new File(recycleBinFileBean.ongPath))) {
                                ToastUtils.showToast("恢复失败");
                                return;
                            }
                            // The row is found by the bin file's name, the same name loadData used
                            // to locate the file.
                            DbRecyleBinOperator.get().removeByFileName(file.getName());
                            loadData();//刷新
                        }

                        @Override
                        public void deny() {
                            //直接在列表里去除
                            DbRecyleBinOperator.get().removeByFileName(file.getName());
                            FileManager.delete(file);
                            loadData();//刷新
                        }
                    });
                    recycleDialog.show();
                }
            });
        }


        @Override
        public int getItemCount() {
            return recycleBinFileBeanList.size();
        }
    }

    /**
     * Holds a cell's icon, remaining-days text and name, plus the root view that receives taps.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public ImageView iv;
        public TextView tv_date;
        public TextView tv_fileName;
        public View view;

        public Holder(View itemView) {
            super(itemView);
            view = itemView;
            iv = itemView.findViewById(R.id.iv);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_fileName = itemView.findViewById(R.id.tv_fileName);
        }
    }
}
