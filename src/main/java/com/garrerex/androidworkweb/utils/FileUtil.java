package com.garrerex.androidworkweb.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {
    private static final int MEDIA_TYPE_IMAGE = 1;
    /** 照片在公共图片目录下的应用文件夹 **/
    private static final String APP_FOLDER = "androidworkweb";
    /** 上传用的图片，长边最多这么多像素 **/
    private static final int UPLOAD_MAX_SIZE = 1280;
    private static final int UPLOAD_QUALITY = 70;
    private static final int KEEP_QUALITY = 90;

    /**
     * 拍照保存的文件：公共图片目录/androidworkweb/ 下，按时间命名，正反面文件名不同。
     *
     * @param type       1 表示图片，其他类型返回 null
     * @param faceOrBack 0 身份证正面，1 身份证反面
     */
    public static File getOutputMediaFile(int type, int faceOrBack) {
        if (type != MEDIA_TYPE_IMAGE) {
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), APP_FOLDER);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            LogUtil.printinfo("创建图片目录失败：" + mediaStorageDir);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String side = faceOrBack == 0 ? "face" : "back";
        return new File(mediaStorageDir, "IMG_idcard_" + side + "_" + timeStamp + ".jpg");
    }

    /**
     * 把图片按 JPEG 压缩后覆盖保存到 path，返回从保存的文件重新解码出的图片。
     *
     * @param bitmap 要保存的图片，为 null 时什么也不做，返回 null
     * @param flag   true：用于上传的图片，长边缩到 1280 像素以内并用较低的质量压缩；
     *               false：保持原尺寸（如身份证照片要看得清），只用较高的质量重新压缩
     * @param path   保存路径，已有文件会被覆盖
     */
    public static Bitmap compressSaveFile(Bitmap bitmap, boolean flag, String path) {
        if (bitmap == null || path == null) {
            return null;
        }
        Bitmap target = bitmap;
        if (flag) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = Math.max(width, height);
            if (max > UPLOAD_MAX_SIZE) {
                float scale = (float) UPLOAD_MAX_SIZE / max;
                target = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // 先写临时文件再替换，压缩失败时原图还在
        File tempfile = new File(path + ".tmp");
        FileOutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(tempfile);
            saved = target.compress(Bitmap.CompressFormat.JPEG, flag ? UPLOAD_QUALITY : KEEP_QUALITY, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        } finally {
            closequietly(out);
            if (target != bitmap) {
                target.recycle();
            }
        }
        if (!saved || (file.exists() && !file.delete()) || !tempfile.renameTo(file)) {
            tempfile.delete();
            LogUtil.printinfo("压缩保存图片失败：" + path);
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 根据 Uri 得到图片文件的绝对路径，支持 file:// 和 content://（媒体库）两种。
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(scheme)) {
            // 4.4 以后从文档选择器返回的媒体库图片，id 在文档 id 里
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)
                    && "com.android.providers.media.documents".equals(uri.getAuthority())) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if (split.length == 2 && "image".equals(split[0])) {
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
                }
                return null;
            }
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static void closequietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
