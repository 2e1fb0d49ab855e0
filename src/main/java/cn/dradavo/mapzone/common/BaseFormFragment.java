/*
 * Shows one row of a layer table in a form view, and lets the user edit it, attach photos and
 * record GPS positions. onCreateTry reads the table name, uppercases it, and also reads the data
 * id and form id. It then looks up the per-table FormHost and calls initFormData, which finds the
 * form page, loads or creates the record, may prepend photo cells and registers a
 * PhotoCaptureHandler. createView inflates the layout and initView binds the MzFormView, with this
 * fragment as its dictionary provider, model and GPS provider, before any tabs are used. Pausing
 * saves modified edits and removes the location listener that submit may have started.
 */
package cn.dradavo.mapzone.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseDetailsActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common.adjunct.AdjunctTag;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.capture.PhotoCaptureHandler;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.view.PhotoWMAlphaPreference;

import com.google.android.material.tabs.TabLayout;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.binding.FormHost;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.excel.listener.DictionaryProvider;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.form.FormHandler;
import com.lorvetec.common.form.GpsCallback;
import com.lorvetec.common.form.Option;
import com.lorvetec.common.formview.view.MzFormView;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctGroup.AdjunctItem;
import com.calvira.dradavo.base.model.AdjunctGroup.ClassifyConfig;
import com.calvira.dradavo.base.model.HandlerRegistry;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.NumberParser;
import com.calvira.dradavo.util.SystemUtil;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.java.com.mz_map_adjunct.WatermarkConfig;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseFormFragment extends BaseFragment implements FormDataCallback, FormHandler, DictionaryProvider {
    /**
     * Layer name taken from the arguments and uppercased in onCreateTry; it is the key for
     * DataManager, FormRegistry, HandlerRegistry and GpsRecorder.
     */
    private String tableName;
    /**
     * Value of the table's uid field for an existing row; when empty, initFormData creates a new
     * record instead of querying.
     */
    private String dataId;

    // 窗体定义
    private String formId;
    /**
     * Form page found by formId in initFormData; it may be null, in which case initView shows a
     * toast and no form is set.
     */
    private FormPage formDefinition;
    /**
     * Record bound to the form; it is set in initFormData and replaced in deliver, and it can be
     * null when loadRecord finds no row.
     */
    private cn.dradavo.mapzone.common.FormModel dataRecord;
    /**
     * Per-table host from FormRegistry, which may be null; it supplies layout, code name, prepared
     * records, cell-click handling and change callbacks.
     */
    private FormHost formHelper;
    private MzFormView formView;

    // 数据绑定
    private PhotoCaptureHandler presenter;
    /**
     * Listener currently registered with the LocationService; non-null only between startLocating
     * and stopLocating.
     */
    private GpsRecorder locationCallback;
    /**
     * Fields to mark as erroneous; they reach the form view only in initView, so they must be set
     * before the view is created.
     */
    private List<String> errorFields;

    // 页签信息
    private int currentTab;
    /**
     * Tab captions (key) and form ids (value) used when the form type is 1; the selected tab's
     * value is passed to loadForm.
     */
    private List<AdjunctTag> tabItems;

    /**
     * Lets onResumeTry skip the refresh on the first resume, because initView has just bound the
     * form.
     */
    private boolean isFirstResume = true;

    /**
     * Taken from formHelper.isSupported in initView; onPauseTry saves only when it is true.
     */
    private boolean editable = true;

    // 页签切换监听器
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            // The same listener serves both tab modes: with more than one section each tab is a
            // section of this form page; otherwise each tab names a separate form.
            List<FormModel> sections = formDefinition.getSections();
            if (sections != null && sections.size() > 1) {
                // 单窗体双页立刻刷新当前页签内容
                selectTab(position);
            } else {
                // 重新加载对应窗体
                String tabCode = tabItems.get(position).value;
                loadForm(tabCode);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    /**
     * 停止定位
     */
    private void stopLocating() {
        // The listener is reset before it is unregistered, and the field is then cleared, so a
        // second call does nothing and startLocating has nothing stale to remove.
        if (locationCallback != null) {
            locationCallback.reset();

            LocationService locationService = getLocationService();
            if (locationService != null) {
                locationService.removeLocationListener(locationCallback);
            }

            locationCallback = null;
        }
    }

    /**
     * 创建照片配置
     *
     * @param tableName 图层名称
     */
    private static AdjunctGroup createFormConfig(String tableName) {
        // Builds the photo group from the layer's own settings; the item list comes from
        // buildPhotoFields and can be null, which makes addPhotoFields add nothing.
        DataManager dataManager = DataManager.getInstance();
        TableDefinition table = dataManager.findLayer(tableName);
        LayerConfig layerConfig = table.getTableInfo();

        List<AdjunctItem> classifyList = buildPhotoFields(table);
        ClassifyConfig photoWm = buildPhotoConfig(table);

        boolean useDbPhoto = layerConfig.isUseDbPhoto();
        return new AdjunctGroup("", "", classifyList, photoWm, useDbPhoto);
    }

    /**
     * 查找字段元数据
     *
     * @param fieldName 字段名称
     */
    private FieldDefinition findFieldMeta(String fieldName) {
        DataManager dataManager = DataManager.getInstance();
        TableDefinition table = dataManager.findLayer(tableName);
        // Returns null when the table is not known to DataManager; findDictionary passes that null
        // on to RuleCache.
        return table != null ? table.getField(fieldName) : null;
    }

    /**
     * 加载窗体
     *
     * @param formId 窗体标识
     */
    private void loadForm(String formId) {
        // Only the first section of the other form is shown; formDefinition and currentTab keep
        // describing the original form page.
        if (formDefinition == null || formView == null) {
            return;
        }

        FormConfigManager factory = FormConfigManager.getInstance();
        FormPage copy = factory.findForm(formId);
        formView.setForm(copy.getSection(0));

        // After setForm, the host gets onRecordChanged so it can rebind its handling to the new
        // cells with the current data bean.
        if (formHelper != null) {
            // 需要重新赋值组件定义到formView
            formHelper.onRecordChanged(formView, formView.getDataBean());
        }
    }

    /**
     * 加载窗体视图
     *
     * @param view 视图
     */
    private void initView(View view) {
        // 加载页签
        setupTabs(view);

        formView = view.findViewById(R.id.fv_form_view_base_form_fragment);
        formView.setDictionaryProvider(this);
        formView.setModel(this);
        formView.setGpsProvider(this);
        formView.setFormListen(formHelper);

        if (formDefinition != null) {
            // The read-only flag comes from the lock state of the hosting CommonFormActivity and
            // is set on the definition before the section is handed to the view.
            CommonFormActivity activity = (CommonFormActivity)getActivity();
            formDefinition.setReadOnly(activity.isLocked());

            // 选中当前页签
            FormModel catalog = formDefinition.getSection(currentTab);
            formView.setForm(catalog);

            if (formHelper != null) {
                // 需要重新赋值组件定义到formView
                formHelper.onRecordChanged(formView, formView.getDataBean());
            }
        } else {
            Toast.makeText(getContext(), "获取表单失败！", Toast.LENGTH_LONG).show();
        }

        // 异常字段
        formView.setErrorFields(errorFields);

        // 窗体初始化完成后触发
        FragmentActivity activity = getActivity();
        // The activity is told about the inflated form only after the section has been set, so it
        // sees the bound cells.
        if (activity instanceof CommonFormActivity) {
            ((CommonFormActivity)activity).onFormInflated(this, formView);
        }

        // 视图回调
        if (formHelper != null) {
            formHelper.onViewCreated(view);

            // Without a host, editable stays at its default of true.
            editable = formHelper.isSupported(tableName);
        }
    }

    /**
     * 创建记录
     */
    private cn.dradavo.mapzone.common.FormModel createRecord() {
        // A host may hand back a prepared record through getViewState(tableName, ""); only when it
        // returns null is an empty DataRow for the table wrapped instead.
        cn.dradavo.mapzone.common.FormModel record = null;
        if (formHelper != null) {
            record = (cn.dradavo.mapzone.common.FormModel)formHelper.getViewState(tableName, "");
        }

        if (record == null) {
            DataRow entity = new DataRow(tableName);
            record = new cn.dradavo.mapzone.common.FormModel(entity, formHelper);
        }

        // A random UUID is assigned only when the form has list cells and MZGUID is still empty,
        // so a host-supplied record that already has a value keeps it.
        if (formDefinition != null && formDefinition.hasListCells() && TextUtils.isEmpty(record.getValue("MZGUID"))) {
            record.setValue("MZGUID", UUID.randomUUID().toString());
        }

        return record;
    }

    /**
     * 获取照片展示模式
     */
    private int getPhotoMode() {
        // Result 0 means no photos, 1 means browse only and 2 means capture; initFormData treats 1
        // as browse mode and any positive value as "add photo cells".
        DataManager dataManager = DataManager.getInstance();
        TableDefinition table = dataManager.findLayer(tableName);
        if (table == null) {
            return 0;
        }

        LayerConfig layerConfig = table.getTableInfo();
        if (layerConfig == null) {
            return 0;
        }

        // The global DetailSettings flags are consulted only when the layer has no toolbox list.
        // For example, ["其他"] gives 0 even if isShowCamera is set.
        List<String> toolBoxList = layerConfig.getToolboxConfig();
        if (ListUtils.isEmpty(toolBoxList)) {
            if (APPConfiguration.DetailSettings.isShowCamera) {
                return 2;
            } else if (APPConfiguration.DetailSettings.isShowPhotos) {
                return 1;
            } else {
                return 0;
            }
        }

        int photoMode = 0;
        // "拍照" wins over "浏览照片" whatever the order: ["浏览照片","拍照"] first sets 1, then sets 2 and
        // breaks; ["浏览照片"] alone gives 1.
        for (String caption : toolBoxList) {
            if (caption.equals("拍照")) {
                photoMode = 2;
                break;
            }

            if (caption.equals("浏览照片")) {
                photoMode = 1;
            }
        }

        return photoMode;
    }

    /**
     * 获取窗体标识
     */
    private String resolveFormId() {
        // Defaults to the table name, and the host's code name replaces it when non-empty; the
        // result is stored in formId, so later calls return it unchanged.
        if (TextUtils.isEmpty(formId)) {
            formId = tableName;
            if (formHelper != null) {
                String codeName = formHelper.getCodeName(formId);
                if (!TextUtils.isEmpty(codeName)) {
                    formId = codeName;
                }
            }
        }

        return formId;
    }

    /**
     * 获取定位服务
     */
    private LocationService getLocationService() {
        // Needs an attached fragment, because it reads the application through getActivity().
        MapzoneApplication application = (MapzoneApplication)getActivity().getApplication();
        return application.getLocationService();
    }

    /**
     * 初始化窗体
     */
    private void initFormData() {
        // The form definition is fetched before the record because createRecord checks
        // hasListCells, and photo cells are added before the presenter receives the store.
        currentTab = 0;

        FormConfigManager factory = FormConfigManager.getInstance();
        formDefinition = factory.findForm(formId);

        if (TextUtils.isEmpty(dataId)) {
            dataRecord = createRecord();
        } else {
            dataRecord = loadRecord();
        }

        // Photo cells are added only for forms without list cells whose getCurrentRow() is 0, and
        // only when getPhotoMode allows photos.
        if (formDefinition != null && !formDefinition.hasListCells() && formDefinition.getCurrentRow() == 0) {
            int photoMode = getPhotoMode();
            if (photoMode > 0) {
                // An existing store on the form is reused; otherwise one is built from the layer,
                // and the chosen config is attached with setTag.
                AdjunctGroup config = formDefinition.getStore();
                if (config == null) {
                    config = createFormConfig(tableName);
                }

                boolean isBrowseMode = photoMode == 1;
                addPhotoFields(config, formDefinition, isBrowseMode);
                formDefinition.setTag(config);
            }
        }

        // The presenter gets the form's store, which may be null, together with the record, and it
        // is registered in the global HandlerRegistry under the uppercased table name.
        presenter = new PhotoCaptureHandler(formDefinition != null ? formDefinition.getStore() : null, dataRecord);
        presenter.setListener(formHelper);

        HandlerRegistry.getInstance().register(tableName, presenter);
    }

    /**
     * 加载记录
     */
    private cn.dradavo.mapzone.common.FormModel loadRecord() {
        cn.dradavo.mapzone.common.FormModel record = null;

        if (!TextUtils.isEmpty(dataId)) {
            DataManager dataManager = DataManager.getInstance();
            TableDefinition table = dataManager.findLayer(tableName);
            // Selects all columns of the row whose uid field equals dataId, with single quotes
            // doubled. For example, O'Brien becomes 'O''Brien'.
            DataRowSet results = table.queryWhere("*", table.getUidField() + "='" + dataId.replace("'", "''") + "'");

            // Only the first matching row is used; with no match a warning dialog is shown and
            // null is returned to the caller.
            if (results != null && results.getRows().size() > 0) {
                DataRow entry = results.getRow(0);
                record = new cn.dradavo.mapzone.common.FormModel(entry, formHelper);
            }

            if (record == null) {
                // 未找到对应的要素。
                DialogUtils.showSingleButtonDialog(getActivity(), "警告！", "获取记录失败,请检查FL_SYS_TABLEMETADATA中注册的字段，在实体表中是否都存在。");
            }
        }

        return record;
    }

    /**
     * 检查必填项目
     *
     * @param errorList 异常字段
     */
    public boolean checkRequiredFields(List<String> errorList) {
        // Walks every cell of every section and collects two kinds of error, photo cells with too
        // few photos and required cells with empty values, into one message string.
        boolean hasError = false;
        StringBuilder messages = new StringBuilder();

        for (FormModel catalog : formDefinition.getSections()) {
            for (FormCell title : catalog.getFields()) {
                int dataType = title.getType();

                FormModel entity = catalog;
                // Type 18 is the cell type that addPhotoFields gives to the photo cells it
                // creates.
                if (dataType == 18) {
                    AdjunctGroup config = entity.getConfig();
                    if (config != null) {
                        // The photo item is looked up in the section's config by the cell's data
                        // key; checks apply only when getTotal() is above 0.
                        AdjunctItem classify = config.findItem(title.getDataKey());

                        if (classify != null) {
                            int requiredCount = classify.getTotal();

                            if (requiredCount > 0) {
                                // 必填的照片数量
                                List<AdjunctFileInfo> photos = title.getRecords();
                                // For example, a total of 3 with 2 photos appends
                                // "\n【code】需要拍摄3张以上的照片。"; a null photo list counts as zero photos.
                                if (photos == null || photos.size() < requiredCount) {
                                    if (hasError) {
                                        messages.append(",");
                                    }

                                    messages.append("\n【");
                                    messages.append(classify.getCode());
                                    messages.append("】需要拍摄" + requiredCount + "张以上的照片。");
                                    hasError = true;
                                }
                            }
                        }
                    }
                }

                // Required values are read from dataRecord by the cell's data key, so this check
                // needs a non-null record.
                if (title.isStateOne()) {
                    // 获取必填项
                    String value = dataRecord.getValue(title.getDataKey());

                    if (TextUtils.isEmpty(value)) {
                        // Each entry after the first is preceded by a comma, giving text like
                        // "\n【A】,\n【B】".
                        if (hasError) {
                            messages.append(",");
                        }

                        messages.append("\n【");
                        messages.append(title.getTitle());
                        messages.append("】");
                        hasError = true;
                    }
                }
            }
        }

        // The messages are added as a single string; with a null list the method still returns the
        // result.
        if (hasError && errorList != null) {
            errorList.add(messages.toString());
        }

        return hasError;
    }

    /**
     * 错误字段
     *
     * @param errorFields 错误字段
     */
    public void setErrorFields(List<String> errorFields) {
        this.errorFields = errorFields;
    }

    /**
     * 视图的布局文件id
     */
    public int getLayoutId() {
        // A non-zero layout id from the host replaces the default layout; that layout must still
        // contain the view ids that initView and setupTabs look up.
        int resId = R.layout.fragment_base_form;
        if (formHelper != null) {
            int repId = formHelper.getVersion();
            if (repId != 0) {
                resId = repId;
            }
        }

        return resId;
    }

    @Override
    public void onPauseTry() throws Exception {
        // Only a modified form is touched: focus is released, then the record is saved only when
        // editable, so a non-editable form's changes are left unsaved.
        if (formView != null && formView.isModified()) {
            formView.releaseFocus();

            if (editable) {
                formView.saveRecord();
            }
        }

        // Location Service
        stopLocating();

        super.onPauseTry();
    }

    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();

        // Every resume after the first refreshes the form view, whatever the value of editable.
        if (!isFirstResume) {
            if (editable) {
                formView.refresh();
            } else {
                formView.refresh();
            }
        }

        isFirstResume = false;
    }

    public void openAttachments() {
        // Both attachment and camera actions need a MZGUID; the dialog says whether the table
        // lacks the field or only this record's value is empty, and an unknown table shows the
        // empty-value message.
        String mzGuid = getMzGuid();
        if (TextUtils.isEmpty(mzGuid)) {
            DataManager dataManager = DataManager.getInstance();
            TableDefinition table = dataManager.getLayerByName(tableName);

            if (table != null && table.getField("MZGUID") == null) {
                DialogUtils.getInstance().showMessageDialog(getActivity(), "当前表没有MZGUID 字段");
            } else {
                DialogUtils.getInstance().showMessageDialog(getActivity(), "当前记录 MZGUID 的值为空");
            }
        } else {
            MapToolHelper.openPhotoGridForTable(getActivity(), tableName, mzGuid);
        }
    }

    public void openDetails() {
        DataManager dataManager = DataManager.getInstance();
        // The layer is looked up with getLayerByName, and its uid field builds the condition
        // passed to runDataCheck.
        TableDefinition table = dataManager.getLayerByName(tableName);
        String uidField = table.getUidField();
        // The uid condition here quotes dataId the same way as loadRecord.
        BaseDetailsActivity.runDataCheck(getActivity(), tableName, uidField + " = '" + dataId.replace("'", "''") + "'", 2);
    }

    public String getMzGuid() {
        // Reads from the bound record, which must not be null.
        return dataRecord.getValue("MZGUID");
    }

    public DataRow getRecordData() {
        return dataRecord.getRecord();
    }

    public boolean hasRecord() {
        // Delegates to the record's canEdit.
        return dataRecord.canEdit();
    }

    public void openCameraRecord() {
        // Performs the same MZGUID checks as openAttachments, then passes the current row to the
        // camera request.
        String mzGuid = getMzGuid();
        if (TextUtils.isEmpty(mzGuid)) {
            DataManager dataManager = DataManager.getInstance();
            TableDefinition table = dataManager.getLayerByName(tableName);

            if (table != null && table.getField("MZGUID") == null) {
                DialogUtils.getInstance().showMessageDialog(getActivity(), "当前表没有MZGUID 字段");
            } else {
                DialogUtils.getInstance().showMessageDialog(getActivity(), "当前记录 MZGUID 的值为空");
            }
        } else {
            DataRow info = getRecordData();
            MapToolHelper.startCameraPhotoWithRequest(getActivity(), mzGuid, tableName, info);
        }
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        // Order matters: the name is uppercased before the registry lookup, and formId is resolved
        // before initFormData uses it; the arguments set by newInstance must be present.
        super.onCreateTry(savedInstanceState);

        Bundle bundle = getArguments();

        // 图层名称转大写，保持一致
        tableName = bundle.getString("tableName");
        if (!TextUtils.isEmpty(tableName)) {
            tableName = tableName.toUpperCase();
        }

        // Form helper
        FormRegistry registry = FormRegistry.getInstance();
        formHelper = registry.getHost(tableName);

        // 要素编码
        dataId = bundle.getString("dataId");

        // 窗体id
        formId = bundle.getString("formId", "");

        if (TextUtils.isEmpty(formId)) {
            // Falls back to the table name, or to the host's code name for it.
            formId = resolveFormId();
        }

        // 初始化窗体
        initFormData();
    }

    public static BaseFormFragment newInstance(String tableName, String dataId, String formId) {
        // Packs the three values into arguments so that onCreateTry can read them when the
        // fragment is created.
        BaseFormFragment fragment = new BaseFormFragment();
        Bundle bundle = new Bundle();

        bundle.putString("tableName", tableName);
        bundle.putString("dataId", dataId);
        bundle.putString("formId", formId);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the host's layout when it provides one, then binds the view before returning it.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);

        return view;
    }

    /**
     * 设置页签
     *
     * @param view 视图组件
     */
    private void setupTabs(View view) {
        // There are two tab modes. A type-1 form with tab items gets one tab per item, and a form
        // for which isModeTwo is true gets one tab per section alias. Otherwise the tab views are
        // left as the layout defines them.
        if (formDefinition == null) {
            return;
        }

        if (formDefinition.getType() == 1 && tabItems != null && tabItems.size() > 0) {
            View split = view.findViewById(R.id.v_split_line_common_form_activity);
            split.setVisibility(View.VISIBLE);

            TabLayout tabLayout = view.findViewById(R.id.tl_tab_layout_dc_form_activity);
            tabLayout.setVisibility(View.VISIBLE);
            for (AdjunctTag item : tabItems) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(item.key);
                tabLayout.addTab(tab);
            }
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
        } else if (formDefinition.isModeTwo()) {
            // 双表单页面
            View split = view.findViewById(R.id.v_split_line_common_form_activity);
            split.setVisibility(View.VISIBLE);

            TabLayout tabLayout = view.findViewById(R.id.tl_tab_layout_dc_form_activity);
            tabLayout.setVisibility(View.VISIBLE);

            List<FormModel> sections = formDefinition.getSections();
            for (FormModel section :sections) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(section.getAlias());
                tabLayout.addTab(tab);
            }
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
        }
    }

    /**
     * 构建照片水印配置
     *
     * @param table 表格定义
     * @return 照片水印配置
     */
    private static ClassifyConfig buildPhotoConfig(TableDefinition table) {
        // A table-level watermark config takes precedence; otherwise the values come from the
        // global map settings, and only the font size is taken from the layer.
        LayerConfig config = table.getTableInfo();
        ClassifyConfig photoWm;
        if (config.getWatermarkConfig() != null) {
            // 新模式,采用表级别照片水印配置
            boolean show = config.isWatermarkEnabled();
            String location = config.getWatermarkPosition();
            // A font size that is missing or cannot be parsed defaults to 14.
            int fontSize = NumberParser.parseIntOrDefault(config.getFontSize(), 14);

            String textColor = buildColorWithAlpha(config.getFontColor(), config.getFontOpacity());
            String boxColor = buildColorWithAlpha(config.getBackgroundColor(), config.getBackgroundOpacity());
            String content = config.getWatermarkField();

            photoWm = new ClassifyConfig(show, location, fontSize, textColor, boxColor, content);
        } else {
            // 兼容老版，采用系统工具箱照片水印配置
            MapSettings settings = MapSettings.getInstanceNoContext();

            boolean show = settings.getBooleanSettingOrDefault(WatermarkConfig.photoWmShow, false);
            String location = MapSettings.getInstanceNoContext().getStringOrDefault(WatermarkConfig.photoWmTextLocation, "9");

            String textColor = settings.getStringOrDefault(WatermarkConfig.photoWmTextColor, "#FF0000");
            int textAlpha = MapSettings.getInstanceNoContext().getIntSetting(WatermarkConfig.photoWmTextAlpha, 0);
            // The stored alpha is converted by PhotoWMAlphaPreference and then passed as a string
            // that buildColorWithAlpha reads as a percentage.
            textAlpha = PhotoWMAlphaPreference.toAlphaValue(textAlpha);

            int fontSize = NumberParser.parseIntOrDefault(config.getFontSize(), 14);
            textColor = buildColorWithAlpha(textColor, Integer.toString(textAlpha));

            boolean longitude = settings.getBooleanSettingOrDefault(WatermarkConfig.photoWmContentXy, false);
            boolean datetime = settings.getBooleanSettingOrDefault(WatermarkConfig.photoWmContentTime, false);

            // The Java literal "\\n" puts a backslash and an n into the template, not a newline
            // character; [#LON#], [#LAT#] and [#TIME#] are left as placeholders.
            String content = "";
            if (longitude) {
                content += "经度:[#LON#]纬度:[#LAT#]";
            }

            if (datetime) {
                content += "\\n拍摄时间:[#TIME#]";
            }

            // The legacy mode passes an empty box color.
            photoWm = new ClassifyConfig(show, location, fontSize, textColor, "", content);
        }

        return photoWm;
    }

    /**
     * 更新单窗体双页的内容
     *
     * @param index 页签序号
     */
    private void selectTab(int index) {
        // The index is stored first so that currentTab always reflects the chosen section, even
        // when no form or view is available to reload.
        currentTab = index;
        if (formDefinition != null && formView != null) {
            // 重新加载窗体组件
            formView.setForm(formDefinition.getSection(index));

            if (formHelper != null) {
                // 需要重新赋值组件定义到formView
                formHelper.onRecordChanged(formView, formView.getDataBean());
            }
        }
    }

    @Override
    public CodeTree findDictionary(String fieldName, String value) {
        // The field may be null. With no record, the code tree is read from the database;
        // otherwise RuleCache resolves it against the record's row.
        FieldDefinition field = findFieldMeta(fieldName);

        return dataRecord == null ? RuleCache.getCodeTreeFromDb(field) : RuleCache.getCodeTree(dataRecord.getRecord(), field);
    }

    @Override
    public void deliver(ResultCallback<RecordModel> callback) {
        // For an existing row the record is reloaded from the store, so the callback sees
        // persisted values; a new record keeps the same object.
        if (!TextUtils.isEmpty(dataId)) {
            cn.dradavo.mapzone.common.FormModel record = loadRecord();
            dataRecord = record;
        }

        // The presenter is pointed at the same record object before the callback receives it.
        presenter.setStore(dataRecord);
        callback.onSuccess(dataRecord);
    }

    private static String buildColorWithAlpha(String color, String alpha) {
        // An empty color becomes "#FFFFFFFF", which already has nine characters and is returned
        // unchanged.
        if (TextUtils.isEmpty(color)) {
            color = "#FFFFFFFF";
        }

        // 已包含透明度
        if (color.charAt(0) == '#' && color.length() == 9) {
            return color;
        }

        if (!TextUtils.isEmpty(alpha)) {
            // The alpha is a percentage scaled to 0–255 and truncated. For example, "50" gives
            // 127.5, then 127, then "7f", so "#00FF00" becomes "#7f00FF00"; "5" gives 12, "c" and
            // then "0c".
            String optHex = Integer.toHexString((int)(NumberParser.parseFloatOrZero(alpha) / 100.0f * 255));
            // Padding with "00" and cutting at the hex length keeps the last two characters: "c"
            // becomes "0c". A value above 100, such as 200, gives 510 or "1fe", and this keeps
            // only "fe".
            optHex = ("00" + optHex).substring(optHex.length());
            alpha = optHex;
        } else {
            alpha = "FF";
        }

        return "#" + alpha + color.substring(1);
    }

    /**
     * 开始定位
     *
     * @param dataId 要素编号
     * @param callback 结果回调
     * @return 是否成功
     */
    @SuppressLint("MissingPermission")
    private boolean startLocating(String dataId, GpsCallback callback) {
        // Returns false only when the application has no LocationService; the permission and
        // GPS-switch checks are done in submit before this is called.
        boolean success = false;

        LocationService locationService = getLocationService();
        if (locationService != null) {
            // Each successful start removes an earlier listener before replacing locationCallback,
            // so stopLocating later removes the only registered listener.
            if (locationCallback != null) {
                locationService.removeLocationListener(locationCallback);
            }
            locationCallback = new GpsRecorder(dataId, tableName, callback);

            locationService.addLocationListener(locationCallback);
            success = true;
        }

        return success;
    }

    @Override
    public boolean submit(String key, String dataId, GpsCallback callback, List<String> promptMessages) {
        // Location Service
        Activity activity = getActivity();
        // A missing fine-location permission or a disabled GPS switch each add one prompt message
        // and return false without starting a listener.
        int ret = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (ret != PackageManager.PERMISSION_GRANTED) {
            String message = "程序没有获取GPS的权限。";
            promptMessages.add(message);
            return false;
        }

        if (!SystemUtil.isLocationEnabled(getContext())) {
            String message = "请打开设备的GPS开关。";
            promptMessages.add(message);
            return false;
        }

        return startLocating(dataId, callback);
    }

    @Override
    public void setCallback(GpsCallback callback) {
        // The given callback is not stored; any running location listener is stopped.
        stopLocating();
    }

    public boolean handleOption(Option option) {
        // Cell clicks are handled only by the host; without one, the option is reported as not
        // handled.
        if (formHelper != null) {
            return formHelper.handleCellClick(formView, option);
        }

        return false;
    }

    /**
     * 构建分组字段
     *
     * @param table 表格
     * @return 分组字段列表
     */
    private static List<AdjunctItem> buildPhotoFields(TableDefinition table) {
        // A null result means no photo grouping is configured and camera use is off. An empty list
        // means the camera is allowed, and addPhotoFields then adds a default item.
        List<AdjunctItem> classifyList = new ArrayList<>();

        LayerConfig layerConfig = table.getTableInfo();

        boolean useDbPhoto = layerConfig.isUseDbPhoto();
        String customJson = layerConfig.getAttachCustomValue();
        if (TextUtils.isEmpty(customJson)) {
            // 未配置照片分组时，根据工具箱配置决定是否拍照
            List<String> toolbox = layerConfig.getToolboxConfig();
            // The condition is parsed as (toolbox non-empty and contains "拍照") or isShowCamera, so
            // the global flag alone is enough to return the empty list.
            if (!ListUtils.isEmpty(toolbox) && toolbox.contains("拍照") || APPConfiguration.DetailSettings.isShowCamera) {
                return classifyList;
            }
            return null;
        } else {
            try {
                // The setting is a JSON array of field names, and empty entries are skipped. A
                // parse error is printed, and the items collected before it are returned.
                JSONArray elements = new JSONArray(customJson);
                for (int i = 0; i < elements.length(); i++) {
                    String fieldName = elements.getString(i);
                    if (TextUtils.isEmpty(fieldName)) {
                        continue;
                    }

                    // With database photos, a name is used only if the field exists and its
                    // control type is fsimgfile, and its alias becomes the display name; other
                    // names are only logged.
                    if (useDbPhoto) {
                        FieldDefinition field = table.getField(fieldName);

                        if (canShowField(field)) {
                            AdjunctItem item = new AdjunctItem(fieldName, field.aliasName);
                            classifyList.add(item);
                            continue;
                        }

                        String message = "照片分组字段配置错误，在数据库未找到相应的字段：" + fieldName;
                        MzLog.logInfo(message);
                    } else {
                        // Without database photos, the configured name is used as both code and
                        // display name.
                        AdjunctItem item = new AdjunctItem(fieldName, fieldName);
                        classifyList.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return classifyList;
    }

    private static boolean canShowField(FieldDefinition field) {
        // Compares the control type case-insensitively, so "FSImgFile" also qualifies.
        if (field != null && !TextUtils.isEmpty(field.controlType)) {
            return field.controlType.toLowerCase().equals("fsimgfile");
        }

        return false;
    }

    /**
     * 在窗体首页添加照片字段
     *
     * @param config 照片配置
     * @param photoOnly 仅浏览照片
     */
    private static void addPhotoFields(AdjunctGroup config, FormPage formDefinition, boolean photoOnly) {
        // Nothing is added when the config has no item list or when the form has list cells.
        if (config == null || config.getItems() == null) {
            return;
        }

        List<FormCell> cells = formDefinition.getSection(0).getFields();
        if (formDefinition.hasListCells()) {
            return;
        }

        List<AdjunctItem> items = config.getItems();
        // An empty item list receives a default "照片" item, and this change is made to the config's
        // own list.
        if (items.isEmpty()) {
            // 通用
            AdjunctItem item = new AdjunctItem(AdjunctGroup.defaultClassifyId, "照片");
            items.add(item);
        }

        // Walking backwards while inserting at index 0 keeps the configured order at the top:
        // items [A,B] insert B, then A, giving [A,B,…existing cells].
        for (int i = items.size() - 1; i >= 0; i--) {
            AdjunctItem item = items.get(i);
            FormCell cell = new FormCell(18, item.getCode(), item.getName());

            // Each photo cell is bound to the form page's record model; in browse-only mode its
            // state is set to 2.
            cell.setRecordModel(formDefinition.getRecord());
            if (photoOnly) {
                // 只读，不能拍照或删除现有照片
                cell.setState(2);
            }

            cells.add(0, cell);
        }
    }
}
