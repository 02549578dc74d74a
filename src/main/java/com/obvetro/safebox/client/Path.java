/*
 * Builds the app's storage paths under external storage and creates the per-user folder tree.
 * Everything sits under a hidden root named with a dot followed by the package name. Per-user
 * paths add the user id from UserManager and return an empty string when no user id is set.
 * initPath creates the db, album, card, file, note and recycle-bin folders once both storage
 * permission and a user id are available.
 */
package com.obvetro.safebox.client;

import android.Manifest;
import android.os.Environment;
import android.text.TextUtils;

import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.utils.Slog;

import java.io.File;

/**
 * 程序路径相关
 */
public class Path {

    /**
     * Computed once, when Path is first loaded, so Global.getPackageName and MyApplication.get()
     * must already work at that point. This path is not per user.
     */
    public static final String PATH_TEM_PIC = getRootPath() + "/tempic";

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The dot before the package name hides the folder, e.g. <sdcard>/.com.obvetro.safebox.
     */
    public static String getRootPath() {
        return getSdcardPath() + "/." + Global.getPackageName();
    }

    public static String getUserPath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            // An empty string, not null, signals that no user id is set. Every per-user getter
            // below follows the same rule.
            return "";
        }
        // Example: with user id 42 and package com.obvetro.safebox, this gives
        // <sdcard>/.com.obvetro.safebox/42.
        return getRootPath() + "/" + UserManager.getUserId();
    }

    public static String getRecyclBinPath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            return "";
        }
        return getUserPath() + "/recycle-bin";
    }

    public static String getDBPath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            return "";
        }
        return getUserPath() + "/db";
    }

    private static final String BOX = "/box/";

    public static String getBoxPath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            return "";
        }
        // BOX has a slash on both sides, so this path ends with '/', unlike the other getters.
        return getUserPath() + BOX;
    }

    public static String getAlbumPath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            return "";
        }
        // The album, card, file and note folders all sit inside the box folder.
        return getUserPath() + "/box/album";
    }

    public static String getCardPath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            return "";
        }
        return getUserPath() + "/box/card";
    }

    public static String getFilePath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            return "";
        }
        return getUserPath() + "/box/file";
    }

    public static String getNotePath() {
        if (TextUtils.isEmpty(UserManager.getUserId())) {
            return "";
        }
        return getUserPath() + "/box/note";
    }

    /**
     * 导出文件存放的路径
     */
    public static String getExportPath() {
        // Has no leading dot and no user id, so exported files are in a visible folder shared by
        // all users.
        return getSdcardPath() + "/com.obvetro.safebox.files";
    }

    public static void initPath() {

        // Returns without creating anything when permission or a user id is missing. The method
        // can be called again later, because each folder is created only if it does not exist.
        if (!PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                TextUtils.isEmpty(UserManager.getUserId())) {
            return ;
        }

        File dbDir = new File(getDBPath());
        if (!dbDir.exists()) {
            // mkdirs also creates the user and root folders above this one when they are missing.
            dbDir.mkdirs();
        }

        File picDir = new File(getAlbumPath());
        if (!picDir.exists()) {
            boolean mkdirs = picDir.mkdirs();
            Slog.e("picDir.mkdirs() = " + mkdirs);
        }

        File cardDir = new File(getCardPath());
        if (!cardDir.exists()) {
            cardDir.mkdirs();
        }

        File fileDir = new File(getFilePath());
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        File noteDir = new File(getNotePath());
        if (!noteDir.exists()) {
            noteDir.mkdirs();
        }

        File recyclBinDir = new File(getRecyclBinPath());
        if(!recyclBinDir.exists()) {
            recyclBinDir.mkdirs();
        }
    }
}
