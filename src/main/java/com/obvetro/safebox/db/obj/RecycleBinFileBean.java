package com.obvetro.safebox.db.obj;

/**
 * Plain holder for one recycle-bin entry; all fields are public and set directly.
 */
public class RecycleBinFileBean {
	public String fileName;//文件名
	public String ongPath;//原路径
	public long deleteTime;//删除时间
}
