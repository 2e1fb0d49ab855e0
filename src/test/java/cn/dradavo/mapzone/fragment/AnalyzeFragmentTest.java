package cn.dradavo.mapzone.fragment;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.texts;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AnalyzeFullScreenActivity;
import cn.dradavo.mapzone.activity.MainScreenTestBase;
import cn.dradavo.mapzone.activity.NewProject;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.helper2.TemplateHistory;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dataset.geometry.GeometryType;
import app.geo.projection.SpatialReference;
import app.template.DictImporter;
import app.template.LayerDef;

/**
 * Overlay analysis: a zone drawn on a polygon layer 区划 across squares 001 (011), 002 (031) and 003 (no 地类) of
 * 小班, then 更多 → 叠加分析 on 小班 by 地类, gives the table of the area of each 地类 in the zone.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeFragmentTest extends MainScreenTestBase {

    @Test
    public void overlayGivesItsTable() throws Exception {
        // the layer 区划, made as 新建图层 makes it, and the project opened again
        DictImporter.importLayerDefault(main, new LayerDef("QH", "区划", SpatialReference.cgcs2000(), GeometryType.GeometryTypePolygon),
                DataManager.getInstance().getDbPath(), main.getMapControl());
        ProjectSwitcher.sendOpenBroadcast(main, MapSettings.getInstanceNoContext().getXmlPath(), false);
        settle();
        // the zone: the east half of 001, all of 002 across and the west half of 003, in their lower halves
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        tap(topWindowText("区划"));
        tapMap(116.394, 39.900);
        tapMap(116.414, 39.900);
        tapMap(116.414, 39.904);
        tapMap(116.394, 39.904);
        tap(NewProject.find(main.findViewById(R.id.main_bottom_uni_tool_fragment), "完成"));
        // a tap in the zone between 002 and 003 chooses it
        tapMap(116.409, 39.902);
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
        // a quarter of 003 (no 地类) and of 001 and half of 002 (each square of 0.008 degrees near Beijing is 607706 m²,
        // 911.56 mu); 显示合计 is 是 for a new analysis
        View content = table.findViewById(R.id.analyze_full_screen_content);
        NewProject.await("the table", () -> texts(content).contains("合计;"));
        assertEquals("地类;面积;227.89551;011;227.89629;031;455.79179;合计;911.58358;", texts(content));
    }

    @Test
    public void historyRowOfARemovedLayerShowsNoOtherEntry() throws Exception {
        // an analysis of a layer 区划 that the project no longer has, between two of 小班
        MapSettings.getInstanceNoContext().saveString(TemplateHistory.getInstance().historyKey(),
                "XB*DL;MIAN_JI;是#QH*DL;MIAN_JI;是#XB*XBH;MIAN_JI;是");
        tapMap(116.414, 39.904);
        tap(NewProject.find(main.findViewById(R.id.main_bottom_uni_tool_fragment), "更多"));
        MapProjectFixture.popupItem("叠加分析");
        View panel = main.findViewById(R.id.fl_layout_sidebar_form);
        tap(NewProject.find(panel, "历史"));
        ListView list = panel.findViewById(R.id.analyze_history_fragment_lv);
        NewProject.await("the history", () -> list.getChildCount() == 3);

        // the first entry deleted, the 区划 entry's row, now first, shows nothing of the deleted one
        tap(list.getChildAt(0).findViewById(R.id.statistics_history_lvitem_iv));
        tap(NewProject.top("确定"));
        NewProject.await("the history", () -> list.getChildCount() == 2);
        assertEquals("", texts(list.getChildAt(0)));
    }
}
