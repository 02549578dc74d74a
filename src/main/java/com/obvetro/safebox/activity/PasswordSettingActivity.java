/*
 * Lets the user choose between a text password and a design password, change the current one, or
 * change the security question. Every action first opens CheckActivity with its own request code.
 * onActivityResult chains a successful check to the matching screen: TextPswSettingActivity,
 * DesignPswSettingActivity or PswQuestionActivity. When a password screen returns OK, the check
 * marks and label are refreshed from PasswordManager's current type.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.manager.PasswordManager;

public class PasswordSettingActivity extends BaseTopBarActivity implements View.OnClickListener{
	/**
	 * Request codes that onActivityResult dispatches on; two are for the setting screens and three
	 * are for the preceding password check, so all must differ.
	 */
	public final int REQ_SET_TEXTPSW = 0x0010,REQ_SET_DESIGNPSW = 0x0011;
	public final int REQ_CHECKPSW_START_TEXTPSW_SETTING = 0x0012,REQ_CHECKPSW_START_DESIGNPSW_SETTING = 0x0013,REQ_CHECKPSW_START_CHANGE_QUESTION = 0x0014;
	
	private ImageView iv_select_textpsw,iv_select_designpsw;
	private TextView tv_changePsw;
	
	@Override
	public int getContentLayoutId() {
		return R.layout.act_passwordsetting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PasswordManager.get().isSettedPsw();
		
		initView();
	}
	
	private void initView(){
		getTv_topCenter().setText(R.string.setpsw_title);
		iv_select_textpsw = findViewById(R.id.iv_select_textpsw);
		iv_select_designpsw = findViewById(R.id.iv_select_designpsw);
		tv_changePsw = findViewById(R.id.tv_changePsw);
		// Any type other than TYPE_TEXT is displayed as the design password.
		if(PasswordManager.get().getCurrentPswType() == PasswordManager.TYPE_TEXT){
			iv_select_textpsw.setVisibility(View.VISIBLE);
			iv_select_designpsw.setVisibility(View.GONE);
			tv_changePsw.setText(R.string.change_textpsw);
		}else{
			iv_select_textpsw.setVisibility(View.GONE);
			iv_select_designpsw.setVisibility(View.VISIBLE);
			tv_changePsw.setText(R.string.change_designpsw);
		}
		
		findViewById(R.id.ctl_textPsw).setOnClickListener(this);
		findViewById(R.id.ctl_designPsw).setOnClickListener(this);
		findViewById(R.id.ctl_changePsw).setOnClickListener(this);
		findViewById(R.id.ctl_question).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ctl_textPsw: // 打开
			// Tapping the type that is already active does nothing; only switching needs the
			// password check.
			if(PasswordManager.get().getCurrentPswType()!=PasswordManager.TYPE_TEXT){
				CheckActivity.start(this,REQ_CHECKPSW_START_TEXTPSW_SETTING);
			}
			break;
		case R.id.ctl_designPsw://打开
			if(PasswordManager.get().getCurrentPswType()!=PasswordManager.TYPE_DESIGN){
				CheckActivity.start(this,REQ_CHECKPSW_START_DESIGNPSW_SETTING);
			}
			break;
		case R.id.ctl_changePsw:
			// Changing reuses the switching request codes, so after the check the setting screen
			// for the current type opens.
			if(PasswordManager.get().getCurrentPswType()==PasswordManager.TYPE_DESIGN){
				CheckActivity.start(this,REQ_CHECKPSW_START_DESIGNPSW_SETTING);
			}else{
				CheckActivity.start(this,REQ_CHECKPSW_START_TEXTPSW_SETTING);
			}
			break;
		case R.id.ctl_question:
			CheckActivity.start(this, REQ_CHECKPSW_START_CHANGE_QUESTION);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each step continues only on RESULT_OK; a cancelled check ends the chain.
		if(requestCode == REQ_CHECKPSW_START_TEXTPSW_SETTING && resultCode == RESULT_OK){
			startActivityForResult(new Intent(PasswordSettingActivity.this,TextPswSettingActivity.class), REQ_SET_TEXTPSW);
		}
		if(requestCode == REQ_CHECKPSW_START_DESIGNPSW_SETTING && resultCode == RESULT_OK){
			startActivityForResult(new Intent(PasswordSettingActivity.this,DesignPswSettingActivity.class), REQ_SET_DESIGNPSW);
		}
		if((requestCode == REQ_SET_TEXTPSW || requestCode == REQ_SET_DESIGNPSW) && resultCode== RESULT_OK){
			// The type is read again because the setting screen that just returned may have
			// changed it.
			if(PasswordManager.get().getCurrentPswType() == PasswordManager.TYPE_TEXT){
				iv_select_textpsw.setVisibility(View.VISIBLE);
				iv_select_designpsw.setVisibility(View.GONE);
				tv_changePsw.setText(R.string.change_textpsw);
				
			}else{
				iv_select_textpsw.setVisibility(View.GONE);
				iv_select_designpsw.setVisibility(View.VISIBLE);
				tv_changePsw.setText(R.string.change_designpsw);
			}
		}
		if(requestCode == REQ_CHECKPSW_START_CHANGE_QUESTION && resultCode == RESULT_OK){
			PswQuestionActivity.start(this, PswQuestionActivity.TYPE_SETTING, 0);
		}
	}
}
