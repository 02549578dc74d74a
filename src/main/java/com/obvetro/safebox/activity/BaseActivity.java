/*
 * Base for the app's activities. It registers each instance with MyApplication while it is alive,
 * sets FLAG_SECURE on the window and sets the status-bar style. On each resume it asks
 * HomeActivity's static handler to check the clipboard. After runtime permission results, it
 * passes them on and calls Path.initPath when writing to external storage is granted.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.utils.DeviceUtil;

public class BaseActivity extends Activity {
    public LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //公用提供
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        MyApplication.get().addActivity(this);
        // FLAG_SECURE keeps the window's content out of screenshots and out of non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  //截屏处理功能

        DeviceUtil.setTranslucentStatus(this, true, 0xFFFFFF);
        DeviceUtil.setStatusBarMode(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        MyApplication.get().removeActivity(this);
    }

    //剪贴板内容
    @Override
    protected void onResume() {
        super.onResume();
        if(checkClip()) {
            // Skipped while HomeActivity.handler is null.
            if(HomeActivity.handler != null) {
                Message msg = HomeActivity.handler.obtainMessage();
                msg.obj = getWindow().getDecorView();
                msg.what = HomeActivity.WHAT_CHECK_CLIP;
                // Sends WHAT_CHECK_CLIP with this window's decor view, delayed 800 ms.
                HomeActivity.handler.sendMessageDelayed(msg, 800);
            }
        }
    }

    //动态权限申请结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every result is handed on before the storage check.
        PermissionMamager.setRequest(permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            // Finds WRITE_EXTERNAL_STORAGE at any index; grantResults is aligned with permissions
            // by that index.
            if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Path.initPath();
                }
            }
        }
    }

    /**
     * True here; a subclass can override it to return false and skip the clipboard message.
     */
    public boolean checkClip() {
        return true;
    }

    public void exitApp() {
        MyApplication.get().exitApp();
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void changeThemeColor(int color) {}
}
