/*
 * Runs the fixture project's logic-relation rules through DataCheckLogic: rule 7 on XB, before and
 * after one record is ignored, and an added rule 8 on the child table MM, which is reported when
 * XB is checked. Each test first rebuilds and opens the fixture database with
 * ProjectDbFixture.openFixture.
 */
package com.draderio.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
        // Results are keyed by table name, each holding a list of rules; XB has one rule, so index
        // 0 is rule 7. Keys are PK_UID values: XB 003 was inserted third with DL '', so its key is
        // "3".
        CheckRule rule = results.get("XB").get(0);
        assertNotNull(rule);
        assertEquals(Collections.singletonList("3"), rule.getResultKeys());

        // an ignored record no longer fails
        logic.addIgnoreData(7, "g3");
        // The record is ignored by its MZGUID g3, not by the PK_UID key the results report; with
        // it ignored, rule 7 has no failing record left.
        results = logic.runChecksWithChildren("XB", "1=1", "XB", false);
        assertEquals(0, results.get("XB").get(0).getResultCount());
        logic.setIgnoreAll(7, true);
    }

    @Test
    public void childTableRulesRunWithTheMainTable() {
        Context context = RuntimeEnvironment.getApplication();
        String path = ProjectDbFixture.openFixture(context);
        // rule 8 on the child table MM: SZ must not be 杉木; under XB 001 only MM 2 breaks it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // The doubled single quotes are SQL escapes, so the stored LogicResult reads SZ<>'杉木'; the
        // rule is written into the file after openFixture, and init(path) is called below before
        // checks run.
        db.execSQL("INSERT INTO FS_DATACHECK_ITEM VALUES(8,'LogicRelationCheckItem','树种不能为杉木',"
                + "'{\"MetadataDataSource\":\"MM\",\"MetadataFields\":\"\",\"LogicCondition\":\"1=1\",\"LogicResult\":\"SZ<>''杉木''\"}')");
        db.close();
        DataCheckLogic logic = DataCheckLogic.getInstance();
        logic.init(path);

        // XB.XBH='001' limits the check to XB 001. Of its MM rows, m1 (马尾松, PK_UID 1) passes and
        // m2 (杉木, PK_UID 2) fails, while m3 belongs to XB 002, so MM's only key is "2".
        HashMap<String, List<CheckRule>> results = logic.runChecks("XB", "XB.XBH='001'", "XB");
        assertEquals(Collections.singletonList("2"), results.get("MM").get(0).getResultKeys());
    }
}
