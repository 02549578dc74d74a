package com.obvetro.safebox.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import b.e.a.b.TitleBarActivity;
import b.e.a.d.AppStateUtil;
import b.e.a.d.PathUtil;
import b.e.a.d.TaskRunner;
import b.e.a.h.FileUtil;
import b.e.a.h.PermissionUtil;
import b.e.a.h.SessionManager;
import b.e.a.i.AccountApi;
import b.e.a.k.b.ConfirmDialog;
import b.e.a.l.PrefUtil;
import b.e.a.l.ToastUtil;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;

import java.io.File;

/**
 * 账户相关设置
 */
public class SettingAccountActivity extends TitleBarActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public final void initViews() {
        getTitleTextView().setText(R.string.setup_account);
        findViewById(R.id.ll_updatePhoNum).setOnClickListener(SettingAccountActivity.this);
        findViewById(R.id.ll_pswsetting).setOnClickListener(SettingAccountActivity.this);
        findViewById(R.id.ll_unregister).setOnClickListener(SettingAccountActivity.this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_setting_account;
    }

    @Override
    public void onClick(View v) {
        // These are separate checks, but a view has one id, so at most one branch runs.
        if (v.getId() == R.id.ll_updatePhoNum) {
            PhoneVerifyActivity.start(this);
        }
        if (v.getId() == R.id.ll_pswsetting) {
            PasswordSettingActivity.start(this);
        }
        if (v.getId() == R.id.ll_unregister) {
            // Unregistering requires a logged-in session.
            if (!SessionManager.isLoggedIn()) {
                ToastUtil.show(getString(R.string.logout_not_login));
                return;
            }
            int resId = R.mipmap.icon_dialog_exit;

            new ConfirmDialog(SettingAccountActivity.this, getString(R.string.tishi), getString(R.string.hint_unregister), getString(R.string.quxiao), getString(R.string.queding), resId, new ConfirmDialog.OnConfirmListener() {
                @Override
                public void onConfirm(boolean isLeft) {
                    // The server call and file deletion run on the task runner, off the main
                    // thread.
                    TaskRunner.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Local data is wiped only after the server accepts the
                            // unregistration. On failure, the toast is posted back to the UI
                            // thread.
                            if (AccountApi.getInstance().unregister(SessionManager.getUser())) {
                                boolean granted = PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                // The app data directory is deleted only while write storage
                                // permission is held. Otherwise it is left in place.
                                if (granted) {
                                    //清空相关目录文件
                                    File rootFile = new File(PathUtil.getAppDataPath());
                                    FileUtil.delete(rootFile);
                                }
                                // The icon must be restored before clearApplicationUserData, which
                                // wipes preferences and ends the app's process.
                                if (AppStateUtil.shouldResetIcon()) {
                                    //还原图标
                                    resetLauncherIcon();
                                }
                                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                am.clearApplicationUserData();
                                MyApplication.getInstance().resetApp();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.show(getString(R.string.unregister_error));
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onCancel(boolean isLeft) {

                }
            }).show();
        }
    }

    public final void disableComponent(ComponentName comp) {
        // DONT_KILL_APP keeps the process running while the component state changes.
        getPackageManager().setComponentEnabledSetting(comp,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public final void enableComponent(ComponentName comp) {
        getPackageManager().setComponentEnabledSetting(comp,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Enables the launcher activity and disables all six calculator aliases, so exactly one
     * launcher entry remains. Saving -1 makes CalculatorHelpActivity fall back to the first icon.
     */
    public void resetLauncherIcon() {
        String packageName = getPackageName();
        ComponentName icon1 = new ComponentName(SettingAccountActivity.this, packageName + ".activity.LauncherActivity");
        ComponentName icon2 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc1");
        ComponentName icon3 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc2");
        ComponentName icon4 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc3");
        ComponentName icon5 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc4");
        ComponentName icon6 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc5");
        ComponentName icon7 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc6");
        enableComponent(icon1);
        disableComponent(icon2);
        disableComponent(icon3);
        disableComponent(icon4);
        disableComponent(icon5);
        disableComponent(icon6);
        disableComponent(icon7);
        PrefUtil.put("position_appicon", -1);
    }
}
