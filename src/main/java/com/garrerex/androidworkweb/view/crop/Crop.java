package com.garrerex.androidworkweb.view.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 裁剪图片：new Crop(source).output(destination).asSquare().start(activity)，
 * 打开 {@link CropImageActivity}，结果以 {@link #REQUEST_CROP} 返回到 onActivityResult，
 * 成功时 resultCode 为 RESULT_OK，data 的 uri 为输出的图片。
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;

    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";

    private final Intent cropIntent;

    /** @param source 要裁剪的图片，file:// 或 content:// **/
    public Crop(Uri source) {
        cropIntent = new Intent();
        cropIntent.setData(source);
    }

    /** 裁剪结果保存的位置（JPEG） **/
    public Crop output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    /** 裁剪成正方形 **/
    public Crop asSquare() {
        cropIntent.putExtra(EXTRA_ASPECT_X, 1);
        cropIntent.putExtra(EXTRA_ASPECT_Y, 1);
        return this;
    }

    /** 打开裁剪界面 **/
    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }
}
