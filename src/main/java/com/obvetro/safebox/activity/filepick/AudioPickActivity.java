/*
 * Lets the user pick up to maxSelect audio files from the device's MediaStore and hands them back
 * to the calling activity. onCreate shows a loading dialog and builds the handler, views and panel
 * animations. It then calls loadAudios, which queries MediaStore on a pool thread, groups the rows
 * by parent folder, puts an "all" folder in front and posts that list to the handler. The handler
 * fills the folder panel and shows the "all" list in a four-column grid. Tapping the title or hint
 * arrow slides the folder panel in or out, and tapping a folder swaps the grid and clears the
 * selection. The confirm button returns selectedAudios in the result Intent under "extra_data".
 */
package com.obvetro.safebox.activity.filepick;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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

import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.obj.AudioDirectory;
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.ui.dialog.AudioInfoDialog;
import com.obvetro.safebox.ui.dialog.LoadingDialog;
import com.obvetro.safebox.utils.StrTool;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import com.obvetro.safebox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioPickActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Fills the three "=?" placeholders of the selection in loadAudios, in order; the array length
     * and the placeholder count must stay equal, so a new type also needs one more "or ... =?"
     * clause there.
     */
    public static final String[] MIME_TYPES = new String[]
            {
                    "audio/mpeg",
                    "audio/x-mpeg",
                    "audio/mp4a-latm",
            };

    public RecyclerView audioRecycler;
    public RecyclerView dirRecycler;
    public ImageView hintView;
    public TextView titleView;
    public TextView confirmView;
    public ConstraintLayout dirLayout;

    public DirAdapter dirAdapter;
    public AudioAdapter audioAdapter;

    public RotateAnimation rotateUpAnim;
    public RotateAnimation rotateDownAnim;
    public TranslateAnimation slideInAnim;
    public TranslateAnimation slideOutAnim;
    /**
     * Shared by the grid adapter (check marks and toggles), the folder adapter (cleared on folder
     * change) and onClick (sent as the result); contains and remove match entries by AudioInfo's
     * equals.
     */
    public ArrayList<AudioInfo> selectedAudios = new ArrayList<>();
    /**
     * Checked before each add in AudioAdapter: with 10 chosen, an eleventh tap only shows a toast
     * and leaves the selection as it is.
     */
    public int maxSelect = 10;
    public LoadingDialog loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_imgpick);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // The handler and loadingDialog must exist before loadAudios starts, because the worker
        // posts to handler and the handler dismisses the dialog; the posted message runs on the
        // main thread only after onCreate returns, so the views and adapters are ready by then.
        initHandler();
        initViews();
        initAnimations();
        loadAudios();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_topLeft:
                onBackPressed();
                break;
            case R.id.tv_topRight:
                // A result is attached only when something is selected; with nothing selected the
                // activity just goes back. The second setResult replaces the first and carries the
                // Intent.
                if (selectedAudios.size() > 0) {
                    setResult(RESULT_OK);
                    Intent intent = new Intent();
                    intent.putExtra("extra_data", selectedAudios);
                    setResult(RESULT_OK, intent);
                }
                onBackPressed();
                break;
            case R.id.tv_topCenter:
            case R.id.iv_hint:
                audioRecycler.invalidate();
                // The panel's visibility picks the animation: slideInAnim makes it VISIBLE when it
                // starts and slideOutAnim makes it GONE when it ends.
                if (dirLayout.getVisibility() != View.VISIBLE) {
                    dirLayout.startAnimation(slideInAnim);
                } else {
                    dirLayout.startAnimation(slideOutAnim);
                }
                break;
        }
    }

    public Handler handler;

    @SuppressLint("HandlerLeak")
    public final void initHandler() {
        // A Handler built without a Looper binds to the current thread's looper; initHandler runs
        // in onCreate, so messages sent from the pool thread are handled on the main thread, where
        // the adapters may be changed.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 0x0101:
                        loadingDialog.dismiss();
                        // msg.obj is the folder list built in loadAudios, with the "all" entry
                        // first. The audio grid shows the first entry flagged isAll.
                        List<AudioDirectory> list = (List<AudioDirectory>) msg.obj;
                        // loadAudios always adds the "all" entry before posting, so the list holds
                        // at least one entry, and a device with no matching audio still gets an
                        // empty grid titled with the "all" name.
                        if (list.size() > 0) {
                            dirAdapter.setDirs(list);
                            for (AudioDirectory dir : list) {
                                if (dir.isAll) {
                                    audioAdapter.setAudios(dir.items, dir.name);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        };
    }

    public final void initViews() {
        hintView = findViewById(R.id.iv_hint);
        Bitmap hintBm = ImgUtil.changeColor(R.mipmap.album_more, Color.WHITE);
        hintView.setImageBitmap(hintBm);
        hintView.setOnClickListener(this);
        findViewById(R.id.iv_topLeft).setOnClickListener(this);
        confirmView = findViewById(R.id.tv_topRight);
        confirmView.setOnClickListener(this);
        dirLayout = findViewById(R.id.ctl_dir);
        titleView = findViewById(R.id.tv_topCenter);
        titleView.setOnClickListener(this);
        dirRecycler = findViewById(R.id.recyclerViewDir);
        LinearLayoutManager dirLm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        dirAdapter = new DirAdapter();
        dirRecycler.setLayoutManager(dirLm);
        dirRecycler.setAdapter(dirAdapter);

        audioRecycler = findViewById(R.id.recyclerView);
        // Four items per grid row.
        GridLayoutManager audioLm = new GridLayoutManager(this, 4);
        audioAdapter = new AudioAdapter();
        audioRecycler.setLayoutManager(audioLm);
        audioRecycler.setAdapter(audioAdapter);
    }


    public final void initAnimations() {
        // The two rotations turn the hint arrow 0 to 180 degrees and back about its centre over
        // 200 ms; setFillAfter keeps the final angle, so the arrow stays flipped while the panel
        // is open.
        rotateUpAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnim.setDuration(200);
        rotateUpAnim.setRepeatCount(0);
        rotateUpAnim.setFillAfter(true);

        rotateDownAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnim.setDuration(200);
        rotateDownAnim.setRepeatCount(0);
        rotateDownAnim.setFillAfter(true);

        // Starts one parent height below its place (Y from 1f of the parent to 0 of itself), so
        // the panel rises from the bottom over 200 ms.
        slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
                0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f);
        slideInAnim.setDuration(200);
        slideInAnim.setRepeatCount(0);
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Slog.e("onAnimationStart");
                hintView.startAnimation(rotateUpAnim);
                // Set at the start, not the end, because a GONE view would not be drawn while it
                // slides in.
                dirLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Mirrors slideInAnim: moves the panel from its place down by one parent height.
        slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f);
        slideOutAnim.setDuration(200);
        slideOutAnim.setRepeatCount(0);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hintView.startAnimation(rotateDownAnim);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE only after the slide ends, so the panel stays drawn while it moves out.
                dirLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public final void loadAudios() {
        // The MediaStore query runs on a pool thread. Results come back through handler as message
        // 0x0101, which also dismisses loadingDialog.
        ThreadPoolOperator.get().excute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    ArrayList<AudioInfo> audioList = new ArrayList<>();
                    ArrayList<AudioDirectory> audioDirectories = new ArrayList<>();

                    String[] columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
                            MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.WIDTH,
                            MediaStore.Audio.Media.HEIGHT, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.ALBUM_ID};
                    // Rows come newest-modified first, so each folder's list keeps that order;
                    // only the "all" list is re-sorted after the loop.
                    cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                            MediaStore.Audio.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Audio.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Audio.Media.MIME_TYPE + "=?",
                            MIME_TYPES, MediaStore.Audio.Media.DATE_MODIFIED
                                    + " desc");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String audioPath = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.DATA));
                            String audioId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            String audioSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                            String audioType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                            int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                            int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                            File file = new File(audioPath);
                            // 跳过不存在或为空的文件
                            if (!file.exists() || file.length() <= 0) {
                                continue;
                            }
                            int width = 0;
                            int height = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                width = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.WIDTH));
                                height = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.HEIGHT));
                            }
                            long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                            AudioInfo audioInfo = new AudioInfo(audioId, audioPath, "", audioSize, audioType, width, height, dateModified);
                            audioInfo.setAlbumId(albumId);
                            // MediaStore durations are in milliseconds: 125600 ms becomes 125.6 s,
                            // rounded to 126 before formatting.
                            audioInfo.setDurationText(StrTool.formatDuration(Math.round(duration / 1000f)));
                            // An item equal (by AudioInfo's equals) to one already kept is
                            // skipped, so it is neither listed twice under "all" nor added twice
                            // to its folder.
                            if (!audioList.contains(audioInfo)) {
                                audioList.add(audioInfo);
                                String parentPath = new File(audioPath).getParent();
                                addAudioToDirectory(parentPath, audioInfo, audioDirectories);
                            }
                        } while (cursor.moveToNext());
                    }
                    // Orders only the "all" list by AudioInfo's natural order; the folder lists
                    // keep the cursor order.
                    Collections.sort(audioList);
                    AudioDirectory allDirectory = new AudioDirectory();
                    allDirectory.name = getString(R.string.all_audio);
                    allDirectory.items = audioList;
                    allDirectory.isAll = true;
                    // This entry is added only after the cursor loop, because findDirList compares
                    // every entry's path and this entry is given none. Index 0 puts it at the head
                    // of the folder panel, and being the only isAll entry makes it the list
                    // shown first.
                    audioDirectories.add(0, allDirectory);
                    // After the add just above the size is at least 1, so every run that gets this
                    // far posts the list.
                    if (audioDirectories.size() > 0) {
                        Message message = handler.obtainMessage();
                        message.what = 0x0101;
                        message.obj = audioDirectories;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    Slog.e("load获取所有音频异常:" + e.getMessage());
                    ToastUtils.showToast(getString(R.string.error_loadpick) + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            onBackPressed();
                        }
                    });
                } finally {
                    // Runs on both the success and the failure path, so the cursor is closed
                    // either way.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

    }

    /**
     * Adds audioInfo to the list of the folder at path, creating that folder entry (path, name,
     * empty list) the first time the path is seen.
     */
    public final void addAudioToDirectory(String path, AudioInfo audioInfo, ArrayList<AudioDirectory> audioDirectories) {
        /**遍历每个文件夹，一个文件夹对应一个list集合*/
        ArrayList<AudioInfo> audioList = findDirList(path, audioDirectories);
        if (audioList == null) {
            audioList = new ArrayList<>();
            AudioDirectory directory = new AudioDirectory();
            directory.items = audioList;
            directory.path = path;
            // Keeps the text after the last separator: "/storage/emulated/0/Music" gives "Music";
            // with no separator, lastIndexOf returns -1 and the whole path is kept.
            directory.name = path.substring(path.lastIndexOf(File.separator) + 1);
            audioDirectories.add(directory);
        }
        audioList.add(audioInfo);
    }

    /**
     * A linear scan that ignores case, so "/sdcard/Music" and "/sdcard/music" share one folder. It
     * returns the folder's own items list, so adding to it changes that folder, or null when no
     * folder matches.
     */
    public final ArrayList<AudioInfo> findDirList(String path, ArrayList<AudioDirectory> audioDirectories) {
        for (AudioDirectory directory : audioDirectories) {
            if (directory.path.equalsIgnoreCase(path)) {
                return directory.items;
            }
        }
        return null;
    }

    public class DirViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView icon;
        public TextView nameView, countView;

        public DirViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.icon = itemView.findViewById(R.id.iv);
            this.nameView = itemView.findViewById(R.id.tv_name);
            this.countView = itemView.findViewById(R.id.tv_count);
        }
    }

    public class DirAdapter extends RecyclerView.Adapter<DirViewHolder> {

        /**
         * setDirs replaces this with the handler's list itself, not a copy.
         */
        public List<AudioDirectory> dirs = new ArrayList<>();

        @Override
        public DirViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new DirViewHolder(inflater.inflate(R.layout.item_pick_dir, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DirViewHolder holder, int position) {
            AudioDirectory dir = dirs.get(position);
            holder.icon.setImageResource(R.drawable.bg_music);
            holder.nameView.setText(dir.name);
            // The count is the folder's item total in parentheses, e.g. "(12)".
            holder.countView.setText("(" + dir.items.size() + ")");
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching folders empties the selection and hides the confirm button, so the
                    // result holds only items picked since the last switch.
                    selectedAudios.clear();
                    confirmView.setVisibility(View.GONE);
                    dirLayout.startAnimation(slideOutAnim);
                    // Shows the folder's own items list and sets the title to the folder name.
                    audioAdapter.setAudios(dir.items, dir.name);
                }
            });

        }

        @Override
        public int getItemCount() {
            return dirs.size();
        }

        public void setDirs(List<AudioDirectory> data) {
            this.dirs = data;
            notifyDataSetChanged();
        }
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public View clickArea;
        public ImageView icon;
        public ImageView checkView;
        public TextView durationView;

        public AudioViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            // view_click is a separate area inside the item: taps there open the details dialog,
            // while taps elsewhere on the item toggle selection.
            this.clickArea = rootView.findViewById(R.id.view_click);
            this.icon = itemView.findViewById(R.id.iv);
            checkView = itemView.findViewById(R.id.iv_check);
            durationView = itemView.findViewById(R.id.tv_duration);
        }
    }

    public class AudioAdapter extends RecyclerView.Adapter<AudioViewHolder> {

        public List<AudioInfo> audios = new ArrayList<>();

        @Override
        public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new AudioViewHolder(inflater.inflate(R.layout.item_audiopick, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final AudioViewHolder holder, int position) {
            final AudioInfo audio = audios.get(position);
            // Holders are recycled, so the check mark is rebuilt from selectedAudios on every bind.
            holder.checkView.setSelected(selectedAudios.contains(audio));
            holder.durationView.setText(audio.getDurationText());
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves both views, and the clicked view's id decides between
                    // showing details and toggling.
                    if (v.getId() == R.id.view_click) {
                        AudioInfoDialog dialog = new AudioInfoDialog(AudioPickActivity.this, audio.getPath());
                        dialog.show();
                    } else {
                        // The current state is read from the check view, which bind set from
                        // selectedAudios, so a tap always flips what the user sees.
                        if (holder.checkView.isSelected()) {
                            if (selectedAudios.contains(audio)) {
                                selectedAudios.remove(audio);
                            }
                            holder.checkView.setSelected(false);
                        } else if (selectedAudios.size() >= maxSelect) {
                            ToastUtils.showToast("最大选择" + maxSelect + "张照片");
                        } else {
                            selectedAudios.add(audio);
                            holder.checkView.setSelected(true);
                        }

                        // The confirm button is visible only while at least one item is selected.
                        if (selectedAudios.size() > 0) {
                            confirmView.setVisibility(View.VISIBLE);
                        } else {
                            confirmView.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // Set again on every bind, so a recycled holder's listeners act on the audio now at
            // its position.
            holder.rootView.setOnClickListener(listener);
            holder.clickArea.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return audios.size();
        }

        /**
         * Stores the given list itself, sets the title to the folder name, then redraws every
         * item.
         */
        public void setAudios(List<AudioInfo> data, String dirName) {
            this.audios = data;
            titleView.setText(dirName);
            notifyDataSetChanged();
        }

    }
}
