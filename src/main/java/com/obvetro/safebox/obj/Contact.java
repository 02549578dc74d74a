/*
 * Public name and number; Serializable, so a Contact can travel in an Intent extra.
 */
package com.obvetro.safebox.obj;

import java.io.Serializable;

/**
 * 模拟来电的联系人
 */
public class Contact implements Serializable {
    public String name;
    public String number;
}
