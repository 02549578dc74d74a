/*
 * Keeps the safe browser's URL history in the SAFE_URL table of DBHelper's database. It adds a
 * visit, deletes by URL, lists every entry and tests whether a URL is present. Each method opens
 * the shared connection from DBHelper on first use and keeps it in db. _url has no unique
 * constraint, so the same address can be stored many times.
 */
package com.obvetro.safebox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvetro.safebox.obj.UrlBean;
import com.obvetro.safebox.utils.Slog;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全浏览器历史搜索
 */
public class DbUrlOperator
{

	/**
	 * 创建url记录数据表的sql
	 */
	public static final String CREATE_TABLE_URL = "CREATE TABLE IF NOT EXISTS SAFE_URL(_id integer primary key autoincrement,_url varchar(1000),_title varchar(100),_from varchar(100),_createTime long(20))";

	/**
	 * 表名
	 */
	private static final String TABLENAME = "SAFE_URL";

	// 操作数据库对象的缓存对象
	private DBHelper dbHelper = DBHelper.get();

	// 单例
	private static DbUrlOperator instance;

	// 操作的数据库对象
	private SQLiteDatabase db;

	// 构造
	private DbUrlOperator()
	{
	}

	// 单例
	public static DbUrlOperator get()
	{
		synchronized (DbUrlOperator.class)
		{
			if (instance == null)
			{
				synchronized (DbUrlOperator.class)
				{
					instance = new DbUrlOperator();
				}
			}
		}
		return instance;
	}

	/**
	 * 插入一条url记录
	 * 
	 * @param urlBean url记录
	 * @return 新行的rowId
	 */
	public long insertUrl(UrlBean urlBean)
	{
		if (null == db)
			db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("_url", urlBean.url);
		cv.put("_title", urlBean.title);
		cv.put("_from", urlBean.from);
		cv.put("_createTime", urlBean.createTime);
		// Returns the new _id, or -1 if the insert fails.
		long rowId = db.insert(TABLENAME, null, cv);
		return rowId;
	}

	/**
	 * 删除一条url记录
	 * @param url 要删除的url
	 * @return 删除的行数
	 */
	public int deleteUrl(String url)
	{
		if (null == db)
			db = dbHelper.getWritableDatabase();
		// Removes every row holding exactly this URL and returns how many there were, 0 if none.
		return db.delete(TABLENAME, "_url=?", new String[] { url });
	}

	/**
	 * 查询所有url
	 */
	public List<UrlBean> queryAllUrl()
	{
		if (null == db)
			db = dbHelper.getWritableDatabase();

		List<UrlBean> datas = new ArrayList<UrlBean>();
		// There is no ORDER BY, so entries come back in whatever order SQLite returns them, not
		// sorted by _createTime.
		Cursor c = db.query(TABLENAME, null, null, null, null, null, null, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				UrlBean urlBean = getUrlBeanByCursor(c);
				if (null != urlBean)
					datas.add(urlBean);
			}
			c.close();
		}

		return datas;
	}

	/**
	 * 查询指定url是否存在
	 * @param url 要查询的url
	 * @return true 存在 false 不存在
	 */
	public boolean queryByUrl(String url)
	{
		if (null == db)
			db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query(TABLENAME, null, "_url=?", new String[] { url }, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToLast();
			// Counts every stored copy of the URL, so true means at least one exists.
			int count = cursor.getCount();
			Slog.i("cursor.getCount() = " + count);
			cursor.close();
			return count > 0;
		}

		return false;
	}

	/**
	 * 将cursor转换为UrlBean，失败时返回null
	 */
	private UrlBean getUrlBeanByCursor(Cursor c)
	{
		UrlBean urlBean = new UrlBean();
		try
		{
			// _id is not copied into the bean; a missing column makes a read throw, and the catch
			// returns null so that queryAllUrl skips the row.
			urlBean.url = c.getString(c.getColumnIndex("_url"));
			urlBean.title = c.getString(c.getColumnIndex("_title"));
			urlBean.from = c.getString(c.getColumnIndex("_from"));
			urlBean.createTime = c.getLong(c.getColumnIndex("_createTime"));
		}
		catch (Exception e)
		{
			Slog.e("cursor转为urlBean异常：" + e.getMessage());
			return null;
		}
		return urlBean;
	}
}
