package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs SQL scripts of the class path.
 */
public class DbUtils
{
	/**
	 * Runs each statement of the script; a statement ends with ";" at the end of a line.
	 */
	public static void executeSqlScript(Context context, SQLiteDatabase db, String resource) throws IOException
	{
		InputStream in = DbUtils.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
		{
			throw new IOException("no script " + resource);
		}
		try
		{
			String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String statement : script.split(";\\s*(\\r?\\n|$)"))
			{
				if (statement.trim().length() > 0)
				{
					db.execSQL(statement);
				}
			}
		}
		finally
		{
			in.close();
		}
	}
}
