/*
 * Drives the app's screens from the main map. Each test taps the map at 116.414, 39.904, opens the
 * form with 属性, and runs 数据检查 from the form's 更多 menu to reach CheckDataResultActivity. The first
 * test follows the failed rule 地类不能为空 to CheckRuleShowErrorActivity and reads the record key it is
 * given. The second takes that intent, removes the key, starts DefaultShowCheckErrorActivity with
 * it, and expects the page to finish.
 */
package com.draderio.mapzone.checkrule.ui;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.CheckRuleShowErrorActivity;
import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.activity.MainScreenTestBase;
import cn.dradavo.mapzone.activity.NewProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 数据检查 on the form of the row with 地类 empty lists the failed rule, which leads to that row. */
@RunWith(RobolectricTestRunner.class)
public class CheckDataResultActivityTest extends MainScreenTestBase {

    @Test
    public void checkListsTheEmptyLandClass() throws Exception {
        tapMap(116.414, 39.904);
        tap(NewProject.find(main.findViewById(R.id.main_bottom_uni_tool_fragment), "属性"));
        DetailsActivity form = start(DetailsActivity.class);
        tap(NewProject.find(form.findViewById(R.id.menu_bar_activity_base), "更多"));
        MapProjectFixture.popupItem("数据检查");

        CheckDataResultActivity result = start(CheckDataResultActivity.class);
        tap(NewProject.find(result.findViewById(R.id.frame_check_data_activity), "地类不能为空"));
        Intent error = MapProjectFixture.next(CheckRuleShowErrorActivity.class);
        // getStringExtra gives null when the extra is not a String, so this also checks that the
        // key is passed as text.
        assertEquals("3", error.getStringExtra("PRIMARY_KEY"));
    }

    @Test
    public void errorPageWithoutRecordKeyCloses() throws Exception {
        // The steps up to the rule tap are the same as in the test above.
        tapMap(116.414, 39.904);
        tap(NewProject.find(main.findViewById(R.id.main_bottom_uni_tool_fragment), "属性"));
        DetailsActivity form = start(DetailsActivity.class);
        tap(NewProject.find(form.findViewById(R.id.menu_bar_activity_base), "更多"));
        MapProjectFixture.popupItem("数据检查");
        CheckDataResultActivity result = start(CheckDataResultActivity.class);
        tap(NewProject.find(result.findViewById(R.id.frame_check_data_activity), "地类不能为空"));

        // the rule's error page opened without the record's key
        Intent error = MapProjectFixture.next(CheckRuleShowErrorActivity.class)
                .setClass(result, DefaultShowCheckErrorActivity.class);
        // setClass changes only the target, so every other extra the result page put in stays; the
        // missing key is the only difference from the intent the app built.
        error.removeExtra("PRIMARY_KEY");
        // setup runs create, start and resume, so isFinishing being true means the page called
        // finish during them instead of staying open.
        assertTrue(Robolectric.buildActivity(DefaultShowCheckErrorActivity.class, error).setup().get().isFinishing());
    }
}
