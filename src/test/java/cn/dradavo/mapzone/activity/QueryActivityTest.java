package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.popupItem;
import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.dataset.geometry.Envelope;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 查询 on the main screen, a condition on 地类, and 搜索 with a keyword list the matching rows; 定位 on a result
 * row shows its feature selected on the map. */
@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {

    @Rule
    public MapProjectFixture project = new MapProjectFixture();

    @Test
    public void conditionQueryListsTheMatchingRows() throws Exception {
        MainActivity main = project.open();
        tap(main.findViewById(R.id.btn_query_main_activity));
        QueryActivity query = start(QueryActivity.class);

        choose(query.findViewById(R.id.sp_table_advanced_fragment), "小班");
        choose(query.findViewById(R.id.sp_field_item_advanced_select), "地类");
        choose(query.findViewById(R.id.sp_value_item_advanced_select), "031");
        tap(query.findViewById(R.id.btn_query_item_advanced_select));

        QueryResultActivity result = start(QueryResultActivity.class);
        String rows = MapProjectFixture.texts(result.findViewById(R.id.fragment_query_result_activity));
        // the default display fields are those with the names the app knows (MIAN_JI): the one row of 地类 031
        assertTrue(rows, rows.startsWith("面积;1.0;"));
        assertEquals(-1, rows.indexOf("2.5") + rows.indexOf("0.5") + 1);

        // 定位 on the row: the map shows square 002 selected
        tap(result.findViewById(R.id.btn_location_query_list_item));
        List<DataRow> selected = main.getMapControl().getGeoMap().getSelectedRows();
        assertEquals("002", selected.size() == 1 ? selected.get(0).getString("XBH") : String.valueOf(selected));
        Envelope shown = main.getMapControl().getGeoMap().getMapBounds(); // the square (0.008°) fills the map
        assertTrue(shown.toString(), shown.contains(116.404, 39.904) && shown.getXMax() - shown.getXMin() < 0.02);
        assertEquals(MainActivity.class.getName(), MapProjectFixture.next(MainActivity.class).getComponent().getClassName());
    }

    @Test
    public void fuzzySearchListsTheMatchingRows() throws Exception {
        MainActivity main = project.open();
        // the project's advanced settings, as the app writes them, with a fuzzy search on 小班; the project is opened again
        String path = FileUtils.getAdvancedSettingsPath();
        DataManager.getInstance().getTableConfig().saveToFile(path);
        DataManager.getInstance().findLayer("XB").getTableInfo().saveToPath(path);
        File file = new File(path);
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        settings.getJSONObject("工程配置").put("可生成增量表", "").put("政区关系", "").put("可模糊查询表", "XB")
                .put("模糊查询框提示文字", "小班号或地类").put("模糊查询分页时每页中包含的数量", "0");
        settings.getJSONArray("图层").getJSONObject(0).put("模糊查询设置", new JSONObject()
                .put("结果显示语句", "#table_name# #xbh# #dl#").put("被查询字段", "XBH,DL"));
        Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        ProjectSwitcher.sendOpenBroadcast(main, project.mzmap, false);
        MapProjectFixture.settle();

        tap(main.findViewById(R.id.btn_fuzzy_search_main_activity));
        View panel = main.findViewById(R.id.fl_top_center_pager_main_activity);
        ((EditText) panel.findViewById(R.id.query_dic_select_et)).setText("03");
        MapProjectFixture.settle();
        assertEquals("清空;取消;小班 002 031;小班 003 ;", MapProjectFixture.texts(panel).replace("03;", ""));
    }

    /** Opens a drop-down and picks the entry showing this text. */
    private static void choose(View spinner, String text) throws InterruptedException {
        tap(spinner);
        popupItem(text);
    }
}
