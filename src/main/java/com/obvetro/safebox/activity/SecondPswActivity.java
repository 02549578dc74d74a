package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import b.e.a.b.TitleBarActivity;
import b.e.a.d.Callback;
import b.e.a.h.SecondPswManager;
import b.e.a.k.b.SetPswDialog;
import b.e.a.k.b.VerifyPswDialog;

import com.obvetro.safebox.R;

/**
 * 二级密码界面
 */
public class SecondPswActivity extends TitleBarActivity implements View.OnClickListener {
    public TextView settingBannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public final void initViews() {
        getTitleTextView().setText(R.string.func_secondpsw);
        settingBannerView = (TextView) findViewById(R.id.tv_secpsw_banner_setting);
        // The banner shows modify or set, depending on whether a second password exists when the
        // screen opens.
        if (SecondPswManager.getInstance().isSecondPswSet()) {
            settingBannerView.setText(R.string.xiugai);
        } else {
            settingBannerView.setText(R.string.shezhi);
        }
        findViewById(R.id.ctl_secpsw_banner).setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_second_psw;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ctl_secpsw_banner:
                if (SecondPswManager.getInstance().isSecondPswSet()) {
                    // Changing an existing password requires verifying the current one first.
                    // SetPswDialog opens only from the verify callback.
                    new VerifyPswDialog(SecondPswActivity.this, getString(R.string.secndPsw_check_hint), new Callback<String>() {
                        @Override
                        public void onResult(String s) {
                            new SetPswDialog(SecondPswActivity.this, new Callback<String>() {
                                // The banner already shows the modify label, so nothing changes
                                // here.
                                @Override
                                public void onResult(String psw) {
                                }
                            }).show();
                        }
                    }).show();
                } else {
                    new SetPswDialog(SecondPswActivity.this, new Callback<String>() {
                        @Override
                        public void onResult(String psw) {
                            // After the first setup, the banner switches to the modify label.
                            settingBannerView.setText(R.string.xiugai);
                        }
                    }).show();
                }
                break;
        }

    }
}
