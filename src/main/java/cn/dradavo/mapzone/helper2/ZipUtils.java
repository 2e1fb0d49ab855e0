/*
 * Creates and extracts ZIP archives with three libraries. zip4j builds archives, optionally
 * password-protected, from a collection of files. Apache Ant's zip classes extract with a chosen
 * entry-name charset. java.util.zip zips a single path. zipPath passes each top-level item to
 * addToZip, which recurses through directories and builds slash-separated entry names. The zipping
 * methods print their failures and carry on, while unzipWithCharset propagates IOException to its
 * caller.
 */
package cn.dradavo.mapzone.helper2;

import android.text.TextUtils;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.tools.zip.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public ZipUtils() {
    }

    /**
     * An empty password means the archive is written without encryption.
     */
    public static void zipFiles(Collection<File> files, File zip) {
        zipFiles(files, zip, "");
    }

    public static void zipFiles(Collection<File> files, File zip, String password) {
        ZipParameters parameters = new ZipParameters();
        // Compression method 8 is deflate in the ZIP format, used here at a middle compression
        // level.
        parameters.setCompressionMethod(8);
        parameters.setCompressionLevel(5);
        if (!TextUtils.isEmpty(password)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(0);
            parameters.setPassword(password.toCharArray());
        }

        try {
            // Each file is added with the same parameters, so a password applies to every entry. A
            // ZipException stops the loop at the failing file, and earlier additions stay in the
            // archive.
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zip);
            for (File file : files) {
                if (file.isDirectory()) {
                    zipFile.addFolder(file, parameters);
                } else {
                    zipFile.addFile(file, parameters);
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按指定编码解压(条目名为中文时用 GB18030)
     */
    public static void unzipWithCharset(File zip, String toPath, String charset) throws IOException {
        ZipFile zipFile = new ZipFile(zip, charset);
        try {
            // Each entry's canonical target path must equal this base or sit beneath it. An entry
            // name such as ../x resolves outside the base and throws IOException before anything
            // is written.
            String basePath = new File(toPath).getCanonicalPath();
            Enumeration<?> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                org.apache.tools.zip.ZipEntry entry = (org.apache.tools.zip.ZipEntry) entries.nextElement();
                File target = new File(toPath, entry.getName());
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry is outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are created for every file, because an archive can list a
                // file without a separate entry for its directory.
                target.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.close();
                in.close();
            }
        } finally {
            // Closing in finally releases the archive even when the path check or a copy throws.
            zipFile.close();
        }
    }

    /**
     * A single file becomes one entry at the archive root. For a directory, its children are
     * placed at the root, so the directory's own name is not part of any entry name.
     */
    public static void zipPath(String sourcePath, String zipPath) throws IOException {
        File zipFile = new File(zipPath);
        File sourceFile = new File(sourcePath);
        ZipOutputStream zipOutputStream = null;

        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            if (sourceFile.isFile()) {
                addToZip(zipOutputStream, sourceFile, "");
            } else {
                File[] listFiles = sourceFile.listFiles();

                for(int i = 0; i < listFiles.length; ++i) {
                    addToZip(zipOutputStream, listFiles[i], "");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * pathName is the prefix accumulated by the recursion. For example, zipping directory a that
     * holds b/c.txt reaches c.txt with prefix a/b/, giving entry a/b/c.txt. Empty directories
     * produce no entry.
     */
    private static void addToZip(ZipOutputStream zipOutputStream, File sourceFile, String pathName) throws IOException {
        FileInputStream fis = null;

        try {
            if (sourceFile.isDirectory()) {
                File[] listFiles = sourceFile.listFiles();

                for(int i = 0; i < listFiles.length; ++i) {
                    addToZip(zipOutputStream, listFiles[i], pathName + sourceFile.getName() + "/");
                }
            } else {
                byte[] buffer = new byte[4096];
                fis = new FileInputStream(sourceFile);
                ZipEntry zipEntry = new ZipEntry(pathName + sourceFile.getName());
                // The entry must be opened before its bytes are written and closed after them,
                // otherwise the bytes end up in the wrong entry.
                zipOutputStream.putNextEntry(zipEntry);

                int length;
                while((length = fis.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, length);
                }

                zipOutputStream.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
