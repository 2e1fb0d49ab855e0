package main.java.com.mz_map_adjunct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 30: attachment records are saved, listed per feature, counted and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AdjunctManagerTest {

    @Test
    public void savesListsCountsAndDeletesAttachments() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        new File(MapSettings.getInstanceNoContext().getAttachmentDir()).mkdirs();
        AdjunctManager manager = AdjunctManager.getInstance();

        ArrayList<AdjunctRecord> records = new ArrayList<>();
        records.add(new AdjunctRecord(1, "[mzguid]_[timestamp]", "XB", "g1", "照片/", "p1", "a.jpg", 108.9, 34.2, "20240101093000"));
        records.add(new AdjunctRecord(1, "[mzguid]_[timestamp]", "XB", "g1", "照片/", "p1", "O'b.jpg", 108.9, 34.2, "20240101093100"));
        records.add(new AdjunctRecord(2, "[mzguid]_[timestamp]", "XB", "g2", "视频/", "p1", "c.mp4", 108.9, 34.2, "20240101093200"));
        final CountDownLatch written = new CountDownLatch(1);
        manager.saveAdjunctsAsync(records, new AdjunctManager.WriteCallback() {
            @Override
            public void onWritten(int count) {
                written.countDown();
            }
        });
        assertTrue(written.await(10, TimeUnit.SECONDS));

        ArrayList<AdjunctRecord> g1 = manager.queryAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid("g1").build());
        assertEquals(2, g1.size());
        assertEquals(1, manager.countAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withType(2).build()));

        // a name with a quote is matched after escaping; an empty query deletes nothing
        assertFalse(manager.deleteAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().build()));
        manager.deleteAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withType(1).withName("O'b.jpg").build());
        g1 = manager.queryAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid("g1").build());
        assertEquals(1, g1.size());
        assertEquals("a.jpg", g1.get(0).getName());
        assertEquals(3 - 1, manager.countAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().appendRaw("MAIN_BODY_TABLE_ID='XB'").build()));
    }
}
