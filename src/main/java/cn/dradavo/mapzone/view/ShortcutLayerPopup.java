/*
 * Builds the layer panel as a full-height PopupWindow attached to the top-right of the main
 * activity's window. show() calls createContentView, which loads basemap tile layers and local
 * image caches, registers local images as tile layers, inflates the layout, and connects one
 * adapter to each section before refreshViews fills in titles, counts and visibility. refreshAll
 * and finishRefresh rebind the content view already built, and they also stop the pull-to-refresh
 * spinner. On dismiss, the window alpha is restored, the current map document is saved if the
 * vector layer adapter reports changes, and the caller's dismiss listener runs. Navigation actions
 * first require a loaded map, and some also require that no sketching is in progress.
 */
package cn.dradavo.mapzone.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.BasemapShortcutAdapter;
import cn.dradavo.mapzone.adapter.LocalImageShortcutAdapter;
import cn.dradavo.mapzone.adapter.ShortcutLayerAdapter;
import cn.dradavo.mapzone.adapter.ToolboxAdapter;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.LayerManagerActivity;
import cn.dradavo.mapzone.activity.LayerSettingActivity;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.activity.ProjectPropertyActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.StatusLayerSetting;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.helper2.OnlineLayerLoader;
import cn.dradavo.mapzone.helper2.ProjectOpener;
import cn.dradavo.mapzone.wiget.DragDropListView;
import cn.dradavo.mapzone.wiget.SavedState;
import cn.dradavo.mapzone.wiget.cache.CacheGroup;
import cn.dradavo.mapzone.wiget.cache.CacheLoader;
import cn.dradavo.mapzone.wiget.cache.LayerFile;
import com.draderio.layer.config.DataManager;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import app.geo.projection.SpatialReference;
import app.map.tile.CachedTileLayer;
import app.map.tile.OnlineTileLayer;
import app.map.tile.TileSource;
import app.mapzone.document.MapDocumentManager;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Side panel of map layers: vector layers, online basemaps, a second basemap group and local
 * images, plus a shortcut tool grid. Views and adapters are created by show(); refresh and notify
 * methods dereference them without checks, so they must not run before show().
 */
public class ShortcutLayerPopup {
    /**
     * Online basemap layers in display order, as produced by getNetTiles; refreshAll replaces this
     * list.
     */
    private List<CachedTileLayer> netTiles = new ArrayList();
    /**
     * Top-level local image files from the activity's loader; refreshViews counts them together
     * with localImagesSecond, so both must be loaded before it runs.
     */
    private ArrayList<LayerFile> localImages;
    private ArrayList<CacheGroup> localImagesSecond;
    /**
     * Created by show(); dismiss() dereferences it, so it must not run before show().
     */
    private PopupWindow popupWindow;
    /**
     * Kept after show() so that refreshAll and finishRefresh can rebind it; while it is null, both
     * do nothing.
     */
    private View popupContentView;

    private LinearLayout createLayerLayout;
    //矢量
    private ShortcutLayerAdapter layerListAdapter;
    private DragDropListView layerDragListView;
    private TextView tvLayerTitle;
    /**
     * Vector layer entries from LayerManagerFragment.getLayerItems(); item clicks index into this
     * list, so it must stay in step with the adapter's items.
     */
    private ArrayList<SavedState> layerItems;
    //底图
    private BasemapShortcutAdapter layerAdapter;
    private TextView tvNetTitle;
    /**
     * Second basemap group; when it is empty, refreshViews hides its whole section.
     */
    private List<CachedTileLayer> netTilesXb = new ArrayList();
    private BasemapShortcutAdapter xbLayerAdapter;
    private TextView tvNetXbTitle;
    private RecyclerView netXbRecyclerView;
    //本地影像
    private LocalImageShortcutAdapter localImageAdapter;
    private TextView tvLocalTitle;
    /**
     * Called at the end of the dismiss task, after any map save.
     */
    private PopupWindow.OnDismissListener dismissListener;
    private RecyclerView localRecyclerView;
    protected BaseMainActivity activity;
    private MapControl mapControl;
    /**
     * Only assigned when the tile list comes from the service, which is why refreshAll and
     * finishRefresh check it for null.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    public ShortcutLayerPopup(BaseMainActivity activity, MapControl mapControl) {
        this.activity = activity;
        this.mapControl = mapControl;
    }

    /**
     * Loads local image files and groups, then registers each file whose name is not yet known to
     * the tile layer manager as an OnlineTileLayer; a layer is added only if a tile scheme could
     * be resolved from its path.
     */
    private void loadLocalImages() {
        MzLog.logDebug("");
        SpatialReference _sp = MapzoneApplication.getInstance().getMapControl().getGeoMap().getViewSpatialRef();
        CacheLoader loader = new CacheLoader();
        localImages = activity.loadLayerFiles(loader, _sp);
        localImagesSecond = loader.loadGroups(_sp, activity);
        // 本地影像登记为瓦片图层（名称为图层名，文件路径为瓦片方案），列表只显示已登记的图层
        ArrayList<LayerFile> files = new ArrayList<>(localImages);
        for (CacheGroup group : localImagesSecond) {
            files.addAll(group.getEntries());
        }
        MapControl appMap = MapzoneApplication.getInstance().getMapControl();
        for (LayerFile file : files) {
            // The lookup by name means repeated loads do not register a file twice, and a file
            // whose name matches an existing tile layer is skipped.
            if (appMap.getTileLayerManager().findLayerByName(file.getName()) == null) {
                OnlineTileLayer layer = new OnlineTileLayer(new TileSource(file.getName(), file.getFile().getPath()), appMap);
                if (layer.getTileScheme() != null) {
                    appMap.getTileLayerManager().addLayer(layer);
                }
            }
        }
    }

    /**
     * A map counts as loaded when DataManager has a database path; the navigation and create-layer
     * actions check this first.
     */
    private boolean hasLoadedMap() {
        return DataManager.getInstance().hasDbPath();
    }

    public int getPopupWidth() {
        return activity.getResources().getDimensionPixelSize(R.dimen.shortcut_pop_width);
    }

    /**
     * The count appears only when there are items, for example "矢量图层(3)"; with none, the plain
     * title stays. layerItems must already be set by refreshViews.
     */
    public void refreshLayerCount() {
        tvLayerTitle.setText("矢量图层");
        if (layerItems.size() > 0) {
            tvLayerTitle.setText("矢量图层" + "(" + layerItems.size() + ")");
        }
    }

    /**
     * The manager opens only if a map is loaded, the activity has no view with id
     * tv_clip_view_offline_pager, and no sketching is in progress; if that view exists, nothing
     * happens.
     */
    public void openLayerManager() {
        if (hasLoadedMap() == true) {
            if (activity.findViewById(R.id.tv_clip_view_offline_pager) == null) {
                boolean isSketching = MainPageStateBiz.getInstance().isSketching();
                if (isSketching) {
                    String message = "采编过程中不允许切换到图层管理界面";
                    DialogUtils.showMessageDialogOptional(this.activity, "", message, true, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View v, Dialog dialog) throws Exception {
                            dialog.dismiss();
                        }
                    });
                } else {
                    activity.startActivity(LayerManagerActivity.class);
                    // The panel is closed only after the manager activity has started.
                    dismiss();
                }
            }
        } else {
            Toast.makeText(activity, "没有加载地图", Toast.LENGTH_SHORT).show();
        }
    }

    public void openMapProperty() {
        if (hasLoadedMap() == true) {
            boolean isSketching = MainPageStateBiz.getInstance().isSketching();
            if (isSketching) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(MapSourceConfig.appName);
                dialogBuilder.setMessage("采编过程中不允许切换到地图属性界面");
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            } else {
                //xml路径
                String xmlPath = MapSettings.getInstanceNoContext().getXmlPath();
                // Takes the directory of the XML file, for example "/data/p/map.xml" gives
                // "/data/p".
                String xmlParent = xmlPath.substring(0, xmlPath.lastIndexOf("/"));
                //zdb路径
                String zdbName = ProjectOpener.findZdbName(xmlParent);
                // The zdb file is looked for in the same directory as the XML file, with its name
                // found by ProjectOpener.findZdbName.
                String fullPathZdb = xmlParent + "/" + zdbName;
                //跳转Activity
                Intent intent = new Intent(activity, ProjectPropertyActivity.class);
                intent.putExtra("XMLPATH", xmlPath);
                intent.putExtra("ZDBPATH", fullPathZdb);
                activity.startActivity(intent);
                dismiss();
            }
        } else {
            Toast.makeText(activity, "没有加载地图", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebinds the current lists without fetching the tile layers again, unlike refreshAll; does
     * nothing before show().
     */
    public void finishRefresh() {
        if (popupContentView != null) {
            refreshViews(popupContentView);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Requires show() first, because the adapters are created in createContentView; the vector
     * layer adapter is not notified here.
     */
    public void notifyAllAdapters() {
        layerAdapter.notifyDataSetChanged();
        xbLayerAdapter.notifyDataSetChanged();
        localImageAdapter.notifyDataSetChanged();
    }

    /**
     * Re-reads the tile layers from the map before rebinding; local images are not reloaded here.
     */
    public void refreshAll() {
        if (popupContentView != null) {
            netTiles = getNetTiles();
            refreshViews(popupContentView);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Every call builds a new content view, which replaces all view and adapter fields.
     */
    public void show() {
        popupContentView = createContentView();
        int width = getPopupWidth();
        // Below Lollipop the height is the screen height minus the status bar; from Lollipop on it
        // is MATCH_PARENT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            int statusBarHeight = activity.getStatusBarHeight();
            popupWindow = new PopupWindow(popupContentView, width, screenHeight - statusBarHeight);
        } else {
            popupWindow = new PopupWindow(popupContentView, width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        // A non-null background, together with outside touch, lets taps outside the window dismiss
        // it on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation2);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismiss work runs in ImmediateTask.performTask: alpha back to 1.0, a save of the
                // current map if the vector list changed, and then the caller's listener.
                new ImmediateTask(activity) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("加载快捷图层界面");
                        setWindowAlpha(1.0F);
                        //判断矢量图层是否发生变化，若发生变化，保存工程
                        if (layerListAdapter.hasChanges()) {
                            MapDocumentManager manager = MapDocumentManager.getInstance(activity);
                            manager.saveCurrentMap(MapzoneApplication.getInstance().getMapControl());
                        }
                        if (dismissListener != null) {
                            dismissListener.onDismiss();
                        }
                    }
                };
            }
        });
        // Dims the activity before showing; the dismiss task sets alpha back to 1.0.
        setWindowAlpha(0.6F);
        View window = activity.getWindow().getDecorView();
        // Anchored to the decor view at the top-right corner with no offset.
        popupWindow.showAtLocation(window, Gravity.RIGHT | Gravity.TOP, 0, 0);
    }

    //调整高度
    private void adjustItemHeights(View view) {
        MzLog.logDebug("");
        int[] ids = {R.id.shiliangtuceng, R.id.title_item_shortcut_layer_setting};
        int shortcutH = DisplayUtil.getToolbarHeight(activity);
        int height1 = (int) (shortcutH * 0.9);
        for (int id : ids) {
            View fontItem = view.findViewById(id);
            ViewGroup.LayoutParams params1 = fontItem.getLayoutParams();
            params1.height = height1;
            fontItem.setLayoutParams(params1);
        }
        View shortcutGva = view.findViewById(R.id.kuaijietuceg_gva);
        ViewGroup.LayoutParams params2 = shortcutGva.getLayoutParams();
        params2.height = (int) (height1 * 1.5);
        shortcutGva.setLayoutParams(params2);
    }

    public int getLayoutId() {
        return R.layout.kuaijeituceng;
    }

    /**
     * Returns every cached tile layer of the map, but moves the two named satellite layers to the
     * end, base first and then label; for example [SAT, A, LABEL, B] becomes [A, B, SAT, LABEL].
     */
    public List<CachedTileLayer> getNetTiles() {
        List<CachedTileLayer> netTiles = new ArrayList();
        List<CachedTileLayer> allLayers = mapControl.getGeoMap().getCachedTileLayers();
        CachedTileLayer baseLayer = null;
        CachedTileLayer labelLayer = null;
        for (CachedTileLayer layer : allLayers) {
            String name = layer.getModel().getName();
            String baseName = "TIANDITU_SAT_WGS1984";
            String labelName = "TIANDITU_SAT_WGS1984_LABEL";
            // If several layers carry one of these names, only the last one seen is kept, because
            // the variable is overwritten.
            if (baseName.equals(name)) {
                baseLayer = layer;//记录底图
            } else if (labelName.equals(name)) {
                labelLayer = layer;//记录标注图
            } else {
                netTiles.add(layer);
            }
        }
        //影像底图需要放到数据底图列表的最后面
        if (null != baseLayer) {
            netTiles.add(baseLayer);
        }
        if (null != labelLayer) {
            netTiles.add(labelLayer);
        }
        return netTiles;
    }

    /**
     * Requires all view and adapter fields from createContentView and non-null local image lists;
     * sections hidden here with GONE are not made visible again by this method.
     */
    private void refreshViews(View view) {
        MzLog.logDebug("");
        View layer_setting_fengefu = view.findViewById(R.id.shortcut_layer_manage_split);
        View layer_setting = view.findViewById(R.id.title_item_shortcut_layer_setting);
        if (hasLoadedMap() == true) {
            //矢量的图层管理
            layer_setting.setVisibility(View.VISIBLE);
            layer_setting_fengefu.setVisibility(View.VISIBLE);
            //有加载图层管理按钮就显示
            boolean isTrue = APPConfiguration.ShortCutLayer.isShowManageButton || APPConfiguration.ShortCutLayer.isShowCreateButton;
            // Only shows the create-layer row here; when both flags are false its visibility is
            // left as it was, and createContentView then sets it to GONE.
            if (isTrue == true) {
                createLayerLayout.setVisibility(View.VISIBLE);
            }
        } else {
            //矢量的图层管理
            layer_setting_fengefu.setVisibility(View.GONE);
            layer_setting.setVisibility(View.GONE);
            //没有加载地图，不显示添加图层按钮
            createLayerLayout.setVisibility(View.INVISIBLE);
        }
        //网络瓦片地图
        if (APPConfiguration.MainPager.isGetTileListToService == true) {
            tvNetTitle.setText("数据底图" + "(" + netTiles.size() + ")");
        } else {
            tvNetTitle.setText("在线底图" + "(" + netTiles.size() + ")");
        }
        layerAdapter.setData(netTiles);
        layerAdapter.notifyDataSetChanged();
        if (netTilesXb.size() != 0) {
            tvNetXbTitle.setText("数据底图" + "(" + netTilesXb.size() + ")");
            xbLayerAdapter.setData(netTilesXb);
            xbLayerAdapter.notifyDataSetChanged();
        } else {
            netXbRecyclerView.setVisibility(View.GONE);
            tvNetXbTitle.setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_xb_split_line).setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_xb_split_line_end).setVisibility(View.GONE);
        }
        //本地影像数据
        if (localImages.size() == 0 && localImagesSecond.size() == 0) {
            tvLocalTitle.setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_local_split_line).setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_local_split_line_end).setVisibility(View.GONE);
            localRecyclerView.setVisibility(View.GONE);
        } else {
            // The count adds the top-level files to the number of groups, not to the number of
            // group entries: 2 files and one group of 4 give "(3)".
            tvLocalTitle.setText("本地影像" + "(" + (localImages.size() + localImagesSecond.size()) + ")");
        }
        localImageAdapter.notifyDataSetChanged();
        // Re-fetches the vector layer list each time, then updates the title count and the
        // adapter.
        layerItems = LayerManagerFragment.getLayerItems();
        refreshLayerCount();
        layerListAdapter.setItems(layerItems);
        layerListAdapter.notifyDataSetChanged();
    }

    public void setDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Order matters: the tile and local image lists are loaded before the adapters that take them,
     * refreshViews runs only after every field is assigned, and the create-layer visibility is set
     * last so the config flags take effect.
     */
    protected View createContentView() {
        netTiles = getNetTiles();
        loadLocalImages();
        MzLog.logDebug("");
        View contentView = View.inflate(activity, this.getLayoutId(), null);
        tvLayerTitle = (TextView) contentView.findViewById(R.id.shiliangtuceng);
        createLayerLayout = (LinearLayout) contentView.findViewById(R.id.shortcut_create_layer_ll);
        layerDragListView = (DragDropListView) contentView.findViewById(R.id.kjtc_layer_drag_listview);
        //日常底图
        tvNetTitle = (TextView) contentView.findViewById(R.id.shortcut_ditu_net);
        RecyclerView netRecyclerView_1 = null;
        // In service mode the plain grid is hidden and a second RecyclerView inside the swipe
        // layout is used instead; a pull asks OnlineLayerLoader for a refresh, and refreshAll or
        // finishRefresh later stops the spinner.
        if (APPConfiguration.MainPager.isGetTileListToService == true) {
            contentView.findViewById(R.id.kuaijietuceg_gv_net).setVisibility(View.GONE);
            netRecyclerView_1 = (RecyclerView) contentView.findViewById(R.id.kuaijietuceg_gv_net2);
            swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.kuaijietuceg_swiperefreshlayout);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    OnlineLayerLoader.getInstance().requestRefresh();
                }
            });
        } else {
            netRecyclerView_1 = (RecyclerView) contentView.findViewById(R.id.kuaijietuceg_gv_net);
        }
        tvNetXbTitle = (TextView) contentView.findViewById(R.id.shortcut_ditu_net_xb);
        netXbRecyclerView = (RecyclerView) contentView.findViewById(R.id.kuaijietuceg_gv_net_xb);
        //本地影像底图
        tvLocalTitle = (TextView) contentView.findViewById(R.id.shortcut_ditu_local);
        RecyclerView localRecyclerView_1 = (RecyclerView) contentView.findViewById(R.id.kuaijietuceg_gv);
        localRecyclerView = localRecyclerView_1;

        //创建图层
        createLayerLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                if (hasLoadedMap() == true) {
                    MapToolHelper.setCoordinateSystemFromLayer(activity);
                    dismiss();
                } else {
                    Toast.makeText(activity, "没有加载地图", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //图层设置
        View layer_setting = contentView.findViewById(R.id.title_item_shortcut_layer_setting);
        StatusLayerSetting status = new StatusLayerSetting(layer_setting, true);
        layerListAdapter = new ShortcutLayerAdapter(activity);
        layerListAdapter.setStatusLayerSetting(status);
        layerDragListView.setDragDropAdapter(layerListAdapter);
        layerDragListView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes layerItems, which refreshViews sets to the same
                // list it gives the adapter.
                SavedState _item = layerItems.get(position);
                openLayerSettings(_item);
            }
        });

        //日常的底图列表
        LinearLayoutManager layoutManager = new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        netRecyclerView_1.setLayoutManager(layoutManager);
        layerAdapter = new BasemapShortcutAdapter(activity, this.netTiles, ShortcutLayerPopup.this);
        netRecyclerView_1.setAdapter(layerAdapter);

        LinearLayoutManager layoutManager2 = new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false);
        netXbRecyclerView.setLayoutManager(layoutManager2);
        xbLayerAdapter = new BasemapShortcutAdapter(activity, netTilesXb, ShortcutLayerPopup.this);
        netXbRecyclerView.setAdapter(xbLayerAdapter);

        //本地影像列表
        LinearLayoutManager layoutManager3 = new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false);
        localRecyclerView.setLayoutManager(layoutManager3);
        // The local adapter receives both the top-level files and the groups.
        localImageAdapter = new LocalImageShortcutAdapter(activity, ShortcutLayerPopup.this, localImages, localImagesSecond);
        localRecyclerView.setAdapter(localImageAdapter);
        initShortcutGrid(contentView);
        refreshViews(contentView);
        //按钮可见或不可见
        boolean isTrue = APPConfiguration.ShortCutLayer.isShowManageButton || APPConfiguration.ShortCutLayer.isShowCreateButton;
        if (isTrue == true) {
            createLayerLayout.setVisibility(View.VISIBLE);
        } else {
            createLayerLayout.setVisibility(View.GONE);
        }
        adjustItemHeights(contentView);
        return contentView;
    }

    /**
     * Requires show() first, because popupWindow is only created there.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void initShortcutGrid(View contentView) {
        GridView shortcutGrid = (GridView) contentView.findViewById(R.id.kuaijietuceg_gva);
        ToolboxAdapter shortcutAdapter = new ToolboxAdapter(activity, ShortcutLayerPopup.this);
        shortcutGrid.setAdapter(shortcutAdapter);
        shortcutAdapter.setToolListener(activity);
    }

    /**
     * Opens the layer's settings only when checkLayerEditing returns false for its name, and
     * passes the name under the key "FeatureLayerName".
     */
    private void openLayerSettings(SavedState item) {
        String name = item.getName();
        boolean isEditing = MainPageStateBiz.getInstance().checkLayerEditing(name, activity);
        if (isEditing == false) {
            Intent intent = new Intent(activity, LayerSettingActivity.class);
            intent.putExtra("FeatureLayerName", item.getName());
            activity.startActivity(intent);
        }
    }

    /**
     * Only an exact 1.0F clears FLAG_DIM_BEHIND; any other alpha adds it, so values such as 0.99F
     * still dim.
     */
    public void setWindowAlpha(float alpha) {
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        if (alpha == 1.0F) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(lp);
    }
}
