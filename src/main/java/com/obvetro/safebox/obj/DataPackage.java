/*
 * Describes one message of a file-exchange exchange: an intent code, a length and a path. The
 * constants 16 to 23 pair each request (total count, file info, file) with its response, and add
 * codes for finished sending and for an error. The one-argument constructor leaves lenth at 0 and
 * path null. The setters can change any field later, and toString renders all three fields.
 */
package com.obvetro.safebox.obj;

public class DataPackage {

    public static final int INTENT_REQ_TOTAL = 16;//获取文件总个数
    public static final int INTENT_RES_TOTAL = 17;//返回文件总个数

    public static final int INTENT_REQ_FILE_INFO = 18;//获取文件信息
    public static final int INTENT_RES_FILE_INFO = 19;//返回文件信息

    public static final int INTENT_REQ_FILE = 20;//获取文件
    public static final int INTENT_RES_FILE = 21;//返回文件
    public static final int INTENT_RES_FINISH = 22;//数据发送完毕
    public static final int INTENT_RES_ERROR = 23;//返回错误
    private int intent;
    private long lenth;
    private String path;

    public DataPackage() {
    }

    public DataPackage(int intent) {
        this.intent = intent;
    }

    public DataPackage(int intent, long lenth, String path) {
        this.intent = intent;
        this.lenth = lenth;
        this.path = path;
    }

    public int getIntent() {
        return intent;
    }

    public void setIntent(int intent) {
        this.intent = intent;
    }

    public long getLenth() {
        return lenth;
    }

    public void setLenth(long lenth) {
        this.lenth = lenth;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "DataPackage{" +
                "intent=" + intent +
                ", lenth=" + lenth +
                ", path='" + path + '\'' +
                '}';
    }
}
