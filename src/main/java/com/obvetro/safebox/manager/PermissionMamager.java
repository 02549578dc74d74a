/*
 * Checks runtime permissions and asks for missing ones through an explanatory dialog. setRequest
 * records each denial in preferences. requestPermissions combines that record with the system's
 * rationale flag to decide whether to ask again or open the app's settings page.
 */
package com.obvetro.safebox.manager;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.ui.dialog.PermissionApplyDialog;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.SPUtils;

public class PermissionMamager {
    // sp的key前缀
    public static final String preFix = "sp_";

    /**
     * 是否获取到权限
     */
    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(MyApplication.get(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 权限是否已经申请过【一次】
     */
    public static boolean hasRequested(String permission) {
        // Returns true only after setRequest has recorded a denial under sp_ plus the permission
        // name.
        return (boolean) SPUtils.get(preFix + permission, false);
    }

    /**
     * 存储权限申请
     */
    public static void setRequest(String[] permissions, int[] grantResults) {
        // Takes the arrays of a permission result, and grantResults must be at least as long as
        // permissions. Grants are not recorded, and a denial flag is never cleared.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                SPUtils.put(preFix + permissions[i], true);
            }
        }
    }

    /**
     * 申请权限
     */
    public static void requestPermissions(Activity activity, String permissions[], int requestCode, String hint) {
        boolean allPermited = true;
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                allPermited = false;
            }
        }

        //如果都申请到了，则直接跳过
        if (allPermited) {
            // When every permission is already granted, no dialog is shown.
            return;
        }
        boolean neverAskAgain = false;
        for (String permission : permissions) {
            // A permission that was denied before and has no rationale to show will not be
            // prompted for again by the system, so confirming the dialog opens the app details
            // screen instead.
            if (hasRequested(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                neverAskAgain = true;
            }
        }
        final boolean openSettings = neverAskAgain;

        PermissionApplyDialog dialog = new PermissionApplyDialog(activity, hint, new SimpleCallback() {
            @Override
            public void affirm() {
                //申请权限
                if (openSettings) {
                    DeviceUtil.showInstalledAppDetails(activity, activity.getPackageName(), requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }

            // Declining does nothing, and the permissions stay missing.
            @Override
            public void deny() {

            }
        });
        dialog.show();

    }

    /**
     * 申请权限
     */
    public static void requestPermissions(Activity activity, String permissions[], int requestCode) {
        // Shows the dialog with an empty hint.
        requestPermissions(activity, permissions, requestCode, "");
    }

}
