/*
 * Shows one toggle for the random-password setting and saves every change through UserSetting.
 * AuthorityLogic.interceptVip gates each tap before the toggle may change.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.ui.view.CustomToggleButton;

public class RandomPswActivity extends BaseTopBarActivity {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_randompsw;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getTv_topCenter().setText(R.string.func_randompsw);

        final CustomToggleButton switch_randomPsw = findViewById(R.id.switch_randomPsw);
        switch_randomPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When interceptVip returns false the tap is consumed and the toggle stays as it
                // was. Otherwise the tap is passed on to the button's own click handling.
                if (!AuthorityLogic.interceptVip(RandomPswActivity.this, 3, 2))
                    return;
                switch_randomPsw.onClick(v);
            }
        });
        // The stored state is set before the change listener is attached, so loading it writes
        // nothing back.
        switch_randomPsw.setOn(UserSetting.isOpenRandomPsw(), false);
        switch_randomPsw.setOnButtonCheckChangedListener(new CustomToggleButton.OnButtonCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean toggle_on) {
               UserSetting.setOpenRandomPsw(toggle_on);
            }
        });
    }
}
