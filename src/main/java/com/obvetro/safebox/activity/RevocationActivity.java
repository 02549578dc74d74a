/*
 * Shows a permission-revocation hint that names the app. From btn_go it opens the system details
 * screen for this package through DeviceUtil.showInstalledAppDetails.
 */
package com.obvetro.safebox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;

/**
 * 撤销权限界面
 */
public class RevocationActivity extends BaseTopBarActivity implements View.OnClickListener {

    public static void start(Activity activity) {
        API.startActivity(activity, RevocationActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public final void initViews() {
        getTv_topCenter().setText(R.string.setup_permission);
        TextView tipView = findViewById(R.id.tv_hint);
        String appName = getString(R.string.app_name);
        // The revocation_hint string is formatted with the app name as its argument.
        tipView.setText(getString(R.string.revocation_hint, appName));
        findViewById(R.id.btn_go).setOnClickListener(RevocationActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go:
                // setNotLock is called before leaving for the settings screen, the same call
                // SimpleWebviewActivity.start makes before starting its page.
                MyApplication.get().setNotLock();
                DeviceUtil.showInstalledAppDetails(RevocationActivity.this, getPackageName(), -1);
                break;
        }
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.act_revocation;
    }
}
