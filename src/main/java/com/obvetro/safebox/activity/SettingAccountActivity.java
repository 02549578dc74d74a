/*
 * Account settings with three entries: changing the phone number through
 * PhoneVerifyActivity.start, which checks login itself; opening PasswordSettingActivity; and
 * unregistering. Unregistering needs a logged-in user and a confirmation in CommDialog, and the
 * server call then runs on the thread pool. On success the user folder is deleted when storage
 * permission is granted, the launcher icon is restored when calculator mode is on, app data is
 * cleared and the app exits. A failed call only shows a toast on the UI thread.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.manager.FileManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.ui.dialog.CommDialog;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.SPUtils;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;

/**
 * 账户相关设置
 */
public class SettingAccountActivity extends BaseTopBarActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public final void initViews() {
        getTv_topCenter().setText(R.string.setup_account);
        findViewById(R.id.ll_updatePhoNum).setOnClickListener(SettingAccountActivity.this);
        findViewById(R.id.ll_pswsetting).setOnClickListener(SettingAccountActivity.this);
        findViewById(R.id.ll_unregister).setOnClickListener(SettingAccountActivity.this);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.act_setting_account;
    }

    @Override
    public void onClick(View v) {
        // The three checks are separate ifs rather than else-if; the ids differ, so at most one
        // branch runs per click.
        if (v.getId() == R.id.ll_updatePhoNum) {
            PhoneVerifyActivity.start(this);
        }
        if (v.getId() == R.id.ll_pswsetting) {
            API.startActivity(this, PasswordSettingActivity.class);
        }
        if (v.getId() == R.id.ll_unregister) {
            // The confirmation only appears for a logged-in user.
            if (!UserManager.isLogin()) {
                ToastUtils.showToast(getString(R.string.logout_not_login));
                return;
            }

            // The dialog gets title, message, confirm and cancel texts; affirm and deny receive
            // the two choices.
            new CommDialog(SettingAccountActivity.this, getString(R.string.tishi), getString(R.string.hint_unregister), getString(R.string.queding), getString(R.string.quxiao), new SimpleCallback() {
                @Override
                public void affirm() {
                    // Confirming runs the unregister on the pool because it makes a network call;
                    // the negative choice does nothing.
                    ThreadPoolOperator.get().excute(new Runnable() {
                        @Override
                        public void run() {
                            if (NetUtil.get().unregiser(UserManager.getUser())) {
                                // Without write-storage permission the files under the user path
                                // are left in place, and the rest of the cleanup still runs.
                                boolean granted = PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (granted) {
                                    //清空相关目录文件
                                    File rootFile = new File(Path.getUserPath());
                                    FileManager.delete(rootFile);
                                }
                                if (UserSetting.isOpenCalculator()) {
                                    //还原图标
                                    resetLauncherIcon();
                                }
                                // App data is cleared only after the file deletion and icon reset
                                // have finished, and exitApp is the last step.
                                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                am.clearApplicationUserData();
                                MyApplication.get().exitApp();
                            } else {
                                // This worker runs off the main thread, so the toast is posted
                                // with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(getString(R.string.unregister_error));
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void deny() {

                }
            }, false).show();
        }
    }

    /**
     * DONT_KILL_APP changes the component state without stopping this app's process.
     */
    public final void disableComponent(ComponentName comp) {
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
     * launcher entry remains. Saving -1 makes AboutActivity fall back to the first icon.
     */
    public void resetLauncherIcon() {
        String packageName = getPackageName();
        // Each name is the package name plus a class suffix and must match a component declared
        // under this package.
        ComponentName launcher = new ComponentName(SettingAccountActivity.this, packageName + ".activity.LauncherActivity");
        ComponentName calc1 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc1");
        ComponentName calc2 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc2");
        ComponentName calc3 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc3");
        ComponentName calc4 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc4");
        ComponentName calc5 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc5");
        ComponentName calc6 = new ComponentName(SettingAccountActivity.this, packageName + ".Calc6");
        // The launcher is enabled before any alias is disabled, so the app keeps a launcher entry
        // between the steps.
        enableComponent(launcher);
        disableComponent(calc1);
        disableComponent(calc2);
        disableComponent(calc3);
        disableComponent(calc4);
        disableComponent(calc5);
        disableComponent(calc6);
        SPUtils.put("position_appicon", -1);
    }
}
