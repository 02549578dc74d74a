/*
 * Public holder of a file's name, suffix, full path, MIME type and creation time. Nothing is set
 * on construction, and toString prints every field, nulls included.
 */
package com.obvetro.safebox.obj;

public class FileInfo {
    /**
     * 文件名
     */
    public String fileName;
    /**
     * 后缀名
     */
    public String postFix;
    /**
     * 文件路径
     */
    public String fileFullName;
    /**
     * 文件类型
     */
    public String mineType;

    public long createTime;

    @Override
    public String toString() {
        return "FileInfo{" +
                "fileName='" + fileName + '\'' +
                ", postFix='" + postFix + '\'' +
                ", fileFullName='" + fileFullName + '\'' +
                ", mineType='" + mineType + '\'' +
                ", createTime=" + createTime +
                '}';
    }
}
