/*
 * Static file helpers for an update flow: unpacking zip archives with a chosen name charset,
 * building zip archives with zip4j, copying, moving and deleting files and folder trees, and
 * reading, finding and appending to text files. The methods build on one another. moveFile copies
 * with copyDirectory or copyFile and then calls deleteRecursively. extractZip uses those same two
 * to lift the contents of a lone top-level folder into the target folder. zipFiles resolves its
 * output path through resolveZipPath and ensureParentDirs before adding entries. No state is kept
 * between calls.
 */
package com.velreria.update2;

import android.text.TextUtils;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

public class FileUtils {

    /**
     * 解压zip到指定的路径 (zip文件的名字为 abc.zip)
     *
     * @param zipfile  要解压的zip文件对象
     * @param folderPath 要解压到某个文件夹下
     * @param charset  zip文件的编码
     * @throws ZipException 压缩格式有误时抛出
     * @throws IOException  IO错误时抛出
     */
    public static void extractZip(File zipfile, final String folderPath,
                                  String charset) throws ZipException, IOException {
        // The charset is used to decode entry names, so it must match the encoding the archive was
        // written with.
        ZipFile zf = new ZipFile(zipfile, charset);
        InputStream in = null;
        OutputStream out = null;
        try {
            Enumeration<?> entries = zf.getEntries();
            if (entries != null) {
                while (entries.hasMoreElements()) {
                    ZipEntry entry = ((ZipEntry) entries
                            .nextElement());
                    if (entry.isDirectory())
                        continue;
                    // Entries whose reported size is zero or unknown (negative) are skipped, so an
                    // empty file in the archive produces no file on disk.
                    if (entry.getSize() > 0) {
                        File desFile = new File(folderPath + java.io.File.separator + entry.getName());
                        // 跳过会写到目标文件夹之外的条目
                        String destRoot = new File(folderPath).getCanonicalPath() + File.separator;
                        // Both paths are canonical and the root carries a trailing separator. An
                        // entry such as "../x", or one that resolves to a sibling like "/out2/x"
                        // when the root is "/out", is therefore dropped instead of written outside
                        // folderPath.
                        if (!desFile.getCanonicalPath().startsWith(destRoot)) {
                            continue;
                        }
                        // Missing parent folders are created before the file. An existing file is
                        // overwritten by the stream opened below.
                        if (!desFile.exists()) {
                            File fileParentDir = desFile.getParentFile();
                            if (!fileParentDir.exists()) {
                                fileParentDir.mkdirs();
                            }
                            desFile.createNewFile();
                        }
                        out = new BufferedOutputStream(new FileOutputStream(desFile));
                        in = zf.getInputStream(entry);
                        byte[] buf2 = new byte[1042];
                        int count;
                        // Each pass reads at most 1024 bytes, and the loop ends when read returns
                        // -1 at end of stream.
                        while ((count = in.read(buf2, 0, 1024)) >= 0) {
                            out.write(buf2, 0, count);
                        }
                        out.flush();
                        out.close();
                    }
                }
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            zf.close();
            // 若解压结果只有一个与压缩包同名的文件夹，则把其内容上移一层
            String fileName = zipfile.getName();
            // Only the last extension is stripped, so "abc.tar.zip" gives "abc.tar" and "v1.2.zip" gives "v1.2".
            if (fileName.lastIndexOf(".") != -1) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            // The anonymous filter below can only capture an effectively final variable, hence
            // this copy.
            final String finalName = fileName;
            // This lists everything in folderPath except the folder named like the archive,
            // compared case-insensitively. Files that were there before extraction are included.
            String[] fileNameArr = new File(folderPath).list(new java.io.FilenameFilter() {
                @Override
                public boolean accept(File file, String fileName) {
                    boolean isInvisibleDir = fileName.toLowerCase().equals(".")
                            || fileName.toLowerCase().equals("..");
                    boolean isCurrentFile = fileName.toLowerCase().equals(finalName.toLowerCase());
                    return !isInvisibleDir && !isCurrentFile;
                }
            });
            // Any other entry means the archive did not unpack to a single folder of its own name,
            // so nothing is moved. For example, abc.zip holding only abc/x.txt and extracted to
            // /out leaves just "abc", so /out/abc/x.txt becomes /out/x.txt.
            if (fileNameArr.length > 0) {
                return;
            }
            String needToCopyPath = folderPath + "/" + fileName;
            File fileTemp = new File(needToCopyPath);
            if (fileTemp.exists() && fileTemp.isDirectory()) {
                fileNameArr = fileTemp.list();
                for (String nameTemp : fileNameArr) {
                    copyDirectory(needToCopyPath, folderPath, null);
                }
                // The nested folder is removed only after its contents have been copied up into
                // folderPath.
                deleteRecursively(needToCopyPath);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (zf != null) {
                zf.close();
            }
        }
    }

    /**
     * 默认是 GB18030 编码
     */
    public static void extractZip(File zipfile, final String folderPath) throws ZipException, IOException {
        extractZip(zipfile, folderPath, "GB18030");
    }

    /**
     * 递归删除文件和文件夹
     *
     * @param filePath 要删除的根目录
     */
    public static void deleteRecursively(String filePath) {
        // Deletion is depth first: children go before their folder, because File.delete cannot
        // remove a non-empty directory. Any exception is printed and swallowed, and a missing path
        // does nothing.
        try {
            File root = new File(filePath);
            if (root.isDirectory()) {
                String[] files = root.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String filename) {
                        return !".".equals(filename) && !"..".equals(filename);
                    }
                });
                for (String f : files) {
                    deleteRecursively(root.getPath() + "/" + f);
                }
            }
            root.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移动文件或者文件夹
     *
     * @param srcPath String 原文件路径 如：c:/fqf.txt
     * @param path    String 移动后路径 如：d:/fqf.txt
     */
    public static boolean moveFile(String srcPath, String path) throws IOException {
        //首先删除path路径下的东西
        File file1 = new File(path);
        // The destination is removed before the source is checked. If the source then does not
        // exist, false is returned with the destination already gone.
        if (file1.exists() || file1.isDirectory()) {
            deleteRecursively(path);
        }
        File file = new File(srcPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                copyDirectory(srcPath, path, null);
            } else {
                copyFile(srcPath, path);
            }
            // The source is deleted only after the copy returns normally. A copy error propagates
            // and leaves the source in place.
            deleteRecursively(srcPath);
            return true;
        }
        return false;
    }

    /**
     * The given path is returned unchanged whether or not mkdirs succeeded.
     */
    public static String createDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 压缩
     *
     * @param rootDir  总目录
     * @param zipPath  压缩目录(null使用默认的)
     * @param isRecurr 是否压缩所有子目录
     * @param password 设置密码(可为空)
     */
    public static String zipFiles(String rootDir, String zipPath, boolean isRecurr, String password) {
        File f = new File(rootDir);
        zipPath = resolveZipPath(f, zipPath);
        // 生成的压缩文件, 压缩方式, 压缩级别
        ZipParameters param = new ZipParameters();
        param.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        param.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // A non-empty password turns on standard zip encryption for every added entry.
        if (!TextUtils.isEmpty(password)) {
            param.setEncryptFiles(true); // 加密
            param.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            param.setPassword(password.toCharArray());
        }
        try {
            net.lingala.zip4j.core.ZipFile zipfile = new net.lingala.zip4j.core.ZipFile(zipPath);
            if (f.isDirectory()) {
                // Without recursion, only the direct children returned by listFiles are handed to
                // zip4j. With recursion, the whole folder is added.
                if (!isRecurr) {
                    File[] subFiles = f.listFiles();
                    ArrayList<File> temp = new ArrayList<File>();
                    Collections.addAll(temp, subFiles);// 把目录添加进去
                    zipfile.addFiles(temp, param); // 没有子文件夹, 不递归
                } else {
                    zipfile.addFolder(f, param); // 包括子文件夹
                }
            } else {
                zipfile.addFile(f, param);  // 压缩单个文件
            }
            // On success the resolved archive path is returned. A zip4j failure is printed and
            // yields null below.
            return zipPath;
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 复制整个文件夹内容
     *
     * @param fromPath 源路径
     * @param toPath   目标路径
     * @param filter   不必须 有值时 过滤掉不需要的文件
     */
    public static void copyDirectory(String fromPath, String toPath, final List<String> filter) throws IOException {
        File src = new File(fromPath);
        File target = new File(toPath);
        // A folder is created at the target and walked entry by entry. A file is copied byte for
        // byte, overwriting any existing target file.
        if (src.isDirectory()) {
            //主要是针对文件夹
            if (!target.exists()) {
                target.mkdirs();
            }
            String[] tempList;
            // A name is skipped when its lower-cased form ends with any lower-cased filter item;
            // for example, filter [".db"] skips "App.DB". The test applies to folder names as well
            // as files, at every level.
            if (filter != null) {
                tempList = src.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        for (String filterItem : filter) {
                            if (filename.toLowerCase().endsWith(filterItem.toLowerCase())) {
                                return false;
                            }
                        }
                        return true;
                    }
                });
            } else
                tempList = src.list();
            for (String fN : tempList) {
                copyDirectory(fromPath + "/" + fN, toPath + "/" + fN, filter);
            }
        } else {
            //主要是针对文件
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.flush();
            } finally {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
        }
    }

    /**
     * 复制单个文件
     *
     * @param fromFile 原文件
     * @param toFile   复制后的文件名
     */
    public static void copyFile(String fromFile, String toFile) throws IOException {
        // A missing source returns without creating the target. Otherwise the target is created or
        // truncated and then filled.
        if (!new File(fromFile).exists()) {
            return;
        }
        //输入输出流
        InputStream in = new FileInputStream(fromFile);
        FileOutputStream out = new FileOutputStream(toFile);
        //内容复制
        byte[] b = new byte[1024];
        int temp;
        while ((temp = in.read(b)) != -1) {
            out.write(b, 0, temp);
        }
        //释放资源
        in.close();
        out.close();
    }


    /**
     * 根据源文件得出压缩包路径
     */
    private static String resolveZipPath(File f, String zipPath) {
        try {
            if (TextUtils.isEmpty(zipPath)) {
                if (f.isDirectory()) {
                    zipPath = f.getParent() + File.separator + f.getName() + ".zip";
                } else {
                    // Only the last extension is stripped. A file name without a dot makes
                    // substring throw; the catch below prints this, and zipPath is returned as
                    // passed in.
                    String zipName = f.getName().substring(0, f.getName().lastIndexOf("."));
                    zipPath = f.getParent() + File.separator + zipName + ".zip";
                }
            } else {
                ensureParentDirs(zipPath);
                // 如果以分隔符结尾则在后面添加文件名
                if (zipPath.endsWith(File.separator)) {
                    String name = f.isDirectory() ? f.getName() // 路径名
                            : f.getName().substring(0, f.getName().lastIndexOf("."));
                    zipPath += name + ".zip";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zipPath;
    }

    // 如果父文件夹不存在则创建父文件夹
    private static void ensureParentDirs(String zipPath) {
        try {
            File dir;
            // For "/out/pkg.zip" the folder created is "/out". A path without any separator makes
            // substring throw, and the exception is printed and ignored.
            if (zipPath.endsWith(File.separator)) {
                dir = new File(zipPath);
            } else {
                dir = new File(zipPath.substring(0, zipPath.lastIndexOf(File.separator)));
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按行读取文件
     */
    public static List<String> readLines(File file) {
        List<String> lines = new ArrayList<String>();
        BufferedReader br = null;
        try {
            // Content is decoded as UTF-8. On any error the lines read so far are returned, which
            // is an empty list if the file could not be opened.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return lines;
    }

    /**
     * 遍历指定文件夹指定后缀名的文件
     * @param filePath    文件路径
     * @param suffix    后缀
     */
    public static File[] findFiles(String filePath, final String suffix, final boolean useSuffix) {
        File file = new File(filePath);
        // listFiles returns null when filePath does not denote a readable folder.
        return file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (useSuffix) {
                    // Only the file name is lower-cased, so a suffix containing upper-case letters
                    // never matches.
                    if (filename.toLowerCase().endsWith(suffix)){
                        return true;
                    }else {
                        return false;
                    }
                }
                // Without useSuffix, the name must equal suffix exactly, case included.
                if (filename.equals(suffix)) {
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * 将字符串写入到文本文件中
     */
    public static boolean appendToFile(String strcontent,File file)
    {
        if(file==null) return false;

        FileOutputStream fileOutputStream = null;
        try
        {
            // The file is opened in append mode and created if missing. False is returned when it
            // cannot be opened, for example when its parent folder does not exist.
            fileOutputStream = new FileOutputStream(file, true);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        try
        {
            fileOutputStream.write(strcontent.getBytes("UTF-8"));
            fileOutputStream.close();
            return true;

        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
