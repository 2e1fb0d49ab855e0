/*
 * A singleton that holds the current map Project and moves it between XML files and the live map.
 * Reading goes from readRoot to Project.ProjectReader, and failures are collected as CheckError
 * entries rather than thrown. Saving goes through Project.ProjectWriter and a Transformer,
 * optionally after a .bak copy. The statics applyLayers, applyMapLayers and applyTileLayers push a
 * Project's layers, styles and background layers onto the map. saveCurrentMap pulls view state and
 * layer settings back into currentMap. currentMap is replaced only by openMapFile and
 * buildAndSaveMap.
 */
package app.mapzone.document;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.dataset.sqlite.SqliteGeoSource;
import app.geo.projection.SpatialReference;
import app.gis.layer.DataSource;
import app.gis.layer.Layer;
import app.layer.config.DataSourceConfig;
import app.layer.config.LayerConfig;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.layer.util.MapError;
import app.map.geo.render.GeoMapView;
import app.map.tile.TileLayerManager;
import app.session.SessionCache;
import cn.dradavo.mapzone.helper2.CheckError;
import com.calvira.dradavo.util.MapSettings;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 地图文档（.mzmap）管理：读取、保存、备份地图文档，并把文档中的图层加到地图上
 */
public class MapDocumentManager {

    private static MapDocumentManager instance;

    private Context context;
    private Project currentMap;

    /**
     * Creates the instance on first use. Each call with a non-null context replaces the stored
     * context, preferring the application context. A null context keeps whatever was stored
     * before, which may itself still be null.
     */
    public static synchronized MapDocumentManager getInstance(Context context) {
        if (instance == null) {
            instance = new MapDocumentManager();
        }
        if (context != null) {
            instance.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
        return instance;
    }

    public Project getCurrentMap() {
        return currentMap;
    }

    // ---- 读取 ----

    private static Element readRoot(String path) throws Exception {
        // The stream is closed in finally whether or not parsing succeeds; parse errors propagate
        // to the caller.
        InputStream in = new FileInputStream(path);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return doc.getDocumentElement();
        } finally {
            in.close();
        }
    }

    /**
     * 解析地图文档并作为当前地图；失败时把原因加入errors并返回null
     */
    public Project openMapFile(String path, List<CheckError> errors) {
        // A failed read leaves the previous current map in place.
        Project project = readMapFile(path, null, errors);
        if (project != null) {
            currentMap = project;
        }
        return project;
    }

    private Project readMapFile(String path, DataSource layerLookup, List<CheckError> errors) {
        try {
            // layerLookup is passed through to ProjectReader; openMapFile and readDataFilePath
            // pass null, while loadProjectMaps passes the workspace.
            Project.ProjectReader reader = new Project.ProjectReader(readRoot(path), layerLookup);
            Project project = reader.read();
            if (project == null) {
                // A null result from read() is reported with the reader's own message and code.
                // Any exception, including a missing file, is reported below as code -20 with the
                // path.
                MapError status = reader.getStatus();
                errors.add(new CheckError("openMapFile", status.getMessage(), status.getCode()));
                return null;
            }
            // The path is recorded only on success, which lets saveCurrentMap later write back to
            // the same file.
            project.setFilePath(path);
            return project;
        } catch (Exception e) {
            errors.add(new CheckError("openMapFile", "地图文档读取失败：" + path, -20));
            return null;
        }
    }

    /**
     * 由数据库中的图层生成地图文档（不保存）
     */
    public Project openMap(SqliteGeoSource source, String dbPath) {
        Project project = new Project();
        // The map name is the database file name with its last extension removed, so a.b.zdb
        // becomes a.b.
        project.setName(new File(dbPath).getName().replaceAll("\\.\\w+$", ""));
        for (int i = 0; i < source.getLayerCount(); i++) {
            Layer layer = source.getLayerAt(i);
            LayerConfig config = LayerConfig.LayerConfigReader.createFromDatabaseLayer(layer, new File(dbPath).getName());
            // The first non-zero srid among the layer configs fixes the map srid; later layers do
            // not change it.
            if (project.getSrid() == 0) {
                project.setSrid(config.getSrid());
            }
            project.getLayers().add(config);
        }
        // The project is neither saved nor made the current map.
        return project;
    }

    /**
     * 读取同一工程中的其他地图文档，把其中当前地图没有的图层加入当前地图
     */
    public void loadProjectMaps(Map<String, String> maps, DataSource workspace, List<CheckError> errors) {
        // Without a current map there is nothing to merge into, so the call does nothing.
        if (currentMap == null) {
            return;
        }
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            // Only the map values, which are file paths, are read, and the keys are ignored.
            // Unreadable files add an error and are skipped.
            Project map = readMapFile(entry.getValue(), workspace, errors);
            if (map == null) {
                continue;
            }
            for (LayerConfig config : map.getLayers()) {
                // Layers are matched by name, so a name that is already present, including one
                // added from an earlier map in this loop, is not added again.
                if (currentMap.findLayer(config.getName()) == null) {
                    currentMap.getLayers().add(config);
                }
            }
        }
    }

    /**
     * @return 地图文档中第一个图层的数据文件路径（相对文档目录），读不到时返回空串
     */
    public static String readDataFilePath(String xmlPath) {
        List<CheckError> errors = new ArrayList<>();
        // Uses the singleton with a null context, which leaves any stored context unchanged;
        // errors are collected locally and then discarded.
        Project project = getInstance(null).readMapFile(xmlPath, null, errors);
        if (project == null) {
            return "";
        }
        // Returns the file of the first layer that has a data source with a file, skipping layers
        // without one.
        for (LayerConfig config : project.getLayers()) {
            DataSourceConfig dataSource = config.getDataSource();
            if (dataSource != null && dataSource.getFile() != null) {
                return dataSource.getFile();
            }
        }
        return "";
    }

    /**
     * 查找地图文档所在目录中的唯一.zdb文件：没有时返回"-1"，多于一个时返回"-2"
     */
    public String findZdbPath(String mzmapPath) {
        File dir = new File(mzmapPath).getParentFile();
        // A path with no parent, or a directory that cannot be listed, gives a null listing and
        // therefore -1.
        File[] files = dir == null ? null : dir.listFiles();
        String found = null;
        if (files != null) {
            for (File file : files) {
                // The extension check ignores case, so .ZDB also counts. A second match returns -2
                // at once.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".zdb")) {
                    if (found != null) {
                        return "-2";
                    }
                    found = file.getAbsolutePath();
                }
            }
        }
        return found == null ? "-1" : found;
    }

    // ---- 保存 ----

    private static boolean writeMapFile(Project project, String path) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The document is filled before the output file is opened, so an exception from the
            // writer leaves an existing file untouched.
            doc.appendChild(doc.createElement("Map"));
            new Project.ProjectWriter(project).write(doc);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            OutputStream out = new FileOutputStream(path);
            try {
                transformer.transform(new DOMSource(doc), new StreamResult(out));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            // Every failure is logged and turned into false.
            MapControl.logException(e);
            return false;
        }
    }

    /**
     * 把地图文档复制为同名的.bak文件
     */
    public boolean backupMapFile(String path) {
        File file = new File(path);
        // A missing file returns false without creating any backup.
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(file);
            // An existing backup is overwritten, and the copy of map.mzmap is map.mzmap.bak.
            OutputStream out = new FileOutputStream(path + ".bak");
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            MapControl.logException(e);
            return false;
        }
    }

    /**
     * 已有文件先备份，再写入地图文档
     */
    public boolean saveMapFileWithBackup(Project project, String path, List<CheckError> errors) {
        if (project == null) {
            // Codes -30, -31 and -32 tell apart a missing project, a failed backup and a failed
            // write.
            errors.add(new CheckError("saveMapFile", "没有可保存的地图文档", -30));
            return false;
        }
        // A backup is attempted only for an existing file. If it fails, the save stops before the
        // original is overwritten.
        if (new File(path).exists() && !backupMapFile(path)) {
            errors.add(new CheckError("saveMapFile", "地图文档备份失败：" + path, -31));
            return false;
        }
        // The path is set before writing, so the project keeps the new path even if the write then
        // fails.
        project.setFilePath(path);
        if (!writeMapFile(project, path)) {
            errors.add(new CheckError("saveMapFile", "地图文档保存失败：" + path, -32));
            return false;
        }
        return true;
    }

    /**
     * 由数据源的图层生成地图文档，保存在数据库dbPath旁的同名.mzmap文件中，返回保存的路径；失败时返回空串
     */
    public String buildAndSaveMap(DataSource dataSource, String dbPath, SpatialReference spatialReference) {
        // The extension is swapped, so /d/forest.zdb gives /d/forest.mzmap and the map name
        // forest.
        String path = dbPath.replaceAll("\\.\\w+$", "") + ".mzmap";
        Project project = new Project();
        project.setName(new File(path).getName().replaceAll("\\.\\w+$", ""));
        // A null spatial reference stores srid 0.
        project.setSrid(spatialReference == null ? 0 : spatialReference.getCode());
        for (int i = 0; i < dataSource.getLayerCount(); i++) {
            // Each layer config records the file name of dataSource.getPath(), not of dbPath, and
            // layers are added without a name check.
            project.getLayers().add(LayerConfig.LayerConfigReader.createFromDatabaseLayer(dataSource.getLayerAt(i),
                    new File(dataSource.getPath()).getName()));
        }
        // If the write fails, currentMap stays unchanged and the new project is dropped.
        if (!writeMapFile(project, path)) {
            return "";
        }
        project.setFilePath(path);
        currentMap = project;
        return path;
    }

    /**
     * 把地图当前的中心、比例尺和图层设置写回当前地图文档
     */
    public void saveCurrentMap(MapControl mapControl) {
        // Does nothing unless there is a current map with a file path and a map view to read from.
        if (currentMap == null || currentMap.getFilePath() == null || mapControl == null || mapControl.getGeoMap() == null) {
            return;
        }
        GeoMapView geoMap = mapControl.getGeoMap();
        currentMap.setCenterX(geoMap.getCenterX());
        currentMap.setCenterY(geoMap.getCenterY());
        currentMap.setMapScale(geoMap.getMapScale());
        currentMap.setMapTransparent(MapSettings.getInstanceNoContext().isMapTransparent());
        // 打开的底图，再次打开工程时按名称恢复
        currentMap.getBackgroundLayers().clear();
        for (Selectable tileLayer : mapControl.getTileLayerManager().getActiveLayers()) {
            app.layer.config.DataSource background = new app.layer.config.DataSource();
            background.setName(tileLayer.getLabel());
            currentMap.getBackgroundLayers().add(background);
        }
        // Only layers whose label matches a layer name in the document are written back. Map
        // layers absent from the document are not added here.
        for (FeatureLayer layer : geoMap.getDataFeatureLayers()) {
            LayerConfig config = currentMap.findLayer(layer.getLabel());
            if (config != null) {
                LayerConfig.LayerConfigReader.readFeatureLayer(layer, config);
            }
        }
        // The write result is ignored here, so a failure is visible only in the log written by
        // writeMapFile.
        writeMapFile(currentMap, currentMap.getFilePath());
    }

    public void saveMapDocument(MapControl mapControl) {
        saveCurrentMap(mapControl);
    }

    /**
     * 记录数据库所在路径，并登记数据源，供打开工程时取用
     */
    public void applyBaseMapSettings(Context context, String path, DataSource dataSource) {
        // The path becomes the map's note only when a map is open. The data source is registered
        // in the session cache under the path either way.
        if (currentMap != null) {
            currentMap.setNote(path);
        }
        SessionCache.getInstance().setObject(path, dataSource);
    }

    /**
     * 把新导入的要素图层写入当前地图文档
     */
    public void addFeatureLayer(MapControl mapControl, FeatureLayer featureLayer, int srid, String dbPath) {
        LayerConfig config = LayerConfig.LayerConfigReader.createFromDatabaseLayer(featureLayer.getSource(), new File(dbPath).getName());
        // The given srid overrides whatever createFromDatabaseLayer set.
        config.setSrid(srid);
        addLayerEntry(mapControl, config);
    }

    public void addLayerEntry(MapControl mapControl, LayerConfig config) {
        if (currentMap == null) {
            return;
        }
        // A name already in the document is not added again, yet the map is still saved below.
        if (currentMap.findLayer(config.getName()) == null) {
            currentMap.getLayers().add(config);
            // The map is searched by table name, while the document matches by layer name. With a
            // null mapControl this step is skipped, and saveCurrentMap then returns without
            // writing.
            FeatureLayer featureLayer = mapControl == null ? null : mapControl.getGeoMap().findFeatureLayer(config.getTableName());
            if (featureLayer != null) {
                applyLayerState(featureLayer, config);
            }
        }
        saveCurrentMap(mapControl);
    }

    // ---- 把文档中的图层加到地图 ----

    /**
     * 为文档中属于该数据源的每个图层建立要素图层，加到地图上
     */
    public static void applyLayers(Project project, DataSource dataSource, GeoMapView geoMap) {
        for (LayerConfig config : project.getLayers()) {
            // Layers are found in the data source by table name and on the map by label. A missing
            // table, or a label already on the map, skips the entry, so calling this twice adds no
            // duplicates.
            Layer layer = dataSource.getLayerByName(config.getTableName());
            if (layer == null || geoMap.findDataLayerByLabel(config.getName()) != null) {
                continue;
            }
            FeatureLayer featureLayer = new FeatureLayer(layer, config.getName());
            applyLayerState(featureLayer, config);
            geoMap.addLayer(featureLayer);
        }
    }

    private static void applyLayerState(FeatureLayer featureLayer, LayerConfig config) {
        featureLayer.setVisible(config.isVisible());
        featureLayer.setEditable(config.isEditable());
        featureLayer.setSelectable(config.isSelectable());
        featureLayer.setOpacity(config.getAlpha());
        // 文档中的-1/-1表示不限显示比例（各比例尺下都显示）
        featureLayer.setMinRange(Math.max(0, config.getMinScale()));
        featureLayer.setMaxRange(Math.max(0, config.getMaxScale()));
    }

    /**
     * 按文档中的样式设置各要素图层的渲染
     */
    public static void applyMapLayers(MapControl mapControl, Project project, DataSource dataSource) {
        for (FeatureLayer layer : mapControl.getGeoMap().getDataFeatureLayers()) {
            LayerConfig config = project.findLayer(layer.getLabel());
            // The renderer is replaced only when the layer has a source and the document's table
            // exists in this data source; otherwise the current renderer stays.
            if (config != null && layer.getSource() != null && dataSource.getLayerByName(config.getTableName()) != null) {
                layer.setRenderer(config.createLayer(mapControl.getContext()));
            }
        }
    }

    /**
     * 打开文档中记录的底图（在线、缓存瓦片图层）
     */
    public static void applyTileLayers(MapControl mapControl, Project project) {
        TileLayerManager manager = mapControl.getTileLayerManager();
        for (app.layer.config.DataSource background : project.getBackgroundLayers()) {
            // Background layers are matched by name and activated by label. Names with no matching
            // tile layer are ignored, and layers that are already active are not switched off.
            Selectable layer = manager.findLayerByName(background.getName());
            if (layer != null) {
                manager.setLayerActive(layer.getLabel(), true);
            }
        }
    }
}
