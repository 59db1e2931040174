/*
 * Checks whether a package is installed by asking PackageManager for its package info.
 */
package com.garrerex.androidworkweb.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppAvlibleUtils {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /**
     * 判断手机是否安装了 QQ 客户端。
     */
    public static boolean isQQClientAvailable(Context context) {
        try {
            // The lookup throws NameNotFoundException for a package that is not installed, and
            // that exception maps to false.
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
