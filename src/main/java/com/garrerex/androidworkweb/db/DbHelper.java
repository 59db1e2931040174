/*
 * Opens the city database file through SQLiteOpenHelper and adds the mycare table the first time
 * it is opened; the constructor first copies the file into place, before the helper touches it.
 */
package com.garrerex.androidworkweb.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 关注的工厂存在 city.s3db 的 mycare 表里（和地区选择用的是同一个文件）。
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // SQLiteOpenHelper 要到 getWritableDatabase 才打开文件，所以先保证城市数据库已经拷贝过去，
        // 否则这里会新建一个没有 tCity 表的空库，之后地区选择就读不到数据了
        DBManager dbManager = new DBManager(context);
        dbManager.openDatabase();
        dbManager.closeDatabase();
    }

    /**
     * 拷贝过来的城市库 user_version 为 0，第一次打开时会走到这里，加上关注表。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps this from failing if the file already holds the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS mycare(fid TEXT, fname TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
