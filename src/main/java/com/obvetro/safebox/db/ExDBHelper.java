/*
 * Opens a second SQLite database, ex_safebox.db, in the directory given by Path.getDBPath() rather
 * than the app's default database folder. On first open it creates the recycle-bin table, and
 * DbRecyleBinOperator gets its connection from the single shared instance.
 */
package com.obvetro.safebox.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;

import java.io.File;

public class ExDBHelper extends SQLiteOpenHelper
{
	private static ExDBHelper instance;
	private static final int VERSION = 1;

	private ExDBHelper()
	{
		// Given an absolute path as the name, SQLiteOpenHelper opens the file at that location;
		// getDBDir must be static because it runs before this object exists.
		super(MyApplication.get(), getDBDir() + "/ex_safebox.db", null, VERSION);
	}

	public static ExDBHelper get()
	{
		synchronized (ExDBHelper.class)
		{
			if (instance == null)
			{
				synchronized (ExDBHelper.class)
				{
					instance = new ExDBHelper();
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DbRecyleBinOperator.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	/**
	 * 获取db存储的目录，不存在时先初始化路径
	 */
	public static String getDBDir()
	{
		// If the directory is missing, it calls Path.initPath() and then asks Path.getDBPath()
		// again, returning that second value.
		File file = new File(Path.getDBPath());
		if (!file.exists())
		{
			Path.initPath();
		}
		return Path.getDBPath();
	}

}
