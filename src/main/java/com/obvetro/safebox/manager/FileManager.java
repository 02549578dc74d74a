/*
 * Deletes, moves and recycles files on disk, and looks up encrypted folders by their decoded
 * names. moveToBin renames items into the recycle bin directory and records each moved item's
 * original path in the recycle-bin database; the other methods touch only the file system.
 */
package com.obvetro.safebox.manager;

import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.db.DbRecyleBinOperator;
import com.obvetro.safebox.db.obj.RecycleBinFileBean;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.utils.Slog;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class FileManager {

    /**
     * Accepts directories only; checkDirExists uses it to skip plain files.
     */
    public static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            return false;
        }
    };

    /**
     * 删除文件或文件夹
     */
    public static void delete(File file) {
        // Deletes depth first, children before the directory itself. The result of each
        // File.delete is ignored, so a failed deletion goes unreported.
        if (file == null) {
            return;
        }

        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            // listFiles returns null on an I/O error, and the directory is then treated as empty.
            File files[] = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i]);
                }
                file.delete();// 子文件删除后再删除目录本身
            }
        }
    }

    /**
     * 移动文件
     */
    public static Result move(List<File> files, String newPath) {

        for (File item : files) {
            if (item.exists()) {
                try {
                    // Keeps the item's name inside newPath. The boolean from renameTo is not
                    // checked, so the returned code is 0 even if nothing moved.
                    File target = new File(newPath, item.getName());
                    item.renameTo(target);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return new Result(0, "");
    }


    /**
     * 移动到回收站
     */
    public static Result moveToBin(List<File> files) {
        for (File item : files) {
            if (item.exists()) {
                try {
                    File target = new File(Path.getRecyclBinPath(), item.getName());

                    // A name already in the bin is not overwritten; the item then stays where it is.
                    if (!target.exists() && item.renameTo(target)) {
                        //插入数据库
                        RecycleBinFileBean fileBean = new RecycleBinFileBean();
                        fileBean.fileName = item.getName();
                        // item still names the old location after renameTo, since a File object
                        // does not change, so this records where the file came from.
                        fileBean.ongPath = item.getAbsolutePath();
                        fileBean.deleteTime = System.currentTimeMillis();
                        long i = DbRecyleBinOperator.get().insert(fileBean);
                        Slog.i("[moveToBin]插入数据库 i = " + i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new Result(0, "");
    }

    /**
     * 检测文件夹是否存在
     */
    public static boolean checkDirExists(String dirName, String parentPath) {
        boolean exist = false;

        File parent = new File(parentPath);

        // listFiles gives null when parentPath is not a readable directory, and this loop then
        // throws NullPointerException. Names are compared after decoding, so en-Docs-123 matches
        // Docs.
        for (File item : parent.listFiles(fileFilter)) {
            String oriName = Encoder.getOnglDirName(item.getName());
            if (oriName.equals(dirName)) {
                exist = true;
                break;
            }
        }
        return exist;
    }


}
