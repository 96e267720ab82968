/*
 * Opens the search database file and builds its schema by running a bundled SQL script through
 * DbUtils. When the version passed to the super constructor rises above the stored one, onUpgrade
 * drops the listed triggers, views and tables, then reruns the script, so the data in those tables
 * is lost.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class SearchDatabaseOpenHelper extends SQLiteOpenHelper
{
	private Context _context;

	public SearchDatabaseOpenHelper(Context context)
	{
		super(context, "Dictionnary.db", null, 38);
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		executeDDL(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		dropIfExists(db);
		onCreate(db);
	}

	private void dropIfExists(SQLiteDatabase db)
	{
		db.execSQL("DROP TRIGGER IF EXISTS Page_DELETE");
		db.execSQL("DROP TRIGGER IF EXISTS FTSData_INSERT");
		db.execSQL("DROP TRIGGER IF EXISTS FTSData_DELETE");
		db.execSQL("DROP VIEW IF EXISTS FTSData");
		db.execSQL("DROP VIEW IF EXISTS FTSDataView");
		db.execSQL("DROP TABLE IF EXISTS FTSData");
		db.execSQL("DROP TABLE IF EXISTS PageContent");
		db.execSQL("DROP TABLE IF EXISTS Page");
		db.execSQL("DROP TABLE IF EXISTS Layout");
	}

	private void executeDDL(SQLiteDatabase db)
	{
		try
		{
			// A failure to read the script is printed and swallowed, so onCreate still returns
			// normally.
			DbUtils.executeSqlScript(_context, db, "com/ralvavan/dp/reader/engine/search/documentDB.sql");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
