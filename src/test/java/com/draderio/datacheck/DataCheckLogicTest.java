package com.draderio.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.draderio.layer.config.ProjectDbFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataCheckLogicTest {

    @Test
    public void logicRuleFindsFailingRecordsUnlessIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        ProjectDbFixture.openFixture(context);
        DataCheckLogic logic = DataCheckLogic.getInstance();

        // rule 7: DL must not be empty; only XB 003 breaks it
        HashMap<String, List<CheckRule>> results = logic.runChecksWithChildren("XB", "1=1", "XB", false);
        CheckRule rule = results.get("XB").get(0);
        assertNotNull(rule);
        assertEquals(Collections.singletonList("3"), rule.getResultKeys());

        // an ignored record no longer fails
        logic.addIgnoreData(7, "g3");
        results = logic.runChecksWithChildren("XB", "1=1", "XB", false);
        assertEquals(0, results.get("XB").get(0).getResultCount());
        logic.setIgnoreAll(7, true);
    }
}
