/*
 * Single-method generic callback that hands one value of type T to the receiver.
 */
package com.obvetro.safebox.client;

public interface CallBack<T> {

    void action(T ob);
}
