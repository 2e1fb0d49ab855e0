package com.velreria.update2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Update packages: a folder zipped by zipFiles unpacks again with extractZip, names intact. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAndExtractsUpdatePackage() throws Exception {
        File src = tmp.newFolder("更新");
        new File(src, "表单").mkdirs();
        Files.write(new File(src, "表单/调查表.xml").toPath(), "<form/>".getBytes("UTF-8"));
        Files.write(new File(src, "mzupdate_3.xml").toPath(), "<update/>".getBytes("UTF-8"));

        String zip = FileUtils.zipFiles(src.getAbsolutePath(), new File(tmp.getRoot(), "pkg.zip").getAbsolutePath(), true, "");
        assertNotNull(zip);
        File out = tmp.newFolder("out");
        FileUtils.extractZip(new File(zip), out.getAbsolutePath(), "UTF-8");
        assertEquals("<form/>", new String(Files.readAllBytes(new File(out, "更新/表单/调查表.xml").toPath()), "UTF-8"));
        assertEquals("<update/>", new String(Files.readAllBytes(new File(out, "更新/mzupdate_3.xml").toPath()), "UTF-8"));
    }
}
