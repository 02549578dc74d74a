/*
 * Keeps the theme color in a static field backed by shared preferences, and judges whether a color
 * counts as light.
 */
package com.obvetro.safebox.manager;

import android.graphics.Color;

import com.obvetro.safebox.client.C;
import com.obvetro.safebox.utils.SPUtils;

public class ThemeColorManager {
    public static Integer themeColor;
    public static void setThemeColor(int color){
        themeColor = color;
        SPUtils.put(C.SP.THEME_COLOR,color);
    }
    public static int getThemeColor(){
        // Unset is null, as white's value is -1.
        if(themeColor==null){
            themeColor = (int) SPUtils.get(C.SP.THEME_COLOR,Color.BLACK);
        }
        return themeColor;
    }
    /**
     * Light means the weighted luminance exceeds half of 255, e.g. white gives 1-255/255=0 < 0.5
     * (true) and black gives 1 (false).
     */
    public static boolean isLightColor(int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5;
    }
}
