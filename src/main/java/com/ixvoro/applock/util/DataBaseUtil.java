package com.ixvoro.applock.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixvoro.applock.entity.Joke;
import com.ixvoro.applock.entity.Program;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataBaseUtil extends SQLiteOpenHelper {

	private static DataBaseUtil dbUtil = null;

private static SQLiteDatabase db = null;

private static SharedPreferences spf=null;


private DataBaseUtil(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
	super(context, name, factory, version);
	
}
public static DataBaseUtil getInstanse(Context context) {
	if (dbUtil == null) {
		dbUtil = new DataBaseUtil(context, "anylocker.db", null, 1);
		spf=PreferenceManager.getDefaultSharedPreferences(context);
	}
	return dbUtil;
}

public static void closeDb()
{
	if(db!=null)
		db.close();
	db = null;
}
private void initSQLiteDatabase()
{
	if(db==null)
	db = getWritableDatabase();
}
@Override
public void onCreate(SQLiteDatabase db) {
	db.execSQL("create table  if not exists app_table (id integer primary key AUTOINCREMENT ,appname varchar,processname varchar ,ttype integer,status Integer,icon blob)");
	db.execSQL("create table  if not exists joke_table (id integer primary key AUTOINCREMENT ,jtitle varchar,jcontent varchar ,ttype integer,status Integer,jlemgth integer,contenttype integer)");	
}
@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {



	
}
public void insert(Program p) {
	initSQLiteDatabase();
	ContentValues values = new ContentValues();
	values.put("id", p.getId());
	values.put("appname", p.getName());
	values.put("processname", p.getProcessName());
	values.put("ttype", p.getAppType());
	values.put("status", p.getStatus());
	values.put("icon", p.getIcon());
	try {
		db.insert("app_table", "processname", values);
	} catch (SQLException e) {
		e.printStackTrace();
	}
}
public List<Program> queryAll(int _appType) {
	initSQLiteDatabase();
	List<Program> appList = new ArrayList<Program>();
	Cursor cursor = null;

	try {
		// 1. 准備sql语句
		String sql = "select *  from  app_table where ttype="+_appType;
		String selectionArgs[] = null;
		// 2.执行 sql语句

		cursor = db.rawQuery(sql, selectionArgs);

		// 3. 遍历

		int id_index = cursor.getColumnIndex("id");
		int appname_index = cursor.getColumnIndex("appname");
		int processname_index = cursor.getColumnIndex("processname");
		int ttype_index = cursor.getColumnIndex("ttype");
		int status_index = cursor.getColumnIndex("status");
		int icon_index = cursor.getColumnIndex("icon");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			Program p = new Program();
			p.setName(cursor.getString(appname_index));
			p.setAppType(cursor.getInt(ttype_index));
			p.setProcessName(cursor.getString(processname_index));
			p.setStatus(cursor.getInt(status_index));
			p.setIcon(cursor.getBlob(icon_index));
			p.setId(cursor.getInt(id_index));
			appList.add(p);
			cursor.moveToNext();
		}
	} catch (NumberFormatException e) {
		e.printStackTrace();
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}

	return appList;
}
public boolean isDatabaseEmpty() {
	initSQLiteDatabase();
	Cursor cursor = null;
	int rowCount = 0;
	try {
		// 1. 准備sql语句
		String sql = "select *  from  app_table";
		String selectionArgs[] = null;
		// 2.执行 sql语句

		cursor = db.rawQuery(sql, selectionArgs);
		rowCount = cursor.getCount();
	} catch (NumberFormatException e) {
		e.printStackTrace();
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	return rowCount > 0 ? false : true;
}

public Program query(String processName) {

	initSQLiteDatabase();
	Program p = null;
	Cursor cursor = null;
	try {
		// 1. 准備sql语句
		String sql = "select *  from  app_table where processname=?";
		String selectionArgs[] = { processName.trim() };
		// 2.执行 sql语句

		cursor = db.rawQuery(sql, selectionArgs);

		// 3. 遍历

		int id_index = cursor.getColumnIndex("id");
		int appname_index = cursor.getColumnIndex("appname");
		int processname_index = cursor.getColumnIndex("processname");
		int ttype_index = cursor.getColumnIndex("ttype");
		int status_index = cursor.getColumnIndex("status");
		int icon_index = cursor.getColumnIndex("icon");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			p = new Program();
			p.setName(cursor.getString(appname_index));
			p.setAppType(cursor.getInt(ttype_index));
			p.setProcessName(cursor.getString(processname_index));
			p.setStatus(cursor.getInt(status_index));
			p.setIcon(cursor.getBlob(icon_index));
			p.setId(cursor.getInt(id_index));
			cursor.moveToNext();
		}
	} catch (NumberFormatException e) {
		e.printStackTrace();
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	return p;
}

public void update(String packageName, int status) {
	initSQLiteDatabase();
	try {
		// 1. 准備sql语句
		String sql = "update  app_table set status=" + status
				+ "  where processname=?";
		// 2.执行 sql语句
		db.execSQL(sql, new Object[] { packageName.trim() });

	} catch (SQLException e) {
		e.printStackTrace();
	}
}

public void delete(String packageName) {
	initSQLiteDatabase();
	try {
		// 1. 准備sql语句
		String sql = "delete from  app_table where processname=?";
		// 2.执行 sql语句
		db.execSQL(sql, new Object[] { packageName });

	} catch (SQLException e) {
		e.printStackTrace();
	}
}

public void insertJoke(Joke joke) {
	initSQLiteDatabase();
	ContentValues values = new ContentValues();
	values.put("jtitle", joke.getTitle());
	// 无需设置自增主键
	values.put("jcontent", joke.getContent());
	values.put("ttype", 0);
	values.put("status", joke.getStatus());
	values.put("jlemgth", joke.getTlength());
	values.put("contenttype", joke.getContentType());
	try {
		db.insert("joke_table", "jcontent", values);
	} catch (SQLException e) {
		e.printStackTrace();
	}
}
public Joke getRandomJoke(Context context) {
	boolean isInit =spf.getBoolean("init_db_app", false);
	Joke joke=null;
	if(!isInit)
	{
		joke = new Joke();
		joke.setTitle("帮助文档");
		joke.setContent("  谢谢您使用万能锁！程序的初始密码为123456。如果您第一次登陆万能锁，登陆后将会初始化数据，请您稍等一会。初始化完成后，为了不让这块地方空着，以后将会显示笑话等信息，在您疲倦之后或者不经意间放松一下！如果您需要更多幽默，或者需要培养幽默感，请您下载专业的幽默笑话电子书（非常笑话），谢谢！");
	}
	else
	{
		try {
			int _id = (int) Math.round(Math.random() * (2550 - 2301)) + 2300;
			joke = JokeXmlOpUtil.getJoke(_id+"",
					context.getAssets().open("joke.xml"),context);

		} catch (IOException e) {
			joke=null;
			e.printStackTrace();
		}
		if(joke==null)
		{
			joke = new Joke();
			joke.setTitle("提示");
			joke.setContent("  谢谢您使用万能锁！如果这里不能正常显示笑话信息，由可能是由兼容性引起的，这里暂时不能正常显示笑话，但是不会影响本程序的正常使用，请您点击右上角的小图标，给我们提出您宝贵的建议(手机牌子，型号)，以便我们能及时的更改，使之能够更佳兼容，谢谢！");
		}
	}

	return joke;
}
public List<Joke> queryAll() {
	initSQLiteDatabase();
	List<Joke> jokeList = new ArrayList<Joke>();
	Cursor cursor = null;

	try {
		// 1. 准備sql语句
		String sql = "select *  from  joke_table";
		String selectionArgs[] = null;
		// 2.执行 sql语句

		cursor = db.rawQuery(sql, selectionArgs);
		Log.i("WH", cursor.getCount()+"/"+sql);
		// 3. 遍历

		int id_index = cursor.getColumnIndex("id");
		int jtitle_index = cursor.getColumnIndex("jtitle");
		int jcontent_index = cursor.getColumnIndex("jcontent");
		int ttype_index = cursor.getColumnIndex("ttype");
		int status_index = cursor.getColumnIndex("status");
		int jlemgth_index = cursor.getColumnIndex("jlemgth");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			int id= cursor.getInt(id_index);
			Joke joke = new Joke();
			joke.setId(id);
			joke.setTitle(cursor.getString(jtitle_index));
			joke.setTtype(cursor.getInt(ttype_index));
			joke.setContent(cursor.getString(jcontent_index));
			joke.setStatus(cursor.getInt(status_index));
			joke.setTlength(cursor.getInt(jlemgth_index));
			jokeList.add(joke);
			cursor.moveToNext();
		}
	} catch (NumberFormatException e) {
		e.printStackTrace();
	} catch (Exception e)
	{
		e.printStackTrace();
	}finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	Log.i("WH", "jokeList====="+jokeList.size());
	return jokeList;
}
}
