/*
 * Reads, writes and removes values in one private preferences file, choosing the typed getter or
 * putter from the Java type of the value passed in. getParam picks the getter from the default's
 * type, so a value must be read back with a default of the type it was written as. setParam stores
 * unknown types as strings, so reading one of them back needs a String default.
 */
package com.garrerex.androidworkweb.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 所有本地配置都存在同一个 SharedPreferences 文件里，读写时按值的类型选择对应的方法。
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "androidworkweb_data";

    /**
     * 按默认值的类型读取：String、Integer、Boolean、Float、Long；其他类型直接返回默认值。
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            // Reading a key stored under another type, such as an int read with a String default,
            // throws ClassCastException.
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default also lands here, so it comes back without the file being read.
        return defaultObject;
    }

    /**
     * 按值的类型保存；其他类型按 toString 保存为字符串，null 等于删除这个 key。
     */
    public static void setParam(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object == null) {
            editor.remove(key);
        } else if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        // apply writes to disk in the background and reports no failure, but the new value is
        // visible to the next read at once.
        editor.apply();
    }

    public static void removeParam(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }
}
