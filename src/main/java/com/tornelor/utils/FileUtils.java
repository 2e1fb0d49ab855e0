/*
 * Static file helpers for data transfer: sharing an error text through the system chooser,
 * creating and deleting directories, copying files, and writing zip archives with paths relative
 * to a source directory. They also extract zips with a UTF-8 name decoding and a GBK fallback,
 * encode bytes as hex, and map geometry names to type codes and back. The copy and zip methods
 * report failure by returning false after printing the stack trace, while the unzip methods throw
 * instead.
 */
package com.tornelor.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 数据传输用到的文件、压缩包与几何类型工具
 */
public class FileUtils {
    // 生成附件增量包时出错的附件路径，上传完成时显示给用户
    public static String pathPrefix = "";

    /**
     * 以文本方式分享错误信息(发给其他应用，如聊天或邮件)
     */
    public static void shareErrorMessage(Context context, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        Intent chooser = Intent.createChooser(intent, "分享错误信息");
        // FLAG_ACTIVITY_NEW_TASK allows the chooser to start from a non-activity context such as
        // the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 复制文件，目标所在目录不存在时先创建；overwrite 为 false 且目标已存在时不复制。失败时返回 false
     */
    public static boolean copyFileOverwrite(File source, File target, boolean overwrite) {
        // An existing target with overwrite false returns the same false as an I/O failure, so
        // callers cannot tell the two cases apart.
        if (target.exists() && !overwrite) {
            return false;
        }
        if (target.getParentFile() != null) {
            // Missing parent directories are created first, so copying into a new folder works.
            target.getParentFile().mkdirs();
        }
        // Both streams are closed on success and on failure; a failure partway through can leave a
        // partly written target.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除文件或目录及其中的全部内容
     */
    public static void deleteDirectoryTree(File file) {
        // Children are deleted first because File.delete cannot remove a non-empty directory.
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectoryTree(child);
            }
        }
        file.delete();
    }

    /**
     * 把目录 srcDir 下的全部内容压缩为 zipPath(条目路径相对于 srcDir)。失败时返回 false
     */
    public static boolean zipDirectory(String srcDir, String zipPath) {
        File root = new File(srcDir);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // The empty prefix puts srcDir's contents at the archive root without srcDir's own
            // name, e.g. srcDir/a/b.txt becomes entry a/b.txt.
            addToZip(zos, root, "");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 只把目录 srcDir 下名为 names 的文件压缩为 zipPath，不存在的名称跳过。失败时返回 false
     */
    public static boolean zipFiltered(String srcDir, String zipPath, List<String> names) {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String name : names) {
                File file = new File(srcDir, name);
                if (file.exists()) {
                    // A directory gets its name plus "/" as prefix so its files keep that folder,
                    // while a plain file gets an empty prefix because addToZip appends the file
                    // name itself. For example, names ["db", "x.txt"] give entries under db/ plus
                    // x.txt.
                    addToZip(zos, file, file.isDirectory() ? name + "/" : "");
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Directories write no entries of their own, so empty directories are left out of the archive,
     * and each file is stored as prefix plus its name.
     */
    private static void addToZip(ZipOutputStream zos, File file, String prefix) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when a directory cannot be read; that directory is skipped.
            if (children == null) {
                return;
            }
            for (File child : children) {
                addToZip(zos, child, child.isDirectory() ? prefix + child.getName() + "/" : prefix);
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(prefix + file.getName()));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zos);
        }
        zos.closeEntry();
    }

    /**
     * 解压到 destDir(条目名按 UTF-8)
     */
    public static void unzipFile(File zipFile, String destDir) throws IOException {
        // Always overwrites, and names that are not valid UTF-8 throw here rather than falling
        // back to GBK.
        unzip(zipFile, destDir, Charset.forName("UTF-8"), true);
    }

    /**
     * 解压到 destDir：条目名不是合法的 UTF-8 时按 GBK(Windows 下制作的压缩包)
     */
    public static void unzipDetectCharset(File zipFile, String destDir, boolean overwrite) throws IOException {
        try {
            unzip(zipFile, destDir, Charset.forName("UTF-8"), overwrite);
        } catch (IllegalArgumentException | ZipException e) {
            // Undecodable UTF-8 names surface as one of the caught exceptions, so the whole
            // archive is read again as GBK. Entries written before the failure remain, and this
            // pass either rewrites them or, with overwrite false, skips them.
            unzip(zipFile, destDir, Charset.forName("GBK"), overwrite);
        }
    }

    private static void unzip(File zipFile, String destDir, Charset charset, boolean overwrite) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile, charset)) {
            File dest = new File(destDir);
            // Every extracted path must start with this canonical destination plus a separator.
            // The trailing separator stops a sibling folder such as dest2 from passing as dest.
            String destPath = dest.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                // An entry such as "../x" resolves outside the destination and aborts the whole
                // extraction with an IOException; entries already written stay.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("压缩包条目超出解压目录: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // With overwrite false, existing files are kept, while directory entries are
                // created either way.
                if (out.exists() && !overwrite) {
                    continue;
                }
                // Parent folders are created here because an archive need not list directory
                // entries before the files inside them.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
        }
    }

    /**
     * Copies in 8 KB chunks and leaves both streams open. Callers close them, and addToZip relies
     * on the zip stream staying open for later entries.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two upper-case hex digits, with negative bytes taken as unsigned,
            // e.g. {0x0F, -1} gives "0FFF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * 几何类型文字(FL_SYS_GEODATASET.L_TYPE，如 POINT、MULTILINESTRING、POLYGON)转为类型编码：点 3，线 4，面 5，其他 1(属性表)
     */
    public static String toGeometryType(String geometryText) {
        String text = geometryText == null ? "" : geometryText.toUpperCase();
        // The checks run in this order, so any name containing POINT, MULTIPOINT included, is a
        // point, and MULTILINESTRING matches LINE before POLYGON is tried. Any other text, and
        // null, gives the attribute code.
        if (text.contains("POINT")) {
            return DataConstants.POINT_TYPE;
        } else if (text.contains("LINE")) {
            return DataConstants.LINE_TYPE;
        } else if (text.contains("POLYGON")) {
            return DataConstants.POLYGON_TYPE;
        }
        return DataConstants.ATTRIBUTE_TYPE;
    }

    /**
     * 类型编码转为 L_TYPE 的几何类型文字
     */
    public static String geometryTypeToString(String type) {
        // Reverses toGeometryType for the three geometry codes but always gives the single-part
        // name, so a MULTILINESTRING comes back as LINESTRING; any other code gives an empty
        // string.
        if (DataConstants.POINT_TYPE.equals(type)) {
            return "POINT";
        } else if (DataConstants.LINE_TYPE.equals(type)) {
            return "LINESTRING";
        } else if (DataConstants.POLYGON_TYPE.equals(type)) {
            return "POLYGON";
        }
        return "";
    }
}
