/*
 * Opens a map project on disk and puts its layers, forms and databases onto a shared map control,
 * then tells registered listeners about each phase. openProjectInternal checks that the .mzmap
 * file exists and hands encryption verification a ReopenProjectTask; startOpenTask feeds into
 * openProjectTask, which runs a background OperationTask. That task first loads project items and
 * an optional data check, then calls runOpenStages. runOpenStages uses the ProjectState
 * singleton's step number to resume after a non-fatal error, and handleOpenError picks between
 * aborting, shutting down, resuming or listing errors. On success finishOpening redraws the map,
 * restores the view, applies tile offsets and sends a broadcast.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.offline.download.OfflineTaskStore;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.activity.MapManageActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.bean.ProjectConfig;
import cn.dradavo.mapzone.bean.TileOffsetBean;
import cn.dradavo.mapzone.bussiness.Databasetojson.DatabaseToJson;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.SelectPlanListFragment;
import cn.dradavo.mapzone.helper.ExcelImporter;
import cn.dradavo.mapzone.ui.ItemLoader;

import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.common.form.MessageCollector;
import com.lorvetec.common.binding.BaseFormService;
import com.lorvetec.common.binding.FormRegistry;
import com.draderio.action.DatabaseEncryptHelper;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.velreria.update2.UpdateCallback;
import com.velreria.update2.UpdateManager;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.session.SessionCache;
import cn.dradavo.mapzone.helper2.CheckError;
import app.mapzone.document.MapDocumentManager;
import app.mapzone.document.Project;
import app.layer.config.DataSourceConfig;
import f.a.a.a.a.d.env.MapEnv;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.DatumTransform;
import app.geo.projection.SpatialReference;
import app.layer.render.Selectable;
import app.map.geo.render.GeoMapView;
import app.gis.layer.DataSource;
import app.dataset.sqlite.SqliteGeoSource;
import app.map.tile.OnlineTileLayer;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.SnapHandler;
import main.java.com.mz_map_adjunct.AdjunctManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the map control, form importer and listener list used across one or more project openings;
 * the step to resume from lives in ProjectState, not here.
 */
public class ProjectOpener {
    // 上下文
    private Context context;
    // 地图控件
    private MapControl mapControl;
    // 表单加载器
    private ExcelImporter loader;
    // 工程监听器
    private ArrayList<ProjectListener> listeners;

    /**
     * The context is used for toasts, dialogs, broadcasts and UI-thread posts, and finishOpening
     * casts it to BaseMainActivity, so it is expected to be that activity.
     */
    public ProjectOpener(MapControl mapControl, Context context) {
        this.context = context;
        this.mapControl = mapControl;
        // 表单加载器
        this.loader = new ExcelImporter(context);
        // 工程监听器
        this.listeners = new ArrayList<>();
    }

    /**
     * Callbacks fire in this order during a successful open: onReady before the staged loading,
     * onOpened after the map file parses, and onClosing from finishOpening once the map has been
     * rebuilt.
     */
    public interface ProjectListener {
        // 准备阶段
        void onReady(String xmlPath);

        // 打开完成
        void onOpened(String xmlPath);

        // 关闭中
        void onClosing(String xmlPath);
    }

    // 通知准备
    private void notifyReady(String xmlPath) {
        for (ProjectListener listener : listeners) {
            listener.onReady(xmlPath);
        }
    }

    // 通知打开
    private void notifyOpened(String xmlPath) {
        for (ProjectListener listener : listeners) {
            listener.onOpened(xmlPath);
        }
    }

    // 通知关闭
    private void notifyClosing(String xmlPath) {
        for (ProjectListener listener : listeners) {
            listener.onClosing(xmlPath);
        }
        // 关闭表单
        BaseFormService formService = FormRegistry.getInstance().getDefaultService();
        if (formService != null) {
            formService.close();
        }
        // 显示错误信息列表
        showErrorList(context);
    }

    public void addListener(ProjectListener listener) {
        // Duplicates are detected with contains, so a listener equal to one already registered is
        // ignored and is notified only once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // 打开工程开始
    public void openProject(Context context, String xmlPath, boolean isUpgradeZdb) {
        // Public entry that never marks the project as newly created, so finishOpening sends the
        // regular open-project broadcast.
        this.openProjectInternal(context, xmlPath, isUpgradeZdb, false);
    }

    // 打开工程开始
    public void openProjectInternal(final Context context, String xmlPath, final boolean isUpgradeZdb, final boolean isOpenNewProject) {
        MzLog.logDebug("打开工程 : mzmapPath = " + xmlPath);
        File f = new File(xmlPath);
        // A missing .mzmap file ends the call silently, with no toast and no listener
        // notification.
        if (!f.exists()) {
            return;
        }
        // Encryption is checked against the project directory, the parent of the .mzmap file; the
        // actual opening is left to the ReopenProjectTask given here, carrying every argument
        // needed to continue.
        DatabaseEncryptHelper.verifyProjectEncryption(context, f.getParentFile().getAbsolutePath(), new ReopenProjectTask(ProjectOpener.this, context, xmlPath, isUpgradeZdb, isOpenNewProject));
    }

    // 供加密校验回调启动打开任务
    static void startOpenTask(ProjectOpener opener, Context context, String xmlPath, boolean isUpgradeZdb, boolean isOpenNewProject) {
        // Static bridge that lets code outside this instance start the private background open
        // with the same four arguments.
        opener.openProjectTask(context, xmlPath, isUpgradeZdb, isOpenNewProject);
    }

    // 初始化默认地图
    public void initMapView() throws Exception {
        MzLog.logDebug("");
        // Settings are pushed to the native environment before initGeoMap, and the coordinate
        // system, a fixed default center and a scale of 50000 are applied before the first redraw.
        syncGeoSettings();
        // 初始化地图
        mapControl.initGeoMap();
        // 地图变换
        mapControl.getMapTransform().setCoordSystem(SpatialReference.cgcs2000());
        // 设置中心点
        mapControl.getGeoMap().translate(116.391083, 39.907333);
        // 设置比例尺
        mapControl.getGeoMap().setScale(50000.0);
        // 地图控件
        MapzoneApplication.getInstance().setMapControl(mapControl);
        // 离线影像任务
        OfflineTaskStore.getInstance().initAsync(context, mapControl);
        // 重新渲染
        mapControl.getGeoMap().redraw();
        // 应用坐标转换参数
        applyCoordinateTransforms(CoordinateParameterActivity.loadDefaultParameters());
        // 更新坐标系和 坐标修正参数
        MapSettings.getInstanceNoContext().saveBoolean("GNSSISMODIFICATION",
                true);
        // 读取捕捉模式
        int snaptype = MapSettings.getInstanceNoContext().getIntSetting("snaptype", 0);
        // 捕捉模式
        final SnapHandler.SnapMode model = SnapHandler.SnapMode.fromCode(snaptype);
        // The snap mode comes from the stored "snaptype" integer, default 0, and is mapped through
        // SnapMode.fromCode.
        mapControl.getSnapHelper().setMode(model);
    }

    // 定位到当前位置
    public void onLocationUpdate(Location location) {
        if (location != null) {
            // A null location means no fix yet, so the user is told the app is still searching for
            // a signal instead of the map moving.
            mapControl.moveToMyLocation();
        } else {
            Toast.makeText(context, "正在搜索GNSS信号", Toast.LENGTH_SHORT).show();
        }
    }

    // 同步坐标系和单位参数
    private void syncGeoSettings() {
        // 同步坐标系到Jni
        MapEnv.setSetting(MapSettings.getInstanceNoContext().getBaseDir());
        // 同步单位到Jni
        MapEnv.removeSetting(MapSettings.getInstanceNoContext().getBaseDir());
    }

    // 没有保存的地图中心点时缩放到全图
    private void checkGpsPosition() {
        double[] mapCenter = MapSettings.getInstanceNoContext().getMapCenter();
        // Only a saved center with both coordinates at zero counts as missing here, whereas
        // restoreMapView treats any single zero component as unsaved.
        if (mapCenter == null ||
                (mapCenter[0] == 0.0d && mapCenter[1] == 0.0d)) {
            mapControl.zoomToFullExtent();
        }
    }

    /**
     * Returns a map from short map name to absolute path for every other .mzmap file next to the
     * given one, used to load extra maps against the main database.
     */
    private Map<String, String> collectMapFiles(String mzmapPath) {
        MzLog.logDebug("");
        Map<String, String> mapMap = new HashMap<>();
        File currentMapFile = new File(mzmapPath);
        final String fileName = currentMapFile.getName().toLowerCase();
        File projectDir = currentMapFile.getParentFile();
        // A one-element array lets the anonymous filter record a value the enclosing method reads
        // after listFiles returns.
        final String[] zdbBaseNameContainer = {""};
        File[] mzmapFiles = projectDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) {
                    String name = pathname.getName();
                    String lowerName = name.toLowerCase();
                    if (lowerName.endsWith(".zdb")) {
                        // When several .zdb files exist, the base name kept is the one from the
                        // last .zdb the filter sees, in whatever order listFiles yields.
                        zdbBaseNameContainer[0] = name.substring(0, name.length() - 4);
                    }
                    // The currently opened file is excluded by a case-insensitive name compare, so
                    // it never appears in the result.
                    return lowerName.endsWith(".mzmap") && !fileName.equals(lowerName);
                }
                return false;
            }
        });
        String zdbBaseName = zdbBaseNameContainer[0];
        for (File mapFile : mzmapFiles) {
            String mapFileName = mapFile.getName();
            // The map named exactly after the database is skipped, so it is not loaded a second
            // time as an extra map.
            if (mapFileName.equalsIgnoreCase(zdbBaseName + ".mzmap")) {
                continue;
            }
            // Names sharing the database prefix lose it; with forest.zdb, the file
            // forest_roads.mzmap becomes roads.mzmap here and the key roads below.
            if (mapFileName.startsWith(zdbBaseName + "_")) {
                mapFileName = mapFileName.substring(zdbBaseName.length() + 1);
            }
            // The key drops the six-character .mzmap suffix; duplicate keys after prefix stripping
            // keep the last path put.
            mapMap.put(mapFileName.substring(0, mapFileName.length() - ".mzmap".length()), mapFile.getAbsolutePath());
        }
        return mapMap;
    }

    /**
     * Reads the project configuration and returns its scheme id, also saving the id and name into
     * settings; with no configuration it returns an empty string and saves nothing.
     */
    public static String resolveSchemeId(String xmlPath) {
        File xmlFile = new File(xmlPath);
        String nameLower = xmlFile.getName().toLowerCase(Locale.ROOT);
        // Paths ending in .mzmap or .zdb, in any case, are replaced by their parent directory, so
        // a file or its project folder can be passed.
        String queryPath = (nameLower.endsWith(".mzmap") || nameLower.endsWith(".zdb"))
                ? xmlFile.getParent() : xmlPath;
        ProjectConfig config = SelectPlanListFragment.readProjectConfig(queryPath);
        String schemeId = "";
        if (config != null) {
            schemeId = config.getScheme_id();
            MapSettings.getInstanceNoContext().saveString("schemeID", config.getScheme_id());
            MapSettings.getInstanceNoContext().saveString("schemeName", config.getScheme_name());
        }
        return schemeId;
    }

    private void loadLayerConfig(final MapControl mapControl) {
        // Runs on the shared AsyncTask pool, so the visibility settings land after
        // applyProjectToMap returns and may trail the first draw.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File layerConfigFile = new File(MapSettings.getInstanceNoContext().getProjectDir()
                        + "/layer.config");
                if (!layerConfigFile.exists()) {
                    return;
                }
                String jsonStr = FileUtils.readFileToString(layerConfigFile);
                try {
                    JSONObject root = new JSONObject(jsonStr);
                    int version = root.getInt("version");
                    // Only version 1 is understood; any other version leaves layer visibility
                    // unchanged, and a parse error is only printed.
                    if (version == 1) {
                        applyLayerVisibility(mapControl, root);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 打开数据库工作空间
    private DataSource openWorkspace(String zdbPath) {
        // On success the source is cached under its path and added to the session layer list;
        // loadMapDatabases later finds the main source again by that path key.
        DataSource dataSource = new SqliteGeoSource();
        if (dataSource.open(zdbPath)) {
            SessionCache.getInstance().putObject(zdbPath, dataSource);
            SessionCache.getInstance().addLayer(dataSource);
        } else {
            dataSource = null;
        }
        return dataSource;
    }

    private void configureMap(Project project, GeoMapView geoMapView) {
        MzLog.logDebug("");
        geoMapView.setMapName(project.getName());
        geoMapView.setMapId(project.getUid());
        // The map and its view are both given the project's SRID before restoreMapView moves the
        // view, so saved centers are placed in that reference.
        geoMapView.setSpatialReference(SpatialReference.fromCode(project.getSrid()), false);
        geoMapView.setSpatialReferenceFromView(SpatialReference.fromCode(project.getSrid()));
        restoreMapView(project, geoMapView);
    }

    /**
     * Each layer entry gives a type, a visibility flag and either a table name or a tile
     * identifier; layers not found on the map are skipped.
     */
    private void applyLayerVisibility(MapControl mapControl, JSONObject root) {
        try {
            JSONArray layers = root.getJSONArray("图层");
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                String type = layer.getString("图层类型");
                boolean show = layer.getBoolean("是否开启");
                // Type "0" is looked up among feature layers by table name, "1" and "2" among tile
                // layers by identifier, and other types are ignored.
                switch (type) {
                    case "0":
                        String tableName = layer.getString("图层表名");
                        Selectable vectorLayer = mapControl.getGeoMap().findFeatureLayer(tableName);
                        if (vectorLayer != null) vectorLayer.setVisible(show);
                        break;
                    case "1":
                    case "2":
                        // 瓦片图层
                        String id = layer.getString("图层标识");
                        Selectable tileLayer = mapControl.getTileLayerManager().findLayerByName(id);
                        if (tileLayer != null) tileLayer.setVisible(show);
                        break;
                }
            }
        } catch (JSONException e) {
            // The catch sits outside the loop, so one malformed entry stops every entry after it
            // from being applied.
            e.printStackTrace();
        }
    }

    private static void zoomToExtent(MapControl mapControl) {
        // Bounds are widened by a factor of 1.2 so the content does not touch the screen edges.
        mapControl.zoomToBounds(mapControl.getGeoMap().computeBounds(true), 1.2d);
    }

    // 校正坐标
    public static void applyCoordinateTransforms(ArrayList<GPSCoordinateParameterBean> parameters) {
        MzLog.logDebug("");
        // Entries with an empty source or target SRID are skipped; a non-numeric SRID throws
        // NumberFormatException from parseInt and stops the remaining entries.
        for (int i = 0; i < parameters.size(); i++) {
            GPSCoordinateParameterBean parameterBean = parameters.get(i);
            // parseInt throws on a non-numeric SRID. Empty SRIDs are skipped before parsing.
            if (TextUtils.isEmpty(parameterBean.getSourceSrid()) || TextUtils.isEmpty(parameterBean.getTargetSrid())) {
                continue;
            }
            int sourceSrid = Integer.parseInt(parameterBean.getSourceSrid());
            int targetSrid = Integer.parseInt(parameterBean.getTargetSrid());
            // Only these three source-to-target pairs register the offsets as given, in the stated
            // direction.
            if ((sourceSrid == 4214 && targetSrid == 4610) ||
                    (sourceSrid == 4214 && targetSrid == 4490) ||
                    (sourceSrid == 4610 && targetSrid == 4490)) {
                // 设置坐标转换参数
                SpatialReference.registerTransform(SpatialReference.fromCode(sourceSrid),
                        SpatialReference.fromCode(targetSrid), DatumTransform.EllipsoidTrans3,
                        new double[]{
                                parameterBean.getDx(),
                                parameterBean.getDy(),
                                parameterBean.getDz()});
            } else {
                // Every other pair is registered in reverse with negated offsets; source 4490 and
                // target 4214 register 4214 to 4490 using (-dx, -dy, -dz).
                SpatialReference.registerTransform(SpatialReference.fromCode(targetSrid),
                        SpatialReference.fromCode(sourceSrid), DatumTransform.EllipsoidTrans3,
                        new double[]{
                                -parameterBean.getDx(),
                                -parameterBean.getDy(),
                                -parameterBean.getDz()});
            }
        }
    }

    // 分步打开工程
    private List<CheckError> runOpenStages(final Context context, String mzmapPath, OperationTask operationTask, int step) {
        // Returns null on success or the error list on failure, and records the current stage in
        // ProjectState so handleOpenError can resume from the next one.
        MzLog.logDebug("mzmapPath = " + mzmapPath);
        final Activity activity = (Activity) context;
        List<CheckError> checkErrorList = new ArrayList<>();
        // When entry is at step 5 to 8, the map file is parsed again before the switch, because the
        // stages from 7 on need the project.
        Project project = null;
        ProjectState projectState = ProjectState.getInstance();
        // Entry at steps 5 to 8 skips the parse in case 4, so the map file is parsed here; on
        // failure the step is put back to 4 so a retry parses again.
        if (step > 4 && step < 9) {
            project = MapDocumentManager.getInstance(context).openMapFile(mzmapPath, checkErrorList);
            if (project == null) {
                projectState.setStep(4);
                return checkErrorList;
            }
        }
        // Cases have no break statements: entering at any step runs that stage and every later
        // stage in order until a stage returns.
        switch (step) {
            case 0:
            case 1:
            case 2:
                // 1. 备份数据
                projectState.setStep(2);
                operationTask.setMessage("数据备份中……");
                // A failed backup ends the open, and any remaining stages are not run.
                if (!AutoBackup.getInstance().runBackup(context, mzmapPath, checkErrorList, false)) {
                    return checkErrorList;
                }
            case 3:
                // 2. 检测数据更新
                projectState.setStep(3);
                if (APPConfiguration.ProjectConfig.isAllowAutoDownloadDataConfigUpgrade ||
                        APPConfiguration.ProjectConfig.isAllowLoadLocalDataConfigUpgrade) {
                    operationTask.setMessage("检测数据更新中……");
                    // The update runs only when either upgrade flag is set; its completion is
                    // reported by toast, not by the error list.
                    upgradeData(mzmapPath, activity);
                }
            case 4:
                // 3. 解析mzmap文件，并加载图层
                projectState.setStep(4);
                operationTask.setMessage("解析地图文档中……");
                // This parse makes the project that stages 6 to 8 use; a null result returns the
                // errors collected by the parser.
                project = MapDocumentManager.getInstance(context).openMapFile(mzmapPath, checkErrorList);
                if (project == null) {
                    return checkErrorList;
                }
            case 5:
                projectState.setStep(5);
                // 4. 更新打开进度
                notifyOpened(mzmapPath);
            case 6:
                // 5. 加载表单
                projectState.setStep(6);
                operationTask.setMessage("加载表单中……");
                MessageCollector messageCollector = new MessageCollector();
                // 加载表单
                loader.importFromPath(mzmapPath, messageCollector);
                if (messageCollector.hasMessages()) {
                    showFormError(messageCollector);
                }
            case 7:
                // 6. 加载数据库
                projectState.setStep(7);
                operationTask.setMessage("打开数据库中……");
                // Database loading fills checkErrorList and returns false when the path cannot be
                // resolved or the main workspace does not open.
                if (!loadDatabase(context, mzmapPath, project, checkErrorList)) {
                    return checkErrorList;
                }
            case 8:
                // 7. 加载专题方案数据库
                projectState.setStep(8);
                operationTask.setMessage("加载专题方案中……");
                // Extra map databases are loaded without a return check; errors are only appended
                // to the list, and the method still returns null.
                loadMapDatabases(context, mzmapPath, project, checkErrorList);
            case 9:
                // 8. 完成
                projectState.setStep(9);
                operationTask.setMessage("打开数据中……");
                return null;
            default:
                operationTask.setMessage("打开数据中……");
                return null;
        }
    }

    // 重新打开上次工程
    public void reopenLastProject() {
        // Reopens nothing directly; it shows a confirmation dialog built from the saved .mzmap
        // path and the first .zdb found in that path's directory.
        MzLog.logDebug("");
        String xmlPath = MapSettings.getInstanceNoContext().getXmlPath();
        if (!TextUtils.isEmpty(xmlPath)) {
            File mapFileFile = new File(xmlPath);
            // A saved path whose file has been deleted is cleared so the next start does not try
            // it again.
            if (!mapFileFile.exists()) {
                Toast.makeText(context, "上次加载的数据已被删除", Toast.LENGTH_LONG).show();
                MapSettings.getInstanceNoContext().setXmlPath("");
                return;
            }
            int lastSlash = xmlPath.lastIndexOf("/");
            // Paths without a forward slash have no directory to search and are ignored.
            if (lastSlash == -1) {
                return;
            }
            String dir = xmlPath.substring(0, xmlPath.lastIndexOf("/"));
            String fileName = findZdbName(dir);
            if (fileName != null) {
                File file = new File(dir + "/" + fileName);
                // At this point the .mzmap file exists, so the dialog always receives the path and
                // uses its modification time.
                showOpenDialog(!mapFileFile.exists() ? null : xmlPath, file);
            } else {
                Toast.makeText(context, "数据目录下没有zdb文件", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showFormError(MessageCollector messageCollector) {
        // Only the first message is shown, posted to the UI thread through SafeTask so the method
        // can be called from the opening task.
        List<MessageCollector.Message2> messages = messageCollector.getAllMessages();
        if (messages != null && !messages.isEmpty()) {
            final MessageCollector.Message2 firstMessage = messages.get(0);
            final String message = firstMessage.toString();
            Activity activity = (Activity) this.context;
            activity.runOnUiThread(new SafeTask(activity) {
                @Override
                public void performTask(Context context) throws Exception {
                    DialogUtils.getInstance().showSingleButtonDialog(context, "表单错误", message);
                }
            });
        }
    }

    // 打开工程任务
    private void openProjectTask(final Context context, final String xmlPath, final boolean isUpgradeZdb, final boolean isOpenNewProject) {
        // The task shows a progress message and runs runOperation, then handleResult with the
        // returned list; a null or empty list means success.
        new OperationTask(context, "打开工程中……") {
            @Override
            protected List<CheckError> runOperation() {
                // 错误收集器
                List<CheckError> errorList = new ArrayList<>();
                // 文件
                File xmlFile = new File(xmlPath);
                // 工程目录
                String currentProject = xmlFile.getParent();
                // 状态机
                ProjectState projectState = ProjectState.getInstance();
                // Step 0 loads project items; any reported error returns right away and leaves the
                // step at 0 so the items are loaded again next time.
                if (projectState.getStep() == 0) {
                    // 0. 加载工程附属项
                    ItemLoader projectStore = MapzoneApplication.getInstance().getProjectStore();
                    if (projectStore != null) {
                        ProjectState.getInstance().setStep(0);
                        List<CheckError> loadedErrors = projectStore.loadItems(currentProject, context);
                        if (loadedErrors != null && loadedErrors.size() > 0) {
                            // 汇报错误
                            errorList.addAll(loadedErrors);
                            // 返回错误
                            return errorList;
                        }
                    }
                    ProjectState.getInstance().setStep(1);
                }
                // Step 1 runs the optional data check; a retry resumed past this step skips both
                // the item load and the check.
                if (projectState.getStep() == 1) {
                    // 1.检测数据
                    if (isUpgradeZdb) {
                        String[] projectDirs = currentProject.split("/");
                        SharedPreferences sharedPreferences = context.getSharedPreferences("CHECKDATA",
                                Context.MODE_PRIVATE);
                        // The flag is keyed by the last directory segment, so /data/survey uses
                        // the key survey; a true flag skips the check once and is reset to false.
                        if (!sharedPreferences.getBoolean(projectDirs[projectDirs.length - 1], false)) {
                            // 检测错误
                            errorList = ProjectDataChecker.getInstance()
                                    .checkProject(currentProject, this);
                        } else {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // 重置标记
                            editor.putBoolean(projectDirs[projectDirs.length - 1], false);
                            // 提交修改
                            editor.commit();
                        }
                        // Errors from the data check end the task before notifyReady, with the
                        // step still at 1.
                        if (errorList != null && errorList.size() > 0) {
                            return errorList;
                        }
                    }
                    ProjectState.getInstance().setStep(2);
                }
                // 通知准备
                notifyReady(xmlPath);
                // 分步打开
                List<CheckError> checkErrors = runOpenStages(context, xmlPath, this, projectState.getStep());
                // 重置打开状态
                if (checkErrors == null || checkErrors.size() == 0) {
                    // The step goes back to 0 only on success; after a failure it keeps the
                    // failing stage for handleOpenError to advance.
                    ProjectState.getInstance().setStep(0);
                }
                return checkErrors;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected boolean handleResult(Context context, Object result) throws Exception {
                // A null result is turned into an empty list, so both success forms reach
                // finishOpening.
                List<CheckError> list = new ArrayList<>();
                if (result != null) {
                    list = (List<CheckError>) result;
                }
                // Any error hands control to handleOpenError and skips finishing; the task returns
                // false on both paths.
                if (list.size() > 0) {
                    handleOpenError(context, list, xmlPath, isUpgradeZdb, isOpenNewProject);
                    return false;
                }
                // 获取当前地图文档
                Project project = MapDocumentManager.getInstance((Context) null).getCurrentMap();
                // The project comes from the document manager's current map, the one set by the
                // parse in runOpenStages.
                finishOpening(xmlPath, isOpenNewProject, project);
                File xmlFile = new File(xmlPath);
                String currentProject = xmlFile.getParent();
                // An upLoad.lock file left in the project directory triggers a message asking the
                // user to upload again.
                File isUploadFlag = new File(currentProject + "/upLoad.lock");
                if (isUploadFlag.exists()) {
                    DialogUtils.showDefaultMessageDialog(context, "检测到最近一次数据上传意外中断，请重新执行上传操作，以保证数据完整提交。");
                }
                return false;
            }
        }.execute();
    }

    private String projectDisplayName(File xmlFile) {
        MzLog.logDebug("");
        // The parent directory name is the fallback; when resolveProjectName returns text the
        // result is that text, a hyphen, then the directory name.
        String projectName = xmlFile.getParentFile().getName();
        String name = FileUtils.resolveProjectName(xmlFile.getAbsolutePath());
        if (TextUtils.isEmpty(name)) {
            return projectName;
        }
        return name + "-" + projectName;
    }

    private void showErrorList(Context context) {
        // Messages gathered by ProjectDataChecker are joined with a newline after each one into
        // one dialog; nothing is shown when the list is empty.
        List<String> errorList = ProjectDataChecker.getInstance().getErrors();
        if (ListUtils.isEmpty(errorList)) return;
        // 构造消息
        StringBuilder builder = new StringBuilder();
        for (String msg : errorList) {
            builder.append(msg).append("\n");
        }
        DialogUtils.showMessageDialog(context, builder.toString());
    }

    private void upgradeData(String mzmapPath, final Activity activity) {
        UpdateCallback updateCallback = new UpdateCallback() {
            @Override
            public void onUpdateResult(String zdbPath, String scriptPath, int totalCount, int failedCount) {
                activity.runOnUiThread(new SafeTask(activity) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        Toast.makeText(context, "数据更新完毕", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // The database name is the map file name with .mzmap replaced, so plot.mzmap becomes
        // plot.zdb; the replace is case-sensitive.
        if (APPConfiguration.ProjectConfig.isAllowAutoDownloadDataConfigUpgrade ||
                APPConfiguration.ProjectConfig.isAllowLoadLocalDataConfigUpgrade) {
            File mzmapFile = new File(mzmapPath);
            String zdbName = mzmapFile.getName().replace(".mzmap", ".zdb");
            UpdateManager updateHelper = new UpdateManager();
            updateHelper.updateFromFolder(MapSettings.getInstanceNoContext().getBaseDir(),
                    mzmapFile.getParent(), zdbName, updateCallback);
        }
    }

    public List<String> listZdbFiles(File folder, final String excludeName) {
        List<String> zdbFiles = new ArrayList<>();

        // Matches .zdb in any case and excludes the given name without regard to case; a directory
        // that cannot be listed gives an empty list.
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".zdb")
                        && !name.equalsIgnoreCase(excludeName);
            }
        });

        if (files != null) {
            for (File file : files) {
                zdbFiles.add(file.getAbsolutePath());
            }
        }

        return zdbFiles;
    }

    // 加载地图数据库
    private void loadMapDatabases(Context context, String mzmapPath, Project project, List<CheckError> checkErrorList) {
        MzLog.logDebug("mzmapPath = " + mzmapPath);
        // 加载地图
        Map<String, String> mapMap = collectMapFiles(mzmapPath);
        // 获取主数据库工作空间
        DataSource zdbWorkspace = (DataSource) SessionCache.getInstance()
                .getObject(project.getNote());
        // The main workspace is fetched from the session cache by project.getNote(), which
        // loadDatabase sets to the database path, so this stage relies on stage 7 having run.
        MapDocumentManager.getInstance(context).loadProjectMaps(mapMap, zdbWorkspace, checkErrorList);
    }

    // 查找zdb数据库路径
    private String resolveZdbPath(String mzmapPath, Project project, List<CheckError> checkErrorList) {
        // A path found in the project's first data source wins over a directory search.
        List<DataSourceConfig> dataSources = project.getDataSources();
        if (dataSources != null && dataSources.size() > 0) {
            String zdbName = dataSources.get(0).getConnection().getFile();
            String parent = new File(mzmapPath).getParent();
            File zdbFile = new File(parent, zdbName);
            // Only the file name of the configured connection is kept and resolved against the
            // .mzmap directory, so /old/place/data.zdb opened from /sdcard/proj gives
            // /sdcard/proj/data.zdb.
            return new File(parent, zdbFile.getName()).getAbsolutePath();
        }
        String zdbPath = MapDocumentManager.getInstance((Context) null).findZdbPath(mzmapPath);
        // The search returns "-1" for no file, "-2" for several and another dash-prefixed value
        // for other failures; the codes -200, -201 and -202 all become 200 or more in
        // handleOpenError, so they are not offered the continue dialog.
        if (zdbPath.equals("-1")) {
            checkErrorList.add(new CheckError("getZdbPath",
                    "当前工程目录下没有.zdb 文件，无法打开工程。", -200));
        } else if (zdbPath.equals("-2")) {
            checkErrorList.add(new CheckError("getZdbPath",
                    "当前工程目录下有多个.zdb 文件，无法打开工程。", -201));
        } else {
            if (!zdbPath.startsWith("-")) {
                return zdbPath;
            }
            checkErrorList.add(new CheckError("getZdbPath", "获取zdb失败", -202));
        }
        return null;
    }

    // 加载zdb数据库
    private boolean loadDatabase(Context context, String mzmapPath, Project project, List<CheckError> checkErrorList) {
        MzLog.logDebug("mzmapPath = " + mzmapPath);
        String zdbPath = resolveZdbPath(mzmapPath, project, checkErrorList);
        // 清空已打开的数据源缓存
        SessionCache.getInstance().clear();
        // The session cache has already been cleared, so a failure here still leaves no database
        // from the previous project cached.
        if (TextUtils.isEmpty(zdbPath)) {
            return false;
        }
        // 打开数据库
        DataSource mainDataSource = openWorkspace(zdbPath);
        // A workspace that fails to open adds an error with code -200, which handleOpenError lists
        // with the other errors rather than offering to continue.
        if (mainDataSource == null) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append("打开数据库失败(ZDBWorkspace)：")
                    .append("数据库路径 ").append(zdbPath);
            String error = errorBuilder.toString();
            CheckError checkError = new CheckError("打开数据库失败", error, -200);
            checkErrorList.add(checkError);
            return false;
        }
        // 加载图层
        project.refreshLayers(mainDataSource);
        // 设置元数据提供者
        DataManager.getInstance().setMetaProvider(mainDataSource.getProvider());
        // 加载属性关联
        DataManager.getInstance().open(context, mainDataSource.getPath(),
                mainDataSource.getSize());
        // Each table definition that has a layer of the same name in the main source is given that
        // layer as its listener.
        for (TableDefinition td : DataManager.getInstance().getLayerList()) {
            if (mainDataSource.getLayerByName(td.getName()) != null) {
                td.setListener(mainDataSource.getLayerByName(td.getName()));
            }
        }
        //只有DataManager初始化完成时才会去加载sys表
        if (DataManager.initialized) {
            // 加载FL_SYS_入库的数据
            File zdbFile = new File(zdbPath);
            // Extra databases are loaded only once DataManager reports it is initialized; each
            // other .zdb in the main database's folder adds its FL_SYS_ tables.
            List<String> sysZdbPathList = listZdbFiles(zdbFile.getParentFile(), zdbFile.getName());
            for (String path : sysZdbPathList) {
                DataSource zdbWorkspace = openWorkspace(path);
                // An extra .zdb that cannot be opened is skipped.
                if (zdbWorkspace == null) {
                    continue;
                }
                project.refreshLayers(zdbWorkspace);
                DataManager.getInstance().openWithTableName(context, path, "FL_SYS_",
                        zdbWorkspace.getSize(), new File(path).getName());
                for (TableDefinition td : DataManager.getInstance().getLayerList()) {
                    if (mainDataSource.getLayerByName(td.getName()) != null) {
                        td.setListener(mainDataSource.getLayerByName(td.getName()));
                    }
                }
            }
        }
        // 记录数据库路径
        String xmlPath = zdbPath;
        // Storing the database path as the project note is what lets loadMapDatabases and
        // saveProjectPrefs find it later.
        project.setNote(xmlPath);
        // 生成数据库JSON
        if (MapSourceConfig.isCreateDatabaseJson) DatabaseToJson.create();
        // 设置导出地址
        MapSettings.getInstance(context).setExportDir(xmlPath);
        // 保存数据库路径
        MapSettings.getInstance(context).saveString("ZDBPATH", xmlPath);
        return true;
    }

    // 还原地图视角
    public static void restoreMapView(Project project, GeoMapView geoMapView) {
        MzLog.logDebug("");
        // The saved center holds x, y and SRID in that order, and the saved scale comes
        // separately.
        double[] mapCenter = MapSettings.getInstanceNoContext().getMapCenter();
        double mapWidth = MapSettings.getInstanceNoContext().getMapScale();
        // Any zero component or a zero scale counts as unsaved and uses the project's own scale
        // and center; a saved {0, 0, srid} therefore falls back.
        if (mapCenter == null ||
                mapCenter[0] == 0 || mapCenter[1] == 0 ||
                mapCenter[2] == 0 || mapWidth == 0) {
            geoMapView.setScale(project.getMapScale());
            geoMapView.translate(project.getCenterX(), project.getCenterY());
        } else {
            // 使用上次保存的地图视角
            mzPoint install = new mzPoint(mapCenter[0], mapCenter[1]);
            // The point is given the saved SRID, so a center saved in another reference is still
            // placed through that reference.
            install.setSrid((int) mapCenter[2]);
            PointGeometry installPoint = new PointGeometry(SpatialReference.fromCode((int) mapCenter[2]), install);
            geoMapView.setScale(mapWidth);
            geoMapView.setMapCenter(installPoint);
        }
        geoMapView.refresh(true);
    }

    private void finishOpening(String xmlPath, boolean isOpenNewProject, Project project) throws Exception {
        MzLog.logDebug("xmlPath = " + xmlPath + ", isOpenNewProject = " + isOpenNewProject);
        // Steps below follow a fixed order: the map is rebuilt from session layers before
        // notifications, and the view is checked after redraw so bad values from restoring are
        // corrected.
        File file = new File(xmlPath);
        // 工程名
        String dirName = file.getParentFile().getName();
        // 记录项目
        MapSettings.getInstanceNoContext().setProject(dirName);
        // The map is initialized again before layers are applied, so layers from any earlier
        // project are not kept.
        mapControl.initGeoMap();
        //显示工程级信息，图层级信息在异步任务中显示
        applyProjectToMap(project, SessionCache.getInstance().getLayers());
        // 没有保存的中心点时缩放到全图
        checkGpsPosition();
        // 释放矢量属性资源
        AdjunctManager.resetDbHelper();
        //通知工程关闭和工程名称等
        notifyClosing(xmlPath);
        // 地图控件
        MapzoneApplication.getInstance().setMapControl(mapControl);
        // The control is registered with the application again because initGeoMap created a new
        // map on it.
        mapControl.getGeoMap().resetView();
        if (context instanceof BaseMainActivity) {
            // 监听地图
            mapControl.setMainActivity((BaseMainActivity) context);
            // 绑定信息测量
            mapControl.setStateBiz(MainPageStateBiz.getInstance());
        }
        mapControl.getGeoMap().reRedrawUseCache();
        mapControl.getGeoMap().redraw();
        // 修复-地图有时候会重叠在一起
        checkMapScale(mapControl);
        // Tile offsets come from <folder>/<folder name>.offset inside the project folder.
        File jsonOffset = new File(file.getParent() + "/" + file.getParentFile().getName() + ".offset");
        List<TileOffsetBean> tileOffsetBeanList = FileUtils.readTileOffsets(jsonOffset);
        List<Selectable> tileLayers = mapControl.getTileLayerManager().getAllLayers();
        // Every online tile layer is reset to zero offset first, so a layer with no matching entry
        // does not keep an offset from a previous project.
        for (int i = 0; i < tileLayers.size(); i++) {
            Selectable layer = tileLayers.get(i);
            if (layer instanceof OnlineTileLayer) {
                OnlineTileLayer onlineTileLayer = (OnlineTileLayer) layer;
                onlineTileLayer.getTileScheme().setOffsetX(0);
                onlineTileLayer.getTileScheme().setOffsetY(0);
                for (TileOffsetBean tileOffsetBean : tileOffsetBeanList) {
                    if (layer.getLabel().equals(tileOffsetBean.getLayerName())) {
                        onlineTileLayer.getTileScheme().setOffsetX(tileOffsetBean.getOffsetX());
                        onlineTileLayer.getTileScheme().setOffsetY(tileOffsetBean.getOffsetY());
                        break;
                    }
                }
            }
        }
        // A newly created project sends the "openData" broadcast, otherwise the regular
        // open-project action is broadcast.
        if (isOpenNewProject) {
            // 如果是打开新建的工程，则跳转到工程属性面板
            MzLog.logDebug("自动打开创建的工程后，跳到工程属性页面");
            Intent intent = new Intent("openData");
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcast(new Intent(MapManageActivity.OPEN_PROJECT_ACTION));
        }
        // Both casts below assume the context is a BaseMainActivity, unlike the guarded binding
        // above.
        if (APPConfiguration.MainPager.isShowRegionLocation) {
            ((BaseMainActivity) context).hideZqTitle();
        }
        // 显示按钮
        ((BaseMainActivity) context).setTrackButtonVisibility(0);
    }

    public void applyProjectToMap(Project project, List<DataSource> dataSourceList) {
        MzLog.logDebug("");
        // 地图
        GeoMapView geoMapView = mapControl.getGeoMap();
        // Without a map view nothing is applied, and settings are not saved.
        if (geoMapView == null) return;
        // 配置地图
        configureMap(project, geoMapView);
        // 清空
        geoMapView.clearDataLayers();
        // 加载图层
        for (int i = dataSourceList.size() - 1; i >= 0; i--) {
            // Sources are applied from the last to the first, so the first source, the main
            // database, is added last.
            MapDocumentManager.applyLayers(project, dataSourceList.get(i), geoMapView);
        }
        // 矢量图层渲染
        if (dataSourceList.size() > 0)
            MapDocumentManager.applyMapLayers(mapControl, project, dataSourceList.get(0));
        // 在线地图
        MapDocumentManager.applyTileLayers(mapControl, project);
        // 保存参数
        saveProjectPrefs(project);
        // 加载图层配置
        loadLayerConfig(mapControl);
    }

    /**
     * Repairs an unusable view: a NaN or zero scale, or a center whose x and y are both NaN or
     * zero, resets to scale 50000 and zooms to the full extent.
     */
    public static void checkMapScale(MapControl mapControl) {
        MzLog.logDebug("");
        GeoMapView geoMap = mapControl.getGeoMap();
        if (geoMap != null) {
            double mapScale = geoMap.getMapScale();
            double centerX = geoMap.getCenterX();
            double centerY = geoMap.getCenterY();
            if (Double.isNaN(mapScale) || mapScale == 0.0d
                    || ((Double.isNaN(centerX) || centerX == 0.0d) && (Double.isNaN(centerY) || centerY == 0.0d))) {
                mapControl.setViewScale(1.0d, 1.0d);
                mapControl.setMapScale(50000.0d);
                zoomToExtent(mapControl);
                return;
            }
            // A negative scale is kept in size but made positive, so -25000 becomes 25000.
            if (mapScale < 0) {
                mapControl.setMapScale(Math.abs(mapScale));
            }
        }
    }

    // 保存工程参数
    private void saveProjectPrefs(Project project) {
        MzLog.logDebug("");
        // The same path fills the XML path, data directory and project directory, while the export
        // directory comes from the note set by loadDatabase.
        String xmlPath = project.getFilePath();
        // 地图设置
        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        // 保存地图透明设置
        mapSettings.setMapTransparent(project.isMapTransparent());
        // 保存文件地址
        mapSettings.setXmlPath(xmlPath);
        // 数据目录
        mapSettings.setDataDir(xmlPath);
        // 导出目录
        mapSettings.setExportDir(project.getNote());
        // 项目目录
        mapSettings.setProjectDir(xmlPath.substring(0,
                xmlPath.lastIndexOf(File.separator)));
        // 保存工程文件路径
        mapSettings.saveString("XMLPATH", project.getFilePath());
    }

    public static String findZdbName(String dir) {
        MzLog.logDebug("");
        // Returns the name of the first non-directory entry ending in .zdb in listing order, or
        // null when there is none.
        for (File file : new File(dir).listFiles()) {
            if (!file.isDirectory()) {
                String name = file.getName();
                if (name.trim().toLowerCase().endsWith(".zdb") || name.trim().toLowerCase().endsWith(".ZDB")) {
                    return name;
                }
            }
        }
        return null;
    }

    // 显示打开最近工程的对话框
    private void showOpenDialog(final String xmlPath, File zdbFile) {
        MzLog.logDebug("");
        // A null map path takes the time from the database file instead.
        long lastModified = xmlPath != null ? new File(xmlPath).lastModified() : zdbFile.lastModified();
        String lastOpenTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).format(Long.valueOf(lastModified));
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_open_data__layout, null);
        ((TextView) view.findViewById(R.id.tv_map_name)).setText(projectDisplayName(zdbFile));
        ((TextView) view.findViewById(R.id.tv_last_open_time)).setText(lastOpenTime);
        ((TextView) view.findViewById(R.id.dialog_versionname_tv)).setText("版本:" + MapzoneApplication.getInstance().getVersionName());
        // Confirming opens the project with isUpgradeZdb true, so the data check flag is
        // consulted; a null path only shows a message.
        AlertDialog dialog = DialogUtils.getInstance()
                .createCustomDialog(context, view, MapSourceConfig.openDialogTitle, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View clickedView, Dialog clickedDialog) {
                if (xmlPath != null) {
                    MzLog.logDebug("打开最近一次使用的工程数据");
                    openProject(context, xmlPath, true);
                } else {
                    MzLog.logDebug("mzmap文件丢失，请重新打开工程");
                    DialogUtils.getInstance().showMessageDialog(context, "mzmap文件丢失，请重新打开工程");
                }
                clickedDialog.dismiss();
            }
        });
        DialogSizeHelper.setWidth(dialog, 370);
        dialog.show();
    }

    public static String stackTraceToString(Exception e) {
        // Joins only the stack frames, each followed by two spaces; the exception message and
        // causes are not included.
        StringBuffer buffer = new StringBuffer();
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            buffer.append(element);
            buffer.append("  ");
        }
        return buffer.toString();
    }

    // 处理打开工程的错误
    private void handleOpenError(final Context context, List<CheckError> errors, final String xmlPath, final boolean isUpgradeZdb, final boolean isOpenNewProject) {
        // Only the first error decides the handling, and its code is compared by absolute value,
        // so -500 and 500 act alike.
        String title = MapSettings.getInstanceNoContext().getAppName();
        CheckError firstError = errors.get(0);
        String message = firstError.getMessage();
        int code = Math.abs(firstError.getCode());
        // Code 500 shows the message and, when DataManager already has a database open, resets the
        // project at the current database path.
        if (code == 500) {
            DialogUtils.getInstance().showConfirmDialog(context, title, "打开工程失败：\n" + message, true,
                    new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View view, Dialog dialog) {
                    dialog.dismiss();
                    if (DataManager.getInstance().isOpened()) {
                        ProjectResetHelper.reset(MapSettings.getInstanceNoContext().getCurrentZdbPath());
                    }
                }
            });
            return;
        }
        // Code 400 shuts the application down once the dialog is dismissed.
        if (code == 400) {
            DialogUtils.getInstance().showConfirmDialog(context, title, message, true, new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View view, Dialog dialog) {
                    dialog.dismiss();
                    MapzoneApplication.getInstance().shutdown();
                }
            });
            return;
        }
        // Codes below 200 are warnings: the user may cancel or continue opening from the stage
        // after the one that failed.
        if (code < 200) {
            // 非致命错误，可选择继续打开
            String continueMessage = message
                    + "\n错误提醒不影响工程的正常打开，是否要继续打开工程？";
            DialogUtils.getInstance()
                    .showCustomButtonDialog(context, title, continueMessage, "继续打开", false, new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View view, Dialog dialog) {
                    dialog.dismiss();
                    if (view.getId() == R.id.dialog_cancel) {
                        return;
                    }
                    // 从下一步继续打开
                    int nextStep = ProjectState.getInstance().getStep() + 1;
                    ProjectState.getInstance().setStep(nextStep);
                    openProjectInternal(context, xmlPath, isUpgradeZdb, isOpenNewProject);
                }
            });
            return;
        }
        // Codes of 200 or more not handled above, including the database path errors, are listed
        // by ProjectDataChecker without offering to continue.
        ProjectDataChecker.showErrors(context, errors);
    }

}
