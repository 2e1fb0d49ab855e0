package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.MeasureFragment;
import cn.dradavo.mapzone.fragment.SketchToolFragment;
import cn.dradavo.mapzone.wiget.ImageTextView;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFieldInfo;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;
import com.lorvetec.api.spatialdatabase.mzProviderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.UtmZone;

/**
 * Jobs 15, 16, 17 and 23 from the main screen: sketching, reshaping, splitting, merging, deleting and undoing, node
 * editing, copying, buffering and attribute copying through the selection and sketch bars, and measuring (flag 102),
 * on a project with the polygon layer 小班 (甲, 乙), the line layer 线路 crossing both and the empty polygon layer 林班.
 */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest extends MainScreenTestBase {

    @Override
    protected File makeProject() throws Exception {
        File dir = new File(MapSettings.getInstanceNoContext().getDataFolderPath(), "林场");
        dir.mkdirs();
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, new File(dir, "林场.zdb").getPath());
        source.create();
        mzDatasetVector xb = source.createDatasetVector(nameField(), "XB", "小班", 7, 4490, 2, 1);
        xb.addFeature(feature(square(116.386, 39.903), "甲"));
        xb.addFeature(feature(square(116.392, 39.903), "乙"));
        mzPath line = new mzPath();
        line.addPoint(116.380, 39.905);
        line.addPoint(116.402, 39.905);
        line.setSrid(4490);
        source.createDatasetVector(nameField(), "XL", "线路", 5, 4490, 2, 1).addFeature(feature(line, "一号线"));
        source.createDatasetVector(nameField(), "LB", "林班", 7, 4490, 2, 1);
        source.close();
        StringBuilder map = new StringBuilder("<Map name=\"林场\" srid=\"4490\" mapscale=\"20000\" centerx=\"116.391\" centery=\"39.905\">");
        for (String[] layer : new String[][]{{"小班", "XB"}, {"线路", "XL"}, {"林班", "LB"}}) {
            map.append("<Layer name=\"").append(layer[0]).append("\" srid=\"4490\"><DataSource><Parameter name=\"file\">林场.zdb</Parameter>")
                    .append("<Parameter name=\"type\">zdb</Parameter><Parameter name=\"table\">").append(layer[1])
                    .append("</Parameter></DataSource></Layer>");
        }
        FileOutputStream out = new FileOutputStream(new File(dir, "林场.mzmap"));
        out.write(map.append("</Map>").toString().getBytes("UTF-8"));
        out.close();
        return dir;
    }

    private static mzFieldInfos nameField() {
        mzFieldInfo name = new mzFieldInfo();
        name.setFieldName("MC");
        name.setFieldAliasName("名称");
        name.setFieldType(10);
        name.setFieldSize(50);
        mzFieldInfos fields = new mzFieldInfos();
        fields.addFieldInfo(name);
        return fields;
    }

    private static mzPolygon square(double x, double y) {
        mzRing ring = new mzRing();
        ring.addPoint(x, y);
        ring.addPoint(x + 0.004, y);
        ring.addPoint(x + 0.004, y + 0.004);
        ring.addPoint(x, y + 0.004);
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(ring);
        polygon.setSrid(4490);
        return polygon;
    }

    private static mzFeature feature(com.lorvetec.api.geometry.mzGeometry geometry, String name) {
        mzFeature feature = new mzFeature();
        feature.setGeometry(geometry);
        feature.setValueString("MC", name);
        return feature;
    }

    private static int count(String table) {
        return DataManager.getInstance().findLayer(table).queryWhere("*", "1=1").getRowCount();
    }

    private static DataRow row(String table, String name) {
        return DataManager.getInstance().findLayer(table).queryWhere("*", "MC='" + name + "'").getRow(0);
    }

    private static double area(DataRow row) {
        return ((PolygonGeometry) row.getValueObject()).getArea(UtmZone.ZoneType3);
    }

    /** a tap on the words in the topmost window that shows them */
    private static void tap(String text) throws Exception {
        NewProject.click(topWindowText(text));
    }

    /** the button of the bottom bar with these words */
    private View button(String text) {
        View v = findText(bottomBar().getView(), text);
        while (!(v instanceof ImageTextView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** a tap on the button (not the title or a row) with these words in the topmost window that has one */
    @SuppressWarnings("unchecked")
    private static void tapButton(String text) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        java.util.List<View> roots = (java.util.List<View>) views.get(global.getMethod("getInstance").invoke(null));
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = buttonIn(roots.get(i), text);
            if (found != null) {
                NewProject.click(found);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static View buttonIn(View v, String text) {
        if (v instanceof android.widget.Button && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = buttonIn(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** the measure result: the number after the label in the bar's first item */
    private double measured(String label) {
        String text = ((TextView) ((android.view.ViewGroup) ((cn.dradavo.mapzone.wiget.ButtonBar) bottomBar().getView()
                .findViewById(R.id.measure_buttonbar)).getItemAt(0)).getChildAt(0)).getText().toString();
        int at = text.indexOf(label);
        assertTrue(text, at >= 0);
        return Double.parseDouble(text.substring(at + label.length()).split(" ")[0].replace(",", ""));
    }

    /** a tap on a bottom bar button, after the pause the app's click listeners wait for between two taps */
    private void barTap(String text) throws Exception {
        Thread.sleep(DelayConfig.defaultDelay);
        NewProject.click(button(text));
    }

    /** the user moves the map so that its centre cross is on the point, then taps 中心 */
    private void centre(double x, double y) throws Exception {
        main.getMapControl().translateMap(x, y);
        barTap("中心");
    }

    /**
     * the user brings the point to the middle of the map and taps it, so that the feature there alone is selected (a
     * tap on a selected feature takes it out first)
     */
    private void select(double x, double y) throws Exception {
        main.getMapControl().translateMap(x, y);
        tapMap(x, y);
        if (main.getMapControl().getGeoMap().collectHitResults(0).isEmpty()) {
            tapMap(x, y);
        }
        assertEquals(1, main.getMapControl().getGeoMap().collectHitResults(0).size());
    }

    @Test
    public void sketchesAPolygonWithTheSketchBar() throws Exception {
        openProject();
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        assertTrue(bottomBar() instanceof SketchToolFragment);
        assertEquals("小班", MainPageStateBiz.getInstance().getLayerName());
        centre(116.386, 39.910);
        centre(116.390, 39.910);
        assertFalse(button("完成").isEnabled());
        centre(116.390, 39.914);
        assertTrue(button("完成").isEnabled());
        barTap("回退");
        assertFalse(button("完成").isEnabled());
        centre(116.388, 39.914);
        barTap("反向");
        barTap("完成");
        assertEquals(3, count("XB"));
        assertEquals(0, MainPageStateBiz.getInstance().getState());
    }

    @Test
    public void reshapesSplitsMergesDeletesAndUndoes() throws Exception {
        openProject();
        double before = area(row("XB", "甲"));
        select(116.388, 39.905);
        barTap("修边");
        assertTrue(bottomBar() instanceof SketchToolFragment);
        // a notch cut into the top of 甲
        centre(116.387, 39.908);
        centre(116.387, 39.906);
        centre(116.389, 39.906);
        centre(116.389, 39.908);
        barTap("完成");
        assertEquals(before - 0.002 * 0.001 / 0.004 / 0.004 * before, area(row("XB", "甲")), before * 0.01);

        select(116.394, 39.905);
        barTap("分割");
        centre(116.394, 39.902);
        centre(116.394, 39.908);
        barTap("完成");
        assertEquals(3, count("XB"));

        // both halves of 乙 are merged again
        select(116.393, 39.905);
        // the second half joins the selection as a multiple selection adds it
        main.getMapControl().getGeoMap().findFeatureLayer("XB").addItem("3");
        main.getMapControl().getGeoMap().fireRenderEnd();
        settle();
        barTap("合并");
        tap("小班 3");
        tapButton("合并");
        tap("合并");
        assertEquals(2, count("XB"));

        select(116.388, 39.904);
        barTap("更多");
        tap("删除");
        View dbg = topWindowText("删  除  列  表");
        tap("小班 1");
        tapButton("删除");
        tap("确定");
        assertEquals(1, count("XB"));
        NewProject.click(main.findViewById(R.id.btn_undo_main_activity));
        tap("确定");
        assertEquals(2, count("XB"));
    }

    @Test
    public void splitsByAFeatureAndEditsNodes() throws Exception {
        openProject();
        select(116.401, 39.905);
        barTap("更多");
        tap("选择要素分割");
        tap("小班");
        tapButton("分割");
        assertEquals(4, count("XB"));
    }

    @Test
    public void editsTheNodesOfAFeature() throws Exception {
        openProject();
        select(116.388, 39.906);
        barTap("更多");
        tap("节点编辑");
        assertEquals("面积：", ((TextView) main.findViewById(R.id.tv_field_title)).getText().toString());
        barTap("列表");
        tap("2");
        barTap("删除");
        tap("确定");
        barTap("保存");
        assertEquals(4, ((PolygonGeometry) row("XB", "甲").getValueObject()).getExteriorRing().getPointCount());
    }

    @Test
    public void copiesBuffersAndPastesAttributes() throws Exception {
        openProject();
        select(116.388, 39.905);
        barTap("更多");
        tap("复制到");
        tap("林班");
        tapButton("复制");
        tap("复制图形和属性");
        tap("确定");
        assertEquals("甲", row("LB", "甲").getString("MC"));
        tap("确定");

        select(116.394, 39.905);
        barTap("更多");
        tap("选择要素创建");
        tap("林班");
        tapButton("创建");
        tap("只创建图形");
        tap("确定");
        assertEquals(2, count("LB"));
        tap("确定");

        select(116.401, 39.905);
        barTap("更多");
        tap("生成缓冲区");
        ((EditText) topWindowText("缓冲距离(米)：").getRootView().findViewById(R.id.buffer_popup_distance)).setText("50");
        tap("林班");
        tap("创建");
        assertEquals(3, count("LB"));
        tap("确定");

        select(116.388, 39.905);
        barTap("更多");
        tap("属性复制");
        select(116.394, 39.905);
        barTap("更多");
        tap("属性粘贴");
        tap("名称");
        tap("粘贴");
        assertEquals(2, DataManager.getInstance().findLayer("XB").queryWhere("*", "MC='甲'").getRowCount());
    }

    @Test
    public void measuresALineAndAnArea() throws Exception {
        openProject();
        main.sendBroadcast(new Intent(BaseMainActivity.broadcastAction).putExtra("intentFlag", 102).setPackage(main.getPackageName()));
        settle();
        assertTrue(bottomBar() instanceof MeasureFragment);
        tap("线");
        tapMap(116.386, 39.903);
        tapMap(116.396, 39.903);
        assertEquals(851.2, measured("长度："), 0.1);
        tap("清除");
        tap("面");
        tapMap(116.386, 39.903);
        tapMap(116.396, 39.903);
        tapMap(116.396, 39.913);
        assertEquals(0.5 * 851.2 * 1110, measured("面积："), 2000);
    }
}
