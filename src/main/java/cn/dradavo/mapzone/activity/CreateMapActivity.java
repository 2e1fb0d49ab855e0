/*
 * Runs a two-stage project creation screen. The first stage collects a name and a coordinate
 * system and shows the data folder taken from settings. The create button validates both, then
 * runs CreateProjectTask, which puts the coordinate system and name on the shared TemplateParser
 * and hands it to DictImporter. A zero result clears the shared state, broadcasts a request to
 * open the new project's .MZMAP file and switches to the second stage: a tool grid plus a layer
 * list. That list refreshes on resume and on the "openData" broadcast. The static coordinateSystem
 * and projectParams outlive one instance until resetProjectState clears them, on success and in
 * onDestroy.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.LayerListAdapter;
import cn.dradavo.mapzone.adapter.ToolBoxAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.wiget.CoordinateSystemDialog;
import cn.dradavo.mapzone.wiget.ToolItem;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.LoadingDialog;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.template.DictImporter;
import app.template.LayerDef;
import app.template.TemplateParser;
import app.geo.projection.SpatialReference;
import app.layer.render.Selectable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 新建工程页面
 */
public class CreateMapActivity extends MzTitleBarActivity {
    /**
     * Created only once createProject passes validation; onPostExecute dismisses it and sets it
     * back to null.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Read from the name field by createProject; onPostExecute reads it again to build the new
     * project's folder path.
     */
    private String mapName;// 地图名称
    /**
     * Both the folder passed to the import and the parent of the new project folder.
     */
    private String mapStoragePath;// 数据存储文件夹路径

    private TextView coordinateValueView;// 坐标系
    /**
     * Static and public, so a choice outlives this instance; in this class only the picker
     * listener in showCoordinateSystem sets it and resetProjectState clears it.
     */
    public static SpatialReference coordinateSystem=null;// 坐标系
    private Button createButton;
    /**
     * Set by showLayerPage and not reset. It makes confirmLeave close without asking, lets
     * onResume refresh the list and tells onDestroy that openDataReceiver was registered.
     */
    private boolean layerPageShown = false;// 是否显示了"新建图层"页面
    /**
     * Null until showLayerPage creates it, so refreshLayerList must not run before then.
     */
    private LayerListAdapter layerAdapter;

    private static TemplateParser projectParams;// 创建工程用的参数、所新建的所有图层的类

    /**
     * Registered for "openData" in showLayerPage and unregistered in onDestroy; each broadcast
     * reloads the layer list from the application's map.
     */
    public BroadcastReceiver openDataReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "已打开新建的数据", Toast.LENGTH_SHORT).show();
            refreshLayerList();
        }
    };

    /**
     * Once the layer page is shown, it closes at once. With no coordinate system, an empty name
     * and no parameters created, nothing would be lost, so it also closes. Otherwise it asks
     * first: every button dismisses the dialog, the cancel button keeps the screen and any other
     * button closes it.
     */
    private void confirmLeave() {
        String name = ((TextView) findViewById(R.id.createmap_mapname_value)).getText().toString();
        if (this.layerPageShown) {// 新建图层页面点击"返回"，直接关闭
            this.finish();
        } else if (coordinateSystem == null && TextUtils.isEmpty(name) && projectParams == null) {
            this.finish();
        } else {
            DialogUtils.getInstance().showMessageDialogOptional(this.context, MapSourceConfig.appName,
                    "工程还没创建，确认要取消吗？", false, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View v, final Dialog dialog) {
                            dialog.dismiss();
                            if (v.getId() == R.id.dialog_cancel) {
                                return;
                            }
                            CreateMapActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Passes the spatial reference code of the application's current map view and the stored
     * "ZDBPATH" setting to CreateLayerActivity; without a spatial reference it only shows a toast.
     */
    private void openCreateLayer() {
        MzLog.logDebug("");
        Intent intent = new Intent(this, CreateLayerActivity.class);
        SpatialReference srs = MapzoneApplication.getInstance().getMapControl().getGeoMap().getViewSpatialRef();
        if (srs == null) {
            Toast.makeText(this, "获取当前工程系统坐标系失败，无法新建图层", Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra("coorsric", srs.getCode());
        intent.putExtra("zdbpath", MapSettings.getInstanceNoContext().getStoredString("ZDBPATH"));
        startActivity(intent);
    }

    /**
     * After this the next getProjectParams call starts a fresh TemplateParser.
     */
    private void resetProjectState() {
        projectParams = null;
        coordinateSystem = null;
    }

    /**
     * Created lazily so that callers never get null; note that calling this makes projectParams
     * non-null, which changes the back-button check in confirmLeave.
     */
    private TemplateParser getProjectParams() {
        if (projectParams == null) {
            projectParams = new TemplateParser();
        }
        return projectParams;
    }

    /**
     * initToolBox dispatches by these label texts, so a label changed here must also change in its
     * switch, or the tile does nothing.
     */
    private ArrayList<ToolItem> buildToolItems() {
        ArrayList<ToolItem> result = new ArrayList<ToolItem>();
        result.add(new ToolItem(R.drawable.ic_increment_normal, "新建图层"));
        result.add(new ToolItem(R.drawable.ic_import_data_normal, "导入Shape"));
        result.add(new ToolItem(R.drawable.ic_dictionary_manager_normal, "字典管理"));
        return result;
    }

    /**
     * A null layer list is replaced by an empty one so the adapter always receives a list.
     */
    private void refreshLayerList() {
        MapzoneApplication application = MapzoneApplication.getInstance();
        List<Selectable> layers = application.getGeoMap().getSelectables();// 获取图层列表
        if (layers == null) {
            layers = new ArrayList<Selectable>();
        }
        this.layerAdapter.setItems(layers);
    }

    private void initToolBox() {
        GridView toolBoxFile = (GridView) this.findViewById(R.id.gv_tool_box_project_property_activity);
        ArrayList<ToolItem> toolList = buildToolItems();
        ToolBoxAdapter tooladapter = new ToolBoxAdapter(this, toolList);
        toolBoxFile.setAdapter(tooladapter);
        toolBoxFile.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                String itemText = ((ToolItem) parent.getAdapter().getItem(position)).getName();
                switch (itemText) {
                    case "新建图层":
                        setActionInfo("新建图层");
                        CreateMapActivity.this.openCreateLayer();
                        break;
                    case "导入模板":
                        Intent intent = new Intent(CreateMapActivity.this, MapTemplatesActivity.class);
                        CreateMapActivity.this.startActivity(intent);
                        break;
                    case "导入Shape":
                        intent = new Intent(CreateMapActivity.this.context, ImportShapeAcvity.class);// 导入Shape
                        CreateMapActivity.this.startActivity(intent);
                        break;
                    case "字典管理":
                        startActivity(DictionaryManagerActivity.class);// 字典管理
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Routes the title bar's back action through confirmLeave and makes the title views
     * unclickable.
     */
    private void initViews() {
        MzLog.logDebug("");
        coordinateValueView = (TextView) findViewById(R.id.createmap_coordinatesystem_value);
        createButton = (Button) findViewById(R.id.btn_create_project_create_map_activity);
        this.mapStoragePath = MapSettings.getInstance(this).getDataFolderPath();
        ((TextView) findViewById(R.id.createmap_mapstorage_value)).setText(this.mapStoragePath);
        createButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("创建工程");
                CreateMapActivity.this.createProject();
            }
        }); // 创建工程按钮
        this.findViewById(R.id.btn_title_base_activity).setClickable(false);
        this.findViewById(R.id.tv_title_base_activity).setClickable(false);
        setBackClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                CreateMapActivity.this.confirmLeave();
            }
        });
    }

    /**
     * Sets the flag before registering openDataReceiver, so onDestroy's unregister matches this
     * registration. Then it hides the start page, shows the layer page, builds the tool grid and
     * attaches a new layer adapter.
     */
    private void showLayerPage() {
        MzLog.logDebug("");
        this.layerPageShown = true;

        IntentFilter filter = new IntentFilter("openData");
        this.registerReceiver(this.openDataReceiver, filter);// 注册导入后打开数据
        this.findViewById(R.id.ll_create_map_start_pager).setVisibility(View.GONE);// 开始页面隐藏
        this.findViewById(R.id.ll_create_layer_create_map).setVisibility(View.VISIBLE);// 新建图层页面 显示

        this.initToolBox();

        ListView layerListView = (ListView) findViewById(R.id.ditushuxing_layer_drag_listview);
        this.layerAdapter = new LayerListAdapter(this);
        layerListView.setAdapter(this.layerAdapter);
    }

    /**
     * Calling getProjectParams here creates the parser if needed; a null or empty layer list gives
     * a count of 0, so no layer is changed.
     */
    private void applyCoordinateSystem() {
        List<LayerDef> targetLayers = this.getProjectParams().getLayers();
        int layerCount = targetLayers == null ? 0 : targetLayers.size();
        if (layerCount > 0) {
            for (int i = 0; i < layerCount; i++) {
                targetLayers.get(i).setLayerKind(coordinateSystem);
            }
        }
    }

    @Override
    protected boolean keycodeBack() {
        this.confirmLeave();
        return false;
    }

    /**
     * Checks in order: an empty name stops with "工程名不能为空" before the coordinate check, then a
     * missing coordinate system shows "请选择一个坐标系统". Only with both does it show a loading dialog
     * that ignores outside touches and start the task.
     */
    public void createProject() {
        MzLog.logDebug("");
        mapName = ((TextView) this.findViewById(R.id.createmap_mapname_value)).getText().toString();
        if (TextUtils.isEmpty(mapName)) {
            DialogUtils.getInstance().showSingleButtonDialog(this,
                    this.getResources().getString(R.string.app_name), "工程名不能为空");
        } else if (coordinateSystem == null) {
            DialogUtils.getInstance().showSingleButtonDialog(this,
                    this.getResources().getString(R.string.app_name), "请选择一个坐标系统");
        } else {
            this.progressDialog = new LoadingDialog(this);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
            new CreateProjectTask(this.mapName, this.mapStoragePath).execute();
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        this.setContentView(R.layout.activity_createmap_main);
        setActionInfo("创建工程");
        this.setTitle("创建工程");

        this.initViews();
    }

    /**
     * Unregisters only when showLayerPage registered the receiver.
     */
    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        this.resetProjectState();
        if (this.layerPageShown) {
            this.unregisterReceiver(this.openDataReceiver);// 注销导入后打开数据
        }
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();// 在新建完图层，从CreateLayerActivity返回时，刷新地图的图层列表
        if (this.layerPageShown) {
            refreshLayerList();
        }
    }

    /**
     * The listener both updates the label and stores the choice in the static field that
     * createProject checks.
     */
    public void showCoordinateSystem(View view) {
        CoordinateSystemDialog dialog = new CoordinateSystemDialog(this);
        dialog.showDialog();

        dialog.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {
            @Override
            public void onSelected(SpatialReference coordinateSystemStandard) {
                coordinateValueView.setText(coordinateSystemStandard.getName());
                coordinateSystem = coordinateSystemStandard;
            }
        });
    }

    /**
     * Returns the absolute path of the first regular file in listFiles order whose name ends in
     * ".MZMAP" in any case, e.g. "demo.mzmap". Returns "" if the path is not a directory or no
     * such file exists.
     */
    private String findMapFile(String folderPath) {
        MzLog.logDebug("");
        File folder = new File(folderPath);
        if (folder.isDirectory()) {
            File[] items = folder.listFiles();
            for (File f : items) {
                if (f.isFile()) {
                    if (f.getName().toUpperCase().endsWith(".MZMAP")) {
                        return f.getAbsolutePath();
                    }
                }
            }
        }
        return "";
    }

    private class CreateProjectTask extends AsyncTask<Void, Void, Integer> {
        private String projectName;
        private String storagePath;

        public CreateProjectTask(String projectName, String projectDatapath) {
            this.projectName = projectName;
            this.storagePath = projectDatapath;
        }

        /**
         * The coordinate system and name are set on the parser before DictImporter reads it; the
         * returned code is 0 on success.
         */
        @Override
        protected Integer doInBackground(Void... param) {
            CreateMapActivity.this.applyCoordinateSystem();// 应用坐标系统
            CreateMapActivity.this.getProjectParams().setTemplateName(this.projectName);// 设置工程名
            CreateMapActivity.this.getProjectParams().setCoordKind(coordinateSystem);// 设置坐标系
            return DictImporter.importDictionary(context, CreateMapActivity.this.getProjectParams(), this.storagePath);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            String feedback = "";
            if (result == 0) {// 创建成功后，自动打开工程并显示新建图层页面
                String newProjectName = CreateMapActivity.this.mapName;
                // E.g. folder "/data/maps" and name "survey" give "/data/maps/survey", the folder
                // searched for the map file.
                String newProjectPath = CreateMapActivity.this.mapStoragePath + File.separator + newProjectName;
                MzLog.logDebug("创建成功,打开数据");
                DialogUtils.getInstance().showShortToast(CreateMapActivity.this, "创建成功");

                CreateMapActivity.this.resetProjectState();
                String mzmapFilePath = findMapFile(newProjectPath);// 查找地图文件"MZMAP"
                ProjectSwitcher.sendOpenBroadcast(CreateMapActivity.this, mzmapFilePath, true);// 打开数据
                CreateMapActivity.this.showLayerPage();//显示“新建图层”页面
            } else {// 显示创建失败
                feedback = "创建工程失败：";
                switch (result) {
                    case -4:
                        feedback += "创建默认地图文档失败";
                        break;
                    case -3:
                        feedback += "创建数据库文件失败";
                        break;
                    case -2:
                        feedback += "工程名已存在，请修改工程名";
                        break;
                    case -1:
                        feedback += "创建工程文件目录失败";
                        break;
                    default:
                        break;
                }
                MzLog.logDebug(feedback);
                DialogUtils.getInstance().showSingleButtonDialog(CreateMapActivity.this,
                        CreateMapActivity.this.getResources().getString(R.string.app_name), feedback);
            }
        }
    }
}
