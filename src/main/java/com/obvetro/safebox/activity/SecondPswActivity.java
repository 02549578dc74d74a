package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.ui.dialog.SecondPswDialog;

/**
 * 二级密码界面
 */
public class SecondPswActivity extends BaseTopBarActivity implements View.OnClickListener {
    public TextView settingBannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public final void initViews() {
        getTv_topCenter().setText(R.string.func_secondpsw);
        settingBannerView = (TextView) findViewById(R.id.tv_secpsw_banner_setting);
        // No second password is stored anywhere, so the banner always shows set.
        settingBannerView.setText(R.string.shezhi);
        findViewById(R.id.ctl_secpsw_banner).setOnClickListener(this);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.act_second_psw;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ctl_secpsw_banner:
                new SecondPswDialog(SecondPswActivity.this).show();
                break;
        }

    }
}
