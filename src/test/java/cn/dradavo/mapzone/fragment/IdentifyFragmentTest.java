package cn.dradavo.mapzone.fragment;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.texts;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem_new;
import cn.dradavo.mapzone.activity.MainScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: a tap on a feature shows the I-key panel with its layer, length and area, and its values once a summary is
 * defined from the panel. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyFragmentTest extends MainScreenTestBase {

    @Test
    public void tapShowsTheFeaturesValues() throws Exception {
        tapMap(116.394, 39.904);
        View panel = main.findViewById(R.id.fl_top_center_pager_main_activity);
        assertEquals("小班;关闭;没有定义简要信息，点击此处定义;3144.84 米;607706.24 平方米;", texts(panel));

        tap(withText(panel, "没有定义简要信息，点击此处定义"));
        Activity definition = start(FeatureLayerAdvancedSettingItem_new.class);
        ((EditText) definition.findViewById(R.id.valuetext)).setText("小班号[XBH] 地类[DL]");
        tap(withText(definition.findViewById(R.id.menu_bar_activity_base), "确定"));
        assertEquals("小班;定制;关闭;小班号001 地类011;3144.84 米;607706.24 平方米;", texts(panel));
    }
}
