/*
 * Stores one encrypted account per package name in a SQLite table and reads it back. Username,
 * password and package name are all Des3-encoded before writing, and a lookup encodes the
 * requested package the same way before matching it. Saving deletes any row with that encoded
 * package before inserting, so only one row per package remains. Reads decode the stored columns
 * back into a UserInfo.
 */
package com.game.sdk.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.game.sdk.db.DBHelper;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.Des3;

import java.util.List;

/**
 * 按包名保存和读取加密后的帐号信息
 */
public class UserLoginAndPackagedao {
	private DBHelper dbHelper;
	private Context mContext;
	
	public static final String TABLENAME = "userloginAndPackage";
	
	
	public static final String USERNAME = "username";
	
	
	public static final String PASSWORD = "password";
	
	public static final String PACKAGE = "package";
	
	private UserLoginAndPackagedao(Context context) {
		dbHelper = null;

		this.mContext = context;
		dbHelper = new DBHelper(context, null, 2);
	}
	
	private static UserLoginAndPackagedao userlogininfoandpackagedao=null;
	/**
	 * Synchronized so that concurrent first calls build only one instance. Later calls ignore
	 * their context argument and reuse the first one's DBHelper.
	 */
	public synchronized static UserLoginAndPackagedao getInstance(Context context) {
		if (userlogininfoandpackagedao == null) {
			userlogininfoandpackagedao = new UserLoginAndPackagedao(context);
		}
		return userlogininfoandpackagedao;
	}
	
	/**
	 * Entries are handled in list order, so if two entries share a package name, the later one
	 * replaces the earlier. A SQLException is only printed, and rows written before it stay in the
	 * table.
	 */
	public void saveUserInfoAndPackageName(List<UserInfo> userInfos){
		try {
		SQLiteDatabase sql = dbHelper.getWritableDatabase();

		for (UserInfo userInfo : userInfos) {
			
			
			String username =Des3.encode(userInfo.username);
			String password =Des3.encode(userInfo.password);
			String packageName =Des3.encode(userInfo.packageName);
			
			if (sql.isOpen()) {
				// 同一包名只保留一条记录
				sql.execSQL("delete from "+TABLENAME+" where "+PACKAGE+"=?", new String[]{packageName});
				
					// The password column gets an "@" in front of the encoded password.
					sql.execSQL("insert into "+TABLENAME+"("+USERNAME+","+PASSWORD+","+PACKAGE+") values"
							+ "(?,?,?)", new Object[] { username,"@"+password,packageName });
					
					
				}
			}
				
			
		
		sql.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	
	}

	/**
	 * With no matching row, moveToLast returns false and an empty UserInfo with unset fields is
	 * returned.
	 */
	public UserInfo findUserInfoByPackageName(String packageName){
		packageName=Des3.encode(packageName);
		
		UserInfo userInfo= new UserInfo();
		SQLiteDatabase sql = dbHelper.getReadableDatabase();
		if (sql.isOpen()) {


				Cursor cursor = sql.rawQuery("select * from "+TABLENAME+" where "+PACKAGE+"=?", new String[]{packageName});

				while (cursor.moveToLast()) {// 游标移到最后一行
					String username =cursor.getString(cursor.getColumnIndex(USERNAME));
					String password=cursor.getString(cursor.getColumnIndex(PASSWORD));

					String storedPackageName=cursor.getString(cursor.getColumnIndex(PACKAGE));
					
					userInfo.username= Des3.decode(username);
					userInfo.password= Des3.decode(password);
					userInfo.packageName= Des3.decode(storedPackageName);
					
					// The loop runs at most once, reading only the last matching row.
					break;
				}
				cursor.close();
			
		}
		sql.close();
		return userInfo;
	}
	
	
}
