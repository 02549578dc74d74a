package com.obvetro.safebox.manager;

import android.graphics.Color;

import com.obvetro.safebox.utils.SPUtils;

public class ThemeColorManager {
    public static int themeColor = -1;
    public static void setThemeColor(int color){
        themeColor = color;
        SPUtils.put("theme_color",color);
    }
    public static int getThemeColor(){
        if(themeColor==-1){
            themeColor = (int) SPUtils.get("theme_color",-1);
            if(themeColor==-1) themeColor = Color.BLACK;
        }
        return themeColor;
    }
    public static boolean isLightColor(int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5;
    }
}
