package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.MeasureFragment;
import cn.dradavo.mapzone.fragment.SelectToolFragment;
import cn.dradavo.mapzone.fragment.SketchToolFragment;
import cn.dradavo.mapzone.wiget.ImageTextView;

import com.calvira.dradavo.common.DelayConfig;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes.DbFieldType;
import com.draderio.layer.config.FieldDefinition;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAbsListView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dataset.feature.DrawFeature;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.layer.render.SelectMode;
import app.template.DictImporter;
import app.template.LayerDef;
import cn.dradavo.mapzone.MapProjectFixture;

/**
 * From the main screen: sketching, reshaping, splitting, merging, deleting and undoing, node
 * editing, copying, buffering and attribute copying through the selection and sketch bars, and measuring (flag 102), on
 * the project of {@link MapProjectFixture} (squares 001-003 of 小班 side by side), to which some tests add, as 新建图层
 * does, a line layer 线路 crossing the three squares, an empty polygon layer 林班 and an empty point layer 调查点.
 */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest extends MainScreenTestBase {

    private void addLayers() throws Exception {
        String zdb = DataManager.getInstance().getDbPath();
        LayerDef line = new LayerDef("XL", "线路", SpatialReference.cgcs2000(), GeometryType.GeometryTypePolyline);
        line.getFields().add(new FieldDefinition("XBH", "编号", DbFieldType.DB_FIELDTYPE_STRING));
        DictImporter.importLayerDefault(main, line, zdb, main.getMapControl());
        LayerDef lb = new LayerDef("LB", "林班", SpatialReference.cgcs2000(), GeometryType.GeometryTypePolygon);
        lb.getFields().add(new FieldDefinition("XBH", "小班号", DbFieldType.DB_FIELDTYPE_STRING));
        DictImporter.importLayerDefault(main, lb, zdb, main.getMapControl());
        LayerDef dcd = new LayerDef("DCD", "调查点", SpatialReference.cgcs2000(), GeometryType.GeometryTypePoint);
        dcd.getFields().add(new FieldDefinition("XBH", "编号", DbFieldType.DB_FIELDTYPE_STRING));
        DictImporter.importLayerDefault(main, dcd, zdb, main.getMapControl());
        // the project is opened again, as after making its layers
        cn.dradavo.mapzone.helper2.ProjectSwitcher.sendOpenBroadcast(main, com.calvira.dradavo.util.MapSettings.getInstanceNoContext().getXmlPath(), false);
        settle();
        PathGeometry path = new PathGeometry(SpatialReference.cgcs2000());
        path.appendPoints(Arrays.asList(new PointGeometry(SpatialReference.cgcs2000(), 116.385, 39.904),
                new PointGeometry(SpatialReference.cgcs2000(), 116.43, 39.904)));
        DataRow row = new DataRow("XL");
        row.setValueObject(path);
        row.setValue("XBH", "一号线");
        row.save();
        settle();
    }

    /** saves 小班 000, a polygon of the given rings (corners in degrees) */
    private static void saveXb000(double[][]... rings) throws Exception {
        mzPolygon polygon = new mzPolygon();
        for (double[][] corners : rings) {
            mzRing ring = new mzRing();
            for (double[] xy : corners) {
                ring.addPoint(xy[0], xy[1]);
            }
            polygon.addRing(ring);
        }
        DataRow row = new DataRow("XB");
        row.setValueObject(new PolygonGeometry(SpatialReference.cgcs2000(), polygon));
        row.setValue("XBH", "000");
        row.save();
        settle();
    }

    private static int count(String table) {
        return DataManager.getInstance().findLayer(table).queryWhere("*", "1=1").getRowCount();
    }

    private static DataRow row(String table, String xbh) {
        return DataManager.getInstance().findLayer(table).queryWhere("*", "XBH='" + xbh + "'").getRow(0);
    }

    /** the third point (the north-east corner of a square) of the row's outline */
    private static String corner(String xbh) {
        mzPoint p = ((PolygonGeometry) row("XB", xbh).getValueObject()).getExteriorRing().getPoint(2);
        return String.format(java.util.Locale.ROOT, "%.4f,%.4f", p.getX(), p.getY());
    }

    private static double area(DataRow row) {
        return ((PolygonGeometry) row.getValueObject()).getArea(UtmZone.ZoneType3);
    }

    /** the geometry of the row saved last */
    private static Object newest(String table) {
        return DataManager.getInstance().findLayer(table)
                .queryWhere("*", "PK_UID=(SELECT MAX(PK_UID) FROM " + table + ")").getRow(0).getValueObject();
    }

    /** a tap on the words in the topmost window that shows them, once one shows them */
    private static void tap(String text) throws Exception {
        View[] found = new View[1];
        NewProject.await(text, () -> {
            for (int i = roots().size() - 1; i >= 0 && found[0] == null; i--) {
                found[0] = MapProjectFixture.withText(roots().get(i), text);
            }
            return found[0] != null;
        });
        NewProject.click(found[0]);
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return (java.util.List<View>) views.get(global.getMethod("getInstance").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** the button of the bottom bar with these words */
    private View button(String text) {
        View v = MapProjectFixture.withText(bottomBar().getView(), text);
        while (!(v instanceof ImageTextView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** a tap on the button (not the title or a row) with these words in the topmost window that has one */
    private static void tapButton(String text) throws Exception {
        java.util.List<View> roots = roots();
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

    /** the screen shows the map's frame, with the buffer round the point (the device draws the frame on the map's
     * surface, which Robolectric lacks) */
    private void mapShown() {
        main.getMapControl().getGeoMap().drawOverlays(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)),
                main.getMapControl().getGeoMap().getViewport().clone());
    }

    /** a tap on a button of the collect mode bar beside the map */
    private void collectTap(String text) throws Exception {
        NewProject.click(MapProjectFixture.withText(main.findViewById(R.id.ll_collect_mode_main_activity), text));
    }

    /** the user moves the map so that its centre cross is on the point, then taps 中心 */
    private void centre(double x, double y) throws Exception {
        main.getMapControl().translateMap(x, y);
        barTap("中心");
    }

    /** the user drags a finger across the map from one map point to another */
    private void drag(double x1, double y1, double x2, double y2) throws Exception {
        PointF from = main.getMapControl().geoToScreen(new PointGeometry(SpatialReference.cgcs2000(), x1, y1));
        PointF to = main.getMapControl().geoToScreen(new PointGeometry(SpatialReference.cgcs2000(), x2, y2));
        long t = SystemClock.uptimeMillis();
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        for (int i = 1; i <= 10; i++) {
            main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10, 0));
        }
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, to.x, to.y, 0));
        settle();
    }

    /** 属性复制 on the feature at 116.394, then 属性粘贴 on the one at 116.404 */
    private void copyThenPaste() throws Exception {
        select(116.394, 39.904);
        barTap("更多");
        tap("属性复制");
        select(116.404, 39.904);
        barTap("更多");
        tap("属性粘贴");
    }

    /** a tap that leaves the feature there selected alone (a tap on a selected feature takes it out first) */
    private void select(double x, double y) throws Exception {
        tapMap(x, y);
        if (main.getMapControl().getGeoMap().collectHitResults(0).isEmpty()) {
            tapMap(x, y);
        }
        assertEquals(1, main.getMapControl().getGeoMap().collectHitResults(0).size());
    }

    @Test
    public void sketchesAPolygonWithTheSketchBar() throws Exception {
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        tap("小班");
        assertTrue(bottomBar() instanceof SketchToolFragment);
        assertEquals("小班", MainPageStateBiz.getInstance().getLayerName());
        centre(116.390, 39.912);
        centre(116.394, 39.912);
        assertFalse(button("完成").isEnabled());
        centre(116.394, 39.916);
        assertTrue(button("完成").isEnabled());
        barTap("回退");
        assertFalse(button("完成").isEnabled());
        centre(116.392, 39.916);
        barTap("反向");
        barTap("完成");
        assertEquals(4, count("XB"));
        assertEquals(0, MainPageStateBiz.getInstance().getState());
        // the triangle left after 回退: half of 0.004° of longitude by 0.004° of latitude
        assertEquals(0.5 * 341.3 * 444.1, ((PolygonGeometry) newest("XB")).getArea(UtmZone.ZoneType3), 1500);

        // 点缓冲: a circle of 50 m round a tapped point
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        tap("小班");
        collectTap("点缓冲");
        View panel = main.findViewById(R.id.main_bottom_uni_bufferarea_tool_fragment);
        assertTrue(panel.isShown() && panel.getHeight() > 0);
        ((EditText) panel.findViewById(R.id.edit_buffer_size_edittext)).setText("50");
        tapMap(116.420, 39.915);
        mapShown();
        barTap("完成");
        assertEquals(5, count("XB"));
        assertEquals(Math.PI * 50 * 50, ((PolygonGeometry) newest("XB")).getArea(UtmZone.ZoneType3), 150);
    }

    @Test
    public void sketchesALineOnTheLayerChosen() throws Exception {
        addLayers();
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        tap("线路");
        assertEquals("线路", MainPageStateBiz.getInstance().getLayerName());
        tapMap(116.390, 39.912);
        tapMap(116.400, 39.912);
        barTap("完成");
        assertEquals(2, count("XL"));
        assertEquals(3, count("XB"));
        PathGeometry line = (PathGeometry) newest("XL");
        assertEquals(2, line.getPointCount());
        assertEquals(116.400, line.getPoint(1).getX(), 1e-4);
        assertEquals(853, line.getLength(UtmZone.ZoneType3), 10);

        // 手绘: a tap, then a drag from that point draws on to where the finger is lifted
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        tap("线路");
        collectTap("手绘");
        tapMap(116.390, 39.914);
        drag(116.390, 39.914, 116.395, 39.914);
        barTap("完成");
        line = (PathGeometry) newest("XL");
        assertTrue(line.getPointCount() > 3);
        assertEquals(116.395, line.getPoint(line.getPointCount() - 1).getX(), 1e-4);
        assertEquals(427, line.getLength(UtmZone.ZoneType3), 10);

        // 新建 → 调查点 while a line on 线路 is begun: the tap is a point of 调查点, and the line is dropped
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        tap("线路");
        tapMap(116.400, 39.914);
        NewProject.click(main.findViewById(R.id.btn_create_main_activity));
        tap("调查点");
        tapMap(116.405, 39.913);
        assertEquals(3, count("XL"));
        assertEquals(116.405, ((PointGeometry) newest("DCD")).getX(), 1e-4);
        assertEquals(39.913, ((PointGeometry) newest("DCD")).getY(), 1e-4);
    }

    @Test
    public void reshapesSplitsMergesDeletesAndUndoes() throws Exception {
        // 000 shares the west edge of 001
        saveXb000(new double[][]{{116.382, 39.90}, {116.39, 39.90}, {116.39, 39.908}, {116.382, 39.908}});
        double before = area(row("XB", "001"));
        select(116.394, 39.904);
        barTap("修边");
        assertTrue(bottomBar() instanceof SketchToolFragment);
        // the main screen's 撤销/重做 (saved features) are not offered under the sketch, which has its own 回退
        assertFalse(main.findViewById(R.id.btn_undo_main_activity).isShown());
        assertFalse(main.findViewById(R.id.btn_redo_main_activity).isShown());
        // a notch of a sixteenth cut into the top of 001, tapped on the map
        tapMap(116.392, 39.909);
        tapMap(116.392, 39.906);
        tapMap(116.394, 39.906);
        tapMap(116.394, 39.909);
        barTap("完成");
        assertEquals(before * 15 / 16, area(row("XB", "001")), before * 0.01);
        assertEquals(4, count("XB"));
        // the neighbour stays, whole, and a tap selects it
        assertEquals(before, area(row("XB", "000")), before * 0.01);
        select(116.386, 39.904);

        select(116.404, 39.904);
        barTap("分割");
        tapMap(116.404, 39.899);
        tapMap(116.404, 39.909);
        barTap("完成");
        assertEquals(5, count("XB"));

        // both halves of 002 are selected with a box and merged again
        NewProject.click(MapProjectFixture.withText(main.getWindow().getDecorView(), "框选"));
        drag(116.402, 39.903, 116.406, 39.905);
        assertEquals(2, main.getMapControl().getGeoMap().collectHitResults(0).size());
        barTap("合并");
        tap("小班 5");
        tapButton("合并");
        tap("合并");
        assertEquals(4, count("XB"));

        select(116.394, 39.902);
        barTap("更多");
        tap("删除");
        tap("小班 1");
        tapButton("删除");
        tap("确定");
        assertEquals(3, count("XB"));
        assertTrue(main.findViewById(R.id.btn_undo_main_activity).isShown());
        NewProject.click(main.findViewById(R.id.btn_undo_main_activity));
        tap("确定");
        assertEquals(4, count("XB"));
    }

    @Test
    public void splitsByAFeature() throws Exception {
        addLayers();
        select(116.425, 39.904);
        barTap("更多");
        tap("选择要素分割");
        tap("小班");
        // the success event names the split feature and the new one cut from it
        SuccessIds success = new SuccessIds();
        EventBus.getDefault().register(success);
        try {
            tapButton("分割");
        } finally {
            EventBus.getDefault().unregister(success);
        }
        assertEquals(6, count("XB"));
        assertEquals(1, success.ids.size());
        assertEquals(3, success.ids.get(0).length);
    }

    /** the ids that the sketch's success events carry */
    public static class SuccessIds {
        final List<String[]> ids = new ArrayList<>();

        @Subscribe
        public void on(DrawFeature event) {
            if (event.id == 2) {
                ids.add((String[]) event.getInfo().getValue());
            }
        }
    }

    @Test
    public void backEndsNodeEditingAsGiveUpDoes() throws Exception {
        // a corner of 002 is dragged in 节点编辑, then the back key (down and up, as the window hands it on) closes
        // the panel as 放弃 does: the selection bar is back, in browse, and the row keeps its corner
        select(116.404, 39.904);
        barTap("更多");
        tap("节点编辑");
        NewProject.await("节点编辑's state", () -> MainPageStateBiz.getInstance().getState() == 99);
        tapMap(116.408, 39.908);
        drag(116.408, 39.908, 116.410, 39.910);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        NewProject.await("the selection bar after back", () -> bottomBar() instanceof SelectToolFragment);
        assertEquals(0, MainPageStateBiz.getInstance().getState());
        assertFalse(main.findViewById(R.id.ll_gemotry_area).isShown());
        assertFalse(main.isFinishing());
        assertEquals("116.4080,39.9080", corner("002"));
    }

    @Test
    public void editsTheNodesOfAFeature() throws Exception {
        // a node of the square 003 is deleted twice: 放弃 leaves the row as it was, 保存 writes the triangle; a node
        // tapped on the map first, not dragged, leaves the map panning again once 节点编辑 ends
        for (String end : new String[]{"放弃", "保存"}) {
            select(116.414, 39.904);
            barTap("更多");
            tap("节点编辑");
            assertEquals("面积：", ((TextView) main.findViewById(R.id.tv_field_title)).getText().toString());
            tapMap(116.41, 39.90);
            barTap("列表");
            tap("2");
            barTap("删除");
            tap("确定");
            barTap(end);
            assertEquals(end.equals("放弃") ? 5 : 4, ((PolygonGeometry) row("XB", "003").getValueObject()).getExteriorRing().getPointCount());
            double x = main.getMapControl().getCenterPoint().getX();
            drag(116.412, 39.904, 116.414, 39.904);
            assertEquals(x - 0.002, main.getMapControl().getCenterPoint().getX(), 0.0002);
        }
        // the north-east corner of 002 is tapped and dragged on the map: the area follows, 保存 writes the moved
        // corner, and 撤销 in browse brings the square back
        select(116.404, 39.904);
        barTap("更多");
        tap("节点编辑");
        NewProject.await("节点编辑's state", () -> MainPageStateBiz.getInstance().getState() == 99);
        TextView areaText = main.findViewById(R.id.tv_geometry_area);
        String area = areaText.getText().toString();
        tapMap(116.408, 39.908);
        drag(116.408, 39.908, 116.410, 39.910);
        assertFalse(area, area.equals(areaText.getText().toString()));
        barTap("保存");
        assertEquals("116.4100,39.9100", corner("002"));
        NewProject.click(main.findViewById(R.id.btn_undo_main_activity));
        tap("确定");
        assertEquals("116.4080,39.9080", corner("002"));
        // the selection bar comes back for the next feature chosen
        select(116.394, 39.904);
        assertTrue(MapProjectFixture.withText(main.getWindow().getDecorView(), "修边").isShown());
    }

    @Test
    public void nodeListShowsTheSelectedNodeOfAHole() throws Exception {
        // 000, west of 001, has a hole; a node of the hole tapped on the map, then 列表: the list goes to its row
        saveXb000(new double[][]{{116.382, 39.90}, {116.39, 39.90}, {116.39, 39.908}, {116.382, 39.908}},
                new double[][]{{116.384, 39.902}, {116.388, 39.902}, {116.388, 39.906}, {116.384, 39.906}});
        select(116.383, 39.904);
        barTap("更多");
        tap("节点编辑");
        NewProject.await("节点编辑's state", () -> MainPageStateBiz.getInstance().getState() == 99);
        tapMap(116.388, 39.902);
        barTap("列表");
        NewProject.await("the node list", () -> main.findViewById(R.id.lv_list_node_list) != null);
        ExpandableListView list = main.findViewById(R.id.lv_list_node_list);
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)),
                ((ShadowAbsListView) Shadow.extract(list)).getSmoothScrolledPosition());
    }

    @Test
    public void aRemadeMainScreenDropsNodeEditingWithoutACrash() throws Exception {
        // node editing and its list are open when the main screen is made anew (a configuration change): neither reports a crash
        select(116.414, 39.904);
        barTap("更多");
        tap("节点编辑");
        NewProject.await("节点编辑's state", () -> MainPageStateBiz.getInstance().getState() == 99);
        barTap("列表");
        NewProject.await("the node list", () -> main.findViewById(R.id.lv_list_node_list) != null);
        main.recreate();
        settle();
        File[] logs = new File(com.calvira.dradavo.util.MapSettings.getInstanceNoContext().getLogDir()).listFiles();
        for (File log : logs == null ? new File[0] : logs) {
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertFalse(text, text.contains("at cn.dradavo.mapzone.fragment.Node"));
        }
    }

    @Test
    public void showsTheCoordinatesOfAPointInNodeEditing() throws Exception {
        // a point of 调查点 has no length or area, but the tap on its node shows where it is
        addLayers();
        DataRow point = new DataRow("DCD");
        point.setValueObject(new PointGeometry(SpatialReference.cgcs2000(), 116.405, 39.913));
        point.save();
        settle();
        select(116.405, 39.913);
        barTap("更多");
        tap("节点编辑");
        NewProject.await("节点编辑's state", () -> MainPageStateBiz.getInstance().getState() == 99);
        tapMap(116.405, 39.913);
        TextView location = main.findViewById(R.id.tv_location);
        assertEquals("116.405,39.913", location.getText().toString());
        assertTrue("the coordinates are not shown", location.isShown() && location.getWidth() > 0);
        barTap("放弃");
        assertEquals("", location.getText().toString());
    }

    @Test
    public void copiesBuffersAndPastesAttributes() throws Exception {
        addLayers();
        select(116.394, 39.904);
        barTap("更多");
        tap("复制到");
        tap("林班");
        tapButton("复制");
        tap("复制图形和属性");
        tap("确定");
        assertEquals(1, count("LB"));
        assertEquals("001", DataManager.getInstance().findLayer("LB").queryWhere("*", "1=1").getRow(0).getString("XBH"));
        tap("确定");

        select(116.404, 39.904);
        barTap("更多");
        tap("选择要素创建");
        tap("林班");
        tapButton("创建");
        tap("只创建图形");
        tap("确定");
        assertEquals(2, count("LB"));
        tap("确定");

        select(116.425, 39.904);
        barTap("更多");
        tap("生成缓冲区");
        ((EditText) topWindowText("缓冲距离(米)：").getRootView().findViewById(R.id.buffer_popup_distance)).setText("50");
        tap("林班");
        tap("创建");
        assertEquals(3, count("LB"));
        tap("确定");

        copyThenPaste();
        tap("地类");
        tap("粘贴");
        assertEquals("011", MapProjectFixture.value("2", "DL"));
    }

    @Test
    public void pastesAttributesAgainAfterClosingTheFieldPicker() throws Exception {
        copyThenPaste();
        NewProject.await("the field picker", () -> main.findViewById(R.id.btn_back_select_copy_fields_fragment) != null);
        NewProject.click(main.findViewById(R.id.btn_back_select_copy_fields_fragment));
        select(116.414, 39.904);
        barTap("更多");
        tap("属性粘贴");
        tap("地类");
        tap("粘贴");
        assertEquals("011", MapProjectFixture.value("3", "DL"));
    }

    @Test
    public void createFromTwoSelectedFeaturesSaysItMadeNothing() throws Exception {
        // 选择要素创建 makes a feature from one selected feature; with 001 and 002 both selected it makes none, and says so
        addLayers();
        main.getMapControl().getGeoMap().translate(116.399, 39.902);
        main.getMapControl().setMapScale(20000);
        settle();
        NewProject.click(MapProjectFixture.withText(main.getWindow().getDecorView(), "框选"));
        drag(116.392, 39.901, 116.406, 39.903);
        assertEquals(2, main.getMapControl().getGeoMap().collectHitResults(0).size());
        barTap("更多");
        tap("选择要素创建");
        tap("林班");
        tapButton("创建");
        tap("只创建图形");
        tap("确定");
        topWindowText("创建过程出错，复制失败!");
        assertEquals(0, count("LB"));
    }

    /** a box in single select over squares 001 and 002 selects one of them */
    @Test
    public void boxInSingleSelectSelectsOneFeature() throws Exception {
        main.getMapControl().getGeoMap().translate(116.399, 39.902);
        main.getMapControl().setMapScale(20000);
        settle();
        Envelope box = new Envelope(main.getMapControl().getGeoMap().getViewSpatialRef());
        box.include(116.392, 39.901);
        box.include(116.406, 39.903);
        main.getMapControl().getGeoMap().queryHitsInEnvelope(box, SelectMode.SelectOne);
        assertEquals(1, main.getMapControl().getGeoMap().collectHitResults(0).size());
    }

    @Test
    public void measuresALineAndAnArea() throws Exception {
        main.sendBroadcast(new Intent(BaseMainActivity.broadcastAction).putExtra("intentFlag", 102).setPackage(main.getPackageName()));
        settle();
        assertTrue(bottomBar() instanceof MeasureFragment);
        tap("线");
        tapMap(116.386, 39.903);
        tapMap(116.396, 39.903);
        assertEquals(853, measured("长度："), 5);
        tap("清除");
        tap("面");
        tapMap(116.386, 39.903);
        tapMap(116.396, 39.903);
        tapMap(116.396, 39.913);
        assertEquals(0.5 * 853 * 1110, measured("面积："), 10000);
    }
}
