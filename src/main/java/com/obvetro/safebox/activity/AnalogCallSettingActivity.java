/*
 * A top-bar screen whose single entry, the banner-setting text view, opens
 * AnalogCallCreateActivity. No other view gets this listener.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.utils.API;

public class AnalogCallSettingActivity extends BaseTopBarActivity implements View.OnClickListener {
    @Override
    public int getContentLayoutId() {
        return R.layout.act_callsetting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // Uses the same analog-call title string as the create screen.
        getTv_topCenter().setText(R.string.func_analogcall);
        TextView tv_analogcall_banner_setting = findViewById(R.id.tv_analogcall_banner_setting);
        tv_analogcall_banner_setting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_analogcall_banner_setting) {
            API.startActivity(this, AnalogCallCreateActivity.class);
        }
    }
}
