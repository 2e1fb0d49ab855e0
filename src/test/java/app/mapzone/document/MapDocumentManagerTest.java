package app.mapzone.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dataset.geometry.GeometryType;
import cn.dradavo.mapzone.helper2.CheckError;

/** Job 9 (open a project): the map document is read, saved with a backup, and its database found. */
@RunWith(RobolectricTestRunner.class)
public class MapDocumentManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void readsSavesAndFindsDatabase() throws Exception {
        File dir = folder.newFolder("proj");
        File mzmap = new File(dir, "proj.mzmap");
        write(mzmap, "<Map name=\"样例\" srid=\"4490\" mapscale=\"5000\" centerx=\"116.4\" centery=\"39.9\">"
                + "<Layer name=\"小班\" srid=\"4490\" visible=\"false\"><DataSource>"
                + "<Parameter name=\"file\">proj.zdb</Parameter><Parameter name=\"type\">zdb</Parameter><Parameter name=\"table\">XB</Parameter>"
                + "</DataSource></Layer></Map>");
        MapDocumentManager manager = MapDocumentManager.getInstance(RuntimeEnvironment.getApplication());
        List<CheckError> errors = new ArrayList<>();

        Project project = manager.openMapFile(mzmap.getPath(), errors);
        assertTrue(errors.isEmpty());
        assertEquals("样例", project.getName());
        assertEquals(4490, project.getSrid());
        assertEquals(1, project.getLayers().size());
        assertEquals("XB", project.findLayer("小班").getTableName());
        assertFalse(project.findLayer("小班").isVisible());
        assertEquals("proj.zdb", MapDocumentManager.readDataFilePath(mzmap.getPath()));

        // As after Project.refreshLayers: the geometry type comes from the database layer.
        project.findLayer("小班").setGeometryType(GeometryType.GeometryTypePolygon);
        project.setMapScale(10000);
        assertTrue(manager.saveMapFileWithBackup(project, mzmap.getPath(), errors));
        assertTrue(new File(dir, "proj.mzmap.bak").exists());
        assertEquals(10000, manager.openMapFile(mzmap.getPath(), errors).getMapScale(), 0);

        assertEquals("-1", manager.findZdbPath(mzmap.getPath()));
        write(new File(dir, "proj.zdb"), "");
        assertEquals(new File(dir, "proj.zdb").getAbsolutePath(), manager.findZdbPath(mzmap.getPath()));
        write(new File(dir, "other.zdb"), "");
        assertEquals("-2", manager.findZdbPath(mzmap.getPath()));

        write(mzmap, "<Map name=\"坏\" srid=\"4490\"><Layer name=\"无数据源\" srid=\"4490\"/></Map>");
        assertNull(manager.openMapFile(mzmap.getPath(), errors));
        assertEquals(-22, errors.get(0).getCode());
    }
}
