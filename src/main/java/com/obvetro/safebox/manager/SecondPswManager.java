/*
 * Keeps a secondary password encrypted with Encoder.PASSWORD under the preference key psw_second
 * and decrypts it on every read. get creates the single shared instance under a class lock.
 * isSecondPswSet only checks that a read gives non-empty text, so a value that fails to decrypt
 * counts as unset.
 */
package com.obvetro.safebox.manager;

import android.text.TextUtils;

import com.obvetro.safebox.utils.SPUtils;

/**
 * 二级密码管理器
 */
public class SecondPswManager {

    private static SecondPswManager instance;

    private SecondPswManager() {

    }

    public static SecondPswManager get() {
        // The lock is taken on every call, not only the first.
        synchronized (SecondPswManager.class) {
            if (instance == null) {
                instance = new SecondPswManager();
            }
        }
        return instance;
    }

    /**
     * 判断是否设置了二级密码
     */
    public boolean isSecondPswSet() {
        return !TextUtils.isEmpty(getSecondPsw());
    }

    /**
     * 获取当前的二级密码
     */
    public String getSecondPsw() {
        String encodePsw = (String) SPUtils.get("psw_second", "");
        if (TextUtils.isEmpty(encodePsw)) {
            return "";
        }
        try {
            return Encoder.decrypt(encodePsw, Encoder.PASSWORD);
        } catch (Exception e) {
            e.printStackTrace();
            // A stored value that cannot be decrypted reads as "", the same as no value.
            return "";
        }
    }

    /**
     * 保存二级密码
     */
    public boolean saveSecondPsw(String psw) {
        try {
            SPUtils.put("psw_second", Encoder.encrypt(psw, Encoder.PASSWORD));
            return true;
        } catch (Exception e) {
            // When encryption throws, nothing is written and any earlier password stays.
            e.printStackTrace();
        }
        return false;
    }
}
