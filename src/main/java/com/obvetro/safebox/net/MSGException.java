/*
 * A checked exception whose message Net.getReason hands straight to the user.
 */
package com.obvetro.safebox.net;

/**
 * 请求失败，message 为给用户看的原因
 */
public class MSGException extends Exception {

    public MSGException(String msg) {
        super(msg);
    }
}
