package cn.dradavo.mapzone.fragment;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.texts;
import static org.junit.Assert.assertEquals;

import android.view.View;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AnalyzeFullScreenActivity;
import cn.dradavo.mapzone.activity.MainScreenTestBase;
import cn.dradavo.mapzone.activity.NewProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22, overlay analysis: 更多 → 叠加分析 on a tapped polygon over 小班, by 地类, gives the table of the covered area. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeFragmentTest extends MainScreenTestBase {

    @Test
    public void overlayGivesItsTable() throws Exception {
        tapMap(116.394, 39.904);
        tap(NewProject.find(main.findViewById(R.id.main_bottom_uni_tool_fragment), "更多"));
        MapProjectFixture.popupItem("叠加分析");
        View panel = main.findViewById(R.id.fl_layout_sidebar_form);

        tap(NewProject.find(panel, "分析条件"));
        tap(NewProject.find(panel, "地类"));
        tap(NewProject.find(panel, "确定(1/6)"));
        tap(NewProject.find(panel, "分析内容"));
        tap(NewProject.find(panel, "面积"));
        tap(NewProject.find(panel, "确定(1/3)"));
        tap(NewProject.find(panel, "统计"));

        AnalyzeFullScreenActivity table = start(AnalyzeFullScreenActivity.class);
        // the covered square of 0.008 degrees near Beijing: 607706 m², 911.56 mu; 显示合计 is 是 for a new analysis
        View content = table.findViewById(R.id.analyze_full_screen_content);
        NewProject.await("the table", () -> texts(content).contains("011;"));
        assertEquals("地类;面积;011;911.55936;合计;911.55936;", texts(content));
    }
}
