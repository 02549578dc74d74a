/*
 * Records files moved into the recycle bin in a table of the ex_safebox database, one row per
 * file, keyed by file name, with its ongPath and delete time. Every method opens the connection
 * from ExDBHelper on first use and keeps it in db. Whichever method is called first therefore
 * triggers table creation through ExDBHelper.onCreate. Rows are added with insert, checked with
 * exists, removed one at a time or all together, and read back as a list of RecycleBinFileBean.
 */
package com.obvetro.safebox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvetro.safebox.db.obj.RecycleBinFileBean;
import com.obvetro.safebox.utils.Slog;

import java.util.ArrayList;
import java.util.List;

/**
 * 回收站数据库操作类
 */
public class DbRecyleBinOperator
{

	/**
	 * 创建回收站数据表的sql
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS RECYCLE_BIN(fileName varchar(100) primary key,ongPath varchar(1000),deleteTime long(20))";

	/**
	 * 表名
	 */
	public static final String TABLENAME = "RECYCLE_BIN";

	// 操作数据库对象的缓存对象
	private ExDBHelper dbHelper = ExDBHelper.get();

	// 单例
	private static DbRecyleBinOperator instance;

	// 操作的数据库对象
	private SQLiteDatabase db;

	// 构造
	private DbRecyleBinOperator()
	{
	}

	// 单例
	public static DbRecyleBinOperator get()
	{
		synchronized (DbRecyleBinOperator.class)
		{
			if (instance == null)
			{
				synchronized (DbRecyleBinOperator.class)
				{
					instance = new DbRecyleBinOperator();
				}
			}
		}
		return instance;
	}

	/**
	 * RecycleBinFileBean 插入库中一条加密后的FileBean记录
	 * 
	 * @param recycleBinFileBean 回收站文件记录
	 */
	public long insert(RecycleBinFileBean recycleBinFileBean)
	{

		if (null == db)
			db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("fileName", recycleBinFileBean.fileName);
		cv.put("ongPath", recycleBinFileBean.ongPath);
		cv.put("deleteTime", recycleBinFileBean.deleteTime);
		// fileName is the primary key, so inserting a name that is already present makes
		// SQLiteDatabase.insert return -1 instead of replacing the row.
		long rowId = db.insert(TABLENAME, null, cv);
		return rowId;

	}

	/**
	 * 根据文件名删除一条记录
	 * @param fileName 文件名
	 * @return 删除的行数
	 */
	public int removeByFileName(String fileName)
	{
		if (db == null)
			db = dbHelper.getWritableDatabase();
		// Because fileName is unique, the count is 0 or 1.
		int deleted = db.delete(TABLENAME, "fileName=?", new String[] { fileName });
		return deleted;
	}

	/**
	 * 清空表数据
	 */
	public void clearAll()
	{
		if (db == null)
			db = dbHelper.getWritableDatabase();
		// A null where clause deletes every row and returns how many were removed.
		int i = db.delete(TABLENAME, null, null);
		Slog.e("clearAll返回i = " + i);
	}

	/**
	 * 查询表中是否存在有这名字的数据
	 * @param filename 文件名
	 */
	public boolean exists(String filename)
	{
		if (db == null)
			db = dbHelper.getWritableDatabase();
		/*
		 * 查找名字是否存在 true 存在 false 不存在
		 */
		Cursor cursor = db.query(TABLENAME, null, "fileName=?", new String[] { filename }, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToLast();
			// getCount gives the number of matching rows whatever the cursor position, and with
			// the unique key it is 0 or 1.
			int count = cursor.getCount();
			Slog.i("cursor.getCount() = " + count);
			cursor.close();
			return count > 0;
		}

		return false;

	}

	/**
	 * 获取全部回收站加密文件数据
	 */
	public List<RecycleBinFileBean> getAllFile()
	{
		if (db == null)
		{
			try
			{
				// Only this method guards the open: if the database cannot be opened, callers get
				// an empty list instead of an exception, and db stays null so the next call tries
				// again.
				db = dbHelper.getWritableDatabase();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return new ArrayList<RecycleBinFileBean>();
			}
		}
		List<RecycleBinFileBean> datas = new ArrayList<RecycleBinFileBean>();
		Cursor c = db.query(TABLENAME, null, null, null, null, null, null, null);
		if (c != null)
		{
			// Starting before the first row, moveToNext visits every row, and a row that fails
			// conversion is skipped rather than ending the list.
			while (c.moveToNext())
			{
				RecycleBinFileBean recycleBinFileBean = getRecycleBinFileBean(c);
				if (null != recycleBinFileBean)
					datas.add(recycleBinFileBean);
			}
			c.close();
		}

		return datas;
	}

	/**
	 * 将cursor转换为RecycleBinFileBean，失败时返回null
	 */
	private RecycleBinFileBean getRecycleBinFileBean(Cursor c)
	{
		RecycleBinFileBean recycleBinFileBean = new RecycleBinFileBean();
		try
		{
			// getColumnIndex gives -1 for a missing column, and reading at -1 throws; the catch
			// turns any such failure into null, which getAllFile drops.
			recycleBinFileBean.fileName = c.getString(c.getColumnIndex("fileName"));
			recycleBinFileBean.ongPath = c.getString(c.getColumnIndex("ongPath"));
			recycleBinFileBean.deleteTime = c.getLong(c.getColumnIndex("deleteTime"));
		}
		catch (Exception e)
		{
			Slog.e("cursor转为urlBean异常：" + e.getMessage());
			return null;
		}
		return recycleBinFileBean;
	}
}
