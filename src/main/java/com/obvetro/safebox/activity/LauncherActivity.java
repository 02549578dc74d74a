/*
 * Entry screen. A launch that does not start its task closes at once. Otherwise it reapplies the
 * hide-from-recents setting and requires the privacy agreement, which is asked once and then
 * stored. Declining exits the app. It then opens the welcome screen until HAS_SHOW_WELCOME is
 * stored, or the home screen after that, and closes itself either way.
 */
package com.obvetro.safebox.activity;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.ui.dialog.AgreementDialog;
import com.obvetro.safebox.utils.SPUtils;

import java.util.List;

/**
 * 启动页
 */
public class LauncherActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this is not the task root, other activities are already below it in the task, so this
        // screen closes and the existing screens are kept.
        if(!isTaskRoot()){
            finish();
            return;
        }

        // Each cold start reapplies the exclusion on the first app task, using the same setting
        // that HideWinActivity stores.
        if (UserSetting.isOpenHindWin()) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            int size = appTasks.size();
            if (size > 0) {
                ActivityManager.AppTask appTask = appTasks.get(0);
                appTask.setExcludeFromRecents(true);
            }
        }


        // The flag stays false until affirm stores true, so the dialog is shown again on every
        // launch until the user accepts.
        boolean agree = (boolean) SPUtils.get(C.SP.AGREEMENT_PRIVACY, false);
        if(agree){
            agree();
        }else {
            new AgreementDialog(this, new SimpleCallback() {
                @Override
                public void affirm() {
                    SPUtils.put(C.SP.AGREEMENT_PRIVACY,true);
                    agree();

                }

                @Override
                public void deny() {
                    MyApplication.get().exitApp();
                }
            }).show();
        }



    }

    private void agree(){
        boolean hasShowWelcome = (boolean) SPUtils.get(C.SP.HAS_SHOW_WELCOME, false);
        // Both branches finish this activity, so Back from the next screen does not return here.
        if(hasShowWelcome){
            HomeActivity.startHomeActivity(this);
            finish();
        }else {
            startActivity(new Intent(this, WelcomeActivty.class));
            finish();
        }
    }

    @Override
    public boolean checkClip() {
        return false;
    }


}
