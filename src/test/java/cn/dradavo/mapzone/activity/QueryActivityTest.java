package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.popupItem;
import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: 查询 on the main screen; a condition on 地类 lists the matching row. */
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
        assertTrue(rows, rows.startsWith("小班号;地类;面积;002;031;1.0;"));
        assertEquals(-1, rows.indexOf("001"));
    }

    /** Opens a drop-down and picks the entry showing this text. */
    private static void choose(View spinner, String text) throws InterruptedException {
        tap(spinner);
        popupItem(text);
    }
}
