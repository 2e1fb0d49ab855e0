package com.tornelor.utils;

import static org.junit.Assert.assertEquals;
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

/** Data transfer packages: zip and unzip keep the tree, GBK-named archives unpack, type codes map both ways. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAndUnzipsPackages() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "附件/照片").mkdirs();
        Files.write(new File(src, "附件/照片/a.jpg").toPath(), "photo".getBytes("UTF-8"));
        Files.write(new File(src, "data.zip").toPath(), "data".getBytes("UTF-8"));
        Files.write(new File(src, "other.txt").toPath(), "x".getBytes("UTF-8"));

        File all = new File(tmp.getRoot(), "all.zip");
        FileUtils.zipDirectory(src.getAbsolutePath(), all.getAbsolutePath());
        File out = new File(tmp.getRoot(), "out");
        FileUtils.unzipFile(all, out.getAbsolutePath());
        assertEquals("photo", new String(Files.readAllBytes(new File(out, "附件/照片/a.jpg").toPath()), "UTF-8"));

        // Only the listed names go into a filtered package; a missing name is skipped.
        File some = new File(tmp.getRoot(), "some.zip");
        FileUtils.zipFiltered(src.getAbsolutePath(), some.getAbsolutePath(), Arrays.asList("adjunct.zip", "data.zip"));
        File out2 = new File(tmp.getRoot(), "out2");
        FileUtils.unzipDetectCharset(some, out2.getAbsolutePath(), true);
        assertTrue(new File(out2, "data.zip").exists());
        assertFalse(new File(out2, "other.txt").exists());

        // An archive made on Windows stores GBK names without the UTF-8 flag.
        File gbk = new File(tmp.getRoot(), "gbk.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(gbk), Charset.forName("GBK"))) {
            zos.putNextEntry(new ZipEntry("数据/表.json"));
            zos.write("{}".getBytes("UTF-8"));
            zos.closeEntry();
        }
        File out3 = new File(tmp.getRoot(), "out3");
        FileUtils.unzipDetectCharset(gbk, out3.getAbsolutePath(), true);
        assertTrue(new File(out3, "数据/表.json").exists());

        FileUtils.deleteDirectoryTree(out);
        assertFalse(out.exists());
    }

    @Test
    public void mapsGeometryTypes() {
        assertEquals(DataConstants.POINT_TYPE, FileUtils.toGeometryType("MULTIPOINT"));
        assertEquals(DataConstants.LINE_TYPE, FileUtils.toGeometryType("LINESTRING"));
        assertEquals(DataConstants.POLYGON_TYPE, FileUtils.toGeometryType("POLYGON"));
        assertEquals(DataConstants.ATTRIBUTE_TYPE, FileUtils.toGeometryType(""));
        assertEquals("POLYGON", FileUtils.geometryTypeToString(FileUtils.toGeometryType("MULTIPOLYGON")));
        assertEquals("0A FF".replace(" ", ""), FileUtils.bytesToHex(new byte[]{10, -1}));
    }
}
