/*
 * Shows a switch that removes the app's task from the recent-apps list or puts it back, and stores
 * the choice in UserSetting. Each tap must pass AuthorityLogic.interceptVip before the switch
 * changes. LauncherActivity reads the same setting at startup.
 */
package com.obvetro.safebox.activity;

import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.UserSetting;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.ui.view.CustomToggleButton;

import java.util.List;

public class HideWinActivity extends BaseTopBarActivity {
    @Override
    public int getContentLayoutId() {
        return R.layout.act_hindwin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getTv_topCenter().setText(R.string.func_hidewin);
        final CustomToggleButton switch_hindWin = findViewById(R.id.switch_hindWin);
        switch_hindWin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is forwarded to the switch's own onClick only when the check returns
                // true; otherwise the switch stays as it was.
                if (!AuthorityLogic.interceptVip(HideWinActivity.this, 3, 2)) {
                    return;
                }
                switch_hindWin.onClick(v);
            }
        });
        // The stored state is applied before the change listener is attached, so setting it here
        // does not trigger that listener.
        switch_hindWin.setOn(UserSetting.isOpenHindWin(), false);
        switch_hindWin.setOnButtonCheckChangedListener(new CustomToggleButton.OnButtonCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean toggle_on) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.AppTask> appTasks = am.getAppTasks();
                int size = appTasks.size();
                // Only the first app task is changed. When no task is found, neither the task nor
                // the stored setting changes.
                if (size > 0) {
                    ActivityManager.AppTask appTask = appTasks.get(0);
                    appTask.setExcludeFromRecents(toggle_on);
                    UserSetting.setOpenHindWin(toggle_on);
                }
            }
        });
    }
}
