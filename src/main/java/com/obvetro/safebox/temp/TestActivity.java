/*
 * Screen that launches other activities, asks for a permission and looks at content shared to it.
 * onCreate sets the layout and registers this activity as click listener on six buttons. It then
 * runs fromShare once on the launching intent. onClick compares the view id against four buttons
 * in separate checks. onNewIntent only logs, so a share delivered to an already running instance
 * is not examined.
 */
package com.obvetro.safebox.temp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.activity.CalculatorActivity;
import com.obvetro.safebox.activity.CheckActivity;
import com.obvetro.safebox.activity.TextCodeActivity;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.utils.Slog;

public class TestActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_test);
        findViewById(R.id.bt_exitapp).setOnClickListener(this);
        findViewById(R.id.bt_incall).setOnClickListener(this);
        findViewById(R.id.bt_takePic).setOnClickListener(this);
        findViewById(R.id.bt_datamove).setOnClickListener(this);
        findViewById(R.id.bt_jisuanqi).setOnClickListener(this);
        findViewById(R.id.bt_jisuguanbi).setOnClickListener(this);

        // Runs after the listeners are attached and reads only the intent that created this
        // activity.
        fromShare();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Slog.e("TestActivity-onNewIntent");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_exitapp) {
            // Hands WRITE_EXTERNAL_STORAGE to PermissionMamager with request code 100 and the
            // message to show the user.
            PermissionMamager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100, "为了正常使用拍照功能，需要您授予照相机权限");
        }
        // The checks are independent ifs, but a view has one id, so at most one branch runs per
        // click.
        if (v.getId() == R.id.bt_incall) {
            startActivity(new Intent(this, TextCodeActivity.class));
        }
        if (v.getId() == R.id.bt_jisuanqi) {
            startActivity(new Intent(this, CalculatorActivity.class));
        }
        if (v.getId() == R.id.bt_jisuguanbi) {
            startActivity(new Intent(this, CheckActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Acts only on ACTION_SEND. With an EXTRA_STREAM it logs the URI, then opens and immediately
     * closes an input stream through the ContentResolver. That open throws when the content cannot
     * be reached, and any such exception is logged here rather than passed up.
     */
    private void fromShare() {
        Intent intent = this.getIntent();
        // getExtras is read for every launch, but the bundle is only used inside the ACTION_SEND
        // branch.
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
                    Slog.e("uri:" + uri.toString());
                    ContentResolver cr = this.getContentResolver();

                    cr.openInputStream(uri).close();
                } catch (Exception e) {
                    Slog.e(e.toString());
                }
            } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
            }
        }
    }
}
