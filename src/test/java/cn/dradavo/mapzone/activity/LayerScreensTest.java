/*
 * Sets up a project named 样地 before each test, opens the layer panel's 高级管理, and keeps
 * LayerManagerActivity's list of layer rows. Each test drives a screen of the layer 小班 (table XB)
 * in one of two ways. menu taps the first row's more button and an item. open starts the screen
 * directly with the layer and table extras. Changes are left with back, then checked by opening
 * the screen again, by querying 样地.zdb through database, or by reading 样地.mzmap as text. panel
 * toggles a button in the main screen's layer popup and closes it with the back key; tapMap taps
 * the middle of the map and reports whether the selection tool appeared.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.SelectToolFragment;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import com.draderio.layer.config.DataManager;

import app.mapzone.document.MapDocumentManager;
import app.mapzone.document.Project;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * On the polygon layer 小班 of a project made with the app: each layer screen, opened from the menu
 * of the layer's row (图层 → 高级管理), keeps what the user changed when it is left with the back key and shows it when
 * opened again; the project's database and map document hold the changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class LayerScreensTest {
    /**
     * A new project is created in make and closed in close, so no test sees another test's
     * changes.
     */
    private NewProject project;
    /**
     * The layer rows of 图层管理; menu expects 小班 to be row 0.
     */
    private ListView layerRows;

    @Before
    public void make() throws Exception {
        project = NewProject.create("样地");
        NewProject.click(project.main.get().findViewById(R.id.btn_layers_main_activity));
        NewProject.click(NewProject.top("高级管理"));
        layerRows = NewProject.next(LayerManagerActivity.class).get().findViewById(R.id.layer_drag_listview);
    }

    /** the more button of the row 小班 in 图层管理, then an item of its menu */
    private <T extends Activity> ActivityController<T> menu(String item, Class<T> screen) throws Exception {
        // Stops early if row 0 is not 小班, so a change in layer order does not send taps to another
        // layer.
        assertEquals("小班", ((TextView) layerRows.getChildAt(0).findViewById(R.id.layer_shortcut_content)).getText());
        // menu is called several times within a test, so each call waits before its tap.
        Thread.sleep(com.calvira.dradavo.common.DelayConfig.defaultDelay); // a user's taps on the button are this far apart
        NewProject.click(layerRows.getChildAt(0).findViewById(R.id.mlist_item_more));
        NewProject.click(NewProject.top(item));
        // Returns the controller of the screen that the menu item started.
        return NewProject.next(screen);
    }

    /** the first two columns of a query on the project's database, "a,b;" a row */
    private String database(String sql) {
        // The database is opened and closed for each query, so every call reads what the screens
        // have written up to then.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(project.folder, "样地.zdb").getPath(), null, 0);
        Cursor c = db.rawQuery(sql, null);
        String rows = "";
        while (c.moveToNext()) {
            // For rows (MC, 小班名称) and (BZ, 备注), the result is "MC,小班名称;BZ,备注;"; a NULL column
            // shows as "null".
            rows += c.getString(0) + "," + c.getString(1) + ";";
        }
        c.close();
        db.close();
        return rows;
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
        // setup takes the screen through create, start and resume before settling.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        NewProject.settle();
        return controller;
    }

    /** the back key, as the screens save on it; the screen then closes */
    private static void back(ActivityController<? extends Activity> screen) throws Exception {
        // A full down-and-up pair is sent because the screens save on the back key.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        NewProject.settle();
        // The controller is destroyed so the screen's lifecycle ends before it is opened again.
        screen.pause().stop().destroy();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void choose(Activity screen, int spinner, int position) throws Exception {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Settling lets the spinner's selection handling run before the next step.
        NewProject.settle();
    }

    @Test
    public void layerSettingsAndFieldsKeepTheirChanges() throws Exception {
        // 显示 on the row 小班 of the layer panel hides the layer; the panel, closed, saves that in the map document
        panel(project.main.get(), "小班", R.id.layer_show_shortcut_layer_setting);
        String shown = new String(Files.readAllBytes(new File(project.folder, "样地.mzmap").toPath()), "UTF-8");
        // (?s) lets the pattern span lines, and [^>]* keeps visible="false" inside the Layer tag
        // whose name is 小班.
        assertTrue(shown, shown.matches("(?s).*name=\"小班\"[^>]*visible=\"false\".*"));

        ActivityController<LayerSettingActivity> settings = menu("图层属性", LayerSettingActivity.class);
        LayerSettingActivity screen = settings.get();
        assertEquals("XB", text(screen, R.id.tv_layer_property_table_name));
        // Checks that 面 is shown, since 小班 is a polygon layer.
        assertEquals("面", text(screen, R.id.tv_layer_type_layer_activity));
        ((EditText) screen.findViewById(R.id.et_zoom_out_layer_activity)).setText("50000");
        // The edit image opens the abbreviation for editing; set applies the typed text.
        NewProject.click(screen.findViewById(R.id.layer_abbreviation_edit_image));
        ((EditText) screen.findViewById(R.id.layer_abbreviation_edit)).setText("班");
        NewProject.click(screen.findViewById(R.id.layer_abbreviation_edit_set));
        back(settings);

        // Reopening from the menu shows what the back key saved.
        screen = menu("图层属性", LayerSettingActivity.class).get();
        assertEquals("50000", text(screen, R.id.et_zoom_out_layer_activity));
        assertEquals("班", text(screen, R.id.layer_abbreviation_edit));

        LayerFieldActivity fields = menu("字段", LayerFieldActivity.class).get();
        NewProject.click(NewProject.find(fields.getWindow().getDecorView(), "名称"));
        ActivityController<StructFieldActivity> field = NewProject.next(StructFieldActivity.class);
        ((EditText) field.get().findViewById(R.id.templayer_feildalias)).setText("小班名称");
        NewProject.click(NewProject.find(field.get().getWindow().getDecorView(), "确定"));
        // Each field screen is destroyed before the next one is opened.
        field.pause().stop().destroy();
        // a new field: 添加字段 in the screen's menu
        NewProject.click(((ViewGroup) fields.findViewById(R.id.menu_bar_activity_base)).getChildAt(0));
        NewProject.click(NewProject.top("添加字段"));
        field = NewProject.next(StructFieldActivity.class);
        ((EditText) field.get().findViewById(R.id.templayer_feildname)).setText("BZ");
        ((EditText) field.get().findViewById(R.id.templayer_feildalias)).setText("备注");
        NewProject.click(NewProject.find(field.get().getWindow().getDecorView(), "确定"));
        field.pause().stop().destroy();
        fields = menu("字段", LayerFieldActivity.class).get();
        assertNotNull(NewProject.find(fields.getWindow().getDecorView(), "小班名称"));
        assertNotNull(NewProject.find(fields.getWindow().getDecorView(), "备注"));
        // what the project reads its fields from when it is opened again
        assertEquals("MC,小班名称;BZ,备注;", database("SELECT upper(S_FIELDNAME), S_FIELDALIASNAME FROM FL_SYS_TABLEMETADATA"
                + " WHERE S_TABLEID='XB' AND upper(S_FIELDNAME) IN ('MC','BZ') ORDER BY I_FIELDID"));
        // The new field also exists as a column of XB, typed VARCHAR(50).
        assertEquals("BZ,VARCHAR(50);", database("SELECT name, type FROM pragma_table_info('XB') WHERE name='BZ'"));
    }

    @Test
    public void fieldWithADictionaryOfLowerCaseNameIsSavedAgain() throws Exception {
        // the project's dictionary sz (树种), as the dictionary screens keep it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(project.folder, "样地.zdb").getPath(), null, 0);
        // IF NOT EXISTS keeps an existing dictionary table and only adds the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS FL_SYS_BACKUPDICTS(I_ID INTEGER PRIMARY KEY AUTOINCREMENT, I_PARID BIGINT,"
                + " C_CODE TEXT, C_DESCRIBE TEXT, I_JB INT, I_ISUSED SMALLINT, I_ISEDIT SMALLINT, I_BH INT, C_DOMAINNAME TEXT)");
        // One top-level entry (parent 0, level 1), code 01, under the lower-case domain sz.
        db.execSQL("INSERT INTO FL_SYS_BACKUPDICTS(I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME)"
                + " VALUES(0,'01','马尾松',1,1,1,1,'sz')");
        db.close();

        // the field 名称 gets the dictionary sz
        LayerFieldActivity fields = menu("字段", LayerFieldActivity.class).get();
        NewProject.click(NewProject.find(fields.getWindow().getDecorView(), "名称"));
        ActivityController<StructFieldActivity> field = NewProject.next(StructFieldActivity.class);
        // Dictionary use is switched on before a dictionary can be chosen.
        NewProject.click(field.get().findViewById(R.id.templayer_usedictionary));
        NewProject.click(NewProject.find(field.get().getWindow().getDecorView(), "选择字典"));
        NewProject.click(NewProject.top("sz"));
        NewProject.click(NewProject.top("确定"));
        NewProject.click(NewProject.find(field.get().getWindow().getDecorView(), "确定"));
        field.pause().stop().destroy();
        // opened again, its alias changed and saved
        NewProject.click(NewProject.find(fields.getWindow().getDecorView(), "名称"));
        field = NewProject.next(StructFieldActivity.class);
        ((EditText) field.get().findViewById(R.id.templayer_feildalias)).setText("小班名称");
        NewProject.click(NewProject.find(field.get().getWindow().getDecorView(), "确定"));
        field.pause().stop().destroy();
        // The domain filter keeps the lower-case name 'sz'.
        assertEquals("小班名称,[C_DOMAINNAME]='sz';", database("SELECT S_FIELDALIASNAME, S_CODETABLEWHERE FROM FL_SYS_TABLEMETADATA"
                + " WHERE S_TABLEID='XB' AND upper(S_FIELDNAME)='MC'"));
    }

    @Test
    public void labelsAndClassSymbolsKeepTheirChanges() throws Exception {
        ActivityController<FeatureLayerLabelActivity> labels = menu("标注", FeatureLayerLabelActivity.class);
        NewProject.click(labels.get().findViewById(R.id.label_radio_one));
        // Position 1 of the label text is 名称, as the reopened screen asserts.
        choose(labels.get(), R.id.label_text_one, 1);
        // Position 9 of the size list is "10", as asserted below.
        choose(labels.get(), R.id.label_size, 9);
        back(labels);

        FeatureLayerLabelActivity label = menu("标注", FeatureLayerLabelActivity.class).get();
        assertEquals("名称", ((Spinner) label.findViewById(R.id.label_text_one)).getSelectedItem());
        assertEquals("10", ((Spinner) label.findViewById(R.id.label_size)).getSelectedItem());

        ActivityController<FeatureLayerRendererActivity> symbols = menu("分类符号", FeatureLayerRendererActivity.class);
        choose(symbols.get(), R.id.renderer_field, 1);
        NewProject.click(((ViewGroup) symbols.get().findViewById(R.id.menu_bar_activity_base)).getChildAt(0));
        NewProject.click(NewProject.top("添加单个值"));
        // The single-value dialog is confirmed with its defaults, which adds one class to the
        // list.
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        back(symbols);
        FeatureLayerRendererActivity symbol = menu("分类符号", FeatureLayerRendererActivity.class).get();
        assertEquals("名称", ((Spinner) symbol.findViewById(R.id.renderer_field)).getSelectedItem());
        assertEquals(1, ((ListView) symbol.findViewById(R.id.other_render_list)).getAdapter().getCount());
        String document = new String(Files.readAllBytes(new File(project.folder, "样地.mzmap").toPath()), "UTF-8");
        // The document writes the field in lower case, both in the label expression and as the
        // unique-value field.
        assertTrue(document, document.contains("[mc]") && document.contains("uniquevalue-field=\"mc\""));
    }

    @Test
    public void presetValueWithNoPresetsIsNotSaved() throws Exception {
        // a new install has no preset values: 预设值 offers none, and 确定 tells the user that nothing was saved
        ActivityController<AttributeAutoFillActivity> autoFill = open(AttributeAutoFillActivity.class);
        NewProject.click(NewProject.find(autoFill.get().getWindow().getDecorView(), "新增"));
        ActivityController<AutoFillFieldValueActivity> fill = NewProject.next(AutoFillFieldValueActivity.class);
        choose(fill.get(), R.id.sp_field_list_auto_fill_field, 1);
        // Position 3 of the fill type is 预设值, which is checked next.
        choose(fill.get(), R.id.sp_fill_type_auto_fill_field, 3);
        assertEquals("预设值", ((Spinner) fill.get().findViewById(R.id.sp_fill_type_auto_fill_field)).getSelectedItem().toString());
        assertEquals("当前程序没有预设值", ShadowToast.getTextOfLatestToast());
        NewProject.click(NewProject.find(fill.get().getWindow().getDecorView(), "确定"));
        // With no presets to choose from, 确定 does not save.
        assertEquals("保存失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void layerRulesKeepTheirChanges() throws Exception {
        ActivityController<FeatureLayerAdvancedSetting_new> advanced = open(FeatureLayerAdvancedSetting_new.class);
        // Tapping the 属性未锁定 entry locks the attributes; the reopened screen must show 属性已锁定.
        NewProject.click(NewProject.find(advanced.get().getWindow().getDecorView(), "属性未锁定"));
        back(advanced);
        advanced = open(FeatureLayerAdvancedSetting_new.class);
        assertNotNull(NewProject.find(advanced.get().getWindow().getDecorView(), "属性已锁定"));

        ActivityController<AttributeAutoFillActivity> autoFill = open(AttributeAutoFillActivity.class);
        NewProject.click(NewProject.find(autoFill.get().getWindow().getDecorView(), "新增"));
        ActivityController<AutoFillFieldValueActivity> fill = NewProject.next(AutoFillFieldValueActivity.class);
        choose(fill.get(), R.id.sp_field_list_auto_fill_field, 1);
        // Position 2 is a fixed value, which the row checked below shows as 固定值.
        choose(fill.get(), R.id.sp_fill_type_auto_fill_field, 2);
        ((EditText) fill.get().findViewById(R.id.et_field_value_auto_fill_const_fragment)).setText("杉木林");
        NewProject.click(NewProject.find(fill.get().getWindow().getDecorView(), "确定"));
        fill.pause().stop().destroy();
        back(autoFill);
        autoFill = open(AttributeAutoFillActivity.class);
        String rows = MapProjectFixture.texts(autoFill.get().findViewById(R.id.lv_attribute_auto_fill_activity));
        assertTrue(rows, rows.contains("名称;杉木林;固定值;"));
        // the binding opened again and its fill type changed to 预设值 shows that page
        NewProject.click(((ListView) autoFill.get().findViewById(R.id.lv_attribute_auto_fill_activity)).getChildAt(0));
        fill = NewProject.next(AutoFillFieldValueActivity.class);
        choose(fill.get(), R.id.sp_fill_type_auto_fill_field, 3);
        // Changing the type to 预设值 must bring up the preset selector on the reopened binding.
        assertNotNull(fill.get().findViewById(R.id.sp_select_field_name_environment_variable));
        fill.pause().stop().destroy();

        advanced = open(FeatureLayerAdvancedSetting_new.class);
        ListView list = advanced.get().findViewById(android.R.id.list);
        // After scrolling to the end, the last visible child is the last setting, which opens the
        // watermark screen.
        list.setSelection(list.getCount() - 1);
        NewProject.settle();
        NewProject.click(list.getChildAt(list.getChildCount() - 1));
        ActivityController<WaterMarkeSettingActivity> watermark = NewProject.next(WaterMarkeSettingActivity.class);
        EditText mark = watermark.get().findViewById(R.id.valuetext);
        mark.setText("调查");
        // The cursor is placed after the two characters, so the colon button appends rather than
        // inserts, giving "调查：".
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

        // 面积: the field, unit and plan chosen on 自动填写面积 become the layer's area setting
        int row = 0;
        // The area setting is found by its preference key rather than a fixed position.
        while (!"advanced_setting_area".equals(((Preference) list.getAdapter().getItem(row)).getKey())) {
            row++;
        }
        list.setSelection(row);
        NewProject.settle();
        // The child index is the adapter position minus the first visible position, because the
        // list reuses only the views on screen.
        NewProject.click(list.getChildAt(row - list.getFirstVisiblePosition()));
        ActivityController<AreaOrLengthFieldSettingActivity> area = NewProject.next(AreaOrLengthFieldSettingActivity.class);
        NewProject.click(NewProject.find(area.get().getWindow().getDecorView(), "mj:面积"));
        // The second unit is 亩, as the title awaited below shows.
        NewProject.click(area.get().findViewById(R.id.arealen_unit2));
        NewProject.click(area.get().findViewById(R.id.count_case));
        View plans = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        NewProject.click(NewProject.find(plans, "方案2：使用3度分带方式且跨带时分带计算"));
        NewProject.click(NewProject.find(plans, "确定"));
        NewProject.click(NewProject.find(area.get().getWindow().getDecorView(), "确定"));
        // Copies are needed because list and row are reassigned, and the lambda only accepts
        // effectively final locals.
        ListView settings = list;
        int at = row;
        NewProject.await("the area setting kept",
                () -> String.valueOf(((Preference) settings.getAdapter().getItem(at)).getTitle()).contains("单位:亩"));
    }

    @Test
    public void fuzzyQuerySettingStaysWhenTheLayerIsSaved() throws Exception {
        // Saving the layer's settings first makes sure the advanced settings file exists before it
        // is edited.
        abbreviate("班"); // writes the layer's settings
        // the settings, as a data package brings them, give 小班 a fuzzy query; the project opens again
        File cus = new File(FileUtils.getAdvancedSettingsPath());
        String text = new String(Files.readAllBytes(cus.toPath()), "UTF-8");
        // Only the empty fuzzy-query entry is replaced, with [MC] shown and MC searched; if that
        // exact text is absent, the file stays unchanged and the wait below times out.
        Files.write(cus.toPath(), text.replace("{\"结果显示语句\":\"\",\"被查询字段\":\"\"}",
                "{\"结果显示语句\":\"[MC]\",\"被查询字段\":\"MC\"}").getBytes("UTF-8"));
        ProjectSwitcher.sendOpenBroadcast(project.main.get(), new File(project.folder, "样地.mzmap").getPath(), false);
        // Waits until the reopened project has read MC as XB's queried field.
        NewProject.await("the setting read", () -> DataManager.getInstance().getLayerByName("XB") != null
                && "MC".equals(DataManager.getInstance().getLayerByName("XB").getLayerConfig().getQueriedField()));
        NewProject.opened(new File(project.folder, "样地.zdb").getPath());

        // Saving again through 图层属性 must write the fuzzy query back, not the empty one.
        abbreviate("小班");
        String saved = new String(Files.readAllBytes(cus.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("\"被查询字段\":\"MC\""));
    }

    @Test
    public void labelOfOneFieldOverTwoKeepsItsOrderWhenTheDocumentIsSaved() throws Exception {
        // a map document whose label of 小班 puts 名称 over 面积 and its unit side by side; the project opens again
        File mzmap = new File(project.folder, "样地.mzmap");
        String text = new String(Files.readAllBytes(mzmap.toPath()), "UTF-8");
        // $1 keeps 小班's opening Layer tag, and the label style is inserted right after it: [MC]
        // above a UnionLabel of [MJ] and 亩.
        Files.write(mzmap.toPath(), text.replaceFirst("(<Layer [^>]*name=\"小班\"[^>]*>)", "$1<LableStyle name=\"标注\"><Rule>"
                + "<CommonInfo name=\"\" off-set=\"0\" priority=\"0\" is-show=\"true\"/><TextSymbolizer font-Size=\"10\""
                + " bold-size=\"0\" text-italicangle=\"0\"/><LabelExpression><DivideLabel><Label expression=\"[MC]\"/>"
                + "<UnionLabel><Label expression=\"[MJ]\"/><Label expression=\"亩\"/></UnionLabel></DivideLabel>"
                + "</LabelExpression></Rule></LableStyle>").getBytes("UTF-8"));
        ProjectSwitcher.sendOpenBroadcast(project.main.get(), mzmap.getPath(), false);
        // Waits until the reopened map holds 小班 with its label style.
        NewProject.await("the label read", () -> {
            Project map = MapDocumentManager.getInstance(project.main.get()).getCurrentMap();
            return map != null && map.findLayer("小班") != null && map.findLayer("小班").getLabelStyle() != null;
        });
        NewProject.opened(new File(project.folder, "样地.zdb").getPath());

        // 显示 on the row 小班 of the layer panel saves the map document: 名称 stays on top
        panel(project.main.get(), "小班", R.id.layer_show_shortcut_layer_setting);
        String saved = new String(Files.readAllBytes(mzmap.toPath()), "UTF-8");
        // \s* allows whitespace from formatting; the first child of DivideLabel must still be
        // [MC], followed by the UnionLabel.
        assertTrue(saved, saved.matches("(?s).*<DivideLabel>\\s*<Label expression=\"\\[MC]\"/>\\s*<UnionLabel>.*"));
    }

    /** a new abbreviation set on 图层属性, which saves the layer's settings */
    private static void abbreviate(String abbreviation) throws Exception {
        // The screen is opened directly and destroyed without the back key; the set button is what
        // writes the settings.
        ActivityController<LayerSettingActivity> settings = open(LayerSettingActivity.class);
        NewProject.click(settings.get().findViewById(R.id.layer_abbreviation_edit_image));
        ((EditText) settings.get().findViewById(R.id.layer_abbreviation_edit)).setText(abbreviation);
        NewProject.click(settings.get().findViewById(R.id.layer_abbreviation_edit_set));
        settings.pause().stop().destroy();
    }

    /** a tap on the middle of the map; whether it picked a feature (the selection bar shows) */
    private static boolean tapMap(MainActivity main) throws Exception {
        View map = main.getMapControl();
        // Both events share the down time t, and the release comes 50 ms later, so they form a
        // single tap.
        long t = SystemClock.uptimeMillis();
        map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        NewProject.settle();
        // The selection tool fragment appears in the bottom tool slot only when a feature was
        // picked.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_bottom_uni_tool_fragment) instanceof SelectToolFragment;
    }

    /** the layer panel opened, a tap on a button of a layer's row (of the header, for null), the panel closed */
    private static void panel(MainActivity main, String layer, int button) throws Exception {
        NewProject.click(main.findViewById(R.id.btn_layers_main_activity));
        // For null, the header row of the popup is used; otherwise the parent of the layer's name
        // text is its row.
        View row = layer == null ? NewProject.popupRoot().findViewById(R.id.title_item_shortcut_layer_setting)
                : (View) NewProject.top(layer).getParent();
        NewProject.click(row.findViewById(button));
        View panel = NewProject.popupRoot();
        // The back key closes the popup; closing is what saves the map document.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        NewProject.settle();
    }

    @Test
    public void panelHidesAndShowsLayersAfterASketch() throws Exception {
        // a point of 调查点 tapped on the map and saved
        MainActivity main = project.main.get();
        // Starts a new feature in 调查点; one tap on the map places and saves the point.
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        NewProject.click(NewProject.top("调查点"));
        tapMap(main);
        // State 0 is awaited before the panel is used, to show that the sketch has ended.
        NewProject.await("the point saved", () -> MainPageStateBiz.getInstance().getState() == 0);
        // 显示 on the row 调查点 hides the layer: a tap on the point picks nothing; in the panel opened again one tap
        // on it shows the layer, and the point is picked; the header's 显示 hides all layers, as the map document keeps
        panel(main, "调查点", R.id.layer_show_shortcut_layer_setting);
        assertFalse(tapMap(main));
        panel(main, "调查点", R.id.layer_show_shortcut_layer_setting);
        assertTrue(tapMap(main));
        // The header's 显示 acts on every layer, so the point cannot be picked and 小班 is also saved
        // as hidden.
        panel(main, null, R.id.layer_show_shortcut_layer_setting);
        assertFalse(tapMap(main));
        String document = new String(Files.readAllBytes(new File(project.folder, "样地.mzmap").toPath()), "UTF-8");
        assertTrue(document, document.matches("(?s).*name=\"小班\"[^>]*visible=\"false\".*"));
        // 高级管理 opens after the sketch
        NewProject.click(main.findViewById(R.id.btn_layers_main_activity));
        NewProject.click(NewProject.top("高级管理"));
        NewProject.next(LayerManagerActivity.class);
        // and on a main screen made anew (a configuration change) during 新建 → 小班
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        NewProject.click(NewProject.top("小班"));
        // After recreation, the layers button of the new instance must still lead to 高级管理.
        MainActivity remade = project.main.recreate().get();
        NewProject.click(remade.findViewById(R.id.btn_layers_main_activity));
        NewProject.click(NewProject.top("高级管理"));
        NewProject.next(LayerManagerActivity.class);
    }
}
