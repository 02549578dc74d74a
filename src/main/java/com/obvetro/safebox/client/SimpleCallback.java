/*
 * Two-outcome callback: affirm for a positive answer, deny for a negative one.
 */
package com.obvetro.safebox.client;

public interface SimpleCallback {
    void affirm();
    void deny();
}
