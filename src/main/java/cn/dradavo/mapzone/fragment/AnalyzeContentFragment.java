/*
 * Runs an overlay analysis screen: the user picks a polygon target table, analysis conditions and
 * value fields, then intersects the first selected map feature with that table and writes the
 * pieces into an ANALYSIS_ table. createView first calls loadData, which fills the table lists and
 * applies a template bean, and then initViews, which binds clicks and ends in refreshViews.
 * applyBean sets the shared state (analyzeBean, selectedConditions, selectedFields, isShowTotal,
 * targetTable); refreshViews, the statistics task and buildFilterString all read it. A successful
 * run saves the filter string to TemplateHistory and opens AnalyzeFullScreenActivity with it.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AnalyzeFullScreenActivity;
import cn.dradavo.mapzone.adapter.AnalyzeFilterAdapter;
import cn.dradavo.mapzone.adapter.FilterFieldAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.TemplateHistory;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.qiniu.util.StringUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.ProjectProperties;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.MenuItemClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.gis.layer.DataSource;
import app.layer.render.FeatureLayer;
import app.map.geo.render.GeoMapView;
import app.map.geometry.SpatialOperations;
import app.layer.render.HitResult;
import app.mapzone.document.MapDocumentManager;
import app.session.SessionCache;
import app.sketch.edit.SketchGeometryUtils;
import app.template.DictImporter;
import app.template.LayerDef;
import app.edit.command.EditCommandHandler;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subviews such as AnalyzeFilterFragment and AnalyzeHistoryFragment replace this fragment inside
 * analyze_fragment_content_fl, so it is rebuilt and reloads its state each time it is shown again.
 */
public class AnalyzeContentFragment extends BaseFragment {

    private Activity activity;
    private View rootView;
    private TextView tableNameTv;
    private TextView filterTv;
    private RecyclerView filterRv;
    private TextView fieldsTv;
    private RecyclerView contentRv;
    private TextView filterCountTv;
    private TextView contentCountTv;
    private ImageView showTotalIv;
    /**
     * Both adapters are created once in refreshViews and then only refreshed with setData or
     * setAnalyzeData.
     */
    private AnalyzeFilterAdapter filterAdapter;
    private FilterFieldAdapter contentAdapter;
    /**
     * Set only when the statistics button is pressed, to "ANALYSIS_" plus targetTable;
     * buildFilterString reads it afterwards.
     */
    private String tempTableName;
    //所有的表数据
    private ArrayList<TableDefinition> allTables = new ArrayList<>();
    //当前模板可以使用的表数据
    private ArrayList<TableDefinition> filteredTables = new ArrayList<>();
    /**
     * Holds the object returned by clone() in applyBean, not the bean passed in; the statistics
     * check reads its condition and field lists.
     */
    private TemplateAnalyzeBean analyzeBean;
    /**
     * These two lists keep the same instances for the fragment's whole life because the adapters
     * are given them; applyBean clears and refills them instead of replacing them.
     */
    private List<String> selectedConditions = new ArrayList<>();
    private List<String> selectedFields = new ArrayList<>();
    /**
     * Holds "是" or "否"; the click handler and newDefaultBean write only these two values.
     */
    private String isShowTotal = "否";
    private String targetTable = "";      //当前使用的目标表

    /**
     * One listener serves every id bound in initViews; it tells the views apart by id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.analyze_table_name_ll) {
                showTablePopup(v);
            } else if (id == R.id.analyze_content_sfilter_select) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The second argument is 1 for the conditions button and 2 for the fields button;
                // both share analyzeBean with the new fragment.
                AnalyzeFilterFragment filterFragment = new AnalyzeFilterFragment(activity, 1, analyzeBean);
                fragmentTransaction.replace(R.id.analyze_fragment_content_fl, filterFragment);
                fragmentTransaction.commit();
            } else if (id == R.id.analyze_content_sfields) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                AnalyzeFilterFragment filterFragment = new AnalyzeFilterFragment(activity, 2, analyzeBean);
                fragmentTransaction.replace(R.id.analyze_fragment_content_fl, filterFragment);
                fragmentTransaction.commit();
            } else if (id == R.id.analyze_fragment_history_tv) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                AnalyzeHistoryFragment analyzeHistoryFragment = new AnalyzeHistoryFragment(activity);
                fragmentTransaction.replace(R.id.analyze_fragment_content_fl, analyzeHistoryFragment);
                fragmentTransaction.commit();
            } else if (id == R.id.analyze_fragment_statistical_tv) {
                // The check reads analyzeBean, while the field scaling below reads selectedFields;
                // applyBean fills both from the same bean.
                if (analyzeBean.getAnalyzeConditions() == null || analyzeBean.getAnalyzeConditions().size() == 0
                        || analyzeBean.getAnalyzeFields() == null || analyzeBean.getAnalyzeFields().size() == 0) {
                    //提示
                    DialogUtils.getInstance().showMessageDialog(activity, "分析条件或分析值必须选择");
                    return;
                }

                final GeoMapView geoMapView = MapzoneApplication.getInstance().getGeoMap();
                // Only the first hit result is used later as the overlay shape; any other selected
                // features are ignored.
                final List<HitResult> items = geoMapView.findHitResults(0);
                if (items.size() == 0) {
                    DialogUtils.getInstance().showMessageDialog(activity, "没有选择分析要素");
                    return;
                }

                // The same name is used on every run for a given target, so the table is reused
                // and its old rows are deleted first.
                tempTableName = "ANALYSIS_" + targetTable;
                // doingOperate runs the work and returns an error code; resultOperate turns that
                // code into a message or, on 0, into the result screen.
                OperationTask operationTask = new OperationTask(activity, "数据叠加分析中...", new OperationCallback() {
                    @Override
                    public Object doingOperate() throws Exception {
                        if (items.size() <= 0) {
                            return -1;
                        }
                        // The boolean from prepareAnalysisTable is not checked; success is judged
                        // by whether DataManager can then find the layer, which gives -2 if it
                        // cannot.
                        prepareAnalysisTable(tempTableName);
                        TableDefinition theTableDefinition = DataManager.getInstance().getLayerByName(tempTableName);
                        if (theTableDefinition == null) {
                            return -2;
                        }
                        EditCommandHandler editCommandHandler = new EditCommandHandler(MapzoneApplication.getInstance().getMapControl());
                        //删除原来的数据,全部删除
                        DataRowSet qft = DataManager.getInstance().getLayerByName(tempTableName).queryWhere("", "");
                        // Deletion goes through EditCommandHandler and is closed with the
                        // CommandFinish command; it is skipped when the query returns no rows.
                        if (qft.getRowCount() > 0) {
                            editCommandHandler.beginDelete(qft.getRows());
                            editCommandHandler.onCommand("CommandFinish");
                        }

                        final SpatialGeometry drawFeture = (SpatialGeometry) items.get(0).getDataRow().getValueObject();

                        FeatureLayer targetMapLayer = geoMapView.findFeatureLayer(targetTable);
                        GeometryType geometryType = targetMapLayer.getGeometryType();
                        // This type check runs after the analysis table has been prepared and
                        // cleared, so a point or line target still leaves an empty ANALYSIS_ table
                        // behind.
                        if (geometryType == GeometryType.GeometryTypeMultiPoint ||
                                geometryType == GeometryType.GeometryTypeMultiPolyline ||
                                geometryType == GeometryType.GeometryTypePoint ||
                                geometryType == GeometryType.GeometryTypePolyline) {
                            return -3;
                        }

                        //map zoneArea里面展示的面积是统一为（3度带）区域面积展示
                        ArrayList<String> systemFieldNames = getSystemFieldNames();

                        // Each target feature covered by the drawn shape is intersected with it,
                        // and every intersection part becomes its own output row.
                        List<DataRow> spatialFilterFeatures = SketchGeometryUtils.queryCoveredFeatures(targetMapLayer, drawFeture);
                        for (int k = 0, size = spatialFilterFeatures.size(); k < size; k++) {
                            DataRow targetRows = spatialFilterFeatures.get(k);
                            SpatialGeometry targetGeo = (SpatialGeometry) targetRows.getValueObject();
                            // The target's full area is the denominator when a selected field is
                            // split in proportion to the part's area.
                            double targetRawArea = getZone3Area(targetGeo);
                            List<SpatialGeometry> resultGeometry2s = SpatialOperations.intersection(drawFeture, targetGeo);

                            for (int i = 0, size1 = resultGeometry2s.size(); i < size1; i++) {
                                DataRow analyzeLayerRow = new DataRow(tempTableName);
                                // Parts that are neither polygons nor multipolygons get 0 from
                                // getZone3Area, so their selected fields keep the source value
                                // unscaled.
                                double currentArea = getZone3Area(resultGeometry2s.get(i));

                                JSONObject analyzeJsonData = targetRows.getValues();
                                for (Iterator<String> it = analyzeJsonData.keys(); it.hasNext(); ) {
                                    String key = it.next();
                                    //不计算系统字段
                                    if (systemFieldNames.contains(key.toLowerCase())) {
                                        continue;
                                    }
                                    try {
                                        //不包含就直接添加
                                        if (!selectedFields.contains(key.toLowerCase())) {
                                            // Keys are written in upper case to match the column
                                            // names that setTargetName gives the analysis table.
                                            analyzeLayerRow.setValue(key.toUpperCase(), String.valueOf(analyzeJsonData.getString(key)));
                                        } else {
                                            String tempValue = analyzeJsonData.getString(key);
                                            if (currentArea > 0) {
                                                try {
                                                    // Example: a value of 100 on a feature of 2000 whose
                                                    // part is 500 gives 100 * 500 / 2000 = 25. If the
                                                    // value is not numeric, getDouble throws and the
                                                    // original string is kept.
                                                    tempValue = FileUtils.formatNumber(analyzeJsonData.getDouble(key) * currentArea / targetRawArea, 6, true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            analyzeLayerRow.setValue(key.toUpperCase(), tempValue);
                                        }
                                    } catch (JSONException e) {
                                        // 读取字段值失败时停止复制其余字段
                                        e.printStackTrace();
                                        // The row is still given mian_ji and saved even when
                                        // copying stops early.
                                        break;
                                    }
                                }
                                // The part's area is multiplied by 0.0015 and passed to
                                // FileUtils.formatNumber with 6 and true before it is stored as
                                // text.
                                analyzeLayerRow.setValue("mian_ji", FileUtils.formatNumber(currentArea * 0.0015, 6, true) + "");
                                analyzeLayerRow.save();
                            }
                        }
                        return 0;
                    }

                    @Override
                    public boolean resultOperate(Context context, Object operateErrMess) throws Exception {
                        int errCode = (int) operateErrMess;
                        switch (errCode) {
                            case -1:
                                DialogUtils.getInstance().showMessageDialog(activity, "请先选择一个叠加的图像");
                                break;
                            case -2:
                                DialogUtils.getInstance().showMessageDialog(activity, "分析临时表创建失败！");
                                break;
                            case -3:
                                DialogUtils.getInstance().showMessageDialog(activity, "现在只支持使用面图形分析");
                                break;
                            case 0:
                                // The filter string is built only on success, after tempTableName
                                // is set, so its last section names the table just filled.
                                String filterString = buildFilterString();
                                //保存
                                TemplateHistory.getInstance().saveTemplate(filterString);
                                //启动界面
                                Intent intent = new Intent(activity, AnalyzeFullScreenActivity.class);
                                intent.putExtra("ANALYZE_FILTER", filterString);
                                startActivity(intent);
                                break;
                        }
                        return false;
                    }

                    @Override
                    public void resultCancel(Context context) throws Exception {

                    }
                });
                operationTask.execute();
            } else if (id == R.id.ll_analyze_result_is_show_sum || id == R.id.query_setting_qform_lv_item_tv || id == R.id.query_setting_qform_lv_item_iv_ll ||
                    id == R.id.query_setting_qform_lv_item_iv) {
                // The tag is a Boolean that refreshViews sets; initViews calls refreshViews before
                // any click can arrive, so the tag is never read unset here.
                boolean newTag = !(boolean) showTotalIv.getTag();
                updateShowTotalIcon(newTag);
                isShowTotal = newTag ? "是" : "否";
                analyzeBean.setIsShowTotal(isShowTotal);
                showTotalIv.setTag(newTag);
            }
        }
    };

    /**
     * Format is target*conditions;fields;showTotal;analysisTable, with items joined by commas.
     * Example: target T, conditions [a, b], fields [c], "是" and ANALYSIS_T give
     * "T*a,b;c;是;ANALYSIS_T". Empty lists leave an empty section, as in "T*;;否;ANALYSIS_T".
     */
    private String buildFilterString() {
        StringBuilder result = new StringBuilder();
        result.append(targetTable + "*");

        //查询条件
        String conditionsStr = "";
        for (int i = 0; i < selectedConditions.size(); i++) {
            String item = selectedConditions.get(i);
            // The first item starts the string with no leading comma; each later item is added
            // after a comma.
            if (TextUtils.isEmpty(conditionsStr)) {
                conditionsStr = item;
                continue;
            }
            conditionsStr += "," + item;
        }
        result.append(conditionsStr + ";");

        //分析数据
        String fieldsStr = "";
        for (int i = 0; i < selectedFields.size(); i++) {
            String item = selectedFields.get(i);
            if (TextUtils.isEmpty(fieldsStr)) {
                fieldsStr = item;
                continue;
            }
            fieldsStr += "," + item;
        }
        result.append(fieldsStr + ";");

        //展示汇总, 分析表
        result.append(isShowTotal + ";" + tempTableName);

        return result.toString();
    }

    /**
     * Order of choice: the bean given to the constructor, then the last entry of the reloaded
     * history, then a new default bean for the first usable table.
     */
    private TemplateAnalyzeBean resolveTemplateBean() {
        if (analyzeBean != null) {
            return analyzeBean;
        }
        List<TemplateAnalyzeBean> beans = TemplateHistory.getInstance().reloadHistory();
        if (beans.size() > 0) {
            return beans.get(beans.size() - 1);
        }
        return newDefaultBean(resolveTableName());
    }

    /**
     * Prefers the first table allowed by the template and falls back to the first polygon table;
     * returns "" when no polygon layer is loaded.
     */
    private String resolveTableName() {
        if (filteredTables != null && filteredTables.size() > 0) {
            return filteredTables.get(0).getName();
        }
        if (allTables != null && allTables.size() > 0) {
            return allTables.get(0).getName();
        }
        return "";
    }

    /**
     * Builds a new list on each call; the names are lower case, and callers lower the names they
     * compare against them.
     */
    private ArrayList<String> getSystemFieldNames() {
        ArrayList<String> systemFieldNames = new ArrayList<>();
        systemFieldNames.add("pk_uid");
        systemFieldNames.add("mzlength");
        systemFieldNames.add("mzarea");
        systemFieldNames.add("geometry");
        systemFieldNames.add("mzguid");
        systemFieldNames.add("extblob");
        systemFieldNames.add("objectid");
        systemFieldNames.add("shape_lenght");
        systemFieldNames.add("shape_area");
        return systemFieldNames;
    }

    /**
     * Each RecyclerView gets its own manager because a LayoutManager can be attached to only one
     * RecyclerView.
     */
    private FlexboxLayoutManager createFlexLayoutManager() {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        flexboxLayoutManager.setFlexDirection(0);
        flexboxLayoutManager.setFlexWrap(1);
        flexboxLayoutManager.setAlignItems(4);
        return flexboxLayoutManager;
    }

    /**
     * Returns the target table's fields minus the system ones, or an empty list when DataManager
     * has no such layer.
     */
    private ArrayList<FieldDefinition> getTableFieldList() {
        ArrayList<String> systemFieldNames = getSystemFieldNames();
        //排除一些系统字段
        ArrayList<FieldDefinition> tableFieldDefs = new ArrayList<>();
        // The field definitions fetched here are owned by DataManager. createAnalysisTable renames
        // them only while the analysis layer is created and then puts the old names back.
        TableDefinition tableDefinition = DataManager.getInstance().findLayer(targetTable);
        if (tableDefinition != null) {
            ArrayList<FieldDefinition> currFields = tableDefinition.getFields();
            for (int i = 0, size = currFields.size(); i < size; i++) {
                FieldDefinition field = currFields.get(i);
                String fieldName = field.fieldName;
                if (!systemFieldNames.contains(fieldName.toLowerCase())) {
                    tableFieldDefs.add(field);
                }
            }
        }
        return tableFieldDefs;
    }

    public AnalyzeContentFragment(Activity activity, TemplateAnalyzeBean analyzeBean) {
        super();
        this.activity = activity;
        this.analyzeBean = analyzeBean;
    }

    /**
     * Leaves analyzeBean null, so resolveTemplateBean falls back to the history or a default bean.
     */
    public AnalyzeContentFragment(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Tables must be loaded first because the default bean takes its table name from the lists
     * loadTables fills.
     */
    private void loadData() {
        loadTables();
        applyBean(resolveTemplateBean());
    }

    /**
     * Both lists are cleared first so calling this again does not duplicate entries.
     */
    private void loadTables() {
        filteredTables.clear();
        allTables.clear();
        //先获取所有的图层
        ProjectProperties projectProperties = DataManager.getInstance().getTableConfig();
        GeoMapView geoMapView = MapzoneApplication.getInstance().getGeoMap();
        List<FeatureLayer> allLayers = geoMapView.getDataFeatureLayers();
        for (FeatureLayer layerItem : allLayers) {
            TableDefinition tableItem = layerItem.getDataset();
            // Layers whose name contains "ANALYSIS_" are skipped so generated result tables are
            // never offered as targets; only polygon tables are kept.
            if (tableItem != null && !tableItem.getName().contains("ANALYSIS_") && isPolygonTable(tableItem)) {
                allTables.add(tableItem);
            }
        }

        //当前模板可以使用的表
        for (int i = 0; i < allTables.size(); i++) {
            TableDefinition tableItem = allTables.get(i);
            if (projectProperties.containsQueryTableEntry(tableItem)) {
                filteredTables.add(tableItem);
            }
        }
    }

    private void initViews() {
        LinearLayout tableSelectLl = rootView.findViewById(R.id.analyze_table_name_ll);
        tableNameTv = rootView.findViewById(R.id.analyze_table_name_tv);
        filterTv = rootView.findViewById(R.id.analyze_content_sfilter_tv);
        filterRv = rootView.findViewById(R.id.analyze_filter_rv);
        filterRv.setLayoutManager(createFlexLayoutManager());

        // A single decoration instance is shared by both lists; it holds only a fixed spacing.
        SpacingDecoration spacingDecoration = new SpacingDecoration(6);
        filterRv.addItemDecoration(spacingDecoration);
        filterCountTv = rootView.findViewById(R.id.analyze_filter_number);

        fieldsTv = rootView.findViewById(R.id.analyze_content_sfields_tv);
        contentRv = rootView.findViewById(R.id.analyze_content_rv);
        contentRv.setLayoutManager(createFlexLayoutManager());
        contentRv.addItemDecoration(spacingDecoration);
        contentCountTv = rootView.findViewById(R.id.analyze_content_number);
        showTotalIv = rootView.findViewById(R.id.query_setting_qform_lv_item_iv);

        int[] ids = {
                R.id.analyze_table_name_ll,
                R.id.analyze_content_sfilter_select,
                R.id.analyze_content_sfields,
                R.id.analyze_fragment_history_tv,
                R.id.analyze_fragment_statistical_tv,
                R.id.ll_analyze_result_is_show_sum,
                R.id.query_setting_qform_lv_item_tv,
                R.id.query_setting_qform_lv_item_iv_ll,
                R.id.query_setting_qform_lv_item_iv
        };
        // Every id in the array must exist in the inflated layout, since bindClickListeners calls
        // setOnClickListener on each lookup.
        bindClickListeners(clickListener, ids);

        //刷新当前视图值
        refreshViews();
    }

    //更新视图
    public void refreshViews() {
        // Uses the static titleUpdater on AnalyzeFragment, so that updater must be set before this
        // view is refreshed.
        AnalyzeFragment.titleUpdater.onStatusMessage(2, "叠加分析");
        //更新表名称
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(targetTable);
        if (DataManager.getInstance().getLayerByName(targetTable) != null) {
            // If the target table is not found, the label keeps whatever text it had before.
            tableNameTv.setText(tableDefinition.getDisplayName());
        }

        if (filterAdapter == null) {
            filterAdapter = new AnalyzeFilterAdapter(activity, selectedConditions, targetTable, analyzeBean, this);
            filterRv.setAdapter(filterAdapter);
        } else {
            filterAdapter.setAnalyzeData(selectedConditions, targetTable, analyzeBean);
            filterAdapter.notifyDataSetChanged();
        }
        filterTv.setText(StringUtils.join(selectedConditions, "\n"));
        // The counts are shown out of 6 conditions and 3 fields; this method shows the limits but
        // does not enforce them.
        filterCountTv.setText((selectedConditions == null ? 0 : selectedConditions.size()) + "/6");

        if (contentAdapter == null) {
            contentAdapter = new FilterFieldAdapter(activity, selectedFields, targetTable, analyzeBean, this);
            contentRv.setAdapter(contentAdapter);
        } else {
            contentAdapter.setData(selectedFields, targetTable, analyzeBean);
            contentAdapter.notifyDataSetChanged();
        }
        fieldsTv.setText(StringUtils.join(selectedFields, "\n"));
        contentCountTv.setText((selectedFields == null ? 0 : selectedFields.size()) + "/3");

        // The tag becomes true for any non-empty value other than "否", while the icon shows as
        // selected only for exactly "是".
        boolean isShow = false;
        if (!TextUtils.isEmpty(isShowTotal))
            isShow = !"否".equalsIgnoreCase(isShowTotal);
        showTotalIv.setTag(isShow);
        if (!TextUtils.isEmpty(isShowTotal) && isShowTotal.equals("是")) {
            updateShowTotalIcon(true);
        } else {
            updateShowTotalIcon(false);
        }
    }

    /**
     * An existing analysis table is reused as is; a new one is created only when the current
     * provider lacks it.
     */
    private boolean prepareAnalysisTable(String tempTableName) {
        if (isTableInProvider(tempTableName)) {
            return true;
        }
        return createAnalysisTable(tempTableName);
    }

    /**
     * Builds a layer with the target's geometry type, spatial reference and non-system fields,
     * under the analysis table's name, in the database stored under ZDBPATH.
     */
    private boolean createAnalysisTable(String tempTableName) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        FeatureLayer targetMapLayer = mapControl.getGeoMap().findFeatureLayer(targetTable);
        GeometryType geometryType = targetMapLayer.getGeometryType();
        SpatialReference sourceSpatialRef = targetMapLayer.getSpatialReference();
        ArrayList<FieldDefinition> tableFieldDefs = getTableFieldList();
        LayerDef layerDef = new LayerDef(tempTableName, tempTableName, sourceSpatialRef, geometryType);
        // Old names are saved by position, and the finally block restores them by the same index,
        // so the lists must stay aligned with tableFieldDefs.
        List<String> oldTableNames = new ArrayList<>();
        List<String> oldFieldNames = new ArrayList<>();
        for (FieldDefinition field : tableFieldDefs) {
            oldTableNames.add(field.tableName);
            oldFieldNames.add(field.fieldName);
        }
        // Example: field "name" of table T becomes "NAME" of table ANALYSIS_T while the layer is
        // created, then returns to "name" of T.
        setTargetName(tableFieldDefs, tempTableName);
        layerDef.setFields(tableFieldDefs);
        String filePath = MapSettings.getInstanceNoContext().getStoredString("ZDBPATH");
        try {
            return exportToFile(activity, layerDef, filePath, mapControl);
        } finally {
            // The finally block restores the names even if exportToFile throws, after its return
            // value has been computed.
            for (int i = 0; i < oldTableNames.size(); i++) {
                tableFieldDefs.get(i).tableName = oldTableNames.get(i);
                tableFieldDefs.get(i).fieldName = oldFieldNames.get(i);
            }
        }
    }

    /**
     * A new bean has no conditions or fields and shows the total ("是").
     */
    private TemplateAnalyzeBean newDefaultBean(String tableName) {
        TemplateAnalyzeBean bean = new TemplateAnalyzeBean();
        bean.setTargetTable(tableName);
        bean.setAnalyzeFields(new ArrayList<>());
        bean.setAnalyzeConditions(new ArrayList<>());
        bean.setIsShowTotal("是");
        return bean;
    }

    private boolean isTableInProvider(String tempTableName) {
        SQLiteDataProvider sqLiteDataProvider = DataManager.getInstance().getCurrentProvider();
        return sqLiteDataProvider.hasTable(tempTableName);
    }

    /**
     * Uses the saved history bean for the table if one exists, otherwise a default bean, then
     * redraws every view from the new state.
     */
    private void switchTable(String targetTable) {
        TemplateAnalyzeBean loadedBean = TemplateHistory.getInstance().findByTable(targetTable);
        applyBean(loadedBean == null ? newDefaultBean(targetTable) : loadedBean);
        refreshViews();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.liebiao_analyze_content_fg, container, false);
        loadData();
        initViews();
        return rootView;
    }

    /**
     * Clears and refills the shared lists in place so the adapters that already hold them see the
     * new content.
     */
    private void applyBean(TemplateAnalyzeBean loadedBean) {
        analyzeBean = (TemplateAnalyzeBean) loadedBean.clone();
        selectedConditions.clear();
        selectedFields.clear();
        targetTable = analyzeBean.getTargetTable();
        selectedConditions.addAll(analyzeBean.getAnalyzeConditions());
        selectedFields.addAll(analyzeBean.getAnalyzeFields());
        isShowTotal = analyzeBean.getIsShowTotal();
    }

    /**
     * A table counts as polygon only when its source type is TablePolygon; loadTables uses this to
     * filter layers.
     */
    public boolean isPolygonTable(TableDefinition tableDefinition) {
        return tableDefinition.source.type == DataRowTypes.TableType.TablePolygon;
    }


    /**
     * Only the icon changes here; callers keep the tag and isShowTotal in step.
     */
    private void updateShowTotalIcon(boolean newTag) {
        int photoID;
        if (newTag) {
            photoID = R.drawable.btn_shortcut_item_selected;
        } else {
            photoID = R.drawable.btn_shortcut_item_normal;
        }
        showTotalIv.setImageResource(photoID);
    }

    /**
     * Menu item ids are the list index plus 1, and the click handler subtracts 1; it picks the
     * same list as this method, filtered if non-empty, so both must see the same lists.
     */
    private void showTablePopup(View view) {
        PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        if (filteredTables.size() > 0) {
            for (int i = 0; i < filteredTables.size(); i++) {
                menu.add(0, i + 1, i, filteredTables.get(i).getDisplayName());
            }
        } else {
            for (int i = 0; i < allTables.size(); i++) {
                menu.add(0, i + 1, i, allTables.get(i).getDisplayName());
            }
        }

        popup.setOnMenuItemClickListener(new MenuItemClickListener(getActivity()) {
            @Override
            public void onMenuItemClickTry(MenuItem item) throws Exception {
                int selectedIndex = item.getItemId();
                String selectedTableName;
                if (filteredTables.size() > 0) {
                    selectedTableName = filteredTables.get(selectedIndex - 1).getName();
                    tableNameTv.setText(filteredTables.get(selectedIndex - 1).getDisplayName());
                } else {
                    selectedTableName = allTables.get(selectedIndex - 1).getName();
                    tableNameTv.setText(allTables.get(selectedIndex - 1).getDisplayName());
                }

                // Choosing the current table again, ignoring case, does nothing, so the user's
                // unsaved choices are kept.
                if (!TextUtils.isEmpty(selectedTableName) && !selectedTableName.equalsIgnoreCase(targetTable)) {
                    switchTable(selectedTableName);
                }
            }
        });

        popup.show();
    }

    /**
     * Adds the same spacing, in pixels, on all four sides of every item, so two neighbouring items
     * end up twice that far apart.
     */
    class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing; // 设置间距

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
        }
    }

    /**
     * Needs rootView to be inflated first and each id to be present, or findViewById returns null.
     */
    public void bindClickListeners(View.OnClickListener listener, int[] ids) {
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * Returns false without touching anything when the path is empty or the file is missing. The
     * DataSource comes from SessionCache keyed by that path, and the map settings are applied only
     * when createLayer returns a layer.
     */
    public static boolean exportToFile(Context context, LayerDef layerDef, String ZDBPath, MapControl mapView) {
        if (TextUtils.isEmpty(ZDBPath) || !new File(ZDBPath).exists()) {
            return false;
        }
        DataSource dataSource = (DataSource) SessionCache.getInstance().getObject(ZDBPath);
        //创建图层服务
        boolean result = DictImporter.createLayer(dataSource, layerDef) != null;
        if (result) {
            //设置配置文件
            MapDocumentManager documentManager = MapDocumentManager.getInstance(context);
            documentManager.applyBaseMapSettings(context, ZDBPath, dataSource);
        }
        return result;
    }

    /**
     * Areas are measured with UtmZone.ZoneType3 for both polygon kinds; any other geometry counts
     * as 0.0.
     */
    private double getZone3Area(SpatialGeometry targetGeo) {
        if (targetGeo instanceof PolygonGeometry) {
            return ((PolygonGeometry) targetGeo).getArea(UtmZone.ZoneType3);
        } else if (targetGeo instanceof MultiPolygonGeometry) {
            return ((MultiPolygonGeometry) targetGeo).measureArea(UtmZone.ZoneType3);
        }
        return 0.0;
    }

    /**
     * Changes the field objects in place, so createAnalysisTable records the old names before
     * calling this and puts them back afterwards.
     */
    private void setTargetName(List<FieldDefinition> definitions, String newTableName) {
        for (FieldDefinition field : definitions) {
            field.tableName = newTableName;
            field.fieldName = field.fieldName.toUpperCase();
        }
    }
}
