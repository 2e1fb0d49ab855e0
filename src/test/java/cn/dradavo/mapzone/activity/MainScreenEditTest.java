package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.SelectToolFragment;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import app.map.geo.render.GeoMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** From the main screen: a tap on a feature brings the selection bar (a tap beside it takes it away),
 * 撤销/重做 with nothing done say so, and the scale bar's 显示图层 shows the layer tapped in its list, the bar clear of the
 * left buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenEditTest extends MainScreenTestBase {
    @Test
    public void tapOnFeatureShowsSelectionBar() throws Exception {
        tapMap(116.394, 39.904);
        assertEquals(1, main.getMapControl().getGeoMap().collectHitResults(0).size());
        assertTrue(bottomBar() instanceof SelectToolFragment);
        assertNotNull(MapProjectFixture.withText(bottomBar().getView(), "修边"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_uni_tool_fragment).getVisibility());
        // a tap beside the squares clears the selection and the bar goes
        tapMap(116.385, 39.904);
        assertEquals(0, main.getMapControl().getGeoMap().collectHitResults(0).size());
        assertNull(bottomBar());
        // with square 001 half outside the view, − draws the map anew: a tap on its outer half selects it
        main.getMapControl().getGeoMap().translate(116.39, 39.904);
        NewProject.await("the map drawn at 116.39", () -> MapSettings.getInstanceNoContext().getMapCenter()[0] == 116.39);
        MapProjectFixture.tap(main.findViewById(R.id.btn_zoom_out_main_activity));
        NewProject.await("the map drawn at 1:40000", () -> MapSettings.getInstanceNoContext().getMapScale() == 40000);
        tapShown(main, 116.397, 39.904);
        assertEquals(1, main.getMapControl().getGeoMap().collectHitResults(0).size());
        assertTrue(bottomBar() instanceof SelectToolFragment);
    }

    @Test
    public void undoAndRedoAskTheMapsHistory() throws Exception {
        MapProjectFixture.tap(main.findViewById(R.id.btn_undo_main_activity));
        assertEquals("没有要撤销的数据", ShadowToast.getTextOfLatestToast());
        MapProjectFixture.tap(main.findViewById(R.id.btn_redo_main_activity));
        assertEquals("没有要重做的数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void scaleBarShowsALayer() throws Exception {
        // the project opened again, its layers' extents read from the .zdb: the scale bar's 全图 shows the squares (116.39-116.418)
        Object layer = main.getMapControl().getGeoMap().findFeatureLayer("XB");
        ProjectSwitcher.sendOpenBroadcast(main, project.mzmap, false);
        NewProject.await("the project open again", () -> main.getMapControl().getGeoMap().findFeatureLayer("XB") != layer
                && DataManager.getInstance().isProjectOpen() && !NewProject.shows("打开工程中……"));
        MapProjectFixture.tap(main.findViewById(R.id.scale_view_main_activity));
        MapProjectFixture.popupItem("全图");
        assertEquals(116.404, main.getMapControl().getGeoMap().getCenterX(), 0.001);
        // the scale bar's 显示图层 lists the layers; a finger on 小班 shows its first square (116.39-116.398)
        MapProjectFixture.tap(main.findViewById(R.id.scale_view_main_activity));
        MapProjectFixture.popupItem("显示图层");
        PopupWindow layers = MapProjectFixture.device.getLatestPopupWindow();
        touch(NewProject.find(layers.getContentView(), "小班"));
        assertFalse(layers.isShowing());
        assertEquals(116.394, main.getMapControl().getGeoMap().getCenterX(), 0.001);
        // at 指定比例尺 1:12000 the square is wider than the map, its corners outside: its top and bottom sides are drawn across it
        MapProjectFixture.tap(main.findViewById(R.id.scale_view_main_activity));
        MapProjectFixture.popupItem("指定比例尺");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.singleline_edittext_et)).setText("12000");
        NewProject.click(NewProject.find(dialog, "确定"));
        GeoMapView map = main.getMapControl().getGeoMap();
        NewProject.await("the map drawn at 1:12000", () -> map.getCacheBuffer().getMapState().getResolution() == map.getViewport().getResolution());
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        map.drawDataLayers(frame, map.getViewport().clone(), null);
        float stroked = 0;
        for (int i = 0; i < Shadows.shadowOf(frame).getPathPaintHistoryCount(); i++) {
            PathMeasure sides = new PathMeasure(Shadows.shadowOf(frame).getDrawnPath(i), false);
            do {
                stroked += Shadows.shadowOf(frame).getDrawnPathPaint(i).getStyle() == Paint.Style.STROKE ? sides.getLength() : 0;
            } while (sides.nextContour());
        }
        assertTrue("stroked " + stroked, stroked > 2 * main.getMapControl().getWidth());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void scaleBarLeavesTheLeftButtons() throws Exception {
        // with 新建 小班 and its 输入 panel open the scale bar rises beside the left buttons: a finger on 更多 opens 更多
        MapProjectFixture.tap(main.findViewById(R.id.btn_create_main_activity));
        MapProjectFixture.popupItem("小班");
        MapProjectFixture.tap(NewProject.find(bottomBar().getView(), "输入"));
        touch(main.findViewById(R.id.btn_more_main_activity));
        assertTrue(NewProject.shows("关于"));
    }

    /** A finger on the view's middle, through its window, as the screen receives it. */
    private static void touch(View view) throws InterruptedException {
        Rect at = new Rect();
        view.getGlobalVisibleRect(at);
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0));
        settle();
    }
}
