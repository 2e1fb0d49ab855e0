/*
 * Runs the offline imagery download panel. The user picks an area by drawing it, selecting a
 * feature or choosing an administrative division (the default), and picks zoom levels in a grid;
 * the panel shows an estimated tile count and storage size. On download, the area and levels
 * become one DownloadTask for the first editable cached tile layer, which is stored and started.
 * setDownloadMode resets everything through onClose and then starts the chosen interaction.
 * Selection callbacks and level clicks call onFinish, which reads the current geometry back from
 * drawOverlay. createPanel must run first, because it reads the screen metrics and creates the
 * views and adapter that the other methods use.
 */
package cn.dradavo.mapzone.wiget.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.download.OfflineDownloadManager;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.UiHelper;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;
import cn.dradavo.mapzone.wiget.ImageTextView;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.AdministrativeDivisionFragment;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.LevelGridAdapter;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.LevelItem;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.MapLevelListFragment;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.MapLevelStateActivity;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.ActivityNavigator;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.map.geometry.GeometryUtils;
import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;
import app.map.tile.TileMatrix;
import app.map.tile.TileRange;
import app.map.tile.TileSource;
import app.overlay.OverlayLayer;
import app.map.sdk.lib.core.tools.download.DownloadChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class DownloadOfflineView extends OfflineToolBase {
    // 下载模式：0=手绘范围, 1=选中要素, 2=行政区划
    private int downloadMode = -1;
    // 紧凑布局
    public static boolean compactLayout;
    /**
     * Static; when it is non-empty, buildTaskName puts it in brackets after the layer label, and
     * onClose sets it back to an empty string.
     */
    public static String customName;
    /**
     * Static flag read by onBackPressed: while it is set, Back returns to division mode, clears
     * the flag and reloads the map.
     */
    public static boolean pendingDownload;
    private TextView tv_selectPatternDownloadOfflineHand;
    private TextView tv_selectPatternDownloadOfflineSelectedFeature;
    private TextView tv_selectPatternDownloadOfflineAdministrativeDivision;
    private GridView gv_Level;
    private LevelGridAdapter levelAdapter;
    // 屏幕的宽高
    private float screenHeight, screenWidth;
    private TextView tv_infoCount, tv_infoSize;
    private List<LevelItem> list_Level;
    // 屏幕横竖屏判断参数：1为竖屏，2为横屏
    private int screenOrientation;
    private Configuration mConfiguration;
    /**
     * Division list fragment shown by showPopupForMode, kept so hidePopupFragment can remove it;
     * null when none is tracked.
     */
    private AdministrativeDivisionFragment mPopupFragment;
    private ViewGroup rootView;
    /**
     * Last tile count from onFinish, already scaled by the area ratio and the 3% margin; 0 when
     * there is no geometry.
     */
    private long imgSize;

    public DownloadOfflineView(Context context, MapControl mapControl, String value) {
        super(context, mapControl, value);
        MzLog.logDebug("DownloadOfflineView，执行影像下载 ");
    }

    @Override
    public void onClose() {

        tv_selectPatternDownloadOfflineHand.setBackgroundDrawable(null);
        tv_selectPatternDownloadOfflineSelectedFeature.setBackgroundDrawable(null);
        tv_selectPatternDownloadOfflineAdministrativeDivision.setBackgroundDrawable(null);

        customName = "";
        // 清除绘制对象,还原绘图初始属性
        resetSketch();

        removeInfoFragment();
        hidePopupFragment();

        mapControl.setCurrentTool((OverlayLayer) null);
        mapControl.invalidate();
    }

    /**
     * Removes the tracked fragment in one committed transaction and drops the reference, so a
     * second call does nothing.
     */
    private void hidePopupFragment() {
        if (mPopupFragment != null) {
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(mPopupFragment);
            fragmentTransaction.commit();
            mPopupFragment = null;
        }
    }

    /**
     * Dispatches panel buttons by view id: cancel leaves the tool, download starts the clip
     * download, and each of the three mode buttons clears BaseMainActivity.fragmentStack before
     * switching mode.
     */
    private ViewClickListener buttonClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int viewId = v.getId();
            if (viewId == R.id.tv_canel_clip_pager) {
                exitTool();
            } else if (viewId == R.id.tv_dowload_clip_pager) {
                startClipDownload();
            } else if (viewId == R.id.tv_hand_painted_download_offline) {
                Toast.makeText(context, "请在地图上绘制要下载影像的范围", Toast.LENGTH_LONG).show();
                BaseMainActivity.fragmentStack.clear();
                setDownloadMode(0);
            } else if (viewId == R.id.tv_selected_feature_download_offline) {
                Toast.makeText(context, "请在地图上选择要下载的图斑（要素）", Toast.LENGTH_LONG).show();
                BaseMainActivity.fragmentStack.clear();
                setDownloadMode(1);
            } else if (viewId == R.id.tv_selected_administrative_division_download_offline) {
                // A login is required here only when getMaxRetries() returns 2. A logged-out user
                // is then sent to login, and the current mode stays unchanged.
                if ((AppConfig.getInstance().getMaxRetries() == 2) && !isUserLoggedIn()) {
                    Toast.makeText(context, "请登录后，再进行下载。", Toast.LENGTH_LONG).show();
                    loginForDownload(context);
                } else {
                    Toast.makeText(context, "请在政区列表选择要下载的政区", Toast.LENGTH_LONG).show();
                    BaseMainActivity.fragmentStack.clear();
                    setDownloadMode(2);
                }
            }
        }

    };

    /**
     * Toggles the level item whose adapter position is stored in the view tag, then recomputes the
     * estimate through onFinish. Turning a level on may also turn on lower levels through
     * selectLevelsUpTo; turning it off changes only that item.
     */
    private ViewClickListener levelClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int position = (int) v.getTag();
            // In portrait, positions at or past the item count are not levels: with 9 levels,
            // positions 9 and 10 do nothing and 11 opens the level state page.
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // 跳转到级别状态页面
                if (position == list_Level.size() + 2) {
                    Intent intent = new Intent(context, MapLevelStateActivity.class);
                    context.startActivity(intent);
                    return;
                } else if (position == list_Level.size() + 1 || position == list_Level.size()) {
                    return;
                }
            }

            if (downloadMode == 0) {
                // 画笔模式切换下载的层级需要完成当前绘制。选中要素和行政区划不用
                finishSketch();
            }
            LevelItem levelItem = levelAdapter.getItem(position);
            boolean selected = !levelItem.isSelected();
            levelItem.setSelected(selected);

            if (selected) {
                // 选中时，自动选中不高于该级别的其他级别
                selectLevelsUpTo(levelItem.getLevel());
            }
            levelAdapter.notifyDataSetChanged();
            onFinish();
        }
    };

    /**
     * Fits 45dp cells into the usable width. That width is the screen width minus 90dp in
     * portrait, or the fixed landscape panel width minus 16dp. Columns are the floor of width over
     * cell size, and the leftover width is spread over the gaps, plus 5dp. Example at 1080 px and
     * density 2.75: (1080 - 247.5) / 123.75 = 6.7, so 6 columns, with spacing (832.5 - 742.5) / 5
     * + 13.75 = 31 px.
     */
    private void initLevelGrid() {
        gv_Level = rootView.findViewById(R.id.gv_select_level_download_offline_pager);
        //根据屏幕分辨率动态适配控件的间距
        float densityDpi = context.getResources().getDisplayMetrics().density;
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            float numColumns = (screenWidth - 90f * densityDpi) / (45f * densityDpi);
            gv_Level.setNumColumns((int) numColumns);
            gv_Level.setHorizontalSpacing((int)
                    ((screenWidth - 90f * densityDpi - 45f * densityDpi * (int) numColumns) / ((int) numColumns - 1) + (
                            5f * densityDpi)));
        } else {
            //适配横屏宽度
            float land_grid_width = context.getResources().getDimension(R.dimen.landscape_mapdownload_width);
            float numColumns = (land_grid_width - 16f * densityDpi) / (45f * densityDpi);
            gv_Level.setNumColumns((int) numColumns);
            gv_Level.setHorizontalSpacing((int)
                    ((land_grid_width - 16f * densityDpi - 45f * densityDpi * (int) numColumns) / ((int) numColumns - 1)
                            + (5f * densityDpi)));
        }

        // Created empty; createPanel sets its items after the grid is sized.
        levelAdapter = new LevelGridAdapter(context);
        levelAdapter.setItemClickListener(levelClickListener);
        gv_Level.setAdapter(levelAdapter);
    }

    /**
     * Checks that downloading is available, then requires both a geometry from the overlay and at
     * least one selected level, showing a toast and stopping if either is missing. It returns
     * silently when no editable cached layer produced a task; otherwise it submits the task and
     * closes the tool.
     */
    private void startClipDownload() {
        if (!DownloadChecker.checkDownloadAvailable(context, true)) {
            return;
        }

        // Despite its name, this only reads the current download geometry.
        SpatialGeometry geometry = removeToolBar();
        int[] selectedLevels = levelAdapter.getSelectedLevels();
        if (geometry == null) {
            Toast.makeText(context, "未获取到影像下载的图形", Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedLevels == null || selectedLevels.length <= 0) {
            Toast.makeText(context, "请选择影像下载的级别", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<DownloadTask> tasks = buildTasks(selectedLevels, geometry);
        if (tasks.size() == 0) {
            return;
        }
        // buildTasks yields at most one task, so both branches submit that single task.
        if (tasks.size() == 1) {
            submitTask(tasks.get(0));
        } else {
            submitTask(tasks.get(tasks.size() - 1));
        }

        exitTool();
    }

    /**
     * Adds the task to OfflineTaskStore before OfflineDownloadManager starts it. Result codes 0
     * and -21 both open OfflineMapActivity; the manager turns any other code into a message shown
     * as a short toast.
     */
    private void submitTask(DownloadTask task) {
        // 加入任务列表
        OfflineTaskStore.getInstance().addTask(task);
        // 开始任务
        int errno = OfflineDownloadManager.getInstance().startTaskWithCheck(context, task);
        switch (errno) {
            case 0:
            case -21:
                Intent intent = new Intent(context, OfflineMapActivity.class);
                context.startActivity(intent);
                break;
            default:
                String errmsg = OfflineDownloadManager.getInstance().getErrorMessage(errno);
                Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The order follows getAllLayerList, and callers use element 0.
     */
    private ArrayList<CachedTileLayer> getSelectedLayers() {
        ArrayList<CachedTileLayer> layers = new ArrayList<>();
        // Only editable CachedTileLayers take part; other layers are skipped.
        for (Selectable layer : mapControl.getGeoMap().getAllLayerList()) {
            if (layer.isEditable() && layer instanceof CachedTileLayer) {
                layers.add((CachedTileLayer) layer);
            }
        }
        return layers;
    }

    /**
     * Uses the first editable cached layer only, and returns an empty list when the map has none.
     */
    private ArrayList<DownloadTask> buildTasks(int[] selectedLevels, SpatialGeometry geometry) {
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        ArrayList<CachedTileLayer> selectedLayers = getSelectedLayers();
        if (selectedLayers.size() > 0) {
            CachedTileLayer layer = selectedLayers.get(0);
            DownloadTask task = createTask(layer, selectedLevels, geometry);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * With a custom name, the label gets that name in brackets, and a counter is appended until
     * the store has no task of that name: label Img and name A give Img(A), then Img(A1), Img(A2).
     * Without one, the suffix is one more than the highest parseTaskIndex among stored tasks with
     * the same source key: existing tasks 1 and 2 give Img(任务3), and no tasks give Img(任务1).
     */
    private String buildTaskName(CachedTileLayer layer) {
        String name = layer.getLabel();
        if (!TextUtils.isEmpty(customName)) {
            String path = name + "(" + customName + ")";
            for (int i = 1; isTaskNameExists(path); i++) {
                path = name + "(" + customName + i + ")";
            }
            return path;
        }
        String tileSourceId = layer.getKey();
        int maxIndex = 0;
        ArrayList<DownloadTask> tasks = OfflineTaskStore.getInstance().findTasksBySourceKey(tileSourceId);
        for (DownloadTask task : tasks) {
            maxIndex = Math.max(maxIndex, task.parseTaskIndex());
        }
        String suffix = "(任务" + Integer.toString(maxIndex + 1) + ")";
        return name + suffix;
    }

    private boolean isTaskNameExists(String path) {
        return OfflineTaskStore.getInstance().hasTaskNamed(path);
    }

    /**
     * Tiles are cached in a subfolder of the offline map directory named after the tile source,
     * and the URL template and layer id come from that same source. The new task starts with
     * status 6.
     */
    private DownloadTask createTask(CachedTileLayer layer, int[] selectedLevels, SpatialGeometry geometry) {
        String taskName = buildTaskName(layer);
        TileSource tileSource = layer.getModel();
        String cacheFolder = MapSettings.getInstanceNoContext().getOfflineMapDir() + File.separator + tileSource.getName();
        String rawurlTemplate = tileSource.getUrl();
        String layerId = tileSource.getName();
        TileMatrix matrix = layer.getTileScheme();

        int[] levels = selectedLevels;
        // The resolution is read at the level in the last array slot. Polygons and multipolygons
        // are passed with it and factor 1.0 to the GeometryUtils extend calls, whose return value
        // is unused; other geometry types are left as they are.
        double level = matrix.getResolution(levels[levels.length - 1] + 0);
        switch (geometry.getGeometryType()) {
            case GeometryTypePolygon:
                GeometryUtils.extendPolygon(geometry, level, 1.0);
                break;
            case GeometryTypeMultiPolygon:
                GeometryUtils.extendMultiPolygon(geometry, level, 1.0);
                break;
        }
        DownloadTask task = new DownloadTask(taskName, rawurlTemplate, layerId, cacheFolder, levels, matrix, geometry);
        task.setStatus(6);
        return task;
    }

    // 获取当前用于下载的图形: the finished sketch, the selected feature or division, as the overlay holds it
    public SpatialGeometry removeToolBar() {
        return drawOverlay.getSelected();
    }

    /**
     * Order matters here. The screen metrics must be read before the grid is sized, the grid and
     * adapter must exist before the portrait compaction and before items are set, and the mode
     * views must be found before setDownloadMode(2) highlights one.
     */
    @Override
    protected ViewGroup createPanel(Context context, ViewGroup parent) {
        //屏幕的宽度和高度
        readScreenMetrics();

        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_download_offline_pager, parent, false);
        // 绑定点击事件
        UiHelper.bindClickListeners(rootView, new int[]{R.id.tv_canel_clip_pager, R.id.tv_selected_feature_download_offline, R.id.tv_dowload_clip_pager,
                        R.id.tv_hand_painted_download_offline, R.id.tv_selected_administrative_division_download_offline},
                buttonClickListener);

        // 手绘范围
        tv_selectPatternDownloadOfflineHand = rootView.findViewById(R.id.tv_hand_painted_download_offline);
        // 选中要素
        tv_selectPatternDownloadOfflineSelectedFeature = rootView.findViewById(R.id.tv_selected_feature_download_offline);
        // 行政区划
        tv_selectPatternDownloadOfflineAdministrativeDivision = rootView.findViewById(R.id.tv_selected_administrative_division_download_offline);

        // 下载范围底部信息
        tv_infoCount = rootView.findViewById(R.id.tv_title_count_download_offline_pager);
        tv_infoSize = rootView.findViewById(R.id.tv_title_size_download_offline_pager);


        initLevelGrid();
        // 竖屏时调整层级布局
        adjustLandscapeLayout(rootView);

        list_Level = buildLevelItems(getSelectedLayers());
        levelAdapter.setItems(list_Level);

        // 默认进入行政区划模式
        setDownloadMode(2);
        return rootView;
    }

    // 层级UI适配
    private void adjustLandscapeLayout(ViewGroup root) {
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            View bottomBar = root.findViewById(R.id.ll_bottom_bar_download_offline);
            root.measure(0, 0);

            gv_Level.measure(0, 0);
            // 设置级别显示的gridview
            int height = gv_Level.getMeasuredHeight();
            bottomBar.measure(0, 0);
            int height2 = bottomBar.getMeasuredHeight();
            int totalHeight = height + height2;
            if ((float) totalHeight > screenHeight / 3) {
                compactLayout = true;
                //根据屏幕密度去适配
                float densityDpi = context.getResources().getDisplayMetrics().density;
                LinearLayout download_title_ll = root.findViewById(R.id.download_title_ll);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, (int) (35f * densityDpi));
                download_title_ll.setLayoutParams(layoutParams);
                float numColumns = (screenWidth - 90f * densityDpi) / (35f * densityDpi);
                gv_Level.setNumColumns((int) numColumns);
                gv_Level.setHorizontalSpacing((int)
                        ((screenWidth - 90f * densityDpi - 35f * densityDpi * (int) numColumns) / ((int) numColumns - 1) + (5f * densityDpi)));

                // 非横屏模式下调整level的布局
                if (compactLayout) {
                    gv_Level.setVerticalSpacing((int) (4f * densityDpi));
                    levelAdapter.setCompact(true);
                }
                levelAdapter.notifyDataSetChanged();

                View viewById = root.findViewById(R.id.ll_bottom_bar_download_offline);
                viewById.invalidate();
            }

        }
    }

    /**
     * startLevel begins at 0 and Math.min can only lower it, so the later Math.max makes the first
     * level 10 every time. The last level is the largest max zoom across the layers: layers
     * reaching zoom 18 give nine unselected items, 10 to 18. With no layers, or a largest max zoom
     * below 10, the list is empty.
     */
    private List<LevelItem> buildLevelItems(ArrayList<CachedTileLayer> selectedLayers) {
        int startLevel = 0;
        int endLevel = 0;
        for (CachedTileLayer layer : selectedLayers) {
            TileMatrix matrix = layer.getTileScheme();
            startLevel = Math.min(matrix.getMinZoom(), startLevel);
            endLevel = Math.max(matrix.getMaxZoom(), endLevel);
        }

        // 默认从level 10开始
        startLevel = Math.max(10, startLevel);
        List<LevelItem> items = new ArrayList<LevelItem>();
        for (int i = startLevel; i <= endLevel; i++) {
            LevelItem levelItem = new LevelItem(i, false);
            items.add(levelItem);
        }
        return items;
    }

    /**
     * Recomputes the size estimate for the new selection.
     */
    public void onSelectionChanged() {
        onFinish();
    }

    /**
     * Choosing the current mode again does nothing, except mode 2, which always resets and reopens
     * the division list. Each switch runs onClose first, so the old sketch, popup and highlights
     * are cleared before the new button is highlighted. Mode 0 starts a sketch, and mode 1 hides
     * the bars and calls startSelect(false); in landscape, both then show MapLevelListFragment.
     */
    public void setDownloadMode(int mode) {
        if (mode != this.downloadMode || mode == 2) {
            onClose();
            this.downloadMode = mode;
            setMode("download");
            if (mode == 0) {
                tv_selectPatternDownloadOfflineHand.setBackgroundResource(R.color.gps_blue);
                startSketch();
                showAdministrativeDivisionPopup();
            } else if (mode == 1) {
                tv_selectPatternDownloadOfflineSelectedFeature.setBackgroundResource(R.color.gps_blue);
                setBarsVisibility(View.GONE);
                startSelect(false);
                showAdministrativeDivisionPopup();
            } else if (mode == 2) {
                tv_selectPatternDownloadOfflineAdministrativeDivision.setBackgroundResource(R.color.gps_blue);
                showPopupForMode();
            }
        }
    }

    @Override
    public void onSelected(SpatialGeometry geometry) {
        onFinish();
    }

    // 完成绘制后面积换算到地图显示
    @Override
    protected void onFinish() {
        int[] levels = levelAdapter.getSelectedLevels();
        SpatialGeometry geometry = removeToolBar();
        if (geometry != null) {
            long perLevelCount = calculateTotalSize(geometry, levels);

            PolygonGeometry polygon = buildPolygon(geometry.getEnvelope());
            double area = calculatePolygonArea(geometry);
            double totalArea = polygon.getArea(UtmZone.forNumber(3));
            double percent = area / totalArea;
            imgSize = (long) (perLevelCount * percent);
            imgSize = Math.round(imgSize * 1.03);
        } else {
            imgSize = 0;
        }
        //重新刷新底部参数信息
        tv_infoCount.setText("数量 ：约"
                + formatCount(imgSize) + " 张");
        // 每张瓦片按约15KB估算
        long totalSize = imgSize * 512 * 30;
        tv_infoSize.setText("占用内存 ：约" + formatSize(totalSize));
    }

    /**
     * Uses 亿 above 100,000,000 and 万 above 10,000, both with two decimals, and otherwise the plain
     * number. So 25,000 is divided to 2.5 and shown in 万, while exactly 10,000 stays 10000.
     */
    private String formatCount(long perLevelCount) {
        String strTileCount;
        if (perLevelCount > 100000000) {
            strTileCount = FileUtils.formatNumber((double) perLevelCount / 100000000, 2, false) + "亿";
        } else if (perLevelCount > 10000) {
            strTileCount = FileUtils.formatNumber((double) perLevelCount / 10000, 2, false) + "万";
        } else {
            strTileCount = Long.toString(perLevelCount);
        }
        return strTileCount;
    }

    /**
     * Picks the largest binary unit the size strictly exceeds, dividing by 1024 per step. Any size
     * of 1024 bytes or less, zero and negatives included, returns the default " 0MB" text.
     */
    public static String formatSize(long size) {
        String strSize = " 0MB";
        if (size <= 0) {
            return strSize;
        }
        if (size > 1024L * 1024 * 1024 * 1024) {
            strSize = FileUtils.formatNumber((double) size / (1024L * 1024 * 1024 * 1024), 2, false) + "TB";
        } else if (size > 1024 * 1024 * 1024) {
            strSize = FileUtils.formatNumber((double) size / (1024L * 1024 * 1024), 2, false) + "GB";
        } else if (size > 1024 * 1024) {
            strSize = FileUtils.formatNumber((double) size / (1024L * 1024), 2, false) + "MB";
        } else if (size > 1024) {
            strSize = FileUtils.formatNumber((double) size / (1024L), 2, false) + "KB";
        }
        return strSize;
    }

    /**
     * Returns a tile count, not bytes. It sums getTileCount over the ranges
     * DownloadTask.buildTiles makes for the geometry and levels on the first editable cached
     * layer's tile matrix. It expects such a layer to exist whenever levels are selected; no
     * geometry or no levels gives 0.
     */
    private long calculateTotalSize(SpatialGeometry geometry, int[] selectedLevels) {
        long totalSize = 0;
        if (geometry != null && selectedLevels.length > 0) {
            ArrayList<CachedTileLayer> selectedLayers = getSelectedLayers();
            CachedTileLayer layer = selectedLayers.get(0);
            TileMatrix matrix = layer.getTileScheme();
            List<TileRange> tileRanges = DownloadTask.buildTiles(geometry, selectedLevels, matrix);
            for (TileRange tileRange : tileRanges) {
                totalSize += tileRange.getTileCount();
            }
        }
        return totalSize;
    }

    /**
     * Both polygon kinds are measured with UtmZone number 3; any other geometry type gives 0.
     */
    public static double calculatePolygonArea(SpatialGeometry geometry) {
        double area = 0;
        switch (geometry.getGeometryType()) {
            case GeometryTypePolygon:
                PolygonGeometry polygon = (PolygonGeometry) geometry;
                area = polygon.getArea(UtmZone.forNumber(3));
                break;
            case GeometryTypeMultiPolygon:
                MultiPolygonGeometry multiPolygon = (MultiPolygonGeometry) geometry;
                area = multiPolygon.measureArea(UtmZone.forNumber(3));
                break;
        }
        return area;
    }

    /**
     * Builds the closed rectangle of an envelope from the corners (xmin,ymin), (xmax,ymin),
     * (xmax,ymax), (xmin,ymax). The first point is repeated to close the ring, and every point
     * uses the envelope's spatial reference.
     */
    private PolygonGeometry buildPolygon(Envelope envelope) {
        List<PointGeometry> ring = new ArrayList<>();
        double xmax = envelope.getXMax();
        double xmin = envelope.getXMin();
        double ymax = envelope.getYMax();
        double ymin = envelope.getYMin();
        SpatialReference sr = envelope.getSpatialReference();
        PointGeometry pointGeometry0 = new PointGeometry(sr, xmin, ymin);
        ring.add(pointGeometry0);
        ring.add(new PointGeometry(sr, xmax, ymin));
        ring.add(new PointGeometry(sr, xmax, ymax));
        ring.add(new PointGeometry(sr, xmin, ymax));
        ring.add(pointGeometry0);
        return buildPolygon(ring);
    }

    // 选中某级别时，若没有更高级别被选中，则选中所有不高于该级别的级别
    private void selectLevelsUpTo(int level) {
        List<LevelItem> items = levelAdapter.getItems();
        for (LevelItem item : items) {
            if (item.isSelected() && item.getLevel() > level) {
                return;
            }
        }
        for (LevelItem item : items) {
            if (item.getLevel() <= level) {
                item.setSelected(true);
            }
        }
    }


    // 读取屏幕横竖屏
    private void readScreenMetrics() {
        // Sizes are in pixels of the default display; they and the orientation drive the grid
        // sizing and every portrait or landscape branch in this class.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        mConfiguration = context.getResources().getConfiguration();
        screenOrientation = mConfiguration.orientation;
    }

    /**
     * In landscape only, puts a new MapLevelListFragment into the popup frame, replacing what is
     * there. It is not kept in mPopupFragment, so hidePopupFragment does not remove it.
     */
    private void showAdministrativeDivisionPopup() {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            MapLevelListFragment fragment = new MapLevelListFragment();
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_show_popup_window_download_offline, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Puts a new AdministrativeDivisionFragment in the popup frame and keeps it in mPopupFragment.
     * Portrait first makes the popup container visible and uses the BaseMainActivity fragment
     * manager. For any other orientation nothing is shown, and mPopupFragment stays null after
     * onClose.
     */
    private void showPopupForMode() {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏显示
            mPopupFragment = new AdministrativeDivisionFragment();
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_show_popup_window_download_offline, mPopupFragment);
            fragmentTransaction.commit();
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏显示
            mPopupFragment = new AdministrativeDivisionFragment();
            View popupContainer = rootView.findViewById(R.id.ll_show_popup_window_download_offline);
            popupContainer.setVisibility(View.VISIBLE);
            FragmentManager fragmentManager = ((BaseMainActivity) context).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_show_popup_window_download_offline, mPopupFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (getOfflineLayer() != null) {
            ImageTextView tvFinishDownload = getOfflineLayer().getToolButtons().get("完成");
            if (tvFinishDownload.isEnabled()) {
                tvFinishDownload.performClick();
                return false;
            }
        }

        if (pendingDownload) {
            setDownloadMode(2);
            pendingDownload = false;
            mapControl.reloadGeoMap();
            return false;
        }
        return super.onBackPressed();
    }

    public boolean isUserLoggedIn() {
        // Reads the shared login state kept in LoginSet.
        return LoginSet.userLogin.isLogin();
    }

    /**
     * Opens the CAS login screen for a result with LoginCASActivity.REQUEST_CODE. It passes fixed
     * version values of 1001, an empty project id and the project service URL; the context must be
     * an Activity for the cast.
     */
    private void loginForDownload(Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt(LoginCAS.ACTIONVERSION, 1001);
        bundle.putString(LoginCAS.VERSION, "1001");
        bundle.putInt(LoginCAS.PROJECTVERSION, 1001);
        bundle.putString(LoginCAS.PROJECTID, "");
        bundle.putString(LoginCAS.SERVICE, ServiceConfig.getProjectServiceUrl());
        ActivityNavigator.getInstance().navigate((Activity) context, LoginCAS.LOGIN_ACTIVITY, bundle, LoginCASActivity.REQUEST_CODE);
    }
}
