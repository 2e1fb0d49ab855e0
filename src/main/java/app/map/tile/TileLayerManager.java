/*
 * Keeps the map's tile layers in two lists: allLayers, every layer built from a tile source or
 * added directly, and activeLayers, the ordered subset now in use, which is guarded by lock. The
 * methods here set a layer's editable flag to true when they put it into activeLayers and to false
 * when they take it out, and getCurrentLayer returns the first editable one. Activating a layer
 * whose spatial reference differs from the view evicts active layers of other references and
 * switches the map. updateSources reconciles allLayers with a new source list. attachMapControl
 * must run first, because context and mapControl come from it.
 */
package app.map.tile;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import app.geo.projection.SpatialReference;
import app.layer.render.Selectable;
import app.map.layerconfig.LayerConfigParser;
import app.offline.tiles.pool.NamedThreadFactory;
import app.offline.tiles.pool.TileThreadPoolExecutor;

import com.calvira.dradavo.common.OperationResult;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class TileLayerManager {

    /************图层控制********************/
    public static boolean autoLoad = true;//	是否自动加载shcema文件图层
    public static String cacheDirName = "";

    /**
     * Guards every change this class makes to activeLayers.
     */
    private Object lock = new Object();
    private Context context;
    /**
     * Ordering applied by sortActiveLayers; while it is null the active list keeps the order in
     * which layers were inserted.
     */
    private Comparator<? super Selectable> layerComparator;
    private MapControl mapControl;
    /**
     * Layers currently active, taken from allLayers; insertActiveLayer and setLayerActive decide
     * where each one sits.
     */
    private List<Selectable> activeLayers = new ArrayList<>();
    private List<Selectable> allLayers = new ArrayList<>();
    /**
     * Work queue handed to the download executor; clearDownloadQueue empties it, dropping tasks
     * that no pool thread has taken yet.
     */
    private static final LinkedBlockingQueue downloadQueue = new LinkedBlockingQueue();

    /**
     * Created on the first getDownloadExecutor call and reused by every later call and every
     * instance.
     */
    private static TileThreadPoolExecutor downloadExecutor = null;

    public static int pendingDownloads ;

    public static String hexKey = "YOUR_TILE_KEY";

    /**
     * 暂时保存之前选择的图层的名称，更新地图资源时处理
     */
    public List<String> savedLayerNames = new ArrayList<String>();

    /**
     * Drops every layer: active ones are made non-editable and removed under lock, then allLayers
     * is refilled with one inactive CachedTileLayer per source; a null list leaves no layers at
     * all.
     */
    private void replaceSources(List<TileSource> sources) {
        allLayers.clear();
        synchronized (lock) {
            for (Selectable layer : activeLayers) {
                layer.setEditable(false);
            }
            activeLayers.clear();
        }
        if (sources != null) {
            for (TileSource source : sources) {
                addTileSource(source);
            }
        }
    }

    /**
     * 停用指定图层
     *
     * @param name 停用图层的名称
     */
    private void deactivateLayer(String name) {
        synchronized (lock) {
            // Scans from the end and removes only the first label match, compared ignoring case,
            // so with two active layers of the same label only the later one goes; an empty name
            // or empty active list changes nothing.
            if (!ListUtils.isEmpty(activeLayers) && !TextUtils.isEmpty(name)) {
                Selectable layer;
                for (int i = activeLayers.size() - 1; i >= 0; i--) {
                    layer = activeLayers.get(i);
                    if (layer.getLabel().equalsIgnoreCase(name)) {
                        activeLayers.remove(i).setEditable(false);
                        break;
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * 刷新图层，将之前激活的地形图图层停用
     */
    private void removeTransientLayers() {
        synchronized (lock) {
            if (!ListUtils.isEmpty(activeLayers)) {
                Selectable layer;
                // Iterates backwards so removing index i never shifts entries still to be visited;
                // every active cached layer with a title is removed, and all other layers stay.
                for (int i = activeLayers.size() - 1; i >= 0; i--) {
                    layer = activeLayers.get(i);
                    if (layer instanceof CachedTileLayer) {
                        CachedTileLayer cachedLayer = (CachedTileLayer) layer;
                        if (cachedLayer.hasTitle()) {//是地形图
                            cachedLayer.setEditable(false);
                            activeLayers.remove(i);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * 获取下载线程池
     *
     * @return 下载线程池
     */
    public static TileThreadPoolExecutor getDownloadExecutor() {
        // Builds the pool with 8 core and 8 maximum threads, a zero keep-alive and the shared
        // downloadQueue, and names its threads through a NamedThreadFactory; later calls return
        // the same instance.
        if (downloadExecutor == null) {
            downloadExecutor = new TileThreadPoolExecutor(8, 8, 0, TimeUnit.MILLISECONDS, downloadQueue);
            downloadExecutor.setThreadFactory(new NamedThreadFactory("在线影像下载"));
        }
        return downloadExecutor;
    }

    /**
     * 使用图层比较器对激活的图层进行排序
     */
    private void sortActiveLayers() {
        if (layerComparator != null) {
            synchronized (lock) {
                Collections.sort(activeLayers, layerComparator);
            }
        }
    }

    /**
     * 绑定MapControl
     *
     * @param control MapControl 绑定的MapControl对象
     */
    public void attachMapControl(MapControl control) {
        mapControl = control;
        // Context is taken from the control here, so hasAsset and loadTileSources need this call
        // first; with autoLoad on, any layers already held are replaced by those read from the
        // schema.
        context = mapControl.getContext();
        if (autoLoad) {
            replaceSources(loadTileSources(context));
        }
    }

    /**
     * 获取所有激活图层
     *
     * @return 激活的图层集合
     */
    public List<Selectable> getActiveLayers() {
        // Returns the field itself, not a copy, so the caller sees later changes made here.
        return activeLayers;
    }

    /**
     * 所有可见的离线瓦片图层
     *
     * @return 可见的离线瓦片图层集合
     */
    public List<CachedTileLayer> getVisibleLayers() {
        // Builds a new list on each call from allLayers, keeping only CachedTileLayer instances
        // whose isEnabled is true, in allLayers order; whether a layer is active plays no part.
        List<CachedTileLayer> visibleLayers = new ArrayList<>();
        for (Selectable layer : allLayers) {
            if (layer instanceof CachedTileLayer) {
                if (layer.isEnabled()) {
                    visibleLayers.add((CachedTileLayer) layer);
                }
            }
        }
        return visibleLayers;
    }

    /**
     * Same list object as savedLayerNames; updateSources activates each name that matches a layer
     * label and then removes it, while names with no match stay for a later update.
     */
    public List<String> getSavedLayerNames() {
        return savedLayerNames;
    }

    /**
     * 资产目录中是否存在指定文件
     *
     * @return 存在返回true
     */

    public boolean hasAsset(String file_name) {
        AssetManager am = context.getAssets();
        String files[];
        try {
            // Only the asset root is listed, and the trimmed name must equal an entry exactly,
            // case included; a listing failure is logged and reported as absent.
            files = am.list("");
            for (int i = 0; i < files.length; i++) {
                if (files[i].equals(file_name.trim())) {
                    return true;
                }
            }
        } catch (IOException e) {
            MapControl.logException(e);
            return false;
        }
        return false;
    }

    /**
     * 加载离线图层资源，
     * <ul>
     * <li>优先读取配置目录下的app_tilelist.schema，不存在时读取同名资产文件</li>
     * </ul>
     *
     * @param context Context上下文
     * @return 图层资源集合
     */
    private List<TileSource> loadTileSources(Context context) {
        List<TileSource> tileSources = new ArrayList<>();
        try {
            // A schema file in the config directory wins whenever it exists, even if parsing it
            // fails; the bundled asset is read only when that file is absent, and a parse failure
            // or IO error leaves the empty list.
            File file = new File(MapSettings.getInstanceNoContext().getConfigDir() + "/app_tilelist.schema");
            if (file.exists()) {
                InputStream inputStream = new FileInputStream(file);
                OperationResult<List<TileSource>> result = LayerConfigParser.parseLayersFromStream(inputStream);
                if (result.isSuccess()) {
                    tileSources = result.getData();
                }
            } else if (hasAsset("app_tilelist.schema")) {
                InputStream inputStream = context.getResources().getAssets().open("app_tilelist.schema");
                OperationResult<List<TileSource>> result = LayerConfigParser.parseLayersFromStream(inputStream);
                if (result.isSuccess()) {
                    tileSources = result.getData();
                }
            }
        } catch (FileNotFoundException exp) {
            MapControl.logException(exp);
        } catch (IOException exp) {
            MapControl.logException(exp);
        }
        return tileSources;
    }

    /**
     * 根据图层标识获取对应图层
     *
     * @param key 图层标识
     */
    public Selectable findLayerByKey(String key) {
        // Compares getKey exactly and with case, unlike findLayerByName, which compares labels
        // ignoring case; the first match in allLayers order wins.
        if (TextUtils.isEmpty(key) || allLayers == null) {
            return null;
        }
        Selectable selectable = null;
        try {
            for (Selectable layer : allLayers) {
                if (key.equals(layer.getKey())) {
                    selectable = layer;
                    break;
                }
            }
        } catch (Exception ex) {
            // 查找失败时返回null
        }
        return selectable;
    }

    /**
     * 获取当前图层
     *
     * @return 第一个可编辑的激活图层，没有则返回null
     */
    public Selectable getCurrentLayer() {
        Selectable layer;
        Selectable result = null;
        synchronized (lock) {
            // Walks activeLayers from index 0, so the result is the lowest-indexed editable layer.
            for (int i = 0; i < activeLayers.size(); i++) {
                layer = activeLayers.get(i);
                if (layer.isEditable()) {
                    result = layer;
                    break;
                }

            }
            return result;
        }

    }

    /**
     * 获取所有图层对象
     *
     * @return 所有图层对象集合
     */
    public List<Selectable> getAllLayers() {
        return allLayers;
    }

    /**
     * 向激活图层集合插入图层
     * <ul>
     * <li>插入到最上面的非地形图、非注记离线图层之上，没有这样的图层则插入到激活图层第一位</li>
     * </ul>
     *
     * @param layer 需要添加的图层对象
     */
    private void insertActiveLayer(Selectable layer) {
        synchronized (lock) {
            if (ListUtils.isEmpty(activeLayers)) {
                activeLayers.add(layer);
                layer.setEditable(true);
                return;
            }

            Selectable selectable;
            int i = activeLayers.size() - 1;
            boolean inserted = false;
            // Scans from the end for the last active cached layer that has no title and whose
            // label contains none of the listed keywords, then inserts just after it. For example,
            // with [A plain, B with a keyword, C titled], C and B are passed over, A qualifies at
            // index 0, and the new layer goes to index 1, giving [A, new, B, C]. Layers other than
            // CachedTileLayer never qualify.
            for (; i >= 0; i--) {
                selectable = activeLayers.get(i);
                if (selectable instanceof CachedTileLayer) {
                    CachedTileLayer cachedLayer = (CachedTileLayer) selectable;
                    // 非地形图、非注记的离线地图
                    if (!cachedLayer.hasTitle()
                            && !cachedLayer.getLabel().contains("注记")
                            && !cachedLayer.getLabel().contains("标注") &&
                            !cachedLayer.getLabel().contains("记") &&
                            !cachedLayer.getLabel().contains("公共等高线")) {
                        // When the match is the last entry, add appends the layer, which is the
                        // same position as index i + 1.
                        if (i == activeLayers.size() - 1) {
                            activeLayers.add(layer);
                            layer.setEditable(true);
                        } else {
                            activeLayers.add(i + 1, layer);
                            layer.setEditable(true);
                        }
                        inserted = true;
                        break;
                    }
                }
            }

            // With no qualifying layer, the new one goes to the front of the list.
            if (!inserted) {
                activeLayers.add(0, layer);
                layer.setEditable(true);
            }
        }
    }

    /**
     * 将地图资源以Cached形式添加到图层列表
     *
     * @param source 待添加图层对应的地图资源
     * @see TileSource
     */
    public void addTileSource(TileSource source) {
        CachedTileLayer newLayer;
        // Each call creates a new CachedTileLayer bound to the current mapControl and appends it
        // to allLayers without a duplicate check; it stays inactive until setLayerActive or
        // refreshLayers takes it up.
        newLayer = new CachedTileLayer(source, mapControl);

        newLayer.setEditable(false);
        allLayers.add(newLayer);

    }

    /**
     * 刷新所有图层
     *
     * @param keepActive 是否激活所有图层
     *                   <ul>
     *                       <li>true 设置图层为可编辑模式。false设置图层为不可编辑状态</li>
     *                   </ul>
     */
    public void refreshLayers(boolean keepActive) {
        // Every active layer is first switched off and dropped. With keepActive true, every layer
        // in allLayers is then activated in allLayers order and sorted if a comparator is set;
        // with false all of them end non-editable and the active list stays empty.
        synchronized (lock) {
            for (Selectable layer : activeLayers) {
                layer.setEditable(false);
            }
            activeLayers.clear();
        }
        Selectable layer;
        for (int i = 0; i < allLayers.size(); i++) {
            layer = allLayers.get(i);
            layer.setEditable(keepActive);
            if (keepActive) {
                synchronized (lock) {
                    activeLayers.add(layer);
                }
                layer.setEditable(true);
            }
        }
        sortActiveLayers();
    }

    /**
     * 设置图层激活状态
     *
     * @param key 图层名称
     */
    public void setLayerActive(String key, boolean isActive) {
        setLayerActive(key, isActive, true);
    }

    /**
     * 设置图层激活状态
     *
     * @param key      图层名称
     * @param isActive 是否激活状态
     *                 <ul>
     *                     <li>true 激活状态</li>
     *                 </ul>
     * @param refresh  是否刷新
     *                 <ul>
     *                     <li>true 刷新</li>
     *                 </ul>
     */
    public void setLayerActive(String key, boolean isActive, boolean refresh) {
        // The key is matched against labels ignoring case; an unknown label returns without
        // touching the map.
        Selectable layer = findLayerByName(key);
        if (layer == null) {
            return;
        }
        layer.setEditable(isActive);
        if (isActive) {
            SpatialReference extent = layer.getExtent();
            // 图层坐标系与当前地图坐标系不一致，移除坐标系不同的激活图层并切换地图坐标系
            if (!extent.equals(mapControl.getGeoMap().getViewSpatialRef())) {
                // After this step, every remaining active layer shares the new layer's reference.
                removeLayersNotMatching(layer.getExtent());
                mapControl.getGeoMap().setSpatialReference(extent);
            }
            if (layer instanceof CachedTileLayer) {
                CachedTileLayer cachedLayer = (CachedTileLayer) layer;
                // 激活地形图时先停用其他地形图，再添加
                if (cachedLayer.hasTitle()) {
                    removeTransientLayers();
                    synchronized (lock) {
                        // Titled layers are appended at the end instead of being placed by
                        // insertActiveLayer.
                        activeLayers.add(layer);
                    }
                    layer.setEditable(true);
                } else {
                    insertActiveLayer(layer);
                }
            } else {
                insertActiveLayer(layer);
            }
        } else {
            // After removal, if an editable active layer remains, the map takes the reference of
            // the first one; otherwise submitRender is called.
            deactivateLayer(key);

            Selectable selectable = getCurrentLayer();
            if (selectable == null) {
                mapControl.getGeoMap().submitRender();
            } else {
                mapControl.getGeoMap().setSpatialReference(selectable.getExtent());
            }
        }
        // 刷新
        if (refresh) {
            // Passing refresh as false lets a caller make several changes and render once, as
            // updateSources does.
            mapControl.getGeoMap().submitRender();
            mapControl.getGeoMap().submitRender();
        }
    }

    /**
     * 移除激活图层中坐标系不匹配的图层
     *
     * @param ref 当前地图的坐标系统
     */
    private void removeLayersNotMatching(SpatialReference ref) {
        Selectable activeLayer;
        synchronized (lock) {
            if (!ListUtils.isEmpty(activeLayers)) {
                // Iterates backwards so removals do not skip entries; each active layer whose
                // extent differs from ref is removed and made non-editable.
                for (int i = activeLayers.size() - 1; i >= 0; i--) {
                    activeLayer = activeLayers.get(i);
                    if (!ref.equals(activeLayer.getExtent())) {
                        activeLayers.remove(i);
                        activeLayer.setEditable(false);
                    }
                }
            }
        }
    }

    /**
     * 添加图层
     * <ul>
     * <li>图层已经存在返回true</li>
     * <li>其他情况直接Add到添加图层列表</li>
     * </ul>
     *
     * @param layer 需要添加的图层
     * @return true or false
     */
    public boolean addLayer(Selectable layer) {
        Selectable tempLayer;
        // The new layer's key is looked up with findLayerByName, which compares it against labels
        // ignoring case, and nothing is added when something matches; true is returned in both
        // cases, and the layer is never activated here.
        tempLayer = findLayerByName(layer.getKey());
        if (tempLayer != null) {
            return true;
        }
        allLayers.add(layer);
        return true;
    }

    /**
     * 通过图层名称获取图层对象实例
     *
     * @param name 图层名称
     * @return 返回的图层对象。不存在则返回为一个null
     */
    public Selectable findLayerByName(String name) {
        Selectable selectable;
        // Linear scan of allLayers that returns the first layer whose label equals name ignoring
        // case, so "Roads" matches "ROADS".
        for (int i = 0; i < allLayers.size(); i++) {
            selectable = allLayers.get(i);
            if (selectable.getLabel().compareToIgnoreCase(name) == 0) {
                return selectable;
            }
        }
        return null;
    }

    /**
     * 更新地图资源
     *
     * @param sources 地图资源集合
     */
    public void updateSources(List<TileSource> sources) {
        Selectable layer;
        CachedTileLayer cachedLayer;
        boolean shouldTrim;
        // First pass, walking allLayers backwards: each cached layer whose model is selected and
        // whose url appears in no source is deactivated without rendering and removed. For
        // example, with selected layers for u1 and u2 and sources for u2 and u3, the u1 layer goes
        // here.
        for (int i = allLayers.size() - 1; i >= 0; i--) {
            layer = allLayers.get(i);
            if (layer instanceof CachedTileLayer) {
                cachedLayer = (CachedTileLayer) layer;
                if (cachedLayer.getModel().isSelected()) {
                    String url = cachedLayer.getModel().getUrl();
                    shouldTrim = true;
                    for (TileSource source : sources) {
                        if (source.getUrl().equals(url)) {
                            shouldTrim = false;
                            break;
                        }
                    }
                    if (shouldTrim) {
                        setLayerActive(cachedLayer.getLabel(), false, false);
                        allLayers.remove(layer);
                    }
                }
            }
        }
        // Second pass: each source whose url matches no selected cached layer gets a new layer, so
        // in the example only u3 is added and the u2 layer is kept as it is.
        for (TileSource source : sources) {
            String url = source.getUrl();
            shouldTrim = true;
            for (Selectable allLayer : allLayers) {
                layer = allLayer;
                if (layer instanceof CachedTileLayer) {
                    cachedLayer = (CachedTileLayer) layer;
                    if (cachedLayer.getModel().isSelected() && cachedLayer.getModel().getUrl().equals(url)) {
                        shouldTrim = false;
                        break;
                    }
                }

            }

            if (shouldTrim) {
                addTileSource(source);
            }
        }

        String name;
        // Last pass: any saved name that now matches a label is activated without rendering and
        // dropped from savedLayerNames, and the backward loop keeps removals from skipping names.
        for (int i = savedLayerNames.size() - 1; i >= 0; i--) {
            name = savedLayerNames.get(i);
            layer = findLayerByName(name);
            if (layer != null) {
                setLayerActive(name, true, false);
                savedLayerNames.remove(i);
            }
        }
        // Rendering is requested only here, after all three passes, not once per change.
        mapControl.getGeoMap().submitRender();
        mapControl.getGeoMap().submitRender();
    }

    public void clearDownloadQueue() {
        // Removes tasks still waiting in the shared queue; tasks already running on pool threads
        // are not affected.
        downloadQueue.clear();
    }

    // ---- 调用方使用的其他名称 ----

    public List<CachedTileLayer> getCachedTileLayers() {
        // Unlike getVisibleLayers, this keeps every CachedTileLayer in allLayers, whether enabled
        // or not.
        List<CachedTileLayer> list = new ArrayList<>();
        for (Selectable layer : getAllLayers()) {
            if (layer instanceof CachedTileLayer) {
                list.add((CachedTileLayer) layer);
            }
        }
        return list;
    }
}
