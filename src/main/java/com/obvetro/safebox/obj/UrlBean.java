package com.obvetro.safebox.obj;

/**
 * Holds a title, url, source and creation time, defaulting to empty strings and 0.
 */
public class UrlBean {
    public String title = "";
    public String url = "";
    public String from = "";
    public long createTime = 0;
}
