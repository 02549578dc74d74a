package com.obvetro.safebox.utils;

public class StrTool {

    /**
     * 去掉非数字字符，"59 S" -> "59"
     */
    public static String removeNonNum(String str) {
        return str.replaceAll("[^0-9]", "");
    }
}
