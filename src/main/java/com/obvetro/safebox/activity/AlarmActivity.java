/*
 * Settings screen for the alarm feature: a toggle stores the on/off choice through UserSetting,
 * and a row opens AlarmRecordActivity. A tap on the toggle must pass a VIP check and a
 * camera-permission check before the toggle may flip. If the permission has to be requested, the
 * result callback replays the tap once it is granted.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.ui.view.CustomToggleButton;
import com.obvetro.safebox.utils.API;

/**
 * 设置--警报
 */
public class AlarmActivity extends BaseTopBarActivity implements View.OnClickListener {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_alarm;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
    private CustomToggleButton switch_opneAlarm;

    private void initView(){
        getTv_topCenter().setText(R.string.fun_alarm);
        switch_opneAlarm = findViewById(R.id.switch_opneAlarm);
        switch_opneAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener set here intercepts taps, so the toggle's own onClick runs only
                // after both checks pass. A failed VIP check ends the tap with nothing changed.
                if (!AuthorityLogic.interceptVip(AlarmActivity.this, 3, 2))
                    return;

                if (PermissionMamager.hasPermission(Manifest.permission.CAMERA)) {
                    switch_opneAlarm.onClick(v);
                } else {
                    PermissionMamager.requestPermissions(AlarmActivity.this, new String[]{Manifest.permission.CAMERA},
                            REQ_APPLY_CAMERA, getString(R.string.alarm_apply_permission_camera));
                }
            }
        });
        // Shows the stored setting on open. The check-change listener is attached after this line,
        // so this initial state is not written back.
        switch_opneAlarm.setOn(UserSetting.isOpenAlarm(), false);
        switch_opneAlarm.setOnButtonCheckChangedListener(new CustomToggleButton.OnButtonCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean isOn) {
                // Saving happens here, in the check-change callback, not in the click handler.
                UserSetting.setOpenAlarm(isOn);
            }
        });
        findViewById(R.id.ctl_alarmRecord).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ctl_alarmRecord:
                API.startActivity(this,AlarmRecordActivity.class);
                break;
        }
    }

    private final int REQ_APPLY_CAMERA = 0x101;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission state is read again instead of inspecting grantResults; when it is granted,
        // the pending tap is replayed on the toggle so the user need not tap again.
        if(requestCode == REQ_APPLY_CAMERA) {
            if(PermissionMamager.hasPermission(Manifest.permission.CAMERA)) {
                switch_opneAlarm.onClick(switch_opneAlarm);
            }
        }
    }
}
