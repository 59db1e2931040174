/*
 * Helpers for photo capture: one rotates a Bitmap into a new Bitmap, and the other opens the
 * system camera so it writes the photo into a new file. That file is kept in faceFile when the
 * side flag is 0 and in backFile for any other value, so the caller can read it when the result
 * arrives.
 */
package com.garrerex.androidworkweb.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class CameraUtil {
    public static File faceFile;
    public static File backFile;
    private static int MEDIA_TYPE_IMAGE=1;
    /**
     * 旋转Bitmap
     * @param angle
     * @param bitmap
     * @return Bitmap
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        //旋转图片 动作
        Matrix matrix = new Matrix();
        // createBitmap fits the rotated bounds, so rotating a 400x300 bitmap by 90 gives a 300x400
        // one; filtering is on.
        matrix.postRotate(angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    public static void opencamera(int requestcode, Activity context,int FACE_OR_BACK) {
        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (FACE_OR_BACK==0){
            faceFile = FileUtil.getOutputMediaFile(MEDIA_TYPE_IMAGE,0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(faceFile));
        }else {
            backFile = FileUtil.getOutputMediaFile(MEDIA_TYPE_IMAGE,1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(backFile));
        }
        intent.putExtra("orientation", 0);
        context.startActivityForResult(intent,requestcode);
    }
}
