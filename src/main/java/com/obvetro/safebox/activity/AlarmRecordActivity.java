/*
 * Lists alarm image files from FileUtil.getAlarmDir() as thumbnails, each with a time and a text
 * built from the file name, and lets the user select and delete them. loadFile fills fileList,
 * which the RecyclerView adapter reads. isEdit and selectFileList are shared by the activity and
 * the adapter and switch rows between preview mode, where a thumbnail tap opens
 * PicPreviewActivity, and selection mode. The top-right button toggles selection mode, a bottom
 * bar with a delete icon slides in while something is selected, and a confirmed delete reloads the
 * list and leaves selection mode.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 报警记录
 */
public class AlarmRecordActivity  extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alarmrecord);
        // initView must run first, because loadFile calls the adapter and changes views that
        // initView looks up.
        initView();
        loadFile();
    }

    /**
     * Files shown by the adapter, in listFiles order; loadFile refills this list in place, so the
     * adapter keeps the same list object.
     */
    private List<File> fileList = new ArrayList<>();
    /**
     * Files ticked in selection mode; emptied when selection mode ends.
     */
    private List<File> selectFileList = new ArrayList<>();

    /**
     * Rebuilds fileList from the alarm directory. It keeps only files whose name holds a dash and
     * whose name without extension has a number as its second dash-separated part: "ab-42.jpg"
     * gives ["ab","42"] and is kept, while "ab-x.jpg" fails the parse and is skipped. It also
     * switches between the list and the empty-state text.
     */
    private void loadFile(){
        fileList.clear();
        File[] files = FileUtil.getAlarmDir().listFiles();
        for (File file:files) {
            String fileName = file.getName();
            if(fileName.contains("-")){
                int indexOf = fileName.lastIndexOf(".");
                fileName = fileName.substring(0,indexOf);
                Slog.e( "fileName = "+fileName);
                String[] ss = fileName.split("-");
                Slog.e("ss1 = "+ss[1]);
                try{
                    // The parse only validates; its value is discarded, and the adapter parses the
                    // same part again for display.
                    Long.parseLong(ss[1]);
                    fileList.add(file);
                }catch (Exception e){
                    Slog.e("paselong异常");
                    e.printStackTrace();
                }
            }
        }
        Slog.e("过滤个数 = "+fileList.size());
        // With no records the Select button is hidden too, so selection mode cannot be entered on
        // an empty list.
        if(fileList.size()>0){
            adapter.notifyDataSetChanged();
            tv_noRecord.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            tv_topRight.setVisibility(View.VISIBLE);
        }else{
            tv_noRecord.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            tv_topRight.setVisibility(View.GONE);
        }
    }

    private ConstraintLayout ctl_edit;


    private ImageView iv_delete;
    private TextView tv_topRight;
    private TextView tv_noRecord;
    private RecyclerView recyclerView;
    private Adapter adapter;

    private void initView(){
        ImageView iv_topLeft = findViewById(R.id.iv_topLeft);
        iv_topLeft.setOnClickListener(this);
        TextView tv_topCenter = findViewById(R.id.tv_topCenter);
        tv_topCenter.setText(R.string.alarm_record);
        tv_topRight = findViewById(R.id.tv_topRight);
        tv_topRight.setOnClickListener(this);
        tv_noRecord = findViewById(R.id.tv_noRecord);
        ctl_edit = findViewById(R.id.ctl_edit);
        iv_delete = findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        adapter = new Adapter();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);



    }
    /**
     * True while rows act as checkboxes; the adapter reads it on every bind.
     */
    private boolean isEdit = false;


    /**
     * Shows the delete bar by sliding it up from one of its own heights below its place over 120
     * ms, or hides it at once with no animation. The visibility guards keep a repeated show from
     * restarting the slide.
     */
    private void showDelete(boolean isShow){
        if(isShow){
            if(ctl_edit.getVisibility() != View.VISIBLE){
                AnimationSet animationSet = new AnimationSet(true);

                TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 1f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                translateAnimation.setDuration(120);
                animationSet.addAnimation(translateAnimation);
                ctl_edit.startAnimation(animationSet);
                ctl_edit.setVisibility(View.VISIBLE);
            }
        }else{
            if(ctl_edit.getVisibility() != View.GONE){
                ctl_edit.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_topLeft){
            onBackPressed();
        }
        if(v.getId() == R.id.tv_topRight){
            // Leaving selection mode drops the selection and hides the delete bar. In both
            // directions notifyDataSetChanged rebinds every row, so check marks appear or vanish
            // and the click listeners swap.
            isEdit = !isEdit;
            if(isEdit){
                tv_topRight.setText(R.string.quxiao);
            }else{
                tv_topRight.setText(R.string.select);
                selectFileList.clear();
                showDelete(false);
            }


            adapter.notifyDataSetChanged();

        }
        if(v.getId() == R.id.iv_delete){
            // With nothing selected no dialog opens; otherwise the dialog text carries the
            // selection count.
            if(selectFileList.size() == 0)return;
            new CommDialog(this, getString(R.string.alarm_delete_hint,selectFileList.size() + ""), new SimpleCallback() {
                @Override
                public void affirm() {
                    for (File file:selectFileList ) {
                        if(file.exists()){
                            file.delete();
                        }
                    }
                    // The list is reloaded from disk rather than edited in memory, so it shows
                    // what actually remains.
                    loadFile();

                    // Simulates a tap on the top-right button. Deleting is only reachable in
                    // selection mode, so this flips isEdit to false, clearing the selection and
                    // hiding the bar.
                    AlarmRecordActivity.this.onClick(tv_topRight);
                }

                @Override
                public void deny() {
                }
            }).show();

        }

    }
    /**
     * Adapter over fileList. Binding depends on isEdit, so any change to isEdit needs
     * notifyDataSetChanged.
     */
    class Adapter extends RecyclerView.Adapter<Holder>{

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(AlarmRecordActivity.this.inflater.inflate(R.layout.item_alarmrecord, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int position) {

            final File file = fileList.get(position);
            // The thumbnail is decoded from the file path with size arguments 200 by 200.
            Bitmap bitmap = ImgUtil.getLocalBMP(file.getAbsolutePath(),200,200);
            holder.iv.setImageBitmap(bitmap);

            String fileName = file.getName();
            // Same name parsing as loadFile: the number after the first dash is formatted as a
            // time, and the part before it fills the tv_psw text.
            String baseName = fileName.substring(0,fileName.lastIndexOf("."));
            String[] parts = baseName.split("-");
            String time = "";
            try{
                long millis = Long.parseLong(parts[1]);
                time = O.dateFormat.get().format(new Date(millis));
                holder.tv_time.setText(time);
            }catch (Exception e){
                e.printStackTrace();
            }
            holder.tv_psw.setText(getString(R.string.shurumima,parts[0]));


            // In edit mode a tap anywhere on the row, the thumbnail included, toggles its check mark
            // and its place in the selection; a rebound row shows whether it is selected. The
            // delete bar is shown exactly while the selection is non-empty.
            if(isEdit){
                holder.iv_check.setVisibility(View.VISIBLE);
                holder.iv_check.setSelected(selectFileList.contains(file));
                // The thumbnail's listener is removed and it is made non-clickable, so its taps
                // fall through to the row's listener below.
                holder.iv.setOnClickListener(null);
                holder.iv.setClickable(false);
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The check mark is flipped first and the list follows it; the contains
                        // checks keep each file in the list at most once.
                        holder.iv_check.setSelected(!holder.iv_check.isSelected());
                        if(holder.iv_check.isSelected()){
                            if(!selectFileList.contains(file)){
                                selectFileList.add(file);
                            }
                        }else{
                            if (selectFileList.contains(file)){
                                selectFileList.remove(file);
                            }

                        }
                        if(selectFileList.size()==0){
                            showDelete(false);
                        }else{
                            showDelete(true);
                        }
                    }
                });
            }else{
                holder.iv_check.setVisibility(View.GONE);
                // Outside selection mode only the thumbnail reacts; it opens PicPreviewActivity on
                // a one-item list starting at index 0.
                holder.view.setOnClickListener(null);
                holder.iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> stringArrayList = new ArrayList<>();
                        stringArrayList.add(file.getAbsolutePath());
                        Intent intent = new Intent(AlarmRecordActivity.this,PicPreviewActivity.class);
                        intent.putStringArrayListExtra("image_urls",stringArrayList);
                        intent.putExtra("image_index",0);
                        startActivity(intent);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return fileList.size();
        }
    }
    /**
     * Caches the views of one item_alarmrecord row so binding does not look them up again.
     */
    class Holder extends RecyclerView.ViewHolder{

        public View view;
        public ImageView iv;
        public ImageView iv_check;
        public TextView tv_time;
        public TextView tv_psw;
        public Holder(@NonNull View itemView) {
            super(itemView);
            view  = itemView;
            iv = itemView.findViewById(R.id.iv);
            iv_check = itemView.findViewById(R.id.iv_check);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_psw = itemView.findViewById(R.id.tv_psw);
        }
    }

}
