/*
 * Abstract base for the offline-area panel, which lets the user sketch a freehand polygon or pick
 * an existing download area on the map. Construction creates a DrawOverlay in the map's view
 * spatial reference and registers this object as its selection listener. showPanel then attaches
 * the subclass panel and draws the stored task areas. startSketch and finishSketch turn freehand
 * points into a selected polygon, and startSelect picks an existing area and shows its details.
 * Layout branches on the orientation read once at construction and on the mode string. Subclasses
 * supply createPanel, onClose and onFinish.
 */
package cn.dradavo.mapzone.wiget.offline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.HitResult;
import app.sketch.edit.SketchTool;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.fragment.IdentifyFragment;
import cn.dradavo.mapzone.fragment.SketchToolFragment;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;
import cn.dradavo.mapzone.wiget.ImageTextView;

import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.util.MapSettings;

import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public abstract class OfflineToolBase implements DrawOverlay.SelectionListener {
    protected Context context;
    protected FeatureSelectTool selectTool;
    protected MapControl mapControl;

    protected DrawOverlay drawOverlay;
    private SketchToolFragment.ToolClickInterceptor clickListener;
    protected SketchTool sketchTool;
    protected String taskName;
    private SketchToolFragment offlineLayer;

    private final Configuration configuration;
    private final int orientation;

    private String mode = "download";

    public OfflineToolBase(Context context, MapControl mapControl, String taskName) {
        // Intercepts toolbar clicks by button label. Returning true consumes the click, and any
        // other label returns false.
        clickListener = new SketchToolFragment.ToolClickInterceptor() {

            @Override
            public boolean onClick(View v) {
                String text = ((ImageTextView) v).getText();
                if (text.equals("完成")) {
                    finishSketch();
                    // Posted to the view's queue so that the 完成 button ends up disabled even when
                    // finishSketch returned early with fewer than three points.
                    v.post(new SafeTask(v.getContext()) {

                        @Override
                        public void performTask(Context context) throws Exception {
                            offlineLayer.getToolButtons().get("完成").setEnabled(false);
                        }
                    });

                    // Runs whether or not a polygon was actually built.
                    onFinish();
                    return true;
                }
                // Clear only acts when a polygon is selected: it pops the toolbar fragment where
                // startSketch pushed it (landscape download mode) and starts a fresh sketch.
                if (text.equals("清除")) {
                    if (drawOverlay.getSelected() != null) {
                        drawOverlay.setSelected((SpatialGeometry) null);
                        onClose();

                        if (orientation == Configuration.ORIENTATION_LANDSCAPE && mode.equals("download")) {
                            BaseMainActivity.fragmentStack.pop();
                        }
                        startSketch();

                        OfflineToolBase.this.mapControl.scheduleDraw();


                        onFinish();
                        return true;
                    }
                }

                return false;
            }
        };

        this.context = context;
        this.taskName = taskName;

        this.mapControl = mapControl;
        // The overlay adopts the map's current view reference, and items are reprojected into that
        // same reference.
        SpatialReference coordSystem = mapControl.getGeoMap().getViewSpatialRef();
        drawOverlay = new DrawOverlay(mapControl, coordSystem);
        mapControl.getGeoMap().addOverlay(drawOverlay);
        drawOverlay.setListener(this);

        // The orientation is kept final, so every layout branch follows the orientation at
        // construction even if the device rotates later.
        configuration = context.getResources().getConfiguration(); //获取设置的配置信息

        orientation = configuration.orientation;
    }

    /**
     * Needs container from showPanel and offlineLayer from startSketch. Calling it before either
     * has run would reach a null reference.
     */
    private void removeToolBar() {

        View ll = container.findViewById(R.id.fl_handle_tool_bar_download_offline);
        ll.setVisibility(View.GONE);

        FragmentManager sfm = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction fTransaction = sfm.beginTransaction();
        fTransaction.remove(offlineLayer);
        fTransaction.commit();
    }

    /**
     * Resets the main page state to 0 and always reports the back press as handled.
     */
    public boolean exitTool() {
        MainPageStateBiz.getInstance().setState(0);
        return true;
    }

    /**
     * Tears down the sketch tool, map tool and toolbar only while a sketch is active. The
     * selection is cleared in every case.
     */
    public void resetSketch() {
        if (sketchTool != null) {
            sketchTool.handleCommand("CommandClearPoints");
            mapControl.setCurrentTool(null);
            removeToolBar();
            sketchTool = null;
        }

        drawOverlay.setSelected((SpatialGeometry) null);
    }

    /**
     * Clears the selection, which notifies the listener, then drops the details fragment if one
     * was shown.
     */
    public void removeInfoFragment() {
        drawOverlay.setSelected((SpatialGeometry) null);

        // 如果存在信息窗口，则移除
        if (infoFragment != null) {
            FragmentManager sfm = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction fTransaction = sfm.beginTransaction();
            fTransaction.remove(infoFragment);
            fTransaction.commit();

            infoFragment = null;
        }
    }

    /**
     * In landscape the panel leaves its popup container and two bottom bars are hidden. In
     * portrait it leaves the main content frame. The view IDs must exist in the hosting activity
     * layout.
     */
    public void closePanel() {
        onClose();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup llPopUpCaiJiAttribute = (ViewGroup) ((Activity) context).findViewById(R.id.download_offline_pop_ll);
            if (llPopUpCaiJiAttribute != null) {
                llPopUpCaiJiAttribute.removeView(container);
                llPopUpCaiJiAttribute.setVisibility(View.GONE);

                ((Activity) context).findViewById(R.id.main_bottom_uni_tool_fragment).setVisibility(View.GONE);
                ((Activity) context).findViewById(R.id.fl_bottom_bar_main_activity).setVisibility(View.GONE);

            }
        } else {
            ViewGroup rl = (ViewGroup) ((Activity) context).findViewById(R.id.fl_main_content_main_activity);
            if (rl != null) {
                rl.removeView(container);
            }
        }

        // Restores the main screen bars that the panel hid, then takes the overlay off the map.
        setBarsVisibility(View.VISIBLE);

        mapControl.removeOverlay(drawOverlay);
        // Lets the next showPanel put the overlay back exactly once.
        overlayRemoved = true;
        mapControl.scheduleDraw();
    }

    /**
     * Built lazily on the first showPanel and reused after that. It stays null until then.
     */
    private ViewGroup container;
    private boolean overlayRemoved = false;

    protected abstract void onClose();

    public SketchToolFragment getOfflineLayer() {
        return offlineLayer;
    }

    protected abstract ViewGroup createPanel(Context context, ViewGroup container);

    /**
     * 添加离线建图区域图形
     */
    protected void addOfflineTiles() {
        // Looks up every download task stored under taskName and appends each task's geometry to
        // the overlay. Each geometry is reprojected first.
        List<DownloadTask> tasks = OfflineTaskStore.getInstance()
                .findTasksBySourceKey(taskName);
        for (DownloadTask mdInfo : tasks) {
            drawOverlay.addItem(mdInfo.getGeometry());
        }
    }

    /**
     * Builds a new freehand sketch tool and makes it the current map tool. Throttling comes from
     * the settings, with defaults of 3 for distance and 0.1 for time. The steps are: clear points,
     * set the map tool, start with OfflineSketchStrategy, then switch to freehand point mode.
     */
    public void startSketch() {
        sketchTool = new SketchTool("SketchTool", "图形采集");

        MapSettings g2 = MapSettings.getInstance(context);
        // 设置 绘制间隔
        float distanceDelta = g2.getFloatSetting("distancespace", 3);
        sketchTool.setThrottleDistance(distanceDelta);
        float timeDelta = g2.getFloatSetting("timespace", 0.1f);
        sketchTool.setThrottleTime(timeDelta);

        sketchTool.handleCommand("CommandClearPoints");
        mapControl.setCurrentTool(sketchTool);
        OfflineSketchStrategy sketch = new OfflineSketchStrategy();
        sketchTool.start(sketch);
        sketchTool.handleCommand("CommandFreehandPoint");

        // ==========================================================

        offlineLayer = new SketchToolFragment();

        MainPageStateBiz.getInstance().setLayerName("offlineLayer");
        offlineLayer.setShowClearButton(true);
        offlineLayer.setClickInterceptor(clickListener);
        offlineLayer.setSketchController(sketchTool);
        // The toolbar goes to one of three places. Landscape download mode pushes it onto the
        // shared fragment stack, which the clear handler later pops. Other landscape modes put it
        // into the handle toolbar frame if that frame is found. Portrait puts it into the panel's
        // own frame, so showPanel must already have run.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mode.equals("download")) { //下载面板
                ((BaseMainActivity) context).findViewById(R.id.fl_bottom_bar_main_activity).setVisibility(View.VISIBLE);
                ((BaseMainActivity) context).findViewById(R.id.main_bottom_uni_tool_fragment).setVisibility(View.VISIBLE);
                BaseMainActivity.fragmentStack.push(offlineLayer, (BaseMainActivity) OfflineToolBase.this.context);
            } else { //管理面板
                View pop = ((BaseMainActivity) context).findViewById(R.id.fl_handle_tool_bar_download_offline);
                if (pop != null) {
                    pop.setVisibility(View.VISIBLE);

                    FragmentManager sfm = ((FragmentActivity) context).getSupportFragmentManager();
                    FragmentTransaction fTransaction = sfm.beginTransaction();
                    fTransaction.replace(R.id.fl_handle_tool_bar_download_offline, offlineLayer);
                    fTransaction.commit();

                }
            }

        } else {
            View llPopUpWindow = ((BaseMainActivity) context).findViewById(R.id.ll_show_popup_window_download_offline);
            if (llPopUpWindow != null) {
                llPopUpWindow.setVisibility(View.INVISIBLE);
            }

            View ll = container.findViewById(R.id.fl_handle_tool_bar_download_offline);
            ll.setVisibility(View.VISIBLE);

            FragmentManager sfm = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction fTransaction = sfm.beginTransaction();
            fTransaction.replace(R.id.fl_handle_tool_bar_download_offline, offlineLayer);
            fTransaction.commit();
        }
    }

    /**
     * Compared against "download" when the layout is chosen in startSketch and the clear handler.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * The landscape branch uses the popup container and the portrait branch uses the main content
     * frame. The panel is created once and added to the parent on every call, and closePanel
     * removes it again. The task areas are also added again on every call.
     */
    public void showPanel() {
        ViewGroup llPopUpWindow;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) { //平板
            llPopUpWindow = (ViewGroup) ((Activity) context).findViewById(R.id.download_offline_pop_ll);
        } else {
            llPopUpWindow = ((Activity) context).findViewById(R.id.fl_main_content_main_activity);
        }
        llPopUpWindow.setVisibility(View.VISIBLE);
        if (container == null) {
            container = createPanel(context, llPopUpWindow);
        }

        llPopUpWindow.addView(container);

        if (overlayRemoved) {
            mapControl.getGeoMap().addOverlay(drawOverlay);
            overlayRemoved = false;
        }

        // 添加离线建图
        addOfflineTiles();

        mapControl.scheduleDraw();
    }

    public boolean onBackPressed() {
        return exitTool();
    }

    /**
     * Does nothing without an active sketch or with fewer than three points. The built polygon
     * becomes the overlay's selection rather than a list item, so only the selected style draws
     * it. Three toolbar buttons are then disabled.
     */
    public void finishSketch() {
        if (sketchTool == null)
            return;
        List<PointGeometry> points = sketchTool.getPoints();
        if (points.size() < 3)
            return;

        PolygonGeometry pg = buildPolygon(points);

        sketchTool.handleCommand("CommandClearPoints");
        mapControl.setCurrentTool(null);

        drawOverlay.setSelected(pg);
        mapControl.scheduleDraw();

        HashMap<String, ImageTextView> btns = offlineLayer.getToolButtons();
        btns.get("反向").setEnabled(false);
        btns.get("回退").setEnabled(false);
        btns.get("完成").setEnabled(false);
    }

    /**
     * Returns immediately after installing the select tool. Results arrive later through the
     * listener, which selects the hit geometry, shows details when a hit is present and calls
     * onFinish.
     */
    public void startSelect(boolean directQuery) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) { //手机
            ViewGroup llPopUpWindow = (LinearLayout) ((BaseMainActivity) context).findViewById(R.id.ll_show_popup_window_download_offline);
            if (llPopUpWindow != null) {
                llPopUpWindow.setVisibility(View.INVISIBLE);
            }
        }

        selectTool = new FeatureSelectTool(drawOverlay);
        selectTool.addDrawer(new FeatureSelectTool.OnResultListener2() {

            @Override
            public boolean onResult(SpatialGeometry item, HitResult hit) {
                drawOverlay.setSelected(item);
                mapControl.scheduleDraw();
                if (hit != null)
                    showInfoFragment(hit);

                onFinish();

                return false;
            }
        });

        selectTool.setDirectQuery(directQuery);

        mapControl.setCurrentTool(selectTool);
    }

    protected abstract void onFinish();


    private IdentifyFragment infoFragment;

    /**
     * Reuses the details fragment while it is active and only swaps its query. Otherwise it
     * creates a new fragment, shows the top area and replaces the pager frame's contents.
     */
    private void showInfoFragment(HitResult hit) {
        if (infoFragment != null && infoFragment.isActive()) {
            infoFragment.setIdentifyQuery(hit);
        } else {
            infoFragment = new IdentifyFragment();
            infoFragment.setIdentifyQuery(hit);
            ((BaseMainActivity) context).findViewById(R.id.rl_top_area_main_content).setVisibility(View.VISIBLE);
            ((BaseMainActivity) context).findViewById(R.id.fl_top_center_pager_main_activity).setVisibility(View.VISIBLE);
            FragmentManager sfm = ((BaseMainActivity) context).getSupportFragmentManager();
            FragmentTransaction fTransaction = sfm.beginTransaction();
            fTransaction.replace(R.id.fl_top_center_pager_main_activity, infoFragment);
            fTransaction.commit();
        }
    }

    /**
     * Adds the points to one ring in the given order, and the polygon's spatial reference code is
     * taken from the last point. For example, four sketched points give a four-vertex ring whose
     * code comes from point four. Null or fewer than three points gives null.
     */
    public PolygonGeometry buildPolygon(List<PointGeometry> points) {
        if (points == null || points.size() <= 2) {
            return null;
        }

        PointGeometry lastPoint = null;
        mzRing ring = new mzRing();
        mzPolygon poly = new mzPolygon();

        for (int i = 0; i < points.size(); i++) {
            lastPoint = points.get(i);
            ring.addPoint(lastPoint.getX(), lastPoint.getY());
        }

        int srid = lastPoint.getSpatialReference().getCode();
        ring.setSrid(srid);
        poly.setSrid(srid);
        poly.addRing(ring);
        poly.recalculateBounds();

        return new PolygonGeometry(lastPoint.getSpatialReference(), poly);
    }

    // 显示底部工具栏和上方两栏
    public void setBarsVisibility(int visibility) {
        Activity act = (Activity) context;

        // 底部工具栏
        act.findViewById(R.id.fl_bottom_bar_main_activity).setVisibility(visibility);
        // 右边栏
        act.findViewById(R.id.rl_right_bar_main_activity).setVisibility(visibility);
        // 左边栏
        act.findViewById(R.id.rl_left_bar_main_activity).setVisibility(visibility);
        // 上方的两栏
        act.findViewById(R.id.rl_top_area_main_content).setVisibility(visibility);

        // 主菜单界面
        View main_menu_container = act.findViewById(R.id.fl_menu_main_activity);
        if (main_menu_container != null) {
            main_menu_container.setVisibility(visibility);
        }
    }
}
