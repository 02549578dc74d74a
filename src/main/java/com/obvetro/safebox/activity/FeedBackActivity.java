/*
 * Collects feedback text and up to five gallery images. When submitted, the images are uploaded
 * one after another and the text is then posted together with the comma-joined image URLs. Each
 * upload task schedules the next on ThreadPoolOperator, and the last step calls commit. Commit
 * runs on the UI thread when there are no images and on a pool thread otherwise. dataList is
 * shared by the picker result, the grid adapter and the upload tasks. A token request is also
 * started in the background when the screen opens.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.MSGException;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.obj.AddPicBean;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_feedback;
    private AddPicAdapter addPicAdapter;
    private final int REQUESTCODE_SELECT_ALBUM = 16;
    /**
     * Picked images in display order; the adapter shows one extra add cell after them, and the
     * picker stops adding once five are held.
     */
    private ArrayList<AddPicBean> dataList = new ArrayList<>();
    /**
     * Emptied at each submit, filled by UploadTask on pool threads in upload order, then joined
     * in commit.
     */
    private ArrayList<String> picUrlList = new ArrayList<>();//上传后的链接


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);
        initView();


        //拿token
        ThreadPoolOperator.get().excute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetUtil.get().getToken();
                } catch (MSGException e) {
                    // A failed token request is only logged; opening the screen and submitting
                    // continue regardless.
                    e.printStackTrace();
                }
            }
        });
    }

    private void initView() {

        TextView tv_topRight = findViewById(R.id.tv_topRight);
        tv_topRight.setOnClickListener(this);
        ImageView iv_topLeft = findViewById(R.id.iv_topLeft);
        iv_topLeft.setOnClickListener(this);
        et_feedback = findViewById(R.id.et_feedback);
        et_feedback.requestFocus();


        // 给RecyclerView设置适配器
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // 为RecyclerView设置布局管理器，这里设置网格布局
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);//修改此处改变列数
        // Three columns, so five images plus the add cell fill two rows.
        recyclerView.setLayoutManager(layoutManager);
        addPicAdapter = new AddPicAdapter();
        recyclerView.setAdapter(addPicAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_topLeft) {
            onBackPressed();
        }
        if (v.getId() == R.id.tv_topRight) {
            String feedbackText = et_feedback.getText().toString();
            if (TextUtils.isEmpty(feedbackText)) {
                ToastUtils.showToast(getString(R.string.feedback_inputempt_hint));
                return;
            }
            // Cleared so a second submit after a failure does not append its URLs to those of the
            // first attempt.
            picUrlList.clear();
            if (dataList.size() > 0) {
                // Uploads start at index 0; with no images the text is committed at once.
                uploadPic(0);
            } else {
                commit();
            }

        }
    }

    /**
     * Called first from the UI thread, then again by each UploadTask with the next index. An index
     * past the end calls commit, so with images commit runs on a pool thread.
     */
    private void uploadPic(int index) {
        if (dataList.size() > index) {
            ThreadPoolOperator.get().excute(new UploadTask(index));
        } else {
            commit();
        }
    }

    private void commit() {

        // Submission stops here when the login check returns false, even after the images have
        // been uploaded.
        if(!AuthorityLogic.interceptLogin(this, 3)){
            return;
        }

        // Joins URLs with commas and no trailing comma: ["a", "b"] becomes "a,b", and no URLs give
        // "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < picUrlList.size(); i++) {
            sb.append(picUrlList.get(i));
            if (i != picUrlList.size() - 1) {
                sb.append(",");
            }
        }
        final String imgUrls = sb.toString();
        ThreadPoolOperator.get().excute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The feedback text is read again at send time, on the background thread.
                    NetUtil.get().commitFeedback(et_feedback.getText().toString(), imgUrls, UserManager.getUser());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success and failure are both reported on the UI thread; only success
                            // closes the screen.
                            ToastUtils.showToast(FeedBackActivity.this.getString(R.string.feedback_commit_success));
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(FeedBackActivity.this.getString(R.string.feedback_commit_fial));
                        }
                    });

                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_SELECT_ALBUM) {
            if (resultCode == RESULT_OK) {
                // Each picked item is resolved to a local file path through the MediaStore DATA
                // column. A single pick comes as the data uri, without clip data; an item without
                // that path is skipped.
                ClipData clipData = data.getClipData();
                // A single pick comes as the data uri, so the loop runs once; a multiple pick runs
                // once per clip item.
                for (int i = 0; i < (clipData == null ? 1 : clipData.getItemCount()); i++) {
                    Uri uri = clipData == null ? data.getData() : clipData.getItemAt(i).getUri();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    //content://com.android.providers.media.documents/document/image:27
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor == null) {
                        continue;
                    }
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // A missing row or a missing DATA column both give a null path, and that item
                    // is skipped.
                    String path = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    if (path == null) {
                        continue;
                    }
                    //path 本地路径

                    Bitmap bmp = ImgUtil.getLocalBMP(path, 400, 400);
                    // The path is kept for uploading, and the bitmap is what the grid shows.
                    dataList.add(new AddPicBean(path, bmp));
                    // Caps the list at five. For example, with three images held and four picked,
                    // only two are added.
                    if (dataList.size() >= 5) {
                        break;
                    }
                }

                addPicAdapter.notifyDataSetChanged();

            }
        }
    }


    /**
     * Binds dataList plus one trailing add cell. Positions below the list size are images with a
     * delete button; the position equal to the size is the add cell.
     */
    class AddPicAdapter extends RecyclerView.Adapter<AddPicHolder> {

        //实例化一个LayoutInflater对象
        private LayoutInflater mInflater;

        public void addPic(AddPicBean picBean) {
            dataList.add(picBean);
            notifyDataSetChanged();
        }

        /**
         * Removes the image and refreshes the whole grid, so every remaining cell is rebound with
         * its new position.
         */
        public void delPic(int position) {
            dataList.remove(position);
            notifyDataSetChanged();
        }

        public void addPics(ArrayList<AddPicBean> picBeans) {
            dataList.addAll(picBeans);
            notifyDataSetChanged();
        }


        //构造器用来给mInflater赋值
        public AddPicAdapter() {
            mInflater = LayoutInflater.from(FeedBackActivity.this);
        }

        @Override
        public AddPicHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // 把Item的布局使用LayoutInflater加载进来
            return new AddPicHolder(mInflater.
                    inflate(R.layout.item_recycler_add_pic, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(AddPicHolder holder, final int position) {


            if (dataList.size() == position) {
                // The add button is set up only while fewer than five images are held.
                if (position < 5) {
                    //如果不是5张图，显示加号
                    holder.iv_pic.setImageResource(R.mipmap.add_pic);
                    //设置点击监听
                    holder.iv_pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //判断权限
                            boolean hasPermission = PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // Without the storage permission a request with code 10 is made
                            // instead, and the picker does not open on that tap.
                            if (hasPermission) {
                                //激活系统图库，选择图片
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                // Allows several images to be chosen in one pick; onActivityResult
                                // then reads them from the clip data.
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                startActivityForResult(intent, REQUESTCODE_SELECT_ALBUM);

                                MyApplication.get().setNotLock();
                            } else {
                                //请求权限
                                PermissionMamager.requestPermissions(FeedBackActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                            }

                        }
                    });

                }
                holder.iv_delete_pic.setVisibility(View.GONE);
            } else {
                //显示图片，不可点击
                holder.iv_pic.setImageBitmap(dataList.get(position).getBitmap());
                holder.iv_pic.setClickable(false);

                holder.iv_delete_pic.setVisibility(View.VISIBLE);
                holder.iv_delete_pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position was captured at bind time, so it is checked against the current
                        // list before removal.
                        if (position >= 0 && position < dataList.size()) {
                            delPic(position);
                        }

                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // The extra one is the add cell, so an empty list still shows one cell.
            return dataList.size() + 1;
        }
    }


    class AddPicHolder extends RecyclerView.ViewHolder {
        public ImageView iv_delete_pic;
        public ImageView iv_pic;

        public AddPicHolder(View itemView) {
            super(itemView);
            iv_delete_pic = itemView.findViewById(R.id.iv_delete_pic);
            iv_pic = itemView.findViewById(R.id.iv_pic);
        }
    }


    /**
     * Uploads the image at one index, then moves the chain on to the next index. A failed upload
     * or an empty URL is skipped while the chain continues, so with three images where the second
     * fails, commit sends "u1,u3".
     */
    class UploadTask implements Runnable {
        private int position;

        public UploadTask(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            try {
                Slog.i("【http】上传图片start");
                String uploadUrl = NetUtil.get().uploadFile(new File(dataList.get(position).getPath()));
                Slog.i("【http】上传图片end-uploadUrl = " + uploadUrl);
                if (!TextUtils.isEmpty(uploadUrl)) {
                    picUrlList.add(uploadUrl);
                }
            } catch (MSGException e) {
                e.printStackTrace();
            }
            // Increments the index and schedules the next upload, or commit once the last image is
            // done.
            uploadPic(++position);

        }
    }

}
