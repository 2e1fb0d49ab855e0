/*
 * Lets the user pick a .shp file from external storage, work out its coordinate system from the
 * .prj file beside it or from a manual choice, and import it into either a new layer or an
 * existing layer that accepts imports. The embedded FileBrowserView lists folders and .shp files.
 * Picking a file hides the browser, stores its path and name in the static shapeFilePath and
 * shapeFileName, and runs setupCoordinateSelection, which sets spatialRefId. The import text
 * action then branches on selectedLayerIndex: index 0 opens the create-layer dialog and
 * importShapeToLayer, and any other index goes through confirmImportToLayer and
 * runShapeImportTask. Both paths call mzShapeIO.shapeToZdbPointer inside an OperationTask and
 * report native codes through showImportErrorDialog, but only the new-layer path then registers
 * the layer on the map through finishImportSetup.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.DividerItemDecoration;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.adapter.ImportShapeAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.wiget.CoordinateSystemDialog;
import cn.dradavo.mapzone.wiget.SavedState;

import com.lorvetec.api.spatialdatabase.mzShapeIO;
import com.lorvetec.api.spatialreference.mzSpatialReferenceFactory;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.UniNativeDB;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.session.SessionCache;
import app.mapzone.document.MapDocumentManager;
import app.dataset.geometry.GeometryType;
import app.geo.projection.CrsRegistry;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import app.split.rule.RuleSet;
import app.gis.layer.DataSource;
import app.render.overlay.SymbolStyles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Shape文件导入界面
 */
public class ImportShapeAcvity extends MzTitleBarActivity {

    /**
     * Held so that anonymous listeners and tasks inside this class can pass the activity as a
     * Context without qualifying this.
     */
    private Context activityContext = this;
    private FileBrowserView fileBrowser;

    private String prjFileName;//导入的shape文件对应的坐标文件
    private int spatialRefId;//Shape的坐标系
    private String coordinateSystemName;//坐标系名称

    /**
     * Static, so the last picked file stays set across instances of this activity in the same
     * process. The file browser writes both; getRealScreenHeight, the create-layer dialog and the
     * import tasks read them.
     */
    public static String shapeFilePath = "";
    public static String shapeFileName = "";

    private FrameLayout findShpLayout;
    private TextView shapeNameText;
    private TextView selectShapeLayerSird;
    private TextView openShapeButton;

    private RecyclerView importShapeRecyclerView;
    private ImportShapeAdapter layerAdapter;
    /**
     * Backing list for the RecyclerView. Position 0 is the new-layer entry and each later position
     * is an existing layer whose table definition allows Shape import, so adapter positions index
     * straight into it.
     */
    private ArrayList<SavedState> layerList;

    public int selectedLayerIndex = -1;//选择的导入图层的索引

    /**
     * Set true by the open button, and false once a file is picked or an import succeeds. While it
     * is true the import action refuses to run and the back handlers step up through folders.
     */
    private boolean browsingFile = true;//是否正在浏览文件
    private boolean isNewLayer = false;//是否导入到新图层

    private String currentDirPath = null;//当前目录的上一级路径

    /**
     * Builds the target-layer list and the file browser. The adapter is created only after
     * addNewLayerTarget, so position 0 is the new-layer entry from the first draw. The
     * FileBrowserView constructor lists the storage root at once, so the browser is filled before
     * the screen shows.
     */
    private void initView() {
        importShapeRecyclerView = findViewById(R.id.import_shape_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        importShapeRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(this, 1);
        importShapeRecyclerView.addItemDecoration(divider);

        // Only layers whose definition exists and allows import are listed. The "new layer" entry
        // is then put in front of them by addNewLayerTarget.
        ArrayList<SavedState> arrayList = LayerManagerFragment.getLayerItems();
        layerList = new ArrayList<>();
        for (SavedState layerItem : arrayList) {
            // The summary holds the layer name that DataManager uses as its lookup key;
            // confirmImportToLayer later uses the same value as the layer id.
            String path = layerItem.getSummary();
            TableDefinition tableinfo = DataManager.getInstance().getLayerByName(path);
            if (tableinfo != null && tableinfo.getTableInfo().isCanImportShape()) {
                layerList.add(layerItem);
            }
        }

        addNewLayerTarget();
        layerAdapter = new ImportShapeAdapter(this, layerList);
        importShapeRecyclerView.setAdapter(layerAdapter);

        findShpLayout = findViewById(R.id.find_shp_layout);
        fileBrowser = new FileBrowserView(this);
        findShpLayout.addView(fileBrowser);

        shapeNameText = findViewById(R.id.select_shape_name);
        selectShapeLayerSird = findViewById(R.id.select_shape_layer_sird);

        openShapeButton = findViewById(R.id.open_shape_view);
        openShapeButton.setOnClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // Reopening the browser sets browsingFile back to true, so a new file must be
                // chosen before the import action works again; the coordinate label returns to its
                // prompt text.
                setBrowserVisible(true);
                selectShapeLayerSird.setText("请选择坐标系");
            }
        });

        layerAdapter.setOnItemClickListener(new ImportShapeAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Keeps the chosen position in the activity and in the adapter so the row can be
                // highlighted. The index stays valid because layerList is only changed inside
                // initView.
                selectedLayerIndex = position;
                layerAdapter.setSelectedPosition(position);
            }
        });
    }

    /**
     * 在图层列表首位添加“导入到新图层”项
     */
    private void addNewLayerTarget() {

        // The entry carries only a name and a polygon geometry type and has no summary. It must
        // never reach confirmImportToLayer, which the index-0 check in setupImportClick ensures.
        SavedState item = new SavedState();
        item.setTarget(GeometryType.GeometryTypePolygon);
        item.setName("导入到新图层");
        // Inserted at index 0 after the filter loop, which shifts every importable layer up by
        // one.
        layerList.add(0, item);
    }

    /**
     * 创建图层对象
     */
    private void showCreateLayerDialog() {
        // spatialRefId is -1 when no .prj file sits next to the Shape. It is 0 when the projection
        // was not matched and no coordinate system has been picked. Both cases stop before the
        // dialog opens.
        if (spatialRefId == -1) {
            DialogUtils.getInstance().showMessageWithTitle(ImportShapeAcvity.this, "检查当前目录是否存在" + prjFileName + "文件！");
            return;
        } else if (spatialRefId == 0) {
            DialogUtils.getInstance().showMessageWithTitle(ImportShapeAcvity.this, "请选择导入图层坐标系！");
            return;
        }
        View view = LayoutInflater.from(activityContext).inflate(R.layout.creat_new_layer_layout, null);
        final EditText layerNameEdit = view.findViewById(R.id.layer_name);
        final EditText aliasNameEdit = view.findViewById(R.id.layer_alans_name);
        TextView layerSirdTextView = view.findViewById(R.id.layer_sird);
        // Precondition: shapeFileName contains a dot, which holds for names from the browser
        // because it lists only .shp files. For example "roads.shp" gives "roads" as both the
        // default layer name and the default alias.
        String defaultName = shapeFileName.substring(0, shapeFileName.lastIndexOf("."));
        layerNameEdit.setText(defaultName);
        layerNameEdit.setSelection(layerNameEdit.length());
        aliasNameEdit.setText(defaultName);
        aliasNameEdit.setSelection(layerNameEdit.length());
        layerSirdTextView.setText(coordinateSystemName);

        DialogUtils.getInstance().showViewDialog(ImportShapeAcvity.this, view, "创建图层", new DialogUtils.ClickHandler() {

            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                String layerName = layerNameEdit.getText().toString();
                String aliasName = aliasNameEdit.getText().toString();
                // spatialRefId is read again here because it is a field, not a value captured when
                // the dialog opened.
                if (!TextUtils.isEmpty(layerName) && !TextUtils.isEmpty(aliasName) && spatialRefId != -1
                        && spatialRefId != 0) {
                    // Each failed check returns without dismissing, so the user can correct the
                    // name or alias in the same dialog. Only a call that reaches
                    // importShapeToLayer closes it.
                    if (DataManager.getInstance().findLayer(layerName) != null) {
                        Toast.makeText(ImportShapeAcvity.this, "图层名已存在！", Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean isLayerAliasExists = isLayerAliasExists(aliasName);
                    if (isLayerAliasExists) {
                        Toast.makeText(ImportShapeAcvity.this, "图层别名已存在！", Toast.LENGTH_LONG).show();
                        return;
                    }

                    importShapeToLayer(layerName, aliasName);
                    dialog.dismiss();
                } else {
                    Toast.makeText(ImportShapeAcvity.this, "请填写图层名、图层别名、坐标系！", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Adds the import text action. Both refusal cases show the same prompt: files are still being
     * browsed, or no target row has been chosen yet.
     */
    private void setupImportClick() {

        addTextMenuItem("导入", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                if (browsingFile) {
                    Toast.makeText(activityContext, "选择导入的目标图层!", Toast.LENGTH_LONG).show();
                    return;
                }

                if (selectedLayerIndex == -1) {
                    Toast.makeText(activityContext, "选择导入的目标图层!", Toast.LENGTH_LONG).show();
                    return;
                }

                // Index 0 is always the "import to new layer" entry that addNewLayerTarget inserts.
                // Every index above 0 is an existing layer that accepts imports.
                if (selectedLayerIndex == 0) {
                    // finishImportSetup reads isNewLayer later to decide whether to lock the new
                    // layer for editing and whether to turn off its Shape export.
                    isNewLayer = true;
                    showCreateLayerDialog();
                } else {
                    isNewLayer = false;
                    confirmImportToLayer(layerList.get(selectedLayerIndex));
                }

            }
        });
    }

    /**
     * Returns true when there is nothing to step up to: no file browsing, no browser, or the root
     * is shown and currentDirPath is empty. Returns false after listing the parent folder.
     * beforeActivityFinish passes this value on.
     */
    private boolean navigateUpInBrowser() {
        if (!browsingFile) {
            return true;
        }
        if (fileBrowser == null || TextUtils.isEmpty(currentDirPath)) {
            return true;
        }
        fileBrowser.browseDirectory(currentDirPath);
        return false;
    }

    /**
     * Same checks as navigateUpInBrowser with the result inverted. True means the back key was
     * used to move up one folder, false means the browser did not handle it. keycodeBack passes
     * this value on.
     */
    private boolean handleBackInBrowser() {
        if (!browsingFile) {
            return false;
        }
        if (fileBrowser == null || TextUtils.isEmpty(currentDirPath)) {
            return false;
        }
        fileBrowser.browseDirectory(currentDirPath);
        return true;
    }

    /**
     * Runs after a file is picked and acts on the id read from the .prj file. -1 shows a
     * missing-file message. 0 makes the coordinate label open a CoordinateSystemDialog. Any other
     * value is shown by its name from CrsRegistry.
     */
    private void setupCoordinateSelection() {
        spatialRefId = getRealScreenHeight();
        if (spatialRefId == -1) {
            DialogUtils.getInstance().showMessageWithTitle(ImportShapeAcvity.this, "检查当前目录是否存在" + prjFileName + "文件！");
            return;
        } else if (spatialRefId == 0) {
            // Only in this case is the label made clickable. The chosen reference's code and name
            // replace spatialRefId and coordinateSystemName, which showCreateLayerDialog then
            // checks and displays.
            selectShapeLayerSird.setOnClickListener(new ViewClickListener() {

                @Override
                public void onClick_try(View v) throws Exception {
                    CoordinateSystemDialog coordinateSirdDialog = new CoordinateSystemDialog(ImportShapeAcvity.this);
                    coordinateSirdDialog.showDialog();
                    coordinateSirdDialog.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {

                        @Override
                        public void onSelected(SpatialReference spatialReference) {
                            spatialRefId = spatialReference.getCode();
                            coordinateSystemName = spatialReference.getName();
                            selectShapeLayerSird.setText(coordinateSystemName);
                        }
                    });
                }
            });
        } else {
            coordinateSystemName = CrsRegistry.getInstance().getName(spatialRefId);
            selectShapeLayerSird.setText(coordinateSystemName);

        }
    }

    @Override
    public boolean beforeActivityFinish() {
        return navigateUpInBrowser();
    }

    @Override
    protected boolean keycodeBack() {

        return handleBackInBrowser();
    }

    /**
     * 读取Shape同目录下的prj文件，返回其坐标系编号；prj文件不存在时返回-1
     */
    public int getRealScreenHeight() {
        // Starts at -1, so an empty path or name, or a missing .prj file, returns -1; in the empty
        // case prjFileName is also left unchanged.
        int spatialRefId = -1;
        if (!TextUtils.isEmpty(shapeFilePath) && !TextUtils.isEmpty(shapeFileName)) {
            File shapeFile = new File(shapeFilePath);
            String shapeFodledrPath = shapeFile.getParent();
            // The .prj file has the Shape's name with the last extension swapped and sits in the
            // same folder, so "roads.shp" gives "roads.prj" beside it. The name must contain a dot
            // or substring throws.
            prjFileName = shapeFileName.substring(0, shapeFileName.lastIndexOf(".")) + ".prj";
            String prjFilePath = shapeFodledrPath + "/" + prjFileName;
            File prjFile = new File(prjFilePath);
            if (!prjFile.exists()) {
                return spatialRefId;
            }
            List<String> lines = FileUtils.readLines(prjFile);
            String prjContent = "";
            // Only the first line is parsed as WKT; an empty file leaves prjContent empty.
            if (lines.size() > 0) {
                prjContent = lines.get(0);
            }
            // GDAL_DATA points GDAL at its support files before the SpatialReference is built.
            // MorphFromESRI turns ESRI-style WKT, as .prj files commonly hold, into GDAL's own
            // form. The PROJ.4 export is then matched to an id by mzSpatialReferenceFactory.
            org.gdal.gdal.gdal.SetConfigOption("GDAL_DATA",
                    MapSettings.getInstanceNoContext().getGdalDataDir());
            org.gdal.osr.SpatialReference oSRSpatialRef = new org.gdal.osr.SpatialReference();
            oSRSpatialRef.ImportFromWkt(prjContent);
            oSRSpatialRef.MorphFromESRI();
            String proj = oSRSpatialRef.ExportToProj4();
            mzSpatialReferenceFactory mzSpatialReferenceFactory = new mzSpatialReferenceFactory();
            // The trimmed PROJ.4 text is the lookup key; callers treat a result of 0 as
            // unresolved.
            spatialRefId = mzSpatialReferenceFactory.getSridByProj4String(proj.trim());

        }
        return spatialRefId;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // The layout must be set before initView, whose findViewById calls depend on it.
        // setupImportClick follows so the import action exists once the views are ready.
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_import_shape);
        setTitle("导入Shape");
        setActionInfo("导入Shape");
        MzLog.logDebug("ImportShapeAcvity，导入Shape");
        initView();
        setupImportClick();
    }

    /**
     * 导入到新图层
     */
    private void importShapeToLayer(String layerName, String aliasName) {
        // The field values are copied into finals, so the background callback uses the path, names
        // and coordinate id as they were when the import started, even if the fields change during
        // the task.
        final String finalLayerName = layerName;
        final String finalAliasName = aliasName;
        final String finalShapeFilePath = shapeFilePath;
        final int finalSpatialRefId = spatialRefId;
        // The stored ZDBPATH serves as the SessionCache key for the open DataSource and is also
        // the path handed later to finishImportSetup.
        final String zdbPath = MapSettings.getInstanceNoContext().getStoredString("ZDBPATH");
        OperationTask shapeImportTask = new OperationTask(activityContext, "导入中....", new OperationCallback() {

            @Override
            public Object doingOperate() {
                DataSource zdbSource = (DataSource) SessionCache.getInstance().getObject(zdbPath);
                // The long returned by getSize is passed to shapeToZdbPointer and UniNativeDB as
                // the native database handle.
                long ptrZdb = zdbSource.getSize();
                // A return of 0 is success. showImportErrorDialog maps nonzero codes to messages,
                // and 12 is treated as an import that skipped some rows.
                int err = mzShapeIO.shapeToZdbPointer(finalShapeFilePath, ptrZdb, finalLayerName, finalAliasName, finalSpatialRefId, 2, "");
                if (err == 0) {
                    UniNativeDB uniBd = new UniNativeDB(ptrZdb);
                    // 图层名作为SQL字符串字面量使用，需转义单引号
                    String escapedLayerName = finalLayerName.replace("'", "''");
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("SELECT L_TYPE FROM FL_SYS_GEODATASET where s_table_name='" + escapedLayerName + "'");
                    UniNativeDBCursor nativeDBCursor = uniBd.query(stringBuilder.toString());
                    String type = "";
                    // Each row's L_TYPE is upper-cased and tested for POINT, then LINE, then
                    // POLYGON, so "MULTIPOLYGON" gives "5" and "LINESTRING" gives "4". With
                    // several rows the last match wins; with none, type stays empty.
                    while (nativeDBCursor.moveToNext()) {
                        String lType = nativeDBCursor.getValue(0).toUpperCase();
                        if (lType.contains("POINT")) {
                            type = "3";
                        } else if (lType.contains("LINE")) {
                            type = "4";
                        } else if (lType.contains("POLYGON")) {
                            type = "5";
                        }
                    }
                    // Writes the derived table type into FL_SYS_TABLE for the row whose s_tableid
                    // is the new layer name, using the same escaped name.
                    uniBd.execSQL("update FL_SYS_TABLE set i_tabletype='" + type + "' where s_tableid='" + escapedLayerName + "'");
                }
                return err;
            }

            @Override
            public boolean resultOperate(Context context, Object v) {
                // Code 12 still counts as an import: the skipped-rows dialog is shown and the
                // layer is then registered as on success. Every other nonzero code only shows its
                // error.
                int errorCode = ((Integer) v).intValue();
                if (errorCode != 0) {
                    showImportErrorDialog(errorCode);
                    if (errorCode == 12) {
                        finishImportSetup(context, zdbPath, finalLayerName, finalAliasName, finalSpatialRefId);
                    }
                } else {
                    finishImportSetup(context, zdbPath, finalLayerName, finalAliasName, finalSpatialRefId);
                }

                return false;
            }

            @Override
            public void resultCancel(Context context) {
            }
        });
        shapeImportTask.execute();
    }

    /**
     * Trims and upper-cases the candidate, then compares it case-insensitively with every layer
     * alias in DataManager and returns on the first match. For example, "roads " entered matches
     * "Roads" stored.
     */
    private boolean isLayerAliasExists(String LayerAlias) {
        boolean exists = false;
        LayerAlias = LayerAlias.trim().toUpperCase();
        List<TableDefinition> layerList = DataManager.getInstance().getLayerList();
        for (TableDefinition tableinfo : layerList) {
            String aliasName = tableinfo.source.tableAlias;
            if (aliasName.toUpperCase().equalsIgnoreCase(LayerAlias)) {
                return true;
            }
        }
        return exists;
    }

    /**
     * Either the browser or the open button is shown, never both. browsingFile is set first, so
     * the import action sees the new state.
     */
    private void setBrowserVisible(boolean visible) {
        browsingFile = visible;
        if (browsingFile) {
            findShpLayout.setVisibility(View.VISIBLE);
            openShapeButton.setVisibility(View.GONE);
        } else {
            findShpLayout.setVisibility(View.GONE);
            openShapeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the ISDATACLOCK broadcast carrying the layer name under FeatureLayerName, for any
     * registered receiver, after the layer's data lock has been saved.
     */
    private void broadcastLayerChanged(String layerId) {
        Intent intent = new Intent();
        intent.setAction("ISDATACLOCK");
        intent.putExtra("FeatureLayerName", layerId);
        sendBroadcast(intent);
    }

    /**
     * Runs in the result callback after the native import has written the table. It wraps the
     * named layer in a FeatureLayer with one default rule whose symbol suits its geometry type,
     * adds it to the map, registers it in the map document with its coordinate id and database
     * path, then submits a render.
     */
    private void finishImportSetup(Context context, String zdbPath, String layerName, String aliasName, int spatialRefId) {
        MapControl mapcontrol = MapzoneApplication.getInstance().getMapControl();
        DataSource zdbSource = (DataSource) SessionCache.getInstance().getObject(zdbPath);
        // The cached DataSource is opened at zdbPath before getLayerByName looks up the newly
        // written table.
        zdbSource.open(zdbPath);
        FeatureLayer featureLayer = new FeatureLayer(zdbSource.getLayerByName(layerName), aliasName);
        RuleSet rule = new RuleSet("", featureLayer.getGeometryType());
        rule.setDefaultRule("", SymbolStyles.createSymbolForType(featureLayer.getGeometryType()));
        featureLayer.setRenderer(rule);
        MapControl myMapControl = mapcontrol;
        myMapControl.getGeoMap().addLayer(featureLayer);

        MapDocumentManager documentManager = MapDocumentManager.getInstance(context);
        documentManager.addFeatureLayer(myMapControl, featureLayer, spatialRefId, zdbPath);

        documentManager.applyBaseMapSettings(context,
                MapSettings.getInstanceNoContext().getDataFolderPath(), zdbSource);
        myMapControl.getGeoMap().submitRender();
        Toast.makeText(context, "Shape导入成功!", Toast.LENGTH_LONG).show();
        // Clearing browsingFile makes both back handlers report that the browser has nothing to
        // step up to.
        browsingFile = false;

        // Both settings blocks apply only to a new layer. With isCanEditWhenImportNewLayer, the
        // layer's config gets data lock "1", is saved to the advanced settings path, and the
        // change is broadcast.
        if (APPConfiguration.ProjectProperties.isCanEditWhenImportNewLayer && isNewLayer) {
            TableDefinition tableinfo = DataManager.getInstance().getLayerByName(layerName);
            LayerConfig layerConfig = tableinfo.getTableInfo();
            layerConfig.setDataLock("1");
            layerConfig.saveToPath(FileUtils.getAdvancedSettingsPath());
            broadcastLayerChanged(layerName);
        }

        // When the app_controlas_type string resource equals "project", ignoring case, the new
        // layer's config is saved with Shape export turned off.
        if ("project".equalsIgnoreCase(getResources().getString(R.string.app_controlas_type)) && isNewLayer) {
            TableDefinition tableInfo = DataManager.getInstance().getLayerByName(layerName);
            LayerConfig layerConfig = tableInfo.getTableInfo();
            layerConfig.setCanExportShape(false);
            layerConfig.saveToPath(FileUtils.getAdvancedSettingsPath());
        }
    }

    /**
     * Chooses one message in this order: code 12 opens the skipped-rows dialog; otherwise any text
     * from mzShapeIO.getLastError is shown; only when that text is empty does the switch give a
     * fixed message. Codes outside the listed cases with no last-error text show nothing.
     */
    private void showImportErrorDialog(int errorCode) {
        String lastError = mzShapeIO.getLastError();
        if (errorCode == 12) {
            showImportResultDialog(this, lastError);
            return;
        }
        if (!TextUtils.isEmpty(lastError)) {
            DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + lastError);
            return;
        }
        switch (errorCode) {
            case 1:
                DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + "Shape文件路径错误");
                break;
            case 2:
                DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + "打开Shape文件失败");
                break;
            case 3:
                DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + "打开dbf文件失败");
                break;
            case 4:
                DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + "对象不正确");
                break;
            case 5:
                DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + "sql错误");
                break;
            case 6:
                DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + "zdb打开错误");
                break;
            case 9:
                DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!" + "Shape与当前图层类型不一致");
                break;
        }
    }

    /**
     * Asks before importing into an existing layer. On confirm, the layer found by its summary
     * must have the same coordinate code as spatialRefId, or the import is refused with a mismatch
     * message. That layer's own DataSource path is then used as the import target.
     */
    public void confirmImportToLayer(SavedState item) {
        String shapeLayerName = shapeFileName;
        final SavedState layerItem = item;
        String layerName = item.getName();
        String msg = "是否把" + shapeLayerName + "导入到" + layerName + "中？";
        DialogUtils.getInstance().showMessageDialogOptional(activityContext, MapSourceConfig.appName,
                msg, false, new DialogUtils.ClickHandler() {

                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {
                        if (view.getId() == R.id.dialog_cancel) {
                            dialog.dismiss();
                            return;
                        }
                        // The summary is the layer name used to find the FeatureLayer; getName
                        // gives the display alias that is passed on to the native import.
                        String layerId = layerItem.getSummary();
                        String layerAlias = layerItem.getName();
                        final String finalShapeFilePath = shapeFilePath;
                        final String finalLayerId = layerId;
                        final String finalLayerAlias = layerAlias;
                        dialog.dismiss();
                        // findFeatureLayer is called twice, once for the coordinate code and once
                        // for the database path, both with the same id.
                        int finalSpatialRefId = MapzoneApplication.getInstance().getGeoMap().findFeatureLayer(layerId)
                                .getSource().getSpatialRef().getCode();
                        if (finalSpatialRefId != spatialRefId) {
                            DialogUtils.getInstance().showMessageWithTitle(activityContext, MapSourceConfig.appName, "Shape导入失败!Shape的坐标系与图层的坐标系不一致");
                            return;
                        }
                        dialog.dismiss();
                        String zdbPath = MapzoneApplication.getInstance().getGeoMap().findFeatureLayer(layerId)
                                .getSource().getDataSource().getPath();
                        final String zdbPathFinal = zdbPath;
                        runShapeImportTask(finalShapeFilePath, zdbPathFinal, finalLayerId, finalLayerAlias, finalSpatialRefId);
                    }
                });
    }

    private void runShapeImportTask(final String shapeFilePath, final String zdbPath, final String layerId, final String layerAlias, final int spatialRefId) {
        OperationTask shapeImportTask = new OperationTask(activityContext, "导入中.....", new OperationCallback() {

            @Override
            public Object doingOperate() {
                DataSource zdbSource = (DataSource) SessionCache.getInstance().getObject(zdbPath);
                long ptrZdb = zdbSource.getSize();
                // Same native call as the new-layer path but with the existing layer's id and
                // alias. Unlike importShapeToLayer, no table-type update and no finishImportSetup
                // follow.
                int err = mzShapeIO.shapeToZdbPointer(shapeFilePath, ptrZdb, layerId, layerAlias, spatialRefId, 2, "");
                return err;
            }

            @Override
            public boolean resultOperate(Context context, Object v) {
                // Code 12 here only shows the skipped-rows dialog; success shows a toast and
                // clears browsingFile.
                int errorCode = ((Integer) v).intValue();
                if (errorCode != 0) {
                    showImportErrorDialog(errorCode);
                } else {
                    Toast.makeText(context, "Shape导入成功!", Toast.LENGTH_LONG).show();
                    browsingFile = false;
                }
                return false;
            }

            @Override
            public void resultCancel(Context context) {
            }
        });
        shapeImportTask.execute();
    }

    /**
     * 导入存在错误数据的弹出框
     */
    private void showImportResultDialog(Activity activity, String messageHint) {
        // messageHint is the native last-error text. Its second ':'-separated piece is shown as
        // the count of skipped rows, so "x:3" gives "3"; text without ':' leaves the count empty.
        String[] list = messageHint.split(":");
        String progressMessage = list.length > 1 ? list[1] : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View view = LayoutInflater.from(activity)
                .inflate(R.layout.view_warning_layout, null);
        TextView invalidSaveTV = view.findViewById(R.id.tv_message);
        TextView invalidSaveDetailsTv = view.findViewById(R.id.tv_error_message);
        String invalidDetails = " 请注意：有" + progressMessage + "条存在错误的数据在导入过程中被忽略，仅导入有效数据。";
        String invalidSaveStr = "shape数据导入已完成。";
        invalidSaveTV.setText(invalidSaveStr);
        invalidSaveDetailsTv.setText(invalidDetails);

        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog do not close it; the back key still can, because the builder
        // is cancelable.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The folder browser placed inside find_shp_layout. It reads and writes the activity's fields
     * directly: currentDirPath when going up, and shapeFilePath, shapeFileName and the browser
     * visibility when a file is picked.
     */
    class FileBrowserView extends LinearLayout {
        private TextView filePathText;
        private TextView returnButton;
        private ListView fileListView;
        private View filePathLine;


        public FileBrowserView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.openzdb_list, this);
            initBrowserViews();
        }

        private FileListAdapter fileAdapter;

        /**
         * Rebuilt on every browseDirectory call. Each entry maps "icon", "name" and "path", and
         * click positions index into it because the adapter is given the same list.
         */
        private ArrayList<Map<String, Object>> fileItems = null;
        private final ItemClickListener fileItemClickListener = new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view,
                                       int position, long id) {
                setActionInfo("选择文件夹");
                // Folders open in place; anything else is a .shp file, since only those are
                // listed.
                if (new File((String) fileItems.get(position).get("path")).isDirectory()) {
                    String pathStr = (String) fileItems.get(position).get("path");
                    browseDirectory(pathStr);
                } else {
                    setBrowserVisible(false);
                    shapeNameText.setText("" + fileItems.get(position).get("name").toString());
                    // The path is taken from the listed item's absolute path, which is valid on
                    // every level, including the root.
                    shapeFilePath = (String) fileItems.get(position).get("path");
                    shapeFileName = (String) fileItems.get(position).get("name");
                    // Must run after shapeFilePath and shapeFileName are set, because it reads
                    // both to find the .prj file.
                    setupCoordinateSelection();
                }
            }
        };

        private void initBrowserViews() {
            filePathText = findViewById(R.id.file_path);
            filePathLine = findViewById(R.id.file_path_line);
            returnButton = findViewById(R.id.file_return);
            fileListView = findViewById(R.id.file_list);
            fileListView.setOnItemClickListener(fileItemClickListener);
            returnButton.setOnClickListener(new ViewClickListener() {

                @Override
                public void onClick_try(View v) throws Exception {
                    // The button text serves as the state check: it reads 返回上一级 only below the
                    // root and is cleared at the root.
                    if (returnButton.getText().toString().equals("返回上一级")) {
                        browseDirectory(currentDirPath);
                    }
                }
            });
            // Lists the external storage root first, which also sets currentDirPath to empty.
            browseDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        /**
         * Lists a folder through an ImmediateTask. At the storage root the header shows the root
         * label and the return row is hidden. Anywhere else currentDirPath becomes the folder's
         * parent, so going up from a folder directly under the root lists the root again.
         */
        public void browseDirectory(String path) {
            final String pathStr = path;
            new ImmediateTask(ImportShapeAcvity.this) {

                @Override
                public void performTask(Context context) throws Exception {
                    setActionInfo("选择目录");
                    File file = new File(pathStr);
                    // listFiles returns null for an unreadable folder; the loop below then lists
                    // nothing.
                    File[] files = file.listFiles();
                    fileItems = new ArrayList<Map<String, Object>>();
                    Map<String, Object> item = new HashMap<String, Object>();
                    // Only an exact string match with the storage root path counts as the root.
                    // The header and return views are set up before the list is filled.
                    if (pathStr.equals(Environment
                            .getExternalStorageDirectory().getAbsolutePath())) {
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.icon_dir);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        filePathText.setCompoundDrawablePadding(10);
                        filePathText.setCompoundDrawables(drawable, null, null,
                                null);
                        filePathText.setText("根目录列表");
                        returnButton.setText("");
                        returnButton.setVisibility(View.GONE);
                        filePathLine.setVisibility(View.GONE);
                        currentDirPath = "";
                    } else {
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.icon_dir);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        returnButton.setCompoundDrawablePadding(10);
                        returnButton.setCompoundDrawables(drawable, null, null,
                                null);
                        returnButton.setText("返回上一级");
                        currentDirPath = file.getParent();
                        filePathText.setVisibility(View.VISIBLE);
                        returnButton.setVisibility(View.VISIBLE);
                        filePathLine.setVisibility(View.VISIBLE);
                        filePathText.setText(file.getPath());
                    }
                    // Folders are always listed. Files are listed only when their extension,
                    // compared with its dot and ignoring case, is .shp, so "A.SHP" is kept and
                    // "a.dbf" is skipped.
                    for (int i = 0; files != null && i < files.length; i++) {
                        item = new HashMap<String, Object>();
                        File temp = files[i];
                        if (temp.isDirectory()) {
                            item.put("icon", R.drawable.icon_dir);
                            item.put("name", temp.getName());
                            item.put("path", temp.getAbsolutePath());

                            fileItems.add(item);
                        } else {
                            String postFixStr = FileUtils
                                    .getFileExtension(temp.getName());
                            if (postFixStr.toLowerCase().equals(".shp")) {
                                item.put("icon", R.drawable.icon_xml_map);
                                item.put("name", temp.getName());
                                item.put("path", temp.getAbsolutePath());
                                fileItems.add(item);
                            } else {
                                continue;
                            }
                        }
                    }
                    // Sorts folders and files together by name with String.compareTo, which is
                    // case-sensitive, so "B" sorts before "a".
                    Comparator comparator = new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1,
                                           Map<String, Object> o2) {
                            String name1 = ((String) o1.get("name"));
                            String name2 = ((String) o2.get("name"));
                            return name1.compareTo(name2);
                        }

                        @Override
                        public boolean equals(Object obj) {
                            return false;
                        }
                    };
                    Collections.sort(fileItems, comparator);
                    // A new adapter is set on each call, so the list shows only this folder's
                    // entries.
                    fileAdapter = new FileListAdapter(context);
                    fileAdapter.setItems(fileItems);
                    fileListView.setAdapter(fileAdapter);
                }
            };

        }
    }

}
