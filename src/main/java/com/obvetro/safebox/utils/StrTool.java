/*
 * Static string helpers for digits and durations.
 */
package com.obvetro.safebox.utils;

public class StrTool {

    /**
     * 去掉非数字字符，"59 S" -> "59"
     */
    public static String removeNonNum(String str) {
        return str.replaceAll("[^0-9]", "");
    }

    /**
     * 时长（秒）转为显示文本：62 -> "01:02"，满一小时带小时 3723 -> "1:02:03"
     */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            // Hours are unpadded, minutes and seconds two digits: 7200 gives "2:00:00"; below an
            // hour, 3599 gives "59:59".
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
