/*
 * Pairs a File with an int type code; both start unset.
 */
package com.obvetro.safebox.obj;

import java.io.File;

public class FileItemBean {
    public int type;
    public File file;
}
