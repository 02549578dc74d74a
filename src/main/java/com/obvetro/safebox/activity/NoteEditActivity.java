/*
 * Creates or edits a note that is stored as an encrypted file. The intent extras choose the mode:
 * in create mode the path is a folder and the time is now; in edit mode the path is the note file,
 * and Encoder derives its creation time and title from the file name. The body is read as UTF-8
 * and decrypted with a fixed key string. On save it is encrypted with the same key and written as
 * UTF-8; new notes are named by Encoder.genNoteFileName, and edited ones are renamed to match the
 * new title after writing.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class NoteEditActivity extends BaseActivity implements View.OnClickListener{
	
	public static final String EXTRA_IS_CREATE_NOTE = "isCreateNote";
	public static final String EXTRA_PATH = "path";
	
	private EditText et_noteTitle,et_noteContent;
	private boolean isCreateNote = true;
	/**
	 * Overwritten in onCreate by the EXTRA_PATH extra.
	 */
	private String path = Path.getNotePath();
	private long createTime = 0;
	private File file;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.act_note_edit);
		
		Intent intent = getIntent();
		// Defaults to true, so an intent without the extra opens in create mode.
		isCreateNote = intent.getBooleanExtra(EXTRA_IS_CREATE_NOTE, true);
		path = intent.getStringExtra(EXTRA_PATH);
		
		if(isCreateNote){
			createTime = System.currentTimeMillis();
		}else{
			file = new File(path);
			// The creation time comes from the file name, not from file metadata.
			createTime = Encoder.getCreateTime(file.getName());
		}
		
		initView();
	}
	
	private void initView(){
		ImageView iv_topLeft = findViewById(R.id.iv_topLeft);
		iv_topLeft.setOnClickListener(this);
		TextView tv_topRight = findViewById(R.id.tv_topRight);
		tv_topRight.setOnClickListener(this);
		TextView tv_note_title = findViewById(R.id.tv_note_title);
		if(isCreateNote){
			tv_note_title.setText(R.string.noteedit_title1);
		}else{
			tv_note_title.setText(R.string.noteedit_title2);
		}
		TextView tv_note_date = findViewById(R.id.tv_note_date);
		tv_note_date.setText(O.dateFormat.get().format(new Date(createTime)));
		et_noteTitle = findViewById(R.id.et_noteTitle);
		et_noteContent = findViewById(R.id.et_noteContent);
		
		if(!isCreateNote){
			FileInfo fileInfo = Encoder.getFileInfo(file);
			et_noteTitle.setText(fileInfo.fileName);
			
			try{
				String encodeNote = "";
				byte[] bytes = FileUtil.readFile(file.getAbsolutePath());
				if(bytes != null){
					encodeNote = new String(bytes,"utf-8");
				}
				// Must use the same key string as saveNote, or saved notes won't decrypt; any read
				// or decrypt failure is only printed, leaving the content box empty.
				String content= Encoder.decrypt(encodeNote, "NOTE_KEY_16CHARS");
				et_noteContent.setText(content);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_topLeft:
			onBackPressed();
			break;
		case R.id.tv_topRight:
			saveNote();
			break;
		}
	}
	
	/**
	 * 保存笔记
	 */
	private void saveNote(){
		String noteTitle = et_noteTitle.getText().toString();
		String noteContent = et_noteContent.getText().toString();
		// Both the title and the content are required before anything is written.
		if(TextUtils.isEmpty(noteTitle)){
			ToastUtils.showToast("笔记标题不能为空");
			return;
		}
		if(TextUtils.isEmpty(noteContent)){
			ToastUtils.showToast("笔记内容不能为空");
			return;
		}
		
		if(isCreateNote){
			String fileName = Encoder.genNoteFileName(noteTitle);
			file = new File(path,fileName);
			// From here on path holds the new file's full path instead of its folder.
			path = file.getAbsolutePath();
		}
		
		try {
			// Opening the stream this way replaces the file's previous contents.
			FileOutputStream fos = new FileOutputStream(file);
			String encodeNoteContent = Encoder.encrypt(noteContent,"NOTE_KEY_16CHARS");
			fos.write(encodeNoteContent.getBytes("utf-8"));
			fos.flush();
			fos.close();
			// finish only schedules the activity to close, so the rename below still runs in this
			// call after a successful write.
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showToast("笔记保存失败");
			return;
		}
		
		if(!isCreateNote){
			// 重命名
			String fileName = Encoder.changeFileName(file, noteTitle);
			File newFile = new File(file.getParentFile(),fileName) ;
			file.renameTo(newFile);
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
