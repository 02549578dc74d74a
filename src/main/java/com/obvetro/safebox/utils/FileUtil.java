/*
 * File helpers: small UTF-8 text files in the app's private files directory, whole-file reads,
 * bitmap saving, the alarm photo folder, turning a Uri into a readable path, and deleting
 * temporary decoded files. save2File and getJsonFromFile work as a pair over the same private file
 * name, and readFile and getFilePathByUri share the private copy loop at the end.
 */
package com.obvetro.safebox.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class FileUtil {

    /**
     * 保存文本到应用私有目录下的文件 name
     */
    public static void save2File(String content, String name) {
        File file = new File(MyApplication.get().getFilesDir(), name);
        try {
            // Opening without append truncates, so each save replaces the whole previous content.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取 save2File 保存的文本，文件不存在时为 ""
     */
    public static String getJsonFromFile(String name) {
        File file = new File(MyApplication.get().getFilesDir(), name);
        byte[] bytes = readFile(file.getAbsolutePath());
        // readFile gives null both for a missing file and for a read error, so both surface here
        // as an empty string.
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 入侵拍照的存放目录
     */
    public static File getAlarmDir() {
        File dir = new File(Path.getRootPath() + "/alarm");
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
        return dir;
    }

    public static void saveBitmap(Bitmap.CompressFormat format, int quality, Bitmap bitmap, String path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            // The format alone decides the encoding, whatever extension the path has; for PNG the
            // quality value is ignored.
            bitmap.compress(format, quality, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取整个文件，失败时为 null
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        // isFile is false for missing paths and for directories, so both return null without
        // opening anything.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream is = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole file is held in memory as one byte array.
            copy(is, bos);
            is.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * uri 对应的文件路径。content:// 取不到可读的 _data 时，复制到缓存目录（保留文件名）并返回该路径；失败为 null
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String name = null;
        try {
            // A null projection asks for all columns; a provider may offer neither _data nor a
            // display name, and getColumnIndex then returns -1, which the checks below skip.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex >= 0) {
                        path = cursor.getString(dataIndex);
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // A failed query leaves path and name null and falls through to the copy below.
            e.printStackTrace();
        }
        // A _data path is used only when it exists and this app can read it; otherwise the content
        // is copied.
        if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
            return path;
        }
        if (TextUtils.isEmpty(name)) {
            // With no display name the copy is named from the current time in milliseconds.
            name = "file_" + System.currentTimeMillis();
        }
        // getName keeps only the last segment of the display name, so the copy always lands
        // directly in the cache directory; an earlier copy with the same name is overwritten.
        File out = new File(context.getCacheDir(), new File(name).getName());
        try {
            // openInputStream may return null; the copy then throws inside this try and the method
            // returns null.
            InputStream is = context.getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(out);
            copy(is, os);
            is.close();
            os.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 删除解密后留下的临时文件：SP 中 C.SP.DECODE_PATHS 记下的每个路径（以 C.DECODE_FILE_SEPARATOR 分隔）
     */
    public static void clearTempFiles() {
        String pathlist = (String) SPUtils.get(C.SP.DECODE_PATHS, "");
        // Pattern.quote makes split treat the separator literally, so any regex characters in it
        // lose their meaning.
        for (String path : pathlist.split(Pattern.quote(C.DECODE_FILE_SEPARATOR))) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 only at end of stream; writing len bytes, not the whole buffer, avoids
        // copying stale bytes after a short final read.
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }
}
