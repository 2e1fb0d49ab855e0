package cn.dradavo.mapzone.helper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 10 and 32: backups are zipped, and data-configuration packages with Chinese entry names are unpacked. */
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsFilesAndFoldersAndUnpacksGb18030Names() throws Exception {
        File dir = tmp.newFolder("form");
        Files.write(new File(dir, "a.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        File db = tmp.newFile("data.zdb");
        Files.write(db.toPath(), new byte[]{1, 2, 3});
        File zip = new File(tmp.getRoot(), "backup.zip");
        ZipUtils.zipFiles(Arrays.asList(db, dir), zip);

        File out = tmp.newFolder("out");
        ZipUtils.unzipWithCharset(zip, out.getPath(), "UTF-8");
        assertEquals(3, Files.readAllBytes(new File(out, "data.zdb").toPath()).length);
        assertTrue(new File(out, "form/a.json").isFile());

        File update = new File(tmp.getRoot(), "update.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(update), Charset.forName("GB18030"))) {
            zos.putNextEntry(new ZipEntry("数据更新/配置.zip"));
            zos.write(7);
            zos.closeEntry();
        }
        File out2 = tmp.newFolder("out2");
        ZipUtils.unzipWithCharset(update, out2.getPath(), "GB18030");
        assertTrue(new File(out2, "数据更新/配置.zip").isFile());
    }
}
