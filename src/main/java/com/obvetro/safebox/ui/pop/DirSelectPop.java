/*
 * Full-screen folder picker that browses directories under a root path. It lists only subfolders
 * whose names pass Encoder.isEncryptFile, and shows each one's count of matching files and
 * subfolders. show slides the view up, opens the window and loads the root. Tapping a row calls
 * loadDir on that folder, the top-left button steps back to the parent, and the bottom bar closes
 * the picker and hands the folder being viewed to the callback. currentSelectPath links these
 * steps: loadDir sets it, while onBackPressed and onClick read it.
 */
package com.obvetro.safebox.ui.pop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.PermissionMamager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirSelectPop implements View.OnClickListener
{
    private PopupWindow popupWindow;
    private View rootView;
    private Activity activity;
    private String rootPath;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private Adapter adapter;
    /**
     * Rows read by the adapter; loadDir clears and refills this same list in place, so the adapter
     * never needs a new reference.
     */
    private List<File> fileList = new ArrayList<>();
    private ConstraintLayout ctl_bottom;
    private ImageView iv_topLeft;
    private TextView tv_dirName,tv_empyView;
    public CallBack callBack;
    /**
     * Folder being viewed. It stays null until show has loaded the root, and onBackPressed treats
     * an empty value as nothing to go back from.
     */
    private String currentSelectPath;
    private String parentPath;
    public DirSelectPop(BaseActivity activity,String path)
    {
        this.activity = activity;
        this.inflater= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootPath = path;
        rootView = View.inflate(activity, R.layout.pop_dir_select,null);
        popupWindow = new PopupWindow(rootView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        initView();
    }

    private void initView()
    {
        iv_topLeft = rootView.findViewById(R.id.iv_topLeft);
        iv_topLeft.setOnClickListener(this);
        ctl_bottom = rootView.findViewById(R.id.ctl_bottom);
        ctl_bottom.setOnClickListener(this);
        tv_dirName = rootView.findViewById(R.id.tv_dirName);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        adapter = new Adapter();
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        tv_empyView = rootView.findViewById(R.id.tv_empyView);
    }
    /**
     * The title and current path are set before the permission and directory checks, so even when
     * the picker closes early, currentSelectPath already names the requested folder.
     */
    private void loadDir(String path)
    {
        currentSelectPath = path;
        // The album root gets the localized album title; any other folder shows what
        // Encoder.getOnglDirName returns for its last path segment.
        if(path.equals(Path.getAlbumPath())){
            tv_dirName.setText(activity.getString(R.string.album_title));
        }else{
            tv_dirName.setText(Encoder.getOnglDirName(new File(path).getName()));
        }
        // Without storage write permission the picker closes, with the title already updated and
        // the list untouched.
        if(!PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            dismiss();
            return;
        }
        File file = new File(path);
        if(!file.exists() )
        {
            // A missing folder triggers Path.initPath first; if it still does not exist
            // afterwards, mkdirs creates it, so an empty folder is shown rather than closing.
            Path.initPath();
        }
        if(!file.exists() ) file.mkdirs();
        // Reached when the path names a plain file or mkdirs could not create it; the picker
        // closes and the list keeps its old rows.
        if(! file.isDirectory() )
        {
            dismiss();
            return;
        }
        fileList.clear();
        File[] files = file.listFiles();
        for (File f:files)
        {
            if(f.isDirectory() && Encoder.isEncryptFile(f.getName())) {
                fileList.add(f);
            }
        }
        // With no entries, the list is hidden and only the empty text is shown; the confirm bar
        // stays, so the folder being viewed can still be confirmed.
        if(fileList.size() > 0) {
            // notifyDataSetChanged runs only when rows exist; in the empty case the RecyclerView
            // is hidden, so its stale rows are not visible.
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            ctl_bottom.setVisibility(View.VISIBLE);
            tv_empyView.setVisibility(View.GONE);
        }else{
            recyclerView.setVisibility(View.GONE);
            tv_empyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Browsing always starts from the constructor's rootPath, whatever folder was viewed last
     * time.
     */
    public void show(View parent,String parentPath, CallBack<String> callBack)
    {
        this.callBack = callBack;
        // Slides the content from one full height of itself below its resting place up to rest
        // over 250 ms, decelerating; fillAfter keeps the final position.
        TranslateAnimation ta_open = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        ta_open.setDuration(250);
        ta_open.setRepeatCount(0);
        ta_open.setFillAfter(true);
        ta_open.setInterpolator(new DecelerateInterpolator());
        rootView.startAnimation(ta_open);

        popupWindow.showAtLocation(parent, Gravity.START | Gravity.TOP,0,0);
        loadDir(rootPath);
    }
    public boolean isShowing()
    {
        return popupWindow.isShowing();
    }
    public void dismiss()
    {
        if(isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.iv_topLeft) {
            onBackPressed();
        }
        // Confirms the folder being viewed, not a tapped row, since rows only navigate. The popup
        // is dismissed before the callback runs.
        if(v.getId() == R.id.ctl_bottom) {
            dismiss();
            callBack.action(currentSelectPath);
        }
    }

    /**
     * Navigation stays inside the album tree: at the album root (with or without a trailing
     * slash), or outside it, the picker closes. Example: with album path A and current path A/x/y,
     * back loads A/x. From A/x it loads A, and the next back matches the root check and closes.
     */
    public void onBackPressed()
    {
        if(TextUtils.isEmpty(currentSelectPath))
        {
            dismiss();
            return;
        }
        if(currentSelectPath.equals(Path.getAlbumPath())|| currentSelectPath.equals(Path.getAlbumPath()+"/")) {
            dismiss();
        }else if(currentSelectPath.contains(Path.getAlbumPath()))
        {
            File file  = new File(currentSelectPath);
            // If the folder vanished meanwhile, Path.initPath is called and the picker closes
            // instead of walking up.
            if(!file.exists()) {
                Path.initPath();
                dismiss();
                return;
            }
            loadDir(file.getParent());
        }else{
            dismiss();
        }
    }

    /**
     * Binds fileList rows. Each bind lists that folder's children again to build its summary line.
     */
    public class Adapter extends RecyclerView.Adapter<Holder>
    {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new Holder(inflater.inflate(R.layout.item_select_dir, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position)
        {
            File file = fileList.get(position);
            String fileName = Encoder.getOnglDirName(file.getName());
            holder.tv_name.setText(fileName);
            String content = "";
            File[] files = file.listFiles();
            List<File> childDir = new ArrayList<>();
            List<File> childFile = new ArrayList<>();
            // Only children passing Encoder.isEncryptFile are counted, split into folders and
            // files.
            for (File f: files)
            {
                if(Encoder.isEncryptFile(f.getName()))
                {
                    if(f.isDirectory()) {
                        childDir.add(f);
                    }else{
                        childFile.add(f);
                    }
                }
            }
            // Example: 3 matching files and 2 subfolders give "3个文件 2子文件夹". Only subfolders give
            // just the folder part, and none at all gives "0 文件".
            if(childFile.size()>0) {
                content = content + childFile.size() + "个文件 ";
            }
            if(childDir.size() > 0) {
                content = content+childDir.size() +"子文件夹";
            }
            if(childDir.size() <=0 && childFile.size() <= 0) {
                content = "0 文件";
            }
            holder.tv_content.setText(content);
            // Tapping a row descends into it. The listener captures this row's File, and each bind
            // sets a fresh one, so recycled holders point at their new folder.
            holder.view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loadDir(file.getAbsolutePath());
                }
            });

        }

        @Override
        public int getItemCount()
        {
            return fileList.size();
        }
    }
    public class Holder  extends RecyclerView.ViewHolder
    {
        public View view;
        public TextView tv_name,tv_content;
        public Holder(View itemView)
        {
            super(itemView);
            view = itemView;
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_content = itemView.findViewById(R.id.tv_content);
        }
    }
}
