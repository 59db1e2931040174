/*
 * Copies the bundled city database from the raw resources into the app's databases directory on
 * first use and opens it from there. The constructor must run before openDatabase, because it sets
 * the static DB_PATH that openDatabase builds the file path from. closeDatabase does nothing if no
 * database was opened.
 */
package com.garrerex.androidworkweb.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrerex.androidworkweb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 城市数据库管理：第一次使用时把 res/raw/city.s3db 拷贝到应用自己的 databases 目录，再打开。
 */
public class DBManager {
    private static final String DB_NAME = "city.s3db";
    /** 数据库所在目录：当前 context 的 databases 目录 **/
    public static String DB_PATH;
    private final Context context;
    private SQLiteDatabase database;

    public DBManager(Context context) {
        this.context = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent();
    }

    /** 数据库文件不存在时先拷贝，然后打开 **/
    public void openDatabase() {
        File dbfile = new File(DB_PATH, DB_NAME);
        if (!dbfile.exists()) {
            // The databases directory may not exist yet on a fresh install, and FileOutputStream
            // cannot create the file without it.
            dbfile.getParentFile().mkdirs();
            try {
                InputStream is = context.getResources().openRawResource(R.raw.city);
                OutputStream os = new FileOutputStream(dbfile);
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((count = is.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }
                os.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
    }

    public void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }
}
