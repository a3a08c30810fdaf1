/*
 * Creates the local SQLite database that holds a single QUESTION table, where each row is one exam
 * question with its text, options, correct and user answers, status and paper id.
 */
package com.mivavex.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	/** 版本号 */
	private static final int VERSION = 1;
	/** 数据库名 */
	private static final String DBNAME = "ck";

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuffer sb = new StringBuffer();
		// _idd is the auto-incremented row key, and QUESTIONID has no unique constraint, so the
		// same question id may be stored in several rows, for example under different PAPER_ID
		// values.
		sb.append("create table if not exists QUESTION(_idd INTEGER primary key AUTOINCREMENT,");
		sb.append("QUESTIONID INTEGER(8),SUBJECT TEXT,TITLE_ANALYSIS BLOB_TEXT,");
		sb.append("TRUE_DESCRIPTION TEXT,TOPIC_ID INTEGER(8),TOPIC_CONTEN BLOB_TEXT,");
		sb.append("QUESTYPE INTEGER(2),QUESTION_STATUS INTEGER(1),");
		sb.append("USER_ANSWER VARCHAR(5),USER_ISTURE INTEGER(1),");
		sb.append("QUESTION_OPTION BLOB_TEXT,QUESTION_DAAN VARCHAR(5),");
		sb.append("INDEX_NUM INTEGER(4),PAPER_ID INTEGER)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Because the statement uses create table if not exists, calling it here leaves an
		// existing QUESTION table and its columns as they are.
		onCreate(db);
	}

}
