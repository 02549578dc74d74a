/*
 * Lists the settings rows and acts on them: opening the user agreement in a web view,
 * unregistering the account, showing the about and password-type screens, and logging out. Every
 * row is wired to onClick, which branches on the clicked view's id. Unregistering shows a dialog,
 * calls the server on a thread-pool thread, and on success deletes the user's files, puts back the
 * default launcher icon when calculator mode is on, wipes app data and exits. resetIcon uses the
 * two component helpers at the end of the class to switch launcher entries.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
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
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.SPUtils;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;

/**
 * 设置
 */
public class SettingActivity extends BaseTopBarActivity implements View.OnClickListener {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Each row gets this activity as its listener, so every tap arrives at onClick and is told
     * apart only by the view id.
     */
    private void initView() {
        getTv_topCenter().setText(getString(R.string.setting));
        //消息推送设置
        findViewById(R.id.ll_msgpush).setOnClickListener(this);
        //主人用户协议
        findViewById(R.id.ll_agreement).setOnClickListener(this);
        //注销
        findViewById(R.id.ll_unregister).setOnClickListener(this);
        //关于
        findViewById(R.id.ll_about).setOnClickListener(this);
        //退出登录
        findViewById(R.id.ll_logout).setOnClickListener(this);
        //切换密码类型
        findViewById(R.id.ll_pswsetting).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_agreement:
                boolean isZh = DeviceUtil.isZh(this);
                Intent intent = new Intent(this, SimpleWebviewActivity.class);
                // SimpleWebviewActivity receives the title and the page address as string extras
                // under the EXTRA_TITLE and EXTRA_URL keys.
                intent.putExtra("EXTRA_TITLE", getString(R.string.agreement));
                if (isZh) {
                    intent.putExtra("EXTRA_URL", "https://docs.example/app/eula_zh.html");
                } else {
                    intent.putExtra("EXTRA_URL", "https://docs.example/app/eula_zh.html");
                }
                startActivity(intent);
                break;
            case R.id.ll_unregister:
                // Unregistering needs a logged-in user, because the server call sends
                // UserManager.getUser(); if there is none, only a toast is shown.
                if (!UserManager.isLogin()) {
                    ToastUtils.showToast(getString(R.string.logout_not_login));
                    return;
                }

                // The dialog takes the cancel label and then the confirm label; the unregistration
                // runs from deny(), and affirm() does nothing.
                CommDialog commDialog = new CommDialog(this, getString(R.string.tishi),
                        getString(R.string.hint_unregister), getString(R.string.unregister_cancel), getString(R.string.unregister_ok),
                        new SimpleCallback() {
                            @Override
                            public void affirm() {

                            }

                            @Override
                            public void deny() {
                                // The network call runs on a pool thread so the UI thread is not
                                // blocked; everything that depends on its result also runs on that
                                // thread.
                                ThreadPoolOperator.get().excute(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean unregister = NetUtil.get().unregiser(UserManager.getUser());
                                        if (unregister) {
                                            // The user's directory is deleted only while write
                                            // access to external storage is granted; without it
                                            // the files stay on disk.
                                            if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                File file = new File(Path.getUserPath());
                                                FileManager.delete(file);
                                            }
                                            // When calculator mode is on, resetIcon switches the
                                            // launcher back to the default entry before the data
                                            // wipe and the exit.
                                            if (UserSetting.isOpenCalculator()) {
                                                resetIcon();
                                            }
                                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                            // clearApplicationUserData wipes all of the app's data
                                            // and is known to stop its process, so the file
                                            // deletion and the icon reset are placed before it,
                                            // and exitApp may never get to run.
                                            am.clearApplicationUserData();
                                            MyApplication.get().exitApp();
                                        } else {
                                            // The failure toast is posted back to the main thread
                                            // because this code runs on a pool thread.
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
                        }, true);

                commDialog.show();
                break;
            case R.id.ll_about:
                API.startActivity(this, AboutActivity.class);
                break;
            case R.id.ll_logout:
                // Logging out asks for confirmation first; only affirm() clears the stored user,
                // and a user who is not logged in gets a toast instead of the dialog.
                if (UserManager.isLogin()) {
                    new CommDialog(this, getString(R.string.logout_affirm), new SimpleCallback() {
                        @Override
                        public void affirm() {
                            UserManager.clearUser();
                            ToastUtils.showToast(getString(R.string.logout_success_hint));
                        }

                        @Override
                        public void deny() {

                        }
                    }).show();
                } else {
                    ToastUtils.showToast(getString(R.string.logout_not_login));
                }
                break;
            case R.id.ll_pswsetting:
                API.startActivity(this, PasswordSettingActivity.class);
                break;
        }
    }

    /**
     * Enables the LauncherActivity entry and disables the six aliases Calc1 to Calc6, all named by
     * their suffix after the package name, so only the default icon is left in the launcher; it
     * disables all six because any one of them may be the active one.
     */
    public void resetIcon() {
        String packageName = getPackageName();
        ComponentName defaultComponent = new ComponentName(this, packageName + ".activity.LauncherActivity");
        ComponentName c1 = new ComponentName(this, packageName + ".Calc1");
        ComponentName c2 = new ComponentName(this, packageName + ".Calc2");
        ComponentName c3 = new ComponentName(this, packageName + ".Calc3");
        ComponentName c4 = new ComponentName(this, packageName + ".Calc4");
        ComponentName c5 = new ComponentName(this, packageName + ".Calc5");
        ComponentName c6 = new ComponentName(this, packageName + ".Calc6");
        enableComponent(defaultComponent);
        disableComponent(c1);
        disableComponent(c2);
        disableComponent(c3);
        disableComponent(c4);
        disableComponent(c5);
        disableComponent(c6);
        // Stores -1 under position_appicon, which matches the state just set, where none of the
        // Calc aliases is enabled.
        SPUtils.put("position_appicon", -1);
    }

    private void enableComponent(ComponentName componentName) {
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP changes the component's state without stopping the running process;
        // disableComponent follows the same pattern with the disabled state.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void disableComponent(ComponentName componentName) {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
