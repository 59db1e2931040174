/*
 * Logs any value at info level under one fixed tag.
 */
package com.garrerex.androidworkweb.utils;

import android.util.Log;

public class LogUtil {
    public static void printinfo(Object value) {
        Log.i("日志信息：--------", ""+value);
    }
}
