package com.garrerex.androidworkweb.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.utils.LogUtil;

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
    /**
     * 数据库所在目录，构造时按当前 context 的 databases 目录设置，打开时用 DB_PATH + "/city.s3db"。
     */
    public static String DB_PATH;
    private final Context context;
    private SQLiteDatabase database;

    public DBManager(Context context) {
        this.context = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent();
    }

    /**
     * 数据库文件不存在时先拷贝（目录不存在就创建），然后打开。
     */
    public void openDatabase() {
        File dbfile = new File(DB_PATH, DB_NAME);
        if (!dbfile.exists()) {
            copydatabase(dbfile);
        }
        if (dbfile.exists()) {
            database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        }
    }

    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * 先写到临时文件，写完再改名，这样拷贝中途出错不会留下半个数据库。
     */
    private void copydatabase(File dbfile) {
        File dir = dbfile.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.printinfo("创建数据库目录失败：" + dir);
            return;
        }
        File tempfile = new File(dir, DB_NAME + ".tmp");
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getResources().openRawResource(R.raw.city);
            os = new FileOutputStream(tempfile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            os.flush();
            os.close();
            os = null;
            if (!tempfile.renameTo(dbfile)) {
                LogUtil.printinfo("拷贝城市数据库失败：" + dbfile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closequietly(is);
            closequietly(os);
            if (tempfile.exists()) {
                tempfile.delete();
            }
        }
    }

    private static void closequietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
