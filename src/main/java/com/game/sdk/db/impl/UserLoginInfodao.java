/*
 * Stores login accounts in the userlogin table, passing both username and password through Des3
 * before writing and decoding them on read. One shared instance, created by the first getInstance
 * call, holds a DBHelper opened at version 2. Each method opens the database and closes it when
 * done.
 */
package com.game.sdk.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.game.sdk.db.DBHelper;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.Des3;

/**
 * 保存和读取加密后的登录帐号
 */
public class UserLoginInfodao {
	private DBHelper dbHelper;

	public static final String TABLENAME = "userlogin";

	public static final String USERNAME = "username";

	public static final String PASSWORD = "password";

	private UserLoginInfodao(Context context) {
		// Version 2; DBHelper's onUpgrade only creates missing tables.
		dbHelper = new DBHelper(context, null, 2);
	}

	private static UserLoginInfodao userlogininfodao = null;
	/**
	 * The context from the first call is the one the database helper keeps; contexts passed later
	 * are ignored.
	 */
	public synchronized static UserLoginInfodao getInstance(Context context) {
		if (userlogininfodao == null) {
			userlogininfodao = new UserLoginInfodao(context);
		}
		return userlogininfodao;
	}

	public void saveUserLoginInfo(String username, String password) {
		try {
			SQLiteDatabase sql = dbHelper.getWritableDatabase();
			// The username is matched in its encoded form, since only encoded names are stored.
			String name = Des3.encode(username);
			if (sql.isOpen()) {
				// 同一帐号只保留一条记录，最后保存的排在最后
				sql.execSQL("delete from " + TABLENAME + " where " + USERNAME + "=?", new String[]{name});
				sql.execSQL("insert into " + TABLENAME + "(" + USERNAME + "," + PASSWORD + ") values(?,?)",
						new Object[]{name, Des3.encode(password)});
			}
			sql.close();
		} catch (SQLException e) {
			// A SQL failure is printed and otherwise ignored, so callers can't tell whether the
			// save happened.
			e.printStackTrace();
		}
	}

	/**
	 * 最后保存的帐号，没有时为 null
	 */
	public UserInfo getUserInfoLast() {
		UserInfo userInfo = null;
		SQLiteDatabase sql = dbHelper.getReadableDatabase();
		if (sql.isOpen()) {
			// Rows are ordered by autoincrement id, so the last row is the latest insert.
			Cursor cursor = sql.rawQuery("select * from " + TABLENAME + " order by id", null);
			if (cursor.moveToLast()) {
				userInfo = new UserInfo();
				userInfo.username = Des3.decode(cursor.getString(cursor.getColumnIndex(USERNAME)));
				userInfo.password = Des3.decode(cursor.getString(cursor.getColumnIndex(PASSWORD)));
			}
			cursor.close();
		}
		sql.close();
		return userInfo;
	}
}
