package com.obvetro.safebox.obj;

import java.io.Serializable;

/**
 * One media item read from the system's MediaStore by the pickers. The pickers hand their
 * selection back to the vault screens as a list of these under "extra_data".
 */
public class AudioInfo implements Serializable, Comparable<AudioInfo> {
    private String id;
    private String path;
    private String thumb;
    private String size;
    private String mimeType;
    private int width;
    private int height;
    private long modifyTime;
    private int albumId;
    private String durationText;

    public AudioInfo(String id, String path, String thumb, String size, String mimeType, int width, int height, long modifyTime) {
        this.id = id;
        this.path = path;
        this.thumb = thumb;
        this.size = size;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.modifyTime = modifyTime;
    }

    public String getPath() {
        return path;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    /**
     * Two items are the same file when their paths are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AudioInfo && path != null && path.equalsIgnoreCase(((AudioInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.toLowerCase().hashCode();
    }

    /**
     * Newest modified first.
     */
    @Override
    public int compareTo(AudioInfo o) {
        return Long.compare(o.modifyTime, modifyTime);
    }
}
