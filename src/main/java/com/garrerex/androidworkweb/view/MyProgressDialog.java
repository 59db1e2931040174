/*
 * Progress dialog with a fixed loading message that the back key can cancel and an outside tap
 * cannot. getInstance builds a new one on each call and keeps it in a static field, and
 * dismissdailog closes only that latest one, returning true only if it was showing.
 */
package com.garrerex.androidworkweb.view;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {
    private static MyProgressDialog myProgressDialog;

    private MyProgressDialog(Context context) {
        super(context);
        initview();
    }

    public static MyProgressDialog getInstance(Context context) {
        myProgressDialog = new MyProgressDialog(context);
        return myProgressDialog;

    }

    /**
     * 取消进度条显示静态方法
     *
     * @return 是否关闭了正在显示的进度条
     */
    public static boolean dismissdailog() {

        if (myProgressDialog != null && myProgressDialog.isShowing()) {
            myProgressDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Dialogs made with this constructor are not stored in the static field.
     */
    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
        initview();
    }

    private void initview() {
        this.setCancelable(true);// 设置进度条是否可以按退回键取消
        this.setMessage("正在加载...");
        this.setCanceledOnTouchOutside(false);// 设置点击进度对话框外的区域对话框不消失
    }

}
