/*
 * Entry page for data migration, with a scanning path and a QR path, both gated by a VIP check and
 * storage permission. The scanning path also needs the camera and then opens ScanActivity. The QR
 * path adds up the sizes of every file under the box directory and opens DataMoveQRActivity only
 * when the total is above zero. A camera grant arriving through either onRequestPermissionsResult
 * or onActivityResult leads to the same scanner launch.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataMoveMainActivity extends BaseTopBarActivity implements View.OnClickListener {
    private final int REQUESTCODE_PERMISSION_CAMERA = 18;
    private final int REQUESTCODE_PERMISSION_SDCARD = 19;
    /**
     * Byte total of the box directory, recalculated on each tap of the old-device option.
     */
    private long totalSize = 0;

    @Override
    public int getContentLayoutId() {
        return R.layout.act_datamovement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTv_topCenter().setText(getString(R.string.datamove));
        findViewById(R.id.tv_newDevice).setOnClickListener(this);
        findViewById(R.id.tv_oldDevice).setOnClickListener(this);
    }


    /**
     * Collects files first and then sums File.length, so directories add nothing; for example, a
     * 100-byte file and a 50-byte file in nested folders give 150.
     */
    private long getFileTotalSize() {
        List<File> allFile = new ArrayList<>();

        getAllFile(allFile, new File(Path.getBoxPath()));

        long size = 0;

        for (File file : allFile) {
            size += file.length();
        }

        return size;
    }

    // 递归所有子文件
    private void getAllFile(List<File> allFile, File parentFile) {
        // listFiles returns null when the path is not a readable directory, which ends this branch
        // with nothing added.
        File[] childFiles = parentFile.listFiles();
        if (childFiles == null) {
            return;
        }
        for (File childFile : childFiles) {
            if (childFile.isDirectory()) {
                getAllFile(allFile, childFile);
            } else {
                allFile.add(childFile);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_newDevice) {
            // 先验证Vip
            if (!AuthorityLogic.interceptVip(this, 3, 2)) {
                return;
            }

            // Storage is requested before the camera. A storage grant is not acted on in
            // onRequestPermissionsResult, so the user taps again to reach the camera request.
            if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (PermissionMamager.hasPermission(Manifest.permission.CAMERA))
                    afterCameraPermission();
                else {
                    PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUESTCODE_PERMISSION_CAMERA, getString(R.string.permissionHint_openCamera, getString(R.string.app_name)));
                }
            } else {
                PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
            }
        }
        if (view.getId() == R.id.tv_oldDevice) {
            // 先验证Vip
            if (!AuthorityLogic.interceptVip(this, 3, 2)) {
                return;
            }

            if (PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 判断是否有文件
                totalSize = getFileTotalSize();
                if (totalSize > 0) {
                    API.startActivity(this, DataMoveQRActivity.class);
                } else {
                    ToastUtils.showToast(getString(R.string.datamove_hint_nofile_service));
                }
            } else {
                PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_PERMISSION_SDCARD, getString(R.string.permissionHint_sdCard, getString(R.string.app_name)));
            }
        }
    }

    private void afterCameraPermission() {
        startActivity(new Intent(this, ScanActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flow continues only when the first entry of a camera request is granted; a denial or
        // any other request code does nothing.
        if (requestCode == REQUESTCODE_PERMISSION_CAMERA && permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 允许相机权限
            afterCameraPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles a return to this page under the camera request code, going on to the scanner if
        // the permission is now held.
        if (requestCode == REQUESTCODE_PERMISSION_CAMERA && PermissionMamager.hasPermission(Manifest.permission.CAMERA)) {
            afterCameraPermission();
        }
    }
}
