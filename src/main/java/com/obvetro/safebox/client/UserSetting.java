/*
 * Reads and writes user switches through SPUtils under keys from C.SP. The boolean getters return
 * false when a key was never stored.
 */
package com.obvetro.safebox.client;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.obvetro.safebox.utils.SPUtils;

public class UserSetting {

    public static void setOpenAlarm(boolean isopen) {
        SPUtils.put(C.SP.OPEN_ALARM, isopen);
    }

    public static boolean isOpenAlarm() {
        return (boolean) SPUtils.get(C.SP.OPEN_ALARM, false);
    }

    /**
     * 通过隐藏掉应用原有入口，把隐私入口设为应用入口
     */
    public static boolean isOpenCalculator() {
        // Until the privacy agreement has been accepted, this always reports false.
        if (!((boolean) SPUtils.get(C.SP.AGREEMENT_PRIVACY, false))) {
            return false;
        }
        // The answer comes from the enabled state of the LauncherActivity component. The default
        // or enabled state means the original entry is in use, and the disabled state means it is
        // not.
        int state = MyApplication.get().getPackageManager().getComponentEnabledSetting(new ComponentName(MyApplication.get(), MyApplication.get().getPackageName() + ".activity.LauncherActivity"));
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return false;
        } else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return true;
        }else {
            // Any other state, such as disabled by the user, falls back to the stored icon
            // position with a default of 0. The result is true unless that stored value is -1.
            int positionAppicon = (Integer) SPUtils.get(C.SP.POSITION_APPICON, 0);
            // -1表示原有入口
            return positionAppicon != -1;
        }
    }

    public static void setOpenHindWin(boolean isopen) {
        SPUtils.put(C.SP.OPEN_HINDWIN, isopen);
    }

    public static boolean isOpenHindWin() {
        return (boolean) SPUtils.get(C.SP.OPEN_HINDWIN, false);
    }

    /**
     * 设置是否开启随机密码
     */
    public static void setOpenRandomPsw(boolean isopen) {
        SPUtils.put(C.SP.OPEN_RANDOMPSW, isopen);
    }

    /**
     * 是否开启随机密码
     */
    public static boolean isOpenRandomPsw() {
        return (boolean) SPUtils.get(C.SP.OPEN_RANDOMPSW, false);
    }
}
