/*
 * Lets the user browse device images from the media store, grouped by folder, and pick up to
 * maxSelectCount of them to return to the calling activity. onCreate shows a loading dialog and
 * then starts loadImages. loadImages queries the media store on a pool thread, groups rows by
 * parent folder through addToDir and findDirByPath, and puts an "all images" entry first. It then
 * posts the folder list to uiHandler as message 257, and the handler fills DirAdapter and shows
 * the "all" list in ImageAdapter. Both adapters and the confirm click share selectedImages, which
 * is returned as the "extra_data" result extra.
 */
package com.obvetro.safebox.activity.filepick;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.bumptech.glide.Glide;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.obj.AudioDirectory;
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.ui.dialog.LoadingDialog;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;
import com.obvetro.safebox.client.ThreadPoolOperator;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.PicPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImgPickActivity extends BaseActivity implements View.OnClickListener {
    public Handler uiHandler;
    public RecyclerView imageRecycler;
    public RecyclerView dirRecycler;
    public DirAdapter dirAdapter;
    public ImageAdapter imageAdapter;
    public ImageView hintView;
    public ConstraintLayout dirLayout;
    public TextView confirmView;
    public TextView titleView;
    public RotateAnimation rotateOpenAnim;
    public RotateAnimation rotateCloseAnim;
    public TranslateAnimation slideInAnim;
    public TranslateAnimation slideOutAnim;
    /**
     * Shared by every folder's grid: ImageAdapter adds and removes entries, DirAdapter clears it
     * when the folder changes, and onClick sends it back as the result; contains and remove rely
     * on AudioInfo's equality.
     */
    public ArrayList<AudioInfo> selectedImages = new ArrayList<>();
    /**
     * Checked only when adding in ImageAdapter's click handler, so at most 10 images can be
     * selected.
     */
    public int maxSelectCount = 10;
    /**
     * Shown in onCreate and dismissed either by message 257 in uiHandler or by the error path in
     * loadImages.
     */
    public LoadingDialog loadingDialog;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_imgpick);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // The handler and the views must exist before loadImages starts, because the worker posts
        // to uiHandler and the handler writes into both adapters and titleView.
        initHandler();
        initViews();
        initAnimations();
        loadImages();
    }


    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_topRight:
                // The result is only set when something is selected; otherwise the activity closes
                // with the default result code. The ArrayList goes in as a Serializable extra, so
                // its elements are serialized with it.
                if (selectedImages.size() > 0) {
                    setResult(Activity.RESULT_OK);
                    Intent intent = new Intent();
                    intent.putExtra("extra_data", selectedImages);
                    setResult(Activity.RESULT_OK, intent);
                }
                onBackPressed();
                break;
            case R.id.iv_topLeft:
                onBackPressed();
                break;
            case R.id.tv_topCenter:
            case R.id.iv_hint:
                imageRecycler.invalidate();
                // Toggles the folder panel: a hidden panel slides in and is made visible when that
                // animation starts; a visible panel slides out and is hidden when that animation
                // ends.
                if (dirLayout.getVisibility() != View.VISIBLE) {
                    dirLayout.startAnimation(slideInAnim);
                } else {
                    dirLayout.startAnimation(slideOutAnim);
                }
                break;
        }
    }

    public final void initViews() {
        hintView = findViewById(R.id.iv_hint);
        // The album arrow icon is tinted white before it is shown; rotateOpenAnim and
        // rotateCloseAnim later flip this same view.
        Bitmap bitmap = ImgUtil.changeColor(R.mipmap.album_more, Color.WHITE);
        hintView.setImageBitmap(bitmap);
        hintView.setOnClickListener(this);

        findViewById(R.id.iv_topLeft).setOnClickListener(this);
        confirmView = findViewById(R.id.tv_topRight);
        confirmView.setOnClickListener(this);
        dirLayout = findViewById(R.id.ctl_dir);
        titleView = findViewById(R.id.tv_topCenter);
        titleView.setOnClickListener(this);
        dirRecycler = findViewById(R.id.recyclerViewDir);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        dirAdapter = new DirAdapter();
        dirRecycler.setLayoutManager(manager);
        dirRecycler.setAdapter(dirAdapter);

        imageRecycler = findViewById(R.id.recyclerView);
        // Image grid with four columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        imageAdapter = new ImageAdapter();
        imageRecycler.setLayoutManager(gridLayoutManager);
        imageRecycler.setAdapter(imageAdapter);
    }

    public final void initAnimations() {
        // Turns the arrow from 0 to 180 degrees about its own centre in 200 ms; rotateCloseAnim
        // below turns it back from 180 to 0.
        rotateOpenAnim = new RotateAnimation(0, 180f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotateOpenAnim.setDuration(200);
        rotateOpenAnim.setRepeatCount(0);
        rotateOpenAnim.setFillAfter(true);// 设置保持动画最后的状态

        rotateCloseAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotateCloseAnim.setDuration(200);
        rotateCloseAnim.setRepeatCount(0);
        rotateCloseAnim.setFillAfter(true);// 设置保持动画最后的状态

        // Y starts one parent height below the resting place (RELATIVE_TO_PARENT 1.0) and ends at
        // the resting place (RELATIVE_TO_SELF 0.0), so the panel rises from the bottom; X does not
        // move.
        slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnim.setDuration(200);
        slideInAnim.setRepeatCount(0);
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                Slog.e("onAnimationStart");
                hintView.startAnimation(rotateOpenAnim);
                // Visibility is set at the start, because a GONE view would not draw during the
                // slide.
                dirLayout.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationEnd(Animation animation) {

            }

            @Override public void onAnimationRepeat(Animation animation) {

            }
        });

        // The reverse of slideInAnim: Y moves from the resting place to one parent height below.
        slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_PARENT, 1.0f);
        slideOutAnim.setDuration(200);
        slideOutAnim.setRepeatCount(0);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                hintView.startAnimation(rotateCloseAnim);
            }

            @Override public void onAnimationEnd(Animation animation) {
                // Hiding only at the end keeps the panel drawn while it slides away.
                dirLayout.setVisibility(View.GONE);
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @SuppressLint("HandlerLeak") public final void initHandler() {
        // The Handler is built without a Looper argument, so it binds to the looper of the calling
        // thread; onCreate calls this on the main thread, so handleMessage can touch views.
        uiHandler = new Handler() {
            @Override public void handleMessage(@NonNull Message msg) {
                // 257: directory list loaded by the worker thread
                if (msg.what == 257) {
                    loadingDialog.dismiss();
                    List<AudioDirectory> dirs = (List<AudioDirectory>) msg.obj;
                    // loadImages always puts the isAll entry at index 0, so this loop finds it on
                    // the first pass; the grid and title start on the "all" list.
                    if (dirs.size() > 0) {
                        dirAdapter.setDirs(dirs);
                        for (AudioDirectory directory : dirs) {
                            if (directory.isAll) {
                                imageAdapter.setImages(directory.items, directory.name);
                                break;
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * These are bound in order to the three placeholders of the selection built in loadImages.
     */
    public static final String[] IMAGE_MIME_TYPES = { "image/jpeg", "image/png", "image/jpg" };

    /**
     * Queries the media store on a pool thread, groups images by parent folder and posts the
     * folders to uiHandler as message 257.
     */
    public final void loadImages() {
        // Runs on a pool thread so the media store query does not block the UI; results return
        // only through uiHandler or runOnUiThread.
        ThreadPoolOperator.get().excute(new Runnable() {
            @Override public void run() {
                final ArrayList<AudioInfo> list = new ArrayList<>();
                final ArrayList<AudioDirectory> dirs = new ArrayList<>();

                final String[] columns = new String[] {
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_MODIFIED
                };
                Cursor cursor = null;
                try {
                    // The result is MIME_TYPE=? or MIME_TYPE=? or MIME_TYPE=?, which matches a row
                    // with any of the three IMAGE_MIME_TYPES values.
                    String selection = MediaStore.Images.Media.MIME_TYPE
                        + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE
                        + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE
                        + "=?";
                    // Rows come back newest-modified first, and each folder list keeps that order
                    // because items are appended while scanning.
                    cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection,
                        IMAGE_MIME_TYPES, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    // A null or empty cursor skips the scan; the "all" entry is still added with
                    // an empty list, so the handler still receives message 257.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(
                                cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            String id = cursor.getString(
                                cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            String size = cursor.getString(
                                cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                            String mimeType = cursor.getString(
                                cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                            File file = new File(path);
                            // Rows whose file is missing or empty on disk are dropped before they
                            // reach any list.
                            if (file.exists() && file.length() > 0) {
                                int width = 0;
                                int height = 0;
                                // WIDTH and HEIGHT are read only on API 16 and above; otherwise
                                // both stay 0.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    width = cursor.getInt(
                                        cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                    height = cursor.getInt(
                                        cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                                }
                                long modifyTime = cursor.getLong(
                                    cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                                AudioInfo info = new AudioInfo(
                                    id, path, "", size, mimeType, width, height, modifyTime);
                                // A row equal to one already kept is skipped, so it is added
                                // neither to the "all" list nor to its folder.
                                if (!list.contains(info)) {
                                    list.add(info);
                                    String parentPath = new File(path).getParent();
                                    addToDir(parentPath, info, dirs);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    // Only the "all" list is sorted, by AudioInfo's natural order; folder lists
                    // keep the query order.
                    Collections.sort(list);

                    // The "all" entry never gets a path, so it is added only after the scan,
                    // because findDirByPath compares the path of every entry inside the loop.
                    AudioDirectory directory = new AudioDirectory();
                    directory.name = getString(R.string.all_img);
                    directory.items = list;
                    directory.isAll = true;
                    // Index 0 makes "all images" the first row in the folder panel.
                    dirs.add(0, directory);
                    if (dirs.size() > 0) {
                        Message msg = uiHandler.obtainMessage();
                        msg.what = 257;
                        msg.obj = dirs;
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Slog.e("load获取所有图片异常:" + e.getMessage());
                    ToastUtils.showToast(getString(R.string.error_loadpick) + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            onBackPressed();
                        }
                    });
                } finally {
                    // The cursor is closed on both the success and the failure path.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Appends the image to the folder entry for parentPath and creates that entry on first sight.
     * Example: "/sdcard/DCIM/Camera/a.jpg" has parent "/sdcard/DCIM/Camera"; the first such image
     * creates an entry named "Camera", and later images from that folder join the same list.
     */
    public final void addToDir(
        String parentPath, AudioInfo audioInfo, ArrayList<AudioDirectory> directories) {
        ArrayList<AudioInfo> images = findDirByPath(parentPath, directories);
        if (images == null) {
            images = new ArrayList<>();
            AudioDirectory directory = new AudioDirectory();
            directory.items = images;
            directory.path = parentPath;
            directory.name = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            directories.add(directory);
        }
        images.add(audioInfo);
    }

    /**
     * Linear scan with a case-insensitive comparison, so paths differing only in letter case share
     * one entry. It returns the entry's live items list so that addToDir can append in place, or
     * null when no entry matches.
     */
    public final ArrayList<AudioInfo> findDirByPath(String path, ArrayList<AudioDirectory> directories) {
        for (AudioDirectory tempDir : directories) {
            if (tempDir.path.equalsIgnoreCase(path)) {
                return tempDir.items;
            }
        }
        return null;
    }

    /**
     * Holds the views of one grid cell: the whole cell, the preview tap area, the thumbnail and
     * the check mark.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public View itemRoot;
        public View clickView;
        public ImageView thumbView;
        public ImageView checkView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemRoot = itemView;
            this.clickView = itemView.findViewById(R.id.view_click);
            this.thumbView = itemView.findViewById(R.id.iv);
            this.checkView = itemView.findViewById(R.id.iv_check);
        }
    }

    public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        public List<AudioInfo> images = new ArrayList<>();

        @NonNull @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ImageViewHolder(
                inflater.inflate(R.layout.item_imgpick, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            AudioInfo info = images.get(position);
            // Holders are reused, so the check state is recomputed from selectedImages on every
            // bind rather than kept in the view.
            holder.checkView.setSelected(selectedImages.contains(info));
            Glide.with(ImgPickActivity.this).load(new File(
                info.getPath())).into(holder.thumbView);
            // One listener serves two views. A tap on view_click opens PicPreviewActivity with a
            // single path at index 0. Any other tap, such as on the cell root, toggles selection.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (v.getId() == R.id.view_click) {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(info.getPath());
                        Intent intent = new Intent(ImgPickActivity.this, PicPreviewActivity.class);
                        intent.putStringArrayListExtra("image_urls", urls);
                        intent.putExtra("image_index", 0);
                        startActivity(intent);
                    } else {
                        // Deselect removes the entry and clears the mark. Select is refused with a
                        // toast once the cap is reached; for example, with 10 selected an 11th tap
                        // leaves the mark off.
                        if (holder.checkView.isSelected()) {
                            if (selectedImages.contains(info)) {
                                selectedImages.remove(info);
                            }
                            holder.checkView.setSelected(false);
                        } else {
                            if (selectedImages.size() >= maxSelectCount) {
                                ToastUtils.showToast("最大选择" + maxSelectCount + "张照片");
                            } else {
                                selectedImages.add(info);
                                holder.checkView.setSelected(true);
                            }
                        }
                        // The confirm button is shown only while at least one image is selected.
                        if (selectedImages.size() > 0) {
                            confirmView.setVisibility(View.VISIBLE);
                        } else {
                            confirmView.setVisibility(View.GONE);
                        }
                    }
                }
            };
            holder.itemRoot.setOnClickListener(listener);
            holder.clickView.setOnClickListener(listener);
        }

        @Override public int getItemCount() {
            return images.size();
        }

        public void setImages(List<AudioInfo> images, String name) {
            // Keeps a reference to the folder's own list rather than a copy, and sets the title to
            // that folder's name.
            this.images = images;
            titleView.setText(name);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views of one folder row: the whole row, the thumbnail of the first image, the name
     * and the count.
     */
    public class DirViewHolder extends RecyclerView.ViewHolder {
        public View itemRoot;
        public ImageView thumbView;
        public TextView nameView;
        public TextView countView;

        public DirViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemRoot = itemView;
            this.thumbView = itemView.findViewById(R.id.iv);
            this.nameView = itemView.findViewById(R.id.tv_name);
            countView = itemView.findViewById(R.id.tv_count);
        }
    }

    public class DirAdapter extends RecyclerView.Adapter<DirViewHolder> {
        public List<AudioDirectory> dirs = new ArrayList<>();

        public DirAdapter() {

        }

        @NonNull @Override
        public DirViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            return new DirViewHolder(
                inflater.inflate(R.layout.item_pick_dir, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull DirViewHolder holder, int position) {
            AudioDirectory directory = dirs.get(position);
            // Folder entries created during the scan always hold at least one image, but the "all"
            // entry can be empty, so the thumbnail load is skipped in that case.
            if (!directory.items.isEmpty()) {
                Glide.with(ImgPickActivity.this).load(new File(
                    directory.items.get(0).getPath())).into(holder.thumbView);
            }
            holder.nameView.setText(directory.name);
            // Shows the count in parentheses, for example "(12)".
            holder.countView.setText("(" + directory.items.size() + ")");
            holder.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Switching folders drops the current selection and hides confirm, so a result
                    // never mixes folders; then the panel closes and the grid shows the chosen
                    // folder.
                    selectedImages.clear();
                    confirmView.setVisibility(View.GONE);
                    dirLayout.startAnimation(slideOutAnim);
                    imageAdapter.setImages(directory.items, directory.name);
                }
            });
        }

        @Override public int getItemCount() {
            return dirs.size();
        }

        /**
         * Stores the list passed by uiHandler as is and redraws every row.
         */
        public void setDirs(List<AudioDirectory> dirs) {
            this.dirs = dirs;
            notifyDataSetChanged();
        }
    }
}
