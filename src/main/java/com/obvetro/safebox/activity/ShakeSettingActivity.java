/*
 * Keeps two persisted exit options, leave by flipping the phone over or by shaking it, and lets at
 * most one of them be on. The switches are restored from SPUtils on start, and each switch's
 * check-changed listener stores the new state and turns off the other switch. A tap on either
 * switch first goes through a VIP check, and only if that passes is the tap forwarded to the
 * toggle.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.ui.view.CustomToggleButton;
import com.obvetro.safebox.utils.SPUtils;

/**
 * 晃动退出app设置
 */
public class ShakeSettingActivity extends BaseTopBarActivity implements View.OnClickListener {

    private CustomToggleButton switch_overturn;
    private CustomToggleButton switch_shake;

    @Override
    public int getContentLayoutId() {
        return R.layout.act_shakesetting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getTv_topCenter().setText(getString(R.string.shake_title));
        switch_overturn = findViewById(R.id.switch_overturn);
        switch_shake = findViewById(R.id.switch_shake);
        switch_overturn.setOnClickListener(this);
        switch_shake.setOnClickListener(this);

        // Stored states are restored without notifying the listeners; if both flags were stored as
        // true, shake wins, for example overturn=true and shake=true end as overturn off in the
        // view and false in storage.
        boolean open_overturn_exit = (boolean) SPUtils.get("open_overturn_exit", false);
        if (open_overturn_exit) {
            switch_overturn.setOn(true, false);
        }
        boolean open_shake_exit = (boolean) SPUtils.get("open_shake_exit", false);
        if (open_shake_exit) {
            switch_shake.setOn(true, false);
            if (switch_overturn.isOn()) {
                switch_overturn.setOn(false, false);
                SPUtils.put("open_overturn_exit", false);
            }
        }

        // Each listener writes its own flag and, when turning on, also switches the other option
        // off and stores false for it; for example, turning overturn on while shake is on leaves
        // overturn=true and shake=false.
        switch_overturn.setOnButtonCheckChangedListener(new CustomToggleButton.OnButtonCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean on) {
                SPUtils.put("open_overturn_exit", on);
                if (on && switch_shake.isOn()) {
                    switch_shake.setOn(false, false);
                    SPUtils.put("open_shake_exit", false);
                }
            }
        });
        switch_shake.setOnButtonCheckChangedListener(new CustomToggleButton.OnButtonCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean on) {
                SPUtils.put("open_shake_exit", on);
                if (on && switch_overturn.isOn()) {
                    switch_overturn.setOn(false, false);
                    SPUtils.put("open_overturn_exit", false);
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.switch_overturn:
            case R.id.switch_shake:
                // 权限校验通过后才切换开关
                if (AuthorityLogic.interceptVip(this, 3, 2)) {
                    CustomToggleButton cb = (CustomToggleButton) view;
                    cb.onClick(view);
                }
                break;
        }
    }
}
