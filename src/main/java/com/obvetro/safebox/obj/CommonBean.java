/*
 * Plain holder of a picture resource id, a text and an int type, all public and set by the one
 * constructor.
 */
package com.obvetro.safebox.obj;

public class CommonBean {
    public int picRes;
    public String text;
    public int type;

    public CommonBean(int picRes, String text, int type) {
        this.picRes = picRes;
        this.text = text;
        this.type = type;
    }
}
