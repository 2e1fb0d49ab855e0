package com.tornelor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data transfer packages: a filtered package holds only the listed files, and a GBK-named archive unpacks. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filtersPackagesAndUnpacksGbkNames() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "data.zip").toPath(), "data".getBytes("UTF-8"));
        Files.write(new File(src, "other.txt").toPath(), "x".getBytes("UTF-8"));

        // Only the listed names go into a filtered package; a missing name is skipped.
        File some = new File(tmp.getRoot(), "some.zip");
        FileUtils.zipFiltered(src.getAbsolutePath(), some.getAbsolutePath(), Arrays.asList("adjunct.zip", "data.zip"));
        File out = new File(tmp.getRoot(), "out");
        FileUtils.unzipDetectCharset(some, out.getAbsolutePath(), true);
        assertTrue(new File(out, "data.zip").exists());
        assertFalse(new File(out, "other.txt").exists());

        // An archive made on Windows stores GBK names without the UTF-8 flag.
        File gbk = new File(tmp.getRoot(), "gbk.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(gbk), Charset.forName("GBK"))) {
            zos.putNextEntry(new ZipEntry("数据/表.json"));
            zos.write("{}".getBytes("UTF-8"));
            zos.closeEntry();
        }
        File out2 = new File(tmp.getRoot(), "out2");
        FileUtils.unzipDetectCharset(gbk, out2.getAbsolutePath(), true);
        assertTrue(new File(out2, "数据/表.json").exists());
    }
}
