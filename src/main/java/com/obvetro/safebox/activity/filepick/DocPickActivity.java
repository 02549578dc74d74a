/*
 * Lets the user pick up to maxSelect text-type files from the device's MediaStore, grouped by
 * parent folder, and hands the picks back to the calling activity. loadDocs scans on a pool
 * thread, building one group per folder plus an isAll group that holds every kept file. It posts
 * the groups to messageHandler, which fills DirAdapter and shows the isAll group in DocAdapter.
 * selectedItems is shared by DocAdapter, DirAdapter and the confirm button, and the confirm button
 * returns it in the result. Tapping the title or the arrow slides the folder panel in or out.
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

import com.bumptech.glide.Glide;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.obj.AudioDirectory;
import com.obvetro.safebox.obj.AudioInfo;
import com.obvetro.safebox.ui.dialog.LoadingDialog;
import com.obvetro.safebox.utils.ImgUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.ToastUtils;

import com.obvetro.safebox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DocPickActivity extends BaseActivity implements View.OnClickListener {

	public RecyclerView docRecyclerView;
	public ImageView hintIcon;

	public RotateAnimation arrowUpAnim, arrowDownAnim;
	public TranslateAnimation panelShowAnim, panelHideAnim;
	public RecyclerView dirRecyclerView;
	public DirAdapter dirAdapter;
	public TextView centerTitle;
	public Handler messageHandler;
	public DocAdapter docAdapter;
	public ConstraintLayout dirPanel;

	/**
	 * Shared selection state: DocAdapter adds and removes entries, DirAdapter clears it on a
	 * folder switch, and onClick returns it as the result.
	 */
	public ArrayList<AudioInfo> selectedItems = new ArrayList<>();
	public TextView confirmText;
	/**
	 * Upper bound checked before each add: with 10 already selected, an eleventh tap only shows a
	 * toast.
	 */
	public int maxSelect = 10;
	public LoadingDialog loadingDialog;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_imgpick);

		// Stays up until the handler receives the scan result, or the scan fails.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();

		// The handler has to exist before loadDocs posts to it, and the views before the message
		// is handled.
		initHandler();

		initViews();

		initAnimations();

		loadDocs();
	}

	public final void initAnimations() {
		// Rotates the arrow about its own center from 0 to 180 degrees. setFillAfter keeps it
		// flipped after the 200 ms run, so it stays up while the panel is open; arrowDownAnim
		// turns it back.
		arrowUpAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		arrowUpAnim.setDuration(200);
		arrowUpAnim.setRepeatCount(0);
		arrowUpAnim.setFillAfter(true);

		arrowDownAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		arrowDownAnim.setDuration(200);
		arrowDownAnim.setRepeatCount(0);
		arrowDownAnim.setFillAfter(true);

		// Slides the panel up from one full parent height below to its resting place. The listener
		// makes it VISIBLE at the start so the slide can be seen.
		panelShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0);
		panelShowAnim.setDuration(200);
		panelShowAnim.setRepeatCount(0);
		panelShowAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Slog.e("onAnimationStart");
				hintIcon.startAnimation(arrowUpAnim);
				dirPanel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Slides the panel down by one parent height. GONE is set only when the animation ends, so
		// the panel stays drawn during the slide.
		panelHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1);
		panelHideAnim.setDuration(200);
		panelHideAnim.setRepeatCount(0);
		panelHideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				hintIcon.startAnimation(arrowDownAnim);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dirPanel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	@SuppressLint("HandlerLeak")
	public final void initHandler() {
		// The no-argument Handler binds to the looper of the thread that creates it. That is the
		// main thread here because onCreate calls this, so handleMessage may touch views.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(@NonNull Message msg) {
				// 257: the scan has finished and obj holds the directory list
				if (msg.what == 257) {
					loadingDialog.dismiss();

					// Unchecked cast; loadDocs only ever puts an ArrayList of AudioDirectory under
					// code 257.
					List<AudioDirectory> dirList = (List<AudioDirectory>) msg.obj;
					if (dirList.size() > 0) {
						dirAdapter.setDirs(dirList);
						// The grid starts on the first group flagged isAll, which is the one
						// loadDocs inserts at index 0.
						for (AudioDirectory dir : dirList) {
							if (dir.isAll) {
								docAdapter.setDocs(dir.items, dir.name);
								break;
							}
						}
					}
				}
			}
		};
	}

	public final void initViews() {
		hintIcon = findViewById(R.id.iv_hint);
		// The arrow icon is drawn as a white-tinted bitmap of the mipmap resource.
		Bitmap upBitmap = ImgUtil.changeColor(R.mipmap.album_more, Color.WHITE);
		hintIcon.setImageBitmap(upBitmap);
		hintIcon.setOnClickListener(this);
		
		findViewById(R.id.iv_topLeft).setOnClickListener(this);
		confirmText = findViewById(R.id.tv_topRight);
		confirmText.setOnClickListener(this);

		dirPanel = findViewById(R.id.ctl_dir);
		centerTitle = findViewById(R.id.tv_topCenter);
		centerTitle.setOnClickListener(this);

		dirRecyclerView = findViewById(R.id.recyclerViewDir);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		dirAdapter = new DirAdapter();
		dirRecyclerView.setLayoutManager(layoutManager);
		dirRecyclerView.setAdapter(dirAdapter);

		docRecyclerView = findViewById(R.id.recyclerView);
		// File thumbnails are laid out four per row.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
		docAdapter = new DocAdapter();
		docRecyclerView.setLayoutManager(gridLayoutManager);
		docRecyclerView.setAdapter(docAdapter);
	}

	/**
	 * The MediaStore scan runs on a pool thread and hands the folder list to messageHandler on the
	 * main thread.
	 */
	public final void loadDocs() {
		ThreadPoolOperator.get().excute(new Runnable() {
			@Override
			public void run() {
				ArrayList<AudioInfo> docList = new ArrayList<>();
				ArrayList<AudioDirectory> dirList = new ArrayList<>();

				String[] projection = { MediaStore.Files.FileColumns._ID,
						MediaStore.Files.FileColumns.DATA,
						MediaStore.Files.FileColumns.SIZE,
						MediaStore.Files.FileColumns.MIME_TYPE,
						MediaStore.Files.FileColumns.WIDTH,
						MediaStore.Files.FileColumns.HEIGHT,
						MediaStore.Files.FileColumns.DATE_MODIFIED,
						MediaStore.Files.FileColumns.DURATION };

				Cursor cursor = null;
				try {
					// Queries every external file with no selection, newest DATE_MODIFIED first.
					// Filtering by MIME type happens in the loop below, not in the query.
					cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),projection,null,null, MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");

					if (cursor != null && cursor.moveToFirst()) {
						do {
							String docPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
							String docId = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
							String docSize = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
							String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
							String minithumbUrl = "";

							Slog.e("mimeType = "+mimeType);
							// Keeps only MIME types beginning with "text", e.g. "text/plain". Rows
							// with a null type are skipped.
							if (mimeType!=null && mimeType.startsWith("text")) {
								File fileItem = new File(docPath);
								// Rows whose file no longer exists or is empty never reach either
								// list.
								if (fileItem.exists()) {
									if (fileItem.length()>0) {
										int width = 0;
										int height = 0;
										// Below JELLY_BEAN the width and height stay 0.
										if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
											width = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH));
											height = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT));
										}
										long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));

										final AudioInfo item = new AudioInfo(docId, docPath, minithumbUrl, docSize, mimeType, width, height, dateModified);

										// contains relies on AudioInfo's equals. A file that
										// matches an earlier one goes into neither the flat list
										// nor its folder group, so folder counts add up to the
										// "all" count.
										if (!docList.contains(item)) {
											docList.add(item);
											// The parent path, e.g. "/sdcard/Download", is the
											// grouping key passed to addToDirectory.
											String loadDirname = new File(docPath).getParent();
											addToDirectory(loadDirname, item, dirList);
										}
									}
								}
							}
						} while (cursor.moveToNext());
					}

					// Only the "all" list is re-sorted, by AudioInfo's natural order. Each folder
					// list keeps the newest-first order in which the cursor filled it.
					Collections.sort(docList);

					AudioDirectory allDocDirectory = new AudioDirectory();
					allDocDirectory.name = getString(R.string.all_doc);
					allDocDirectory.items = docList;
					allDocDirectory.isAll = true;

					// The "all" entry goes in at index 0 and shares docList, so it holds every
					// kept file. Being the only one with isAll set, it is the list the handler
					// shows first.
					dirList.add(0, allDocDirectory);

					if (dirList.size()>0) {
						Message message = messageHandler.obtainMessage();
						message.what = 257;
						message.obj = dirList;
						messageHandler.sendMessage(message);
					}

				} catch (Exception e) {
					// Any failure shows a toast and then, on the UI thread, dismisses the dialog
					// and leaves the screen, because dialogs and navigation must run on the main
					// thread.
					Slog.e("load获取所有图片异常:"+e.getMessage());
					ToastUtils.showToast(getString(R.string.error_loadpick)+e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							onBackPressed();
						}
					});
				}finally {
					// Runs on success and on failure, so the cursor is closed either way.
					if (cursor!=null) {
						cursor.close();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_topLeft:
				onBackPressed();
				break;
			case R.id.tv_topRight:
				// A result is set only when something is selected. Otherwise the caller gets
				// Activity's default RESULT_CANCELED.
				if (selectedItems.size()>0) {
					setResult(RESULT_OK);
					Intent data = new Intent();
					// The whole selection list travels under the key "extra_data".
					data.putExtra("extra_data", selectedItems);
					setResult(RESULT_OK, data);
				}
				onBackPressed();
				break;
			case R.id.iv_hint:
			case R.id.tv_topCenter:
				docRecyclerView.invalidate();
				// The panel's current visibility picks the direction. It turns VISIBLE only when a
				// show starts and GONE only when a hide ends.
				if (dirPanel.getVisibility()!=View.VISIBLE) {
					dirPanel.startAnimation(panelShowAnim);
				}else {
					dirPanel.startAnimation(panelHideAnim);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Linear scan matching folder paths case-insensitively. It returns that group's own list,
	 * which the caller appends to, or null when no group has that path yet.
	 */
	public final ArrayList<AudioInfo> findDirectory(String dirName, ArrayList<AudioDirectory> dirList) {
		ArrayList<AudioInfo> itemList = null;
		Iterator<AudioDirectory> dirIterator = dirList.iterator();
		while (dirIterator.hasNext()) {
			AudioDirectory audioDirectory = dirIterator.next();
			if (audioDirectory.path.equalsIgnoreCase(dirName)) {
				itemList = audioDirectory.items;
				break;
			}
		}
		return itemList;
	}

	/**
	 * Creates a group the first time a folder is seen, then appends the file to that folder's
	 * list.
	 */
	public final void addToDirectory(final String loadDirname, final AudioInfo docItem, ArrayList<AudioDirectory> dirList) {
		ArrayList<AudioInfo> dirItemList = findDirectory(loadDirname, dirList);
		if (dirItemList == null) {
			dirItemList = new ArrayList<>();
			AudioDirectory dirInfo = new AudioDirectory();
			dirInfo.items = dirItemList;
			dirInfo.path = loadDirname;
			// The display name is the last path segment, e.g. "/sdcard/Download" gives "Download".
			// With no separator, lastIndexOf returns -1 and the whole string is kept.
			dirInfo.name = loadDirname.substring(loadDirname.lastIndexOf(File.separator) + 1);
			dirList.add(dirInfo);
		}

		dirItemList.add(docItem);
	}

	public class DocAdapter extends RecyclerView.Adapter<DocViewHolder> {

		/**
		 * Starts empty, so the grid shows nothing until the handler calls setDocs.
		 */
		public List<AudioInfo> docs = new ArrayList<>();
		
		@NonNull
		@Override
		public DocViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new DocViewHolder(inflater.inflate(R.layout.item_videopick, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull final DocViewHolder viewHolder, int position) {
			final AudioInfo docItem = docs.get(position);
			
			// Holders are recycled, so the check mark is recomputed from selectedItems on every
			// bind rather than kept in the view.
			viewHolder.checkIcon.setSelected(selectedItems.contains(docItem));
			
			Glide.with(DocPickActivity.this).load(new File(docItem.getPath())).into(viewHolder.thumb);
			
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon's selected state decides whether the tap removes or adds. Bind
					// keeps that state in step with selectedItems.
					if (viewHolder.checkIcon.isSelected()) {
						//是否已经选中
						if (selectedItems.contains(docItem)) {
							selectedItems.remove(docItem);
						}
						viewHolder.checkIcon.setSelected(false);
					} else {
						if (selectedItems.size() >= maxSelect) {
							ToastUtils.showToast("最大选择" + maxSelect + "张照片");
						} else {
							selectedItems.add(docItem);
							viewHolder.checkIcon.setSelected(true);
						}
					}

					// The confirm button is shown exactly while at least one file is selected.
					if (selectedItems.size() > 0) {
						confirmText.setVisibility(View.VISIBLE);
					} else {
						confirmText.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return docs.size();
		}

		/**
		 * Keeps a reference to the group's list rather than a copy, and puts the group name in the
		 * title.
		 */
		public void setDocs(List<AudioInfo> docs, String dirName) {
			this.docs = docs;
			centerTitle.setText(dirName);
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches the thumbnail and check-mark views so binding needs no lookups.
	 */
	public class DocViewHolder extends RecyclerView.ViewHolder {

		public View itemView;
		public ImageView thumb;
		public ImageView checkIcon;

		public DocViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView = itemView;
			thumb = itemView.findViewById(R.id.iv);
			checkIcon = itemView.findViewById(R.id.iv_check);
		}
	}

	public class DirAdapter extends RecyclerView.Adapter<DirViewHolder> {

		public List<AudioDirectory> dirs = new ArrayList<>();

		@NonNull
		@Override
		public DirViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new DirViewHolder(inflater.inflate(R.layout.item_pick_dir, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull DirViewHolder holder, int position) {
			final AudioDirectory audioDirectory = dirs.get(position);
			// the cover is the first file of the directory, which may be empty
			if (!audioDirectory.items.isEmpty()) {
				Glide.with(DocPickActivity.this).load(new File(audioDirectory.items.get(0).getPath())).into(holder.cover);
			}
			holder.nameText.setText(audioDirectory.name);
			// Shows the file count in brackets, e.g. "(12)".
			holder.countText.setText("("+audioDirectory.items.size()+")");
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching folders drops the current picks and hides confirm, so a result
					// only holds files chosen from the group being shown. The panel then slides
					// away.
					selectedItems.clear();
					confirmText.setVisibility(View.GONE);
					dirPanel.startAnimation(panelHideAnim);
					docAdapter.setDocs(audioDirectory.items, audioDirectory.name);
				}
			});
		}

		@Override
		public int getItemCount() {
			return dirs.size();
		}

		/**
		 * Replaces the whole folder list and redraws every row.
		 */
		public void setDirs(List<AudioDirectory> dirs) {
			this.dirs = dirs;
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches the cover, name and count views of one folder row.
	 */
	public class DirViewHolder extends RecyclerView.ViewHolder {

		public View itemView;
		public ImageView cover;
		public TextView nameText, countText;

		public DirViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView = itemView;
			cover = itemView.findViewById(R.id.iv);
			nameText = itemView.findViewById(R.id.tv_name);
			countText = itemView.findViewById(R.id.tv_count);
		}
	}
}
