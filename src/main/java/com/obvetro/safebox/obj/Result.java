/*
 * Immutable status pair: the constructor sets code and message and only getters follow, so a
 * Result never changes once made.
 */
package com.obvetro.safebox.obj;

/**
 * 操作结果，code 为 0 表示成功
 */
public class Result {
    private int code;
    private String msg;

    public Result(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
