package cn.dradavo.mapzone.helper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 22: overlay-analysis conditions are kept per project and read back as the full-screen page parses them. */
@RunWith(RobolectricTestRunner.class)
public class TemplateHistoryTest {

    @Test
    public void keepsConditionsPerProjectAndFindsLatestForTable() {
        TestSettings.fresh(RuntimeEnvironment.getApplication()).setProject("p1");
        TemplateHistory history = TemplateHistory.getInstance();
        history.saveTemplate("XB*LD='1',LZ='2';MJ,XJ;是;ANALYSIS_XB");
        history.saveTemplate("ZD*;MJ;否;ANALYSIS_ZD");
        history.saveTemplate("XB*LD='3';mj;否;ANALYSIS_XB2");
        history.saveTemplate("ZD*;MJ;否;ANALYSIS_ZD");

        TemplateAnalyzeBean latest = history.findByTable("xb");
        assertEquals("XB", latest.getTargetTable());
        assertEquals(Arrays.asList("LD='3'"), latest.getAnalyzeConditions());
        assertEquals(Arrays.asList("mj"), latest.getAnalyzeFields());
        assertEquals("ANALYSIS_XB2", latest.getAnalyzeName());
        // a repeated condition moves to the end instead of being stored twice
        assertEquals(3, history.reloadHistory().size());
        assertEquals("ZD", history.reloadHistory().get(2).getTargetTable());
        assertEquals(0, history.findByTable("ZD").getAnalyzeConditions().size());

        TemplateAnalyzeBean parsed = history.parseTemplate("XB*LD='1',LZ='2';MJ,XJ;是;ANALYSIS_XB");
        assertEquals(Arrays.asList("mj", "xj"), parsed.getAnalyzeFields());
        assertEquals("是", parsed.getIsShowTotal());

        MapSettings.getInstanceNoContext().setProject("p2");
        assertNull(history.findByTable("XB"));
    }
}
