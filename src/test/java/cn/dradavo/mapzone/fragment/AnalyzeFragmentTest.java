package cn.dradavo.mapzone.fragment;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.texts;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;

import android.view.View;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AnalyzeFullScreenActivity;
import cn.dradavo.mapzone.activity.MainScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22, overlay analysis: 更多 → 叠加分析 on a tapped polygon over 小班, by 地类, gives the table of the covered area. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeFragmentTest extends MainScreenTestBase {

    @Test
    public void overlayGivesItsTable() throws Exception {
        tapMap(116.394, 39.904);
        tap(withText(bottomBar().getView(), "更多"));
        MapProjectFixture.popupItem("叠加分析");
        View panel = main.findViewById(R.id.fl_layout_sidebar_form);

        tap(withText(panel, "分析条件"));
        tap(withText(panel, "地类"));
        tap(withText(panel, "确定(1/6)"));
        tap(withText(panel, "分析内容"));
        tap(withText(panel, "面积"));
        tap(withText(panel, "确定(1/3)"));
        tap(withText(panel, "统计"));

        AnalyzeFullScreenActivity table = start(AnalyzeFullScreenActivity.class);
        // the covered square of 0.008 degrees near Beijing: 607706 m², 911.56 mu; 显示合计 is 是 for a new analysis
        assertEquals("地类;面积;011;911.55936;合计;911.55936;", texts(table.findViewById(R.id.analyze_full_screen_content)));
    }
}
