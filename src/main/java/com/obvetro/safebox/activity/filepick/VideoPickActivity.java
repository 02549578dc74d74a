/*
 * Lets the user pick up to ten MP4 or MPEG videos from the device's media store, browsing them in
 * a four-column grid by folder, and returns the chosen items as an activity result. onCreate shows
 * a loading dialog, builds the UI-thread Handler, views and animations, then starts a background
 * query. The query groups rows into folder entries plus an all-videos entry and posts them to the
 * Handler, which fills both adapters and closes the dialog. The selection list is shared by the
 * grid adapter, the folder adapter and the done button, and the folder panel slides in and out
 * over the grid.
 */
package com.obvetro.safebox.activity.filepick;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.obj.AudioDirectory;
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.ui.dialog.LoadingDialog;
import com.obvetro.safebox.utils.StrTool;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.MediaPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoPickActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the selection arguments of the media query, so its two entries must match the two
     * placeholders in the selection string.
     */
    public final static String[] mimeTypes = {"video/mp4", "video/mpeg"};

    public Handler handler;
    public ConstraintLayout dirLayout;
    public RecyclerView videoRecycler;
    public RecyclerView dirRecycler;
    public TextView titleText;
    public TextView doneText;
    public ImageView hintView;
    public RotateAnimation rotateUp;
    public RotateAnimation rotateDown;
    public TranslateAnimation slideInAnim;
    public TranslateAnimation slideOutAnim;

    public VideoAdapter videoAdapter;
    public DirAdapter dirAdapter;

    /**
     * Selected videos in the order they were checked; kept in step with the check marks and the
     * visibility of the done button, and sent back as the result.
     */
    public ArrayList<AudioInfo> selectedItems = new ArrayList<>();
    /**
     * Upper bound on selectedItems; a further check is refused with a toast once this many are
     * selected.
     */
    public int maxSelect = 10;
    public LoadingDialog loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The steps run in a required order: the Handler and adapters must exist before
        // loadVideos, whose background task posts to the Handler and whose result is bound into
        // both adapters.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_imgpick);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        initHandler();
        initViews();
        initAnimations();
        loadVideos();
    }

    public final void initViews() {
        hintView = findViewById(R.id.iv_hint);
        hintView.setImageBitmap(ImgUtil.changeColor(R.mipmap.album_more, Color.WHITE));
        hintView.setOnClickListener(this);
        findViewById(R.id.iv_topLeft).setOnClickListener(this);
        doneText = findViewById(R.id.tv_topRight);
        doneText.setOnClickListener(this);
        dirLayout = findViewById(R.id.ctl_dir);
        titleText = findViewById(R.id.tv_topCenter);
        titleText.setOnClickListener(this);
        dirRecycler = findViewById(R.id.recyclerViewDir);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        dirAdapter = new DirAdapter();
        dirRecycler.setLayoutManager(linearLayoutManager);
        dirRecycler.setAdapter(dirAdapter);
        videoRecycler = findViewById(R.id.recyclerView);
        // Four videos per grid row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        videoAdapter = new VideoAdapter();
        videoRecycler.setLayoutManager(gridLayoutManager);
        videoRecycler.setAdapter(videoAdapter);
    }

    /**
     * Runs the media query off the UI thread; on success one message carries the folder list to
     * the Handler, and on any exception the dialog is closed and the screen is left.
     */
    public final void loadVideos() {
        // 后台查询视频并按目录分组
        ThreadPoolOperator.get().excute(new Runnable() {

            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    ArrayList<AudioInfo> allVideos = new ArrayList<>();
                    ArrayList<AudioDirectory> dirItems = new ArrayList<>();
                    // Width and height are part of the projection but are read only on API 16 and
                    // above; on older devices both stay 0.
                    String[] projection = new String[]{
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.MIME_TYPE,
                            MediaStore.Video.Media.WIDTH,
                            MediaStore.Video.Media.HEIGHT,
                            MediaStore.Video.Media.DATE_MODIFIED,
                            MediaStore.Video.Media.DURATION};
                    // Newest files come first, so each folder list is filled in descending
                    // modification-time order.
                    cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection, "mime_type=? or mime_type=?", mimeTypes, "date_modified desc");

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            String id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                            String size = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                            int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

                            File file = new File(path);
                            // Rows whose file is gone or empty are skipped, so the counts shown
                            // match files that can actually be read.
                            if (file.exists() && file.length() > 0) {
                                int width = 0;
                                int height = 0;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                                    height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                                }

                                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                                AudioInfo item = new AudioInfo(id, path, "", size, mimeType, width, height, date);
                                // Milliseconds are rounded to whole seconds before formatting; for
                                // example 65400 ms becomes 65 s and 65500 ms becomes 66 s.
                                item.setDurationText(StrTool.formatDuration(Math.round(duration / 1000f)));
                                // Duplicates are detected through AudioInfo's equals; a row that
                                // matches an earlier one is kept out of both the all list and its
                                // folder.
                                if (!allVideos.contains(item)) {
                                    allVideos.add(item);

                                    String dirPath = new File(path).getParent();
                                    addToFolder(dirPath, item, dirItems);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    // Only the all list is re-sorted, using AudioInfo's own ordering; folder lists
                    // are separate ArrayLists and keep the query order.
                    Collections.sort(allVideos);
                    AudioDirectory directory = new AudioDirectory();
                    directory.name = getString(R.string.all_video);
                    directory.items = allVideos;
                    directory.isAll = true;
                    // The all entry is inserted at the front after grouping finishes, so it heads
                    // the folder panel and is never seen by the path lookup in findFolderItems.
                    dirItems.add(0, directory);

                    if (dirItems.size() > 0) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0x0101;
                        msg.obj = dirItems;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Logs the failure, then shows a toast with the reason before closing the
                    // screen on the UI thread.
                    Slog.e("load获取所有视频异常:" + e.getMessage());
                    ToastUtils.showToast(getString(R.string.error_loadpick) + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing the dialog and leaving the screen have to happen on the
                            // UI thread, hence runOnUiThread.
                            loadingDialog.dismiss();
                            onBackPressed();
                        }
                    });
                } finally {
                    // Closed in finally so the cursor is released on success and on error alike.
                    if (cursor != null)
                        cursor.close();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public final void initHandler() {
        //用于跟后台线程交流的Handler（本线程运行在UI线程）
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 0x0101:
                        loadingDialog.dismiss();
                        // The list comes from the 0x0101 message sent by loadVideos, with the all
                        // entry at index 0.
                        List<AudioDirectory> dirItems = (List) msg.obj;
                        if (dirItems.size() > 0) {
                            dirAdapter.setDirs(dirItems);
                            // The grid opens on the all-videos entry and its title; the loop stops
                            // at the first entry flagged isAll.
                            for (AudioDirectory item : dirItems) {
                                if (item.isAll) {
                                    videoAdapter.setItems(item.items, item.name);
                                    break;
                                }
                            }
                        }
                        break;

                }
            }
        };
    }

    public final void initAnimations() {
        // Both rotations pivot on the arrow's centre and keep their end angle (fillAfter), so the
        // arrow stays flipped while the panel is open.
        rotateUp = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(200);// 设置动画持续时间
        rotateUp.setRepeatCount(0);// 设置重复次数
        rotateUp.setFillAfter(true);
        rotateDown = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(200);// 设置动画持续时间
        rotateDown.setRepeatCount(0);// 设置重复次数
        rotateDown.setFillAfter(true);
        // Slides the panel from one parent height below its place up to its normal position in 200
        // ms.
        slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_SELF, 0f);
        slideInAnim.setDuration(200);// 设置动画持续时间
        slideInAnim.setRepeatCount(0);// 设置重复次数
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Slog.e("onAnimationStart");
                // The panel is made visible as the slide starts, so it can be seen moving in; that
                // visibility is also what onClick reads to choose the next animation.
                hintView.startAnimation(rotateUp);
                dirLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Slides the panel from its place down by one parent height.
        slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 1f);
        slideOutAnim.setDuration(200);// 设置动画持续时间
        slideOutAnim.setRepeatCount(0);// 设置重复次数
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hintView.startAnimation(rotateDown);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only when the slide ends, so the panel stays on screen while moving out.
                dirLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Linear scan matching folder paths without regard to case; returns the folder's live item
     * list so callers can append to it, or null when no folder with that path exists yet.
     */
    public final ArrayList<AudioInfo> findFolderItems(String dirPath, ArrayList<AudioDirectory> dirItems) {
        for (AudioDirectory dir : dirItems) {
            if (dir.path.equalsIgnoreCase(dirPath)) {
                return dir.items;
            }
        }
        return null;
    }

    /**
     * Appends the item to the folder for dirPath, first creating the folder if it is missing; its
     * display name is the last path segment, so "/storage/emulated/0/DCIM/Camera" becomes
     * "Camera".
     */
    public final void addToFolder(String dirPath, AudioInfo item, ArrayList<AudioDirectory> dirItems) {
        ArrayList<AudioInfo> items = findFolderItems(dirPath, dirItems);

        if (items == null) {
            items = new ArrayList<>();
            AudioDirectory directory = new AudioDirectory();
            directory.items = items;
            directory.path = dirPath;
            directory.name = dirPath.substring(dirPath.lastIndexOf(File.separator) + 1);
            dirItems.add(directory);
        }
        items.add(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_topLeft:
                onBackPressed();
                break;
            // A result intent is set only when something is selected; with nothing selected the
            // screen closes without one.
            case R.id.tv_topRight:
                if (selectedItems.size() > 0) {
                    setResult(RESULT_OK);
                    Intent intent = new Intent();
                    // The key "extra_data" and the AudioInfo list type are what the calling
                    // activity must read back.
                    intent.putExtra("extra_data", selectedItems);
                    setResult(RESULT_OK, intent);
                }
                onBackPressed();
                break;
            case R.id.iv_hint:
            case R.id.tv_topCenter:
                videoRecycler.invalidate();
                // Panel visibility decides the direction, so the title and the arrow both toggle
                // the folder panel open or closed.
                if (dirLayout.getVisibility() == View.VISIBLE) {
                    dirLayout.startAnimation(slideOutAnim);
                } else {
                    dirLayout.startAnimation(slideInAnim);
                }
                break;
        }
    }

    /**
     * Holds the thumbnail, name and item count views of one folder row.
     */
    public class DirViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView thumb;
        public TextView nameText;
        public TextView countText;

        public DirViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.thumb = itemView.findViewById(R.id.iv);
            this.nameText = itemView.findViewById(R.id.tv_name);
            this.countText = itemView.findViewById(R.id.tv_count);
        }
    }

    /**
     * clickArea is a separate view inside the cell from the root, which lets taps on it and on the
     * rest of the cell do different things.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public View clickArea;
        public ImageView thumb;
        public ImageView checkBox;
        public TextView durationText;

        public VideoViewHolder(@NonNull View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.clickArea = rootView.findViewById(R.id.view_click);
            this.thumb = rootView.findViewById(R.id.iv);
            this.checkBox = rootView.findViewById(R.id.iv_check);
            this.durationText = rootView.findViewById(R.id.tv_duration);
        }
    }

    public class DirAdapter extends RecyclerView.Adapter<DirViewHolder> {
        public List<AudioDirectory> dirs = new ArrayList<>();

        public DirAdapter() {
        }

        /**
         * Replaces the folder list wholesale and redraws every row.
         */
        public void setDirs(List<AudioDirectory> dirs) {
            this.dirs = dirs;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public DirViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DirViewHolder(inflater.inflate(R.layout.item_pick_dir, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DirViewHolder holder, int position) {
            AudioDirectory dir = dirs.get(position);

            // Each folder row uses its first item's file for the thumbnail; an empty folder has none.
            if (!dir.items.isEmpty()) {
                Glide.with(VideoPickActivity.this).load(new File(dir.items.get(0).getPath())).into(holder.thumb);
            }
            holder.nameText.setText(dir.name);
            // Shows the count in brackets; for example a folder with 12 videos shows "(12)".
            holder.countText.setText("(" + dir.items.size() + ")");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching folders drops the whole selection and hides the done button, so a
                    // result only ever holds items checked in the folder currently shown.
                    selectedItems.clear();
                    doneText.setVisibility(View.GONE);
                    dirLayout.startAnimation(slideOutAnim);
                    // setItems redraws the grid, so the check marks cleared above disappear too.
                    videoAdapter.setItems(dir.items, dir.name);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dirs.size();
        }
    }

    public class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
        public List<AudioInfo> items = new ArrayList<>();

        public VideoAdapter() {

        }

        /**
         * Swaps in the given list and sets the title bar to the folder name; the list is held by
         * reference, not copied.
         */
        public void setItems(List<AudioInfo> items, String name) {
            this.items = items;
            titleText.setText(name);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VideoViewHolder(inflater.inflate(R.layout.item_videopick, parent, false));
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
            final AudioInfo info = items.get(position);
            // Check state is drawn from selectedItems instead of being stored on the holder, so
            // recycled cells show the right mark.
            holder.checkBox.setSelected(selectedItems.contains(info));
            holder.durationText.setText(info.getDurationText());
            Glide.with(VideoPickActivity.this).load(new File(info.getPath())).into(holder.thumb);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the inner click area plays the video; a tap anywhere else on the
                    // cell toggles its selection.
                    if (v.getId() == R.id.view_click) {
                        MediaPlayerActivity.start(VideoPickActivity.this, info.getPath());
                    } else {
                        // The checkbox's selected flag reflects membership in selectedItems, so a
                        // checked cell is removed from the list and an unchecked one is added
                        // unless the cap is reached.
                        if (holder.checkBox.isSelected()) {
                            if (selectedItems.contains(info))
                                selectedItems.remove(info);
                            holder.checkBox.setSelected(false);
                        } else if (selectedItems.size() >= maxSelect) {
                            ToastUtils.showToast("最大选择" + maxSelect + "张照片");
                        } else {
                            selectedItems.add(info);
                            holder.checkBox.setSelected(true);
                        }
                        // After each toggle the done button is shown only while at least one video
                        // is selected.
                        if (selectedItems.size() > 0) {
                            doneText.setVisibility(View.VISIBLE);
                        } else {
                            doneText.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // The same listener is attached to both views, and the view id decides which action
            // runs.
            holder.rootView.setOnClickListener(click);
            holder.clickArea.setOnClickListener(click);
        }

        @Override
        public int getItemCount() {
            // Counts the currently shown folder, or all videos when the all entry is active.
            return items.size();
        }
    }
}
