/*
 * Opens gamesdk.db at the version the caller passes and creates three tables: login accounts,
 * login accounts per package, and a tagent table holding package name, install code and agent.
 * Each table has an autoincrement id.
 */
package com.game.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.game.sdk.db.impl.UserLoginAndPackagedao;
import com.game.sdk.db.impl.UserLoginInfodao;

/**
 * 帐号库：登录帐号、按包名保存的帐号、广告信息(安装码、代理商)
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String DBNAME = "gamesdk.db";

	public DBHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DBNAME, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + UserLoginInfodao.TABLENAME
				+ "(id integer primary key autoincrement," + UserLoginInfodao.USERNAME + " text,"
				+ UserLoginInfodao.PASSWORD + " text)");
		db.execSQL("create table if not exists " + UserLoginAndPackagedao.TABLENAME
				+ "(id integer primary key autoincrement," + UserLoginAndPackagedao.USERNAME + " text,"
				+ UserLoginAndPackagedao.PASSWORD + " text," + UserLoginAndPackagedao.PACKAGE + " text)");
		db.execSQL("create table if not exists tagent"
				+ "(id integer primary key autoincrement,packageName text,installCode text,agent text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every statement is create-if-not-exists, so an upgrade only adds missing tables and
		// leaves existing rows and columns unchanged.
		onCreate(db);
	}
}
