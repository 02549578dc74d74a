package com.obvetro.safebox.logic;

import com.obvetro.safebox.activity.AlarmActivity;
import com.obvetro.safebox.activity.AnalogCallSettingActivity;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.activity.ChangeIconActivity;
import com.obvetro.safebox.activity.DataMoveMainActivity;
import com.obvetro.safebox.activity.HideWinActivity;
import com.obvetro.safebox.activity.RandomPswActivity;
import com.obvetro.safebox.activity.SecondPswActivity;
import com.obvetro.safebox.activity.ShakeSettingActivity;
import com.obvetro.safebox.utils.API;

/**
 * Maps function type codes from the member grid to the screens they open.
 */
public class Func {
    /**
     * 点击执行对应功能
     *
     * @param type 功能类型
     */
    public static void excute(BaseActivity activity, int type) {//点击执行对应功能
        // Only types 1, 2, 4, 5, 6, 9, 16 and 17 open a screen. Any other code falls to default, and
        // the tap does nothing.
        switch (type) {
            case 1:
                API.startActivity(activity, ShakeSettingActivity.class);
                break;
            case 2:
                API.startActivity(activity, ChangeIconActivity.class);
                break;
            case 4:
                API.startActivity(activity, DataMoveMainActivity.class);//功能：数据恢复和备份
                break;
            case 5:
                API.startActivity(activity, AlarmActivity.class);
                break;
            case 6:
                API.startActivity(activity, SecondPswActivity.class);
                break;
            case 9:
                API.startActivity(activity, HideWinActivity.class);
                break;
            case 16:
                API.startActivity(activity, AnalogCallSettingActivity.class);
                break;
            case 17:
                API.startActivity(activity, RandomPswActivity.class);
                break;
            default:
                break;
        }
    }
}
