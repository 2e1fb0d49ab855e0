package cn.dradavo.mapzone.groupingstatistics;

import static cn.dradavo.mapzone.MapProjectFixture.next;
import static cn.dradavo.mapzone.MapProjectFixture.popupItem;
import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.texts;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.QueryActivity;
import cn.dradavo.mapzone.activity.QueryResultActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Statistics: 分组统计 on the rows of a query groups them by 地类 with the total 面积 of each group and the total row. */
@RunWith(RobolectricTestRunner.class)
public class GroupingStatisticsActivityTest {

    @Rule
    public MapProjectFixture project = new MapProjectFixture();

    @Test
    public void groupsByAFieldWithTotals() throws Exception {
        QueryActivity query = queryOnXiaoBan();
        assertEquals("地类;面积;0.5;011;2.5;031;1.0;合计;4.0;", statisticsOf(query));
    }

    @Test
    public void groupsTheRowsOfAQueryOnARange() throws Exception {
        QueryActivity query = queryOnXiaoBan();
        // 面积 from 1 to 3: the rows of 2.5 and 1.0
        tap(query.findViewById(R.id.sp_field_item_advanced_select));
        popupItem("面积");
        ((EditText) query.findViewById(R.id.et_min_value_item_advanced_select)).setText("1");
        ((EditText) query.findViewById(R.id.et_max_value_item_advanced_select)).setText("3");
        assertEquals("地类;面积;011;2.5;031;1.0;合计;3.5;", statisticsOf(query));
    }

    /** The main screen's 查询 on the table 小班. */
    private QueryActivity queryOnXiaoBan() throws Exception {
        MainActivity main = project.open();
        tap(main.findViewById(R.id.btn_query_main_activity));
        QueryActivity query = start(QueryActivity.class);
        tap(query.findViewById(R.id.sp_table_advanced_fragment));
        popupItem("小班");
        return query;
    }

    /** 查询, then 分组统计 on its rows by 地类 with the sum of 面积: the table shown. */
    private static String statisticsOf(QueryActivity query) throws Exception {
        tap(query.findViewById(R.id.btn_query_item_advanced_select));
        QueryResultActivity result = start(QueryResultActivity.class);
        tap(withText(result.findViewById(R.id.menu_bar_activity_base), "分组统计"));

        ActivityController<GroupingStatisticsActivity> screen =
                Robolectric.buildActivity(GroupingStatisticsActivity.class, next(GroupingStatisticsActivity.class)).setup();
        pick(screen, R.id.tv_grouping_field_grouping_statistics, "地类");
        pick(screen, R.id.tv_statistics_field_grouping_statistics, "面积");
        tap(withText(screen.get().findViewById(R.id.menu_bar_activity_base), "统计"));

        return texts(screen.get().findViewById(R.id.layout_grouping_statistics_view_activity));
    }

    /** Taps a field chooser, picks the field on the setting screen and confirms, then comes back to the screen. */
    private static void pick(ActivityController<GroupingStatisticsActivity> screen, int chooser, String field) throws Exception {
        tap(screen.get().findViewById(chooser));
        screen.pause();
        Activity setting = start(GroupingStatisticsSettingActivity.class);
        tap(withText(setting.findViewById(R.id.lv_field_list_grouping_statistics_setting), field));
        tap(withText(setting.findViewById(R.id.menu_bar_activity_base), "确定"));
        screen.resume();
        MapProjectFixture.settle();
    }
}
