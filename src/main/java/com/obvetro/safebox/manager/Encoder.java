/*
 * Encrypts short texts and whole files with AES in CBC mode, and builds and parses the names under
 * which encrypted files and folders are stored. Text calls derive key and IV from a caller
 * password through genPsw and tag their output with PREFIX. File calls all build the same key and
 * IV from PASSWORD. Encrypted file names take the form en-<name>-<mime>-<millis>; genFileName,
 * genNoteFileName and changeFileName write them, and getFileInfo reads them back, which
 * decryptFile uses to restore the original name.
 */
package com.obvetro.safebox.manager;

import android.util.Base64;

import com.obvetro.safebox.obj.FileInfo;
import com.obvetro.safebox.obj.Result;
import com.obvetro.safebox.utils.FileTypeUtil;
import com.obvetro.safebox.utils.Slog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密算法
 */
public class Encoder {

    private static final String ALGORITHM = "AES";

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding"; //算法/模式/填充

    /**
     * Pads caller passwords in genPsw and supplies the key and IV for every file operation, so
     * changing it leaves previously stored texts and files undecryptable.
     */
    public static final String PASSWORD = "YOUR_AES_KEY_16B";

    /**
     * Marks encrypted text: encrypt prepends it, isEncodeText tests for it, and decrypt drops that
     * many leading characters.
     */
    public static final String PREFIX = "bGV6aGk";


    public static final String CHARSET = "utf-8";


    /**
     * 加密
     *
     * @throws Exception
     */
    public static String encrypt(String srcText, String psw) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // Key and IV both come from the 16 characters genPsw returns, and decrypt must derive them
        // the same way.
        SecretKeySpec sks = new SecretKeySpec(genPsw(psw).getBytes(), ALGORITHM);
        IvParameterSpec iv = new IvParameterSpec(genPsw(psw).getBytes(CHARSET));
        cipher.init(Cipher.ENCRYPT_MODE, sks, iv);
        byte[] srcBytes = srcText.getBytes();
        //加密
        byte[] encyptBytes = cipher.doFinal(srcBytes);
        // Base64.DEFAULT wraps long output with line breaks and ends it with one; Base64.decode in
        // decrypt accepts them.
        String base64Text = new String(Base64.encode(encyptBytes, Base64.DEFAULT), CHARSET);

        String encryptText = PREFIX + base64Text;
        return encryptText;
    }

    /**
     * 解密
     * <p>
     * 文本【text】是加密后的密文
     *
     * @throws Exception
     */
    public static String decrypt(String encryptText, String psw) throws Exception {
        // Drops PREFIX.length() leading characters without checking them. A string shorter than
        // that throws StringIndexOutOfBoundsException to the caller.
        String base64Text = encryptText.substring(PREFIX.length(), encryptText.length());

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        SecretKeySpec sks = new SecretKeySpec(genPsw(psw).getBytes(), ALGORITHM);
        IvParameterSpec iv = new IvParameterSpec(genPsw(psw).getBytes(CHARSET));
        cipher.init(Cipher.DECRYPT_MODE, sks, iv);
        // A wrong password usually fails the PKCS5 padding check here and throws.
        byte[] decryptBytes = cipher.doFinal(Base64.decode(base64Text, Base64.DEFAULT));

        String decodeText = new String(decryptBytes, CHARSET);
        return decodeText;
    }

    /**
     * 判断是否是加密文本
     */
    public static boolean isEncodeText(String srcText) {
        // Tests only the tag; the rest of the text is not validated.
        return srcText.startsWith(PREFIX);
    }

    /**
     * 密码不足16位补齐
     */
    public static String genPsw(String psw) {
        // Appends PASSWORD and keeps the first 16 characters. For example, "abc" becomes "abc"
        // plus the first 13 characters of PASSWORD, while a password of 16 or more characters is
        // cut to its own first 16. If those characters take more than 16 bytes, the IV no longer
        // fits the AES block and Cipher.init throws.
        String psw2 = psw + PASSWORD;
        return psw2.substring(0, 16);
    }


    /**
     * 文件加密
     */
    public static Result encryptFile(String inputSrc, String outputSrc) {
        // Returns code -1 with a message for a missing, non-regular or empty source, and 0 on
        // success. The encrypted copy goes into directory outputSrc under the name built by
        // genFileName.
        File srcFile = new File(inputSrc);

        if (!srcFile.exists()) {
            return new Result(-1, "未找到文件");
        }

        if (!srcFile.isFile() || srcFile.length() == 0) {
            return new Result(-1, "无效文件");
        }

        try {
            // Files use PASSWORD for the IV and genPsw(PASSWORD) for the key, independent of any
            // user password; decryptFile and decryptPic build the same pair.
            IvParameterSpec iv = new IvParameterSpec(PASSWORD.getBytes(CHARSET));
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            SecretKeySpec sks = new SecretKeySpec(genPsw(PASSWORD).getBytes(), ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, sks, iv);
            //加密或者解密输入流
            InputStream is = new FileInputStream(srcFile);

            // The output directory must already exist, otherwise FileOutputStream throws and -1 is
            // returned. The source file is left in place either way.
            OutputStream out = new FileOutputStream(outputSrc + "/" + Encoder.genFileName(inputSrc));
            // CipherInputStream encrypts while reading and emits the padded final block before it
            // reports end of stream.
            CipherInputStream cis = new CipherInputStream(is, cipher);
            byte[] buffer = new byte[1024];
            int r;
            while ((r = cis.read(buffer)) > 0) {
                out.write(buffer, 0, r);
            }
            cis.close();
            is.close();
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            Slog.e("文件加密异常：" + ex.getMessage());
            return new Result(-1, "文件加密失败:" + ex.getMessage());
        }
        return new Result(0, "加密成功");
    }


    /**
     * 文件解密
     */
    public static Result decryptFile(String inputSrc, String outputSrc) {
        Slog.e("开始导出");

        // The output directory is created before the source is checked, so it can exist even when
        // -1 is returned.
        File outputDir = new File(outputSrc);
        if (!outputDir.exists()) {
            boolean flg = outputDir.mkdirs();
            Slog.e("创建文件 = " + flg);
        }

        File srcFile = new File(inputSrc);

        if (!srcFile.exists()) {
            return new Result(-1, "未找到文件");
        }


        if (!srcFile.isFile() || srcFile.length() == 0) {
            return new Result(-1, "无效文件");
        }

        // Recovers the original full name from the encrypted file name, which becomes the output
        // name below.
        FileInfo info = getFileInfo(srcFile);

        try {
            IvParameterSpec iv = new IvParameterSpec(PASSWORD.getBytes(CHARSET));
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            SecretKeySpec sks = new SecretKeySpec(genPsw(PASSWORD).getBytes(), ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, sks, iv);
            //加密或者解密输入流
            InputStream is = new FileInputStream(inputSrc);
            OutputStream out = new FileOutputStream(outputSrc + "/" + info.fileFullName);
            // Decryption happens on write. cos.close() below flushes the last block with the
            // padding removed, and it also closes out.
            CipherOutputStream cos = new CipherOutputStream(out, cipher);
            byte[] buffer = new byte[1024];
            int r;
            while ((r = is.read(buffer)) >= 0) {
                cos.write(buffer, 0, r);
            }
            cos.close();
            is.close();
            out.close();

            Slog.e("揭秘成功");
        } catch (Exception ex) {
            Slog.e("解密异常：" + ex.getMessage());
            ex.printStackTrace();
            // The message is ex.getMessage(), which can be the text null.
            return new Result(-1, "" + ex.getMessage());

        }
        // Success carries an empty message, unlike encryptFile.
        return new Result(0, "");
    }


    /**
     * 图片解密【并返回图片】
     */
    public static byte[] decryptPic(String inputSrc) {

        // Decrypts the whole file into memory and returns the bytes, or null on any failure,
        // including a missing file.
        long startTime = System.currentTimeMillis();

        byte[] picBytes = null;

        try {
            InputStream is = new FileInputStream(inputSrc);
            IvParameterSpec iv = new IvParameterSpec(PASSWORD.getBytes(CHARSET));
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            SecretKeySpec sks = new SecretKeySpec(genPsw(PASSWORD).getBytes(), ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, sks, iv);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CipherOutputStream cos = new CipherOutputStream(baos, cipher);
            byte[] buffer = new byte[1024];
            int r;
            while ((r = is.read(buffer)) >= 0) {
                cos.write(buffer, 0, r);
            }

            // This close must come before toByteArray, because the cipher writes the final,
            // unpadded block only on close.
            cos.close();
            picBytes = baos.toByteArray();

            is.close();
            baos.close();

            Slog.e("decryptPic解析时间 = " + (System.currentTimeMillis() - startTime) + " ms");

        } catch (Exception ex) {
            Slog.e("解密异常：" + ex.getMessage());
            ex.printStackTrace();
        }
        return picBytes;
    }


    /**
     * 加密后的文件名
     */
    public static String genFileName(String orgSrc) throws IOException {
        File file = new File(orgSrc);
        String prefix = "en-";
        String fileName = file.getName();


        // For example, photo.jpeg splits at index 5 into photo and jpeg, and each part is capped
        // at 20 characters. A name with no dot, with only a leading dot, or with a trailing dot is
        // cut to 20 characters as a whole.
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex > 0 && lastIndex < fileName.length() - 1) {
            String orgFileName = fileName.substring(0, lastIndex);
            if (orgFileName.length() > 20) {
                orgFileName = orgFileName.substring(0, 20);
            }
            String orgFilePost = fileName.substring(lastIndex + 1);
            if (orgFilePost.length() > 20) {
                orgFilePost = orgFilePost.substring(0, 20);
            }
            fileName = orgFileName + "." + orgFilePost;
        } else {
            if (fileName.length() > 20) {
                fileName = fileName.substring(0, 20);
            }
        }

        // For a file URL the content type is guessed from the name. When no type is known it is
        // null and is stored as an empty string.
        URLConnection conn = file.toURL().openConnection();

        String mineName = conn.getContentType();

        if (mineName == null) {
            mineName = "";
        }
        long createTime = System.currentTimeMillis();

        // Base64 followed by URL encoding turns +, /, = and Base64 line breaks into %xx escapes.
        // The encoded name and type therefore never contain -, which lets parsers split the fields
        // at -.
        fileName = URLEncoder.encode(new String(Base64.encode(fileName.getBytes(CHARSET), Base64.DEFAULT), CHARSET), CHARSET);

        mineName = URLEncoder.encode(new String(Base64.encode(mineName.getBytes(CHARSET), Base64.DEFAULT), CHARSET), CHARSET);

        // Result is en-<name>-<mime>-<millis>, which getFileInfo reads back from the right.
        String encryptFileName = prefix + fileName + "-" + mineName + "-" + createTime;

        return encryptFileName;
    }

    /**
     * 判断文件是否是加密文件
     */
    public static boolean isEncryptFile(String srcFile) {
        // 分割符-
        String splitStr = "-";
        // Checks only the en- prefix and that the text after the last - parses as a long. It
        // expects a bare name, since a path that begins with a directory fails the prefix test.
        String prefix = "en-";
        if (!srcFile.startsWith(prefix)) {
            return false;
        }
        try {
            String fileCreateTime = srcFile.substring(srcFile.lastIndexOf(splitStr) + 1, srcFile.length());
            Long.parseLong(fileCreateTime);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 获取文件创建时间
     */
    public static long getCreateTime(String encryptFileName) {
        // Returns 0 when the tail is not a number. With no - at all, lastIndexOf gives -1 and the
        // whole name is parsed.
        long createTime = 0;

        try {
            // 分割符-
            String splitStr = "-";
            String fileCreateTime = encryptFileName.substring(encryptFileName.lastIndexOf(splitStr) + 1, encryptFileName.length());
            createTime = Long.parseLong(fileCreateTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return createTime;
    }

    /**
     * 构造加密文件夹名
     */
    public static String genDirName(String orgDirName) {
        String prefix = "en-";
        // 分割符-
        String splitStr = "-";
        // Folders keep their original name in plain text, so Docs becomes en-Docs-<millis>.
        String dirName = prefix + orgDirName + splitStr + System.currentTimeMillis();

        return dirName;
    }

    /**
     * 获取文件夹名
     */
    public static String getOnglDirName(String encryptDirName) {
        // Strips en- and everything from the last - onward, so en-My-Docs-123 gives My-Docs. A
        // name without any - makes substring throw and yields an empty string.
        String orgDirName = encryptDirName;
        try {
            String pre = "en-";
            if (orgDirName.startsWith(pre)) {
                orgDirName = orgDirName.substring(pre.length(), orgDirName.length());
            }
            orgDirName = orgDirName.substring(0, orgDirName.lastIndexOf("-"));

        } catch (Exception e) {
            e.printStackTrace();
            orgDirName = "";
        }

        return orgDirName;
    }

    public static FileInfo getFileInfo(File file) {
        FileInfo info = new FileInfo();
        String fileName = file.getName();
        if (file.isDirectory()) {
            // Directory names are plain, so fileName and fileFullName match, and postFix and
            // mineType stay unset.
            info.fileName = getOnglDirName(fileName);
            info.fileFullName = getOnglDirName(fileName);
            info.createTime = getCreateTime(fileName);
        } else {
            try {
                // Parses from the right because only the last two - are separators: it peels off
                // the time, then the MIME type, leaving en-<name>.
                int lastIndex = fileName.lastIndexOf("-");
                String createTime = fileName.substring(lastIndex + 1);
                // A tail that is not a number throws NumberFormatException, which the catch below
                // does not handle, so it reaches the caller.
                info.createTime = Long.parseLong(createTime);
                fileName = fileName.substring(0, lastIndex);

                lastIndex = fileName.lastIndexOf("-");
                String mineTyep = fileName.substring(lastIndex + 1);
                info.mineType = new String((Base64.decode(URLDecoder.decode(mineTyep, CHARSET).getBytes(CHARSET), Base64.DEFAULT)), CHARSET);

                fileName = fileName.substring(0, lastIndex);

                // substring(3) skips en- without checking that it is there.
                String fName = fileName.substring(3);
                info.fileFullName = new String((Base64.decode(URLDecoder.decode(fName, CHARSET).getBytes(CHARSET), Base64.DEFAULT)), CHARSET);

                // Splits the recovered name into base and extension by the same dot rule
                // genFileName uses.
                lastIndex = info.fileFullName.lastIndexOf(".");
                if (lastIndex > 0 && lastIndex < info.fileFullName.length() - 1) {
                    info.fileName = info.fileFullName.substring(0, lastIndex);
                    info.postFix = info.fileFullName.substring(lastIndex + 1);
                } else {
                    info.fileName = info.fileFullName;
                    info.postFix = "";
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return info;

    }

    /**
     * 生成文本笔记加密文件名
     */
    public static String genNoteFileName(String fileName) {
        // Uses the same layout as genFileName, with the MIME field fixed to the note type and the
        // name not truncated. Returns an empty string if encoding fails.
        try {
            String prefix = "en-";
            String mineName = FileTypeUtil.MINETYPE_NOTE;
            long createTime = System.currentTimeMillis();
            fileName = URLEncoder.encode(new String(Base64.encode(fileName.getBytes(CHARSET), Base64.DEFAULT), CHARSET), CHARSET);
            mineName = URLEncoder.encode(new String(Base64.encode(mineName.getBytes(CHARSET), Base64.DEFAULT), CHARSET), CHARSET);
            String encryptFileName = prefix + fileName + "-" + mineName + "-" + createTime;
            return encryptFileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 修改文件名
     */
    public static String changeFileName(File file, String newName) {
        // Returns the new name only; the file is not renamed here. The creation time, and for
        // files the MIME type, carry over from the current name.
        FileInfo fileInfo = getFileInfo(file);
        String prefix = "en-";
        if (file.isDirectory()) {
            // Folder names stay plain text, matching genDirName.
            return prefix + newName + "-" + fileInfo.createTime;
        } else {
            try {
                String fileName = URLEncoder.encode(new String(Base64.encode(newName.getBytes(CHARSET), Base64.DEFAULT), CHARSET), CHARSET);
                String mineName = URLEncoder.encode(new String(Base64.encode(fileInfo.mineType.getBytes(CHARSET), Base64.DEFAULT), CHARSET), CHARSET);
                return prefix + fileName + "-" + mineName + "-" + fileInfo.createTime;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        }

    }

}
