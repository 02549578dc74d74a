/*
 * Stores and reads the unlock password, in text or pattern form, and the security question through
 * SPUtils preferences. Passwords are kept encrypted with Encoder under the fixed key PASSWORD,
 * while the question and answer are kept as plain strings. isSettedPsw counts a password as set
 * only when a question and answer exist and the password of the current type decrypts to a
 * non-empty value.
 */
package com.obvetro.safebox.manager;

import android.text.TextUtils;

import com.obvetro.safebox.client.C;
import com.obvetro.safebox.utils.SPUtils;

/**
 * 密码管理器
 */
public class PasswordManager {

    private static PasswordManager instance;

    private PasswordManager() {

    }

    public static PasswordManager get() {
        // Creation happens under the class lock, so concurrent first calls still produce one
        // instance.
        synchronized (PasswordManager.class) {
            if (instance == null) {
                instance = new PasswordManager();
            }
        }
        return instance;
    }

    /**
     * 类型【0：数字密码】
     */
    public static final int TYPE_TEXT = 0;

    /**
     * 类型【1：图案密码】
     */
    public static final int TYPE_DESIGN = 1;

    /**
     * 判断是否设置了密码
     */
    public boolean isSettedPsw() {
        if (!isSettedQuestion()) {
            return false;
        }
        if (getCurrentPswType() == TYPE_TEXT) {
            if (!TextUtils.isEmpty(getTextPsw())) {
                return true;
            }
        }
        if (getCurrentPswType() == TYPE_DESIGN) {
            if (!TextUtils.isEmpty(getDesignPsw())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前密码类型
     */
    public int getCurrentPswType() {
        // Defaults to 0, which is TYPE_TEXT, when no type has been saved.
        int type = (int) SPUtils.get(C.SP.PSW_TYPE, 0);
        return type;
    }

    /**
     * 获取当前的数字密码
     */
    public String getTextPsw() {
        String encodePsw = (String) SPUtils.get(C.SP.PSW_TEXT, "");

        if (TextUtils.isEmpty(encodePsw)) {
            return "";
        }
        try {
            // Any decryption failure returns an empty string, which isSettedPsw treats as no
            // password.
            String psw = Encoder.decrypt(encodePsw, Encoder.PASSWORD);
            return psw;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取当前的图案密码
     */
    public String getDesignPsw() {
        String encodePsw = (String) SPUtils.get(C.SP.PSW_DESIGN, "");
        if (TextUtils.isEmpty(encodePsw)) {
            return "";
        }
        try {
            String psw = Encoder.decrypt(encodePsw, Encoder.PASSWORD);
            return psw;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 保存当前的文本密码
     */
    public boolean saveTextPsw(String psw) {
        try {
            String encodePsw = Encoder.encrypt(psw, Encoder.PASSWORD);
            SPUtils.put(C.SP.PSW_TEXT, encodePsw);
            // Saving also switches the current type. The password of the other type stays stored,
            // but isSettedPsw ignores it.
            SPUtils.put(C.SP.PSW_TYPE, PasswordManager.TYPE_TEXT);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存图案密码
     */
    public boolean saveDesignPsw(String psw) {
        try {
            String encodePsw = Encoder.encrypt(psw, Encoder.PASSWORD);
            SPUtils.put(C.SP.PSW_DESIGN, encodePsw);
            SPUtils.put(C.SP.PSW_TYPE, PasswordManager.TYPE_DESIGN);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取密码提示问题
     */
    public String getPswQuestion() {
        return (String) SPUtils.get(C.SP.PSW_QUESTION, "");
    }

    /**
     * 获取问题答案
     */
    public String getPswAnwser() {
        return (String) SPUtils.get(C.SP.PSW_ANWSER, "");
    }

    /**
     * 保存答案
     */
    public void savePswQuestion(String question, String anwser) {
        // Question and answer are written in plain text, unlike the passwords.
        SPUtils.put(C.SP.PSW_QUESTION, question);
        SPUtils.put(C.SP.PSW_ANWSER, anwser);
    }

    /**
     * 判断是否设置了安全问题
     */
    public boolean isSettedQuestion() {
        if (!TextUtils.isEmpty(getPswQuestion()) && !TextUtils.isEmpty(getPswAnwser())) {
            return true;
        }
        return false;
    }

}
