/*
 * Turns a feature-type code into a screen and starts it through API.startActivity, with the given
 * activity as context. The grid adapter in UserFragment passes each tapped cell's type here, so
 * this switch decides what every grid cell opens.
 */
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
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.utils.API;

/**
 * Holds no state; its single static method is called directly, with no instance needed.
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
            // Cases match C.FUNC_TYPE constants and each one breaks, so one tap opens at most one
            // screen. A new feature needs both a constant and a case here.
            case C.FUNC_TYPE.SHAKEEXIT:
                API.startActivity(activity, ShakeSettingActivity.class);
                break;
            case C.FUNC_TYPE.CHANGEICON:
                API.startActivity(activity, ChangeIconActivity.class);
                break;
            case C.FUNC_TYPE.DATAMOVING:
                API.startActivity(activity, DataMoveMainActivity.class);//功能：数据恢复和备份
                break;
            case C.FUNC_TYPE.ALARM:
                API.startActivity(activity, AlarmActivity.class);
                break;
            case C.FUNC_TYPE.SECONDPSW:
                API.startActivity(activity, SecondPswActivity.class);
                break;
            case C.FUNC_TYPE.HIDEWIN:
                API.startActivity(activity, HideWinActivity.class);
                break;
            case C.FUNC_TYPE.ANALOGCALL:
                API.startActivity(activity, AnalogCallSettingActivity.class);
                break;
            case C.FUNC_TYPE.RANDOMPSW:
                API.startActivity(activity, RandomPswActivity.class);
                break;
            default:
                break;
        }
    }
}
