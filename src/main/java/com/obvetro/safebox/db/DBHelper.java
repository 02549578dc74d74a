/*
 * Opens the app's main SQLite file, safebox.db, through one helper shared by the whole process and
 * built on the first get(). The first open creates the URL-history and country-code tables and
 * fills the country table. The operators for those two tables get their connections from this
 * helper.
 */
package com.obvetro.safebox.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvetro.safebox.client.MyApplication;

public class DBHelper extends SQLiteOpenHelper
{
	private static DBHelper instance;
	private static final int VERSION = 1;

	private DBHelper()
	{
		super(MyApplication.get(), "safebox.db", null, VERSION);
	}

	public static DBHelper get()
	{
		synchronized (DBHelper.class)
		{
			if (instance == null)
			{
				synchronized (DBHelper.class)
				{
					instance = new DBHelper();
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DbUrlOperator.CREATE_TABLE_URL);
		db.execSQL(DbCountryCodeOperator.CREATE_TABLE);
		// Seeding must follow the CREATE TABLE above, since it inserts into that table.
		DbCountryCodeOperator.initCountrycodeData(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

}
