package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 12, 13 and 14 on the polygon layer 小班 of a project made with the app: each layer screen, opened as the layer
 * list opens it, keeps what the user changed when it is left with the back key and shows it when opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class LayerScreensTest {
    private NewProject project;

    @Before
    public void make() throws Exception {
        project = NewProject.create("样地");
    }

    @After
    public void close() {
        project.close();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("FeatureLayerName", "小班");
        intent.putExtra("TableName", "XB");
        intent.putExtra("layerName", "小班");
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        NewProject.settle();
        return controller;
    }

    /** the back key, as the screens save on it; the screen then closes */
    private static void back(ActivityController<? extends Activity> screen) throws Exception {
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        NewProject.settle();
        screen.pause().stop().destroy();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void choose(Activity screen, int spinner, int position) throws Exception {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        NewProject.settle();
    }

    @Test
    public void layerSettingsAndFieldsKeepTheirChanges() throws Exception {
        ActivityController<LayerSettingActivity> settings = open(LayerSettingActivity.class);
        LayerSettingActivity screen = settings.get();
        assertEquals("XB", text(screen, R.id.tv_layer_property_table_name));
        assertEquals("面", text(screen, R.id.tv_layer_type_layer_activity));
        ((EditText) screen.findViewById(R.id.et_zoom_out_layer_activity)).setText("50000");
        NewProject.click(screen.findViewById(R.id.layer_abbreviation_edit_image));
        ((EditText) screen.findViewById(R.id.layer_abbreviation_edit)).setText("班");
        NewProject.click(screen.findViewById(R.id.layer_abbreviation_edit_set));
        back(settings);

        screen = open(LayerSettingActivity.class).get();
        assertEquals("50000", text(screen, R.id.et_zoom_out_layer_activity));
        assertEquals("班", text(screen, R.id.layer_abbreviation_edit));

        LayerFieldActivity fields = open(LayerFieldActivity.class).get();
        NewProject.click(NewProject.find(fields.getWindow().getDecorView(), "名称"));
        ActivityController<StructFieldActivity> field = NewProject.next(StructFieldActivity.class);
        ((EditText) field.get().findViewById(R.id.templayer_feildalias)).setText("小班名称");
        NewProject.click(NewProject.find(field.get().getWindow().getDecorView(), "确定"));
        field.pause().stop().destroy();
        fields = open(LayerFieldActivity.class).get();
        assertNotNull(NewProject.find(fields.getWindow().getDecorView(), "小班名称"));
    }

    @Test
    public void labelsAndClassSymbolsKeepTheirChanges() throws Exception {
        ActivityController<FeatureLayerLabelActivity> labels = open(FeatureLayerLabelActivity.class);
        NewProject.click(labels.get().findViewById(R.id.label_radio_one));
        choose(labels.get(), R.id.label_text_one, 1);
        choose(labels.get(), R.id.label_size, 9);
        back(labels);

        FeatureLayerLabelActivity label = open(FeatureLayerLabelActivity.class).get();
        assertEquals("名称", ((Spinner) label.findViewById(R.id.label_text_one)).getSelectedItem());
        assertEquals("10", ((Spinner) label.findViewById(R.id.label_size)).getSelectedItem());

        ActivityController<FeatureLayerRendererActivity> symbols = open(FeatureLayerRendererActivity.class);
        choose(symbols.get(), R.id.renderer_field, 1);
        NewProject.click(((ViewGroup) symbols.get().findViewById(R.id.menu_bar_activity_base)).getChildAt(0));
        NewProject.click(NewProject.find(NewProject.popupRoot(), "添加单个值"));
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        back(symbols);
        FeatureLayerRendererActivity symbol = open(FeatureLayerRendererActivity.class).get();
        assertEquals("名称", ((Spinner) symbol.findViewById(R.id.renderer_field)).getSelectedItem());
        assertEquals(1, ((ListView) symbol.findViewById(R.id.other_render_list)).getAdapter().getCount());
    }

    @Test
    public void layerRulesKeepTheirChanges() throws Exception {
        ActivityController<FeatureLayerAdvancedSetting_new> advanced = open(FeatureLayerAdvancedSetting_new.class);
        NewProject.click(NewProject.find(advanced.get().getWindow().getDecorView(), "属性未锁定"));
        back(advanced);
        advanced = open(FeatureLayerAdvancedSetting_new.class);
        assertNotNull(NewProject.find(advanced.get().getWindow().getDecorView(), "属性已锁定"));

        ActivityController<AttributeAutoFillActivity> autoFill = open(AttributeAutoFillActivity.class);
        NewProject.click(NewProject.find(autoFill.get().getWindow().getDecorView(), "新增"));
        ActivityController<AutoFillFieldValueActivity> fill = NewProject.next(AutoFillFieldValueActivity.class);
        choose(fill.get(), R.id.sp_field_list_auto_fill_field, 1);
        choose(fill.get(), R.id.sp_fill_type_auto_fill_field, 2);
        ((EditText) fill.get().findViewById(R.id.et_field_value_auto_fill_const_fragment)).setText("杉木林");
        NewProject.click(NewProject.find(fill.get().getWindow().getDecorView(), "确定"));
        fill.pause().stop().destroy();
        back(autoFill);
        autoFill = open(AttributeAutoFillActivity.class);
        String rows = MapProjectFixture.texts(autoFill.get().findViewById(R.id.lv_attribute_auto_fill_activity));
        assertTrue(rows, rows.contains("名称;杉木林;固定值;"));

        advanced = open(FeatureLayerAdvancedSetting_new.class);
        ListView list = advanced.get().findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        NewProject.settle();
        NewProject.click(list.getChildAt(list.getChildCount() - 1));
        ActivityController<WaterMarkeSettingActivity> watermark = NewProject.next(WaterMarkeSettingActivity.class);
        EditText mark = watermark.get().findViewById(R.id.valuetext);
        mark.setText("调查");
        mark.setSelection(2);
        NewProject.click(watermark.get().findViewById(R.id.custom_maohao));
        NewProject.click(NewProject.find(watermark.get().getWindow().getDecorView(), "确定"));
        watermark.pause().stop().destroy();
        back(advanced);
        advanced = open(FeatureLayerAdvancedSetting_new.class);
        list = advanced.get().findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        NewProject.settle();
        assertNotNull(NewProject.find(advanced.get().getWindow().getDecorView(), "调查："));
    }
}
