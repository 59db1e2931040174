/*
 * Helpers for the photo flow: naming a new picture file in the public Pictures directory, scaling
 * and re-saving a bitmap as JPEG, and turning an image Uri into a file path. compressSaveFile
 * overwrites the file it is given and returns the bitmap decoded back from that file, so the
 * result shows the JPEG compression actually applied.
 */
package com.garrerex.androidworkweb.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    /** 上传用的图片，长边最多这么多像素 **/
    private static final int UPLOAD_MAX_SIZE = 1280;

    /**
     * 拍照保存的文件：公共图片目录/androidworkweb/ 下，按时间命名。
     *
     * @param type       1 表示图片
     * @param faceOrBack 0 身份证正面，1 身份证反面
     */
    public static File getOutputMediaFile(int type, int faceOrBack) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "androidworkweb");
        // mkdirs returns false when the directory already exists; the file path is built either
        // way.
        dir.mkdirs();
        return new File(dir, "IMG_" + (faceOrBack == 0 ? "face_" : "back_") + System.currentTimeMillis() + ".jpg");
    }

    /**
     * 把图片按 JPEG 压缩后覆盖保存到 path，返回保存的图片；bitmap 为 null 或保存失败时返回 null。
     *
     * @param flag true：用于上传的图片，长边缩到 1280 像素以内；false：保持原尺寸（身份证照片要看得清）
     */
    public static Bitmap compressSaveFile(Bitmap bitmap, boolean flag, String path) {
        if (bitmap == null) {
            return null;
        }
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Scaling keeps the aspect ratio. A 4000 by 3000 image has a max of 4000, so it becomes
        // 4000*1280/4000 = 1280 by 3000*1280/4000 = 960.
        if (flag && max > UPLOAD_MAX_SIZE) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * UPLOAD_MAX_SIZE / max,
                    bitmap.getHeight() * UPLOAD_MAX_SIZE / max, true);
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            // Upload images are saved at quality 70 and full-size ones at 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, flag ? 70 : 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 根据 Uri 得到图片文件的绝对路径：file:// 直接取路径，content:// 查媒体库的 DATA 列。
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is requested, so it is column 0. A null cursor or an empty result
        // returns null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
