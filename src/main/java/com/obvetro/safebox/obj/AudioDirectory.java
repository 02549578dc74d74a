package com.obvetro.safebox.obj;

import java.util.ArrayList;

/**
 * One folder of media items in a picker. The "all" entry has no path and holds every item.
 */
public class AudioDirectory {
    public String name;
    public String path;
    public ArrayList<AudioInfo> items = new ArrayList<>();
    public boolean isAll;
}
