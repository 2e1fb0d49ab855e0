/*
 * Shows one layer's advanced settings as a preference screen and keeps it in step with a
 * LayerConfig obtained from the hosting settings activity. On init it loads the preference XML and
 * registers a local broadcast receiver. It then reads the layer name, table name and config, hides
 * rows by app flags or when the layer's table is missing, and fills each row's title from the
 * config. Clicking a row opens an editor activity, usually with the current value; the receiver
 * takes intents arriving under matching action names, writes them into the config, saves it to the
 * advanced settings path and redraws all rows. The two lock checkboxes instead write the config
 * directly, save it and broadcast a lock change.
 */
package cn.dradavo.mapzone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AreaOrLengthFieldSettingActivity;
import cn.dradavo.mapzone.activity.AttributeAutoFillActivity;
import cn.dradavo.mapzone.activity.AutoGetCoordinateActivity;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem_new;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSetting_new;
import cn.dradavo.mapzone.activity.ForbidStrideBoundaryActivity;
import cn.dradavo.mapzone.activity.MultipleChoiceFieldActivity;
import cn.dradavo.mapzone.activity.WaterMarkeSettingActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.helper2.ProjectionHelper;

import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.rules.model.ColumnMapping;
import com.draderio.rules.model.FilterItem;
import com.draderio.rules.model.ValueBinding;
import com.calvira.dradavo.base.MzPreferenceFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.geo.projection.CrsRegistry;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles clicks for every editable row itself. Each refreshSummaries call rereads the config and
 * overwrites the titles, summaries and check states, so the config is what the rows show after
 * every save.
 */
public class AdvancedSettingFragment extends MzPreferenceFragment implements Preference.OnPreferenceClickListener {
    // 设置管理器，提供配置项的保存功能，由设置Activity提供
    LayerConfig settingManager;
    /**
     * Layer display name, sent to editors as FeatureLayerName and used to find the layer on the
     * map by label; set once in initManagers.
     */
    String layerName;
    /**
     * Name of the data table behind the layer, used for DataManager field lookups and the
     * table-existence check; set in initManagers before initPreferences needs it.
     */
    String tableName;
    /**
     * Host activity, cast in onInit; it supplies the names and the config and serves as context
     * for tasks, toasts, editor intents and the lock broadcast.
     */
    FeatureLayerAdvancedSetting_new settingActivity;
    private Preference photoNameDefinition;
    /**
     * Checked when the stored lock value is "1"; toggling it rewrites the stored value and the
     * geometry checkbox.
     */
    private CheckBoxPreference dataLock;
    private Preference forbidStrideBoundary;
    private Preference advancedSettingArea;
    private Preference advancedSettingLength;
    private Preference distinguishableIdentify;
    private Preference searchDefinitionLabel;
    private Preference multipleChoiceField;
    private Preference autoGetCoordinate;
    /**
     * Checked for stored lock values "1" and "2", and disabled while the full data lock is on.
     */
    private CheckBoxPreference geometryLock;
    /**
     * Shows the stored topology flag; its change listener only shows a message, so the stored flag
     * is not changed from this screen.
     */
    private CheckBoxPreference disableTopology;
    Preference showDefinitionField;
    Preference queryFieldDefinition;
    private Preference attributeAutoFill;
    /**
     * Derived from the stored lock value in refreshLockState: true only for "1".
     */
    private boolean dataLocked;
    private Preference waterMarkeSetting;
    /**
     * True for stored lock values "1" or "2"; derived together with dataLocked.
     */
    private boolean geometryLocked;

    /**
     * Maps the stored lock string onto both checkboxes. "1" leaves both checked with the geometry
     * box disabled, and "2" leaves only the geometry box checked and enabled. Null, empty, "0" or
     * any other value leaves both unchecked with the geometry box enabled.
     */
    private void refreshLockState(String dataLockValue) {
        // 判断数据是否锁定：1表示完全锁定，2表示仅几何要素锁定
        dataLocked = !TextUtils.isEmpty(dataLockValue) && dataLockValue.equals("1");
        // 判断几何要素是否锁定：数据完全锁定时默认锁定，或者明确设置为仅几何要素锁定
        geometryLocked = dataLocked || (!TextUtils.isEmpty(dataLockValue) && dataLockValue.equals("2"));

        if(dataLocked) {
            dataLock.setTitle("属性已锁定");
            dataLock.setChecked(true);
            // Disabling the geometry box keeps the user from clearing a geometry lock that the
            // full lock implies.
            geometryLock.setEnabled(false);
        } else {
            dataLock.setTitle("属性未锁定");
            dataLock.setChecked(false);
            geometryLock.setEnabled(true);
        }
        if(geometryLocked) {
            geometryLock.setTitle("图形已锁定");
            geometryLock.setChecked(true);
        } else {
            geometryLock.setTitle("图形未锁定");
            geometryLock.setChecked(false);
        }

    }
    /**
     * Turns a comma-separated field list into bracketed entries of alias followed by name, joined
     * by commas. For example "F1,F2", where only F1 has the alias 名称, gives "[名称F1],[F2]". Null or
     * empty input gives an empty string, which setTextOrDefault shows as the click prompt. A
     * trailing comma adds no entry, because String.split drops trailing empty parts.
     */
    private String formatFieldNames(String fieldString) {
        if(TextUtils.isEmpty(fieldString)) {
            return "";
        }
        StringBuilder formattedFields = new StringBuilder();
        String[] fieldArray = fieldString.split(",");
        for(int i = 0; i < fieldArray.length; i++) {
            String fieldName = fieldArray[i];
            // The last element is found by index so that no separator follows it.
            if(i == fieldArray.length - 1) {
                formattedFields.append( "[" + getFieldAlias(fieldName) + fieldName + "]");
            } else {
                formattedFields.append("[" + getFieldAlias(fieldName) + fieldName + "],");
            }
        }
        return formattedFields.toString();
    }

    /**
     * Reads the layer name, table name and config from the host activity. It must run after
     * settingActivity is set in onInit and before initPreferences and refreshSummaries, which use
     * all three.
     */
    private void initManagers() {
        layerName = settingActivity.getRealScreenHeight();
        tableName = settingActivity.getTableName();
        settingManager = settingActivity.refreshMenu();
    }

    /**
     * Looks up every row in the inflated XML, so it must follow addPreferencesFromResource. The
     * rows are stored in fields before any category is removed, so refreshSummaries can still
     * write to them when their category is hidden.
     */
    private void initPreferences() {
        searchDefinitionLabel = findPreference("i_search_definition_label");
        photoNameDefinition = findPreference("photo_name_definition");
        queryFieldDefinition = findPreference("query_field_definition");
        showDefinitionField = findPreference("show_definition_field");
        distinguishableIdentify = findPreference("distinguishable_identify");
        dataLock = (CheckBoxPreference) findPreference("data_lock");
        disableTopology = (CheckBoxPreference) findPreference("disable_topology");
        forbidStrideBoundary = findPreference("forbid_stride_boundary");
        // The self-intersection row is kept only in a local variable because it is only wired to
        // the click listener and never updated later.
        Preference forbidIntersect = findPreference("forbid_intersect");
        geometryLock = (CheckBoxPreference) findPreference("geometry_lock");
        advancedSettingArea = findPreference("advanced_setting_area");
        advancedSettingLength = findPreference("advanced_setting_length");
        multipleChoiceField = findPreference("multiple_choice_field");
        autoGetCoordinate = findPreference("auto_get_coordinate");
        attributeAutoFill = findPreference("setting_attribute_auto_fill");
        waterMarkeSetting = findPreference("water_marke_setting");
        // Every editable row sends its clicks to onPreferenceClick, which dispatches on the row
        // key.
        waterMarkeSetting.setOnPreferenceClickListener(this);
        attributeAutoFill.setOnPreferenceClickListener(this);
        multipleChoiceField.setOnPreferenceClickListener(this);
        searchDefinitionLabel.setOnPreferenceClickListener(this);
        photoNameDefinition.setOnPreferenceClickListener(this);
        queryFieldDefinition.setOnPreferenceClickListener(this);
        showDefinitionField.setOnPreferenceClickListener(this);
        distinguishableIdentify.setOnPreferenceClickListener(this);
        dataLock.setOnPreferenceClickListener(this);
        disableTopology.setOnPreferenceClickListener(this);
        forbidStrideBoundary.setOnPreferenceClickListener(this);
        forbidIntersect.setOnPreferenceClickListener(this);
        advancedSettingArea.setOnPreferenceClickListener(this);
        advancedSettingLength.setOnPreferenceClickListener(this);
        autoGetCoordinate.setOnPreferenceClickListener(this);

        // Checking stores "1" and forces the geometry box checked and disabled. Unchecking stores
        // "2", so the geometry lock stays on and the geometry box only becomes editable again. For
        // example, a layer at "1" that is unchecked here ends at "2" with the geometry box still
        // checked.
        dataLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean lockDataAndGeometry = (boolean) newValue;
                if (lockDataAndGeometry) {
                    settingManager.setDataLock("1");
                    dataLock.setTitle("属性已锁定");
                    dataLock.setChecked(true);

                    geometryLock.setTitle("图形已锁定");
                    geometryLock.setChecked(true);
                    geometryLock.setEnabled(false);

                } else {
                    settingManager.setDataLock("2");
                    dataLock.setTitle("属性未锁定");
                    dataLock.setChecked(false);
                    geometryLock.setEnabled(true);

                }
                // Each lock change is saved and announced at once rather than through
                // saveAndRefresh. Returning true accepts the new checked state, so the framework
                // persists it to the shared preferences.
                settingManager.saveToPath(FileUtils.getAdvancedSettingsPath());
                sendLayerLockBroadcast();
                return true;
            }
        });

        // Only reachable while the data lock is off, because the box is disabled otherwise;
        // checking stores "2" and unchecking stores "0".
        geometryLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isSelect = (boolean) newValue;
                if (isSelect) {
                    settingManager.setDataLock("2");
                    geometryLock.setTitle("图形已锁定");
                    geometryLock.setChecked(true);

                } else {

                    settingManager.setDataLock("0");
                    geometryLock.setTitle("图形未锁定");
                    geometryLock.setChecked(false);

                }
                settingManager.saveToPath(FileUtils.getAdvancedSettingsPath());
                sendLayerLockBroadcast();
                return true;
            }
        });

        // Shows a not-yet-available message and accepts the change without touching the config, so
        // the next refreshSummaries resets the box from the stored flag.
        disableTopology.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                DialogUtils.getInstance().showShortToast(getActivity(), "功能尚未开放");
                return true;
            }
        });

        // Each app-level flag removes a whole category (keys ending in _pc) from the screen; the
        // row object inside it stays in its field.
        if (!APPConfiguration.AdvanceSettings.isShowBriefInfoSetting) {
            getPreferenceScreen().removePreference(findPreference("i_search_definition_label_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowAdjucntNaming) {
            getPreferenceScreen().removePreference(findPreference("photo_name_definition_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowQueryConditionField) {
            getPreferenceScreen().removePreference(findPreference("query_field_definition_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowQueryResultField) {
            getPreferenceScreen().removePreference(findPreference("show_definition_field_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowIdentitySetting) {
            getPreferenceScreen().removePreference(findPreference("distinguishable_identify_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowDataLockSetting) {
            getPreferenceScreen().removePreference(findPreference("data_geometry_lock_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowDisableTopologySetting) {
            getPreferenceScreen().removePreference(findPreference("disable_topology_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowDisableBeyongBound) {
            getPreferenceScreen().removePreference(findPreference("forbid_stride_boundary_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowDisableSelfIntersect) {
            getPreferenceScreen().removePreference(findPreference("forbid_intersect_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowAreaAutoFillField) {
            getPreferenceScreen().removePreference(findPreference("advanced_setting_area_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowLengthAutoFillField) {
            getPreferenceScreen().removePreference(findPreference("advanced_setting_length_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowMultipleChoiceField) {
            getPreferenceScreen().removePreference(findPreference("multiple_choice_field_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowCoorAutoFillField) {
            getPreferenceScreen().removePreference(findPreference("auto_get_coordinate_pc"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowAutoFillFields) {
            getPreferenceScreen().removePreference(findPreference("auto_fill_field_value_setting"));
        }

        if (!APPConfiguration.AdvanceSettings.isShowWaterMarkSetting) {
            getPreferenceScreen().removePreference(findPreference("water_marke_setting_pc"));
        }

        // 如果图层没有字段属性，则将属性项隐藏
        if (!DataManager.getInstance().getLayerByName(tableName).tableExists()) {
            // Each removal is guarded because the flag checks above may already have taken the
            // category off the screen, in which case findPreference returns null.
            if (findPreference("show_definition_field_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("show_definition_field_pc"));
            }
            if (findPreference("i_search_definition_label_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("i_search_definition_label_pc"));
            }
            if (findPreference("distinguishable_identify_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("distinguishable_identify_pc"));
            }
            if (findPreference("data_geometry_lock_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("data_geometry_lock_pc"));
            }
            if (findPreference("advanced_setting_area_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("advanced_setting_area_pc"));
            }
            if (findPreference("advanced_setting_length_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("advanced_setting_length_pc"));
            }
            if (findPreference("forbid_stride_boundary_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("forbid_stride_boundary_pc"));
            }
            if (findPreference("query_field_definition_pc") != null) {
                getPreferenceScreen().removePreference(findPreference("query_field_definition_pc"));
            }
        }
    }

    /**
     * Rewrites every row from the current config. Text values go through setTextOrDefault, and
     * field lists are first turned into alias-and-name brackets. The lock, topology, area, length,
     * coordinate, auto-fill and watermark rows each use their own helper. All values are reread
     * each time, so it can be called after any single change to bring every row back in line.
     */
    private void refreshSummaries() {
        // 简要信息定义
        setTextOrDefault(searchDefinitionLabel, settingManager.getTableSummary());
        // 照片命名定义
        setTextOrDefault(photoNameDefinition, settingManager.getAttachNameRule());
        // 可区分标识
        setTextOrDefault(distinguishableIdentify, settingManager.getUniqueKeyDef());

        // 可多选字段
        setTextOrDefault(multipleChoiceField, formatFieldNames(settingManager.getMultiSelectFields()));

        // 禁止超边界
        setTextOrDefault(forbidStrideBoundary, settingManager.getDisableOverlap());
        // 查询显示字段
        setTextOrDefault(showDefinitionField, formatFieldNames(settingManager.getDisplayFieldDef()));
        // 查询字段定义
        setTextOrDefault(queryFieldDefinition, settingManager.getQueriedFieldDef());

        // 禁用拓扑
        String disableTopologyFlag = settingManager.getDisableTopology();
        updateDisableTopologyState(disableTopologyFlag);
        // 数据几何锁定
        String dataLock = settingManager.getDataLock();
        // This local variable shadows the dataLock field only inside this method; refreshLockState
        // still works on the checkbox field.
        refreshLockState(dataLock);
        // 面积自动填写字段
        setFieldUnitSummary(advancedSettingArea, settingManager.getAreaConfig());
        // 长度自动填写字段
        setFieldUnitSummary(advancedSettingLength, settingManager.getLengthConfig());
        // 自动获取坐标
        updateCoordinateSummary(settingManager.getCoordinateConfig());
        // 属性自动填充
        updateAttributeAutoFillTitle(settingManager.getAutoFillFields());

        // Shows the watermark field string as the title, or the click prompt when it is empty.
        setFieldText(waterMarkeSetting, settingManager.getWatermarkField());
    }
    /**
     * Handles intents under the actions registered in registerSettingReceiver. Each branch copies
     * the extras into the config, and every path then saves and redraws through saveAndRefresh.
     */
    private BroadcastReceiver settingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null intent is ignored and nothing is saved.
            if (intent == null) {
                return;
            }
            // The update runs as an ImmediateTask bound to the host activity; the intent and
            // context are final so the anonymous task can read them.
            new ImmediateTask(settingActivity) {

                @Override
                public void performTask(Context taskContext) throws Exception {
                    setActionInfo("广播接收信息");

                    switch (intent.getAction()) {
                        case "custorm_setting":
                            // Text results share the extra key INTENTLAYERADVANCESEVALUE. A
                            // missing extra is stored as an empty string, so these four branches
                            // do not write null into the config.
                            String tableSummary = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            tableSummary = (tableSummary == null) ? "" : tableSummary;
                            settingManager.setTableSummary(tableSummary);
                            break;
                        case "adjunct_setting":
                            String attachName = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            attachName = (attachName == null) ? "" : attachName;
                            settingManager.setAttachNameRule(attachName);
                            break;
                        case "distinguishable_setting":
                            String identity = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            identity = (identity == null) ? "" : identity;
                            settingManager.setUniqueKeyDef(identity);
                            break;
                        case "FORBIDSTRIDEBOUNDARY":
                            String forbidStrideBoundary = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            forbidStrideBoundary = (forbidStrideBoundary == null) ? "" : forbidStrideBoundary;

                            settingManager.setDisableOverlap(forbidStrideBoundary);
                            break;
                        case "面积":
                            // The area result is read by position: 0 field name, 1 display name, 2
                            // table name, 3 format name. The list must hold at least four items,
                            // each a String, because they are read by index and cast.
                            ArrayList<CharSequence> mj = intent.getCharSequenceArrayListExtra("面积");
                            ColumnMapping mjco = new ColumnMapping();
                            mjco.setFieldName((String) mj.get(0));
                            mjco.setDisplayName((String) mj.get(1));
                            mjco.setTableName((String) mj.get(2));
                            mjco.setFormatName((String) mj.get(3));
                            settingManager.setAreaConfig(mjco);
                            break;
                        case "长度":
                            // Uses the same positional layout as the area branch and is stored as
                            // the length config.
                            ArrayList<CharSequence> cd = intent.getCharSequenceArrayListExtra("长度");
                            ColumnMapping cdco = new ColumnMapping();
                            cdco.setFieldName((String) cd.get(0));
                            cdco.setDisplayName((String) cd.get(1));
                            cdco.setTableName((String) cd.get(2));
                            cdco.setFormatName((String) cd.get(3));
                            settingManager.setLengthConfig(cdco);
                            break;
                        case "查询显示字段":
                            String jsonStr = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            ArrayList showDefinitionFieldArrayList = intent.getCharSequenceArrayListExtra("SHOWFIELDSFORQUERYRESULT");

                            // A null list clears the title at once; saveAndRefresh then redraws
                            // the row from the stored text definition.
                            if (showDefinitionFieldArrayList == null) {
                                showDefinitionField.setTitle("");
                            }
                            // Both the list and the text definition are stored; the row is later
                            // drawn from the text definition through formatFieldNames.
                            settingManager.setDisplayFieldList(showDefinitionFieldArrayList);
                            settingManager.setDisplayFieldDef(jsonStr);
                            break;
                        case "查询字段定义":
                            String queriedDefinition = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            ArrayList<CharSequence> queryList = intent.getCharSequenceArrayListExtra("SHOWFIELDSFORQUERYRESULT");

                            queriedDefinition = TextUtils.isEmpty(queriedDefinition) ? "" : queriedDefinition;
                            settingManager.setQueriedFieldDef(queriedDefinition);
                            break;
                        case "可多选字段":
                            String tempInfo = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            ArrayList multipleChoiceFieldArrayList = intent.getCharSequenceArrayListExtra("MULTIPLECHOICEFIELD");
                            // Handled like the query display branch: a null list clears the title,
                            // then the list and text are stored and the row is redrawn from the
                            // text.
                            if (multipleChoiceFieldArrayList == null) {
                                multipleChoiceField.setTitle("");
                            }
                            settingManager.setMultiSelectList(multipleChoiceFieldArrayList);
                            settingManager.setMultiSelectFields(tempInfo);
                            break;
                        case "自动获取坐标":
                            // The coordinate settings arrive as one parcelable FilterItem and are
                            // stored as given.
                            FilterItem ckObject = intent.getParcelableExtra("AUTOGETCOORDINATEOBJECT");
                            settingManager.setCoordinateConfig(ckObject);
                            break;
                        // No extra is read for this action; it still reaches saveAndRefresh, which
                        // redraws the auto-fill row from the config.
                        case "属性自动填写":
                            break;
                        case "水印设置":
                            // The watermark result is read by position: 0 show flag, 1 display
                            // field, 2 position, 3 font size, 4 font colour, 5 font transparency.
                            // At least six strings are needed.
                            ArrayList<String> watermarkList = intent.getStringArrayListExtra("INTENTLAYERADVANCESEVALUE");
                        {
                            //重新组织 水印
                            JSONObject rootObj = new JSONObject();
                            rootObj.put("是否显示水印", watermarkList.get(0));
                            rootObj.put("显示字段", watermarkList.get(1));

                            // Position and font values go into a nested object under 基本参数, and the
                            // background colour and transparency are always written as empty
                            // strings. A JSONException from put propagates out of performTask.
                            JSONObject singleObj = new JSONObject();
                            singleObj.put("位置", watermarkList.get(2));
                            singleObj.put("字体大小", watermarkList.get(3));
                            singleObj.put("字体颜色", watermarkList.get(4));
                            singleObj.put("字体透明度", watermarkList.get(5));
                            singleObj.put("背景颜色", "");
                            singleObj.put("背景透明度", "");
                            rootObj.put("基本参数", singleObj);

                            settingManager.setWatermarkConfig(rootObj);
                        }
                        break;
                        // The filter lets only the listed actions through; any other action would
                        // still lead to a save and redraw.
                        default:
                            break;
                    }
                    // Runs after every branch, including branches that change nothing.
                    saveAndRefresh();
                }
            };
        }

    };

    /**
     * Registers with LocalBroadcastManager, so only intents sent through the local manager in this
     * process reach the receiver. The action strings must match the incoming intents exactly,
     * including the Chinese ones. This registration is paired with the unregister in
     * onReleaseResources.
     */
    private void registerSettingReceiver() {
        IntentFilter settingFilter = new IntentFilter();
        settingFilter.addAction("custorm_setting");
        settingFilter.addAction("adjunct_setting");
        settingFilter.addAction("distinguishable_setting");
        settingFilter.addAction("FORBIDSTRIDEBOUNDARY");
        settingFilter.addAction("面积");
        settingFilter.addAction("长度");
        settingFilter.addAction("查询显示字段");
        settingFilter.addAction("查询字段定义");
        settingFilter.addAction("可多选字段");
        settingFilter.addAction("自动获取坐标");
        settingFilter.addAction("属性自动填写");
        settingFilter.addAction("水印设置");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingReceiver, settingFilter);
    }

    /**
     * Writes the whole config to the advanced settings file before redrawing, so the rows show
     * what was saved.
     */
    private void saveAndRefresh() {
        settingManager.saveToPath(FileUtils.getAdvancedSettingsPath());
        refreshSummaries();
    }

    /**
     * Announces a lock change for this layer, with its name under FeatureLayerName. It uses the
     * activity's global sendBroadcast, and ISDATACLOCK is not in settingReceiver's filter, so this
     * fragment does not react to its own announcement.
     */
    private void sendLayerLockBroadcast() {
        Intent intent = new Intent();
        intent.setAction("ISDATACLOCK");
        intent.putExtra("FeatureLayerName", layerName);
        settingActivity.sendBroadcast(intent);
    }

    /**
     * Maps each row key to an editor activity, passing the layer and table names and, for text
     * editors, the current value. Rows that are not available yet only show a toast. Keys with no
     * case, such as the lock and topology checkboxes, do nothing here. Returns false, so the click
     * is not reported as handled.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        new ImmediateTask(settingActivity) {
            @Override
            public void performTask(Context taskContext) throws Exception {
                switch (preference.getKey()) {
                    case "i_search_definition_label":
                        Intent itent1 = new Intent();
                        itent1.setClass(settingActivity, FeatureLayerAdvancedSettingItem_new.class);
                        itent1.putExtra("FeatureLayerName", layerName);
                        itent1.putExtra("TableName", tableName);
                        // The current value goes under INTENTLAYERADVANCESEVALUE, the same key the
                        // receiver reads text results from.
                        itent1.putExtra("INTENTLAYERADVANCESEISEDIT", true);
                        itent1.putExtra("INTENTLAYERADVANCESETITLE", "简要信息定义");
                        itent1.putExtra("INTENTLAYERADVANCESEVALUE", settingManager.getTableSummary());
                        startActivity(itent1);
                        break;
                    case "photo_name_definition":
                        Intent itent2 = new Intent();
                        itent2.setClass(settingActivity, FeatureLayerAdvancedSettingItem_new.class);
                        itent2.putExtra("TableName", tableName);
                        itent2.putExtra("FeatureLayerName", layerName);
                        itent2.putExtra("INTENTLAYERADVANCESEISEDIT", true);
                        itent2.putExtra("INTENTLAYERADVANCESETITLE", "附件命名定义");
                        itent2.putExtra("INTENTLAYERADVANCESEVALUE", settingManager.getAttachNameRule());
                        startActivity(itent2);
                        break;
                    case "query_field_definition":

                        Toast.makeText(settingActivity, "功能尚未开放", Toast.LENGTH_SHORT).show();
                        break;
                    case "show_definition_field":
                        Intent itent3 = new Intent();
                        // The query display editor is a different activity and receives no layer
                        // name or edit flag, only the table, title and stored definition.
                        itent3.setClass(settingActivity, FeatureLayerAdvancedSettingItem.class);
                        itent3.putExtra("TableName", tableName);
                        itent3.putExtra("INTENTLAYERADVANCESETITLE", "查询显示字段");
                        itent3.putExtra("INTENTLAYERADVANCESEVALUE", settingManager.getDisplayFieldDef());
                        startActivity(itent3);
                        break;
                    case "distinguishable_identify":
                        Intent itent4 = new Intent();
                        itent4.setClass(settingActivity, FeatureLayerAdvancedSettingItem_new.class);
                        itent4.putExtra("FeatureLayerName", layerName);
                        itent4.putExtra("INTENTLAYERADVANCESEISEDIT", true);
                        itent4.putExtra("TableName", tableName);
                        itent4.putExtra("INTENTLAYERADVANCESETITLE", "可区分标识定义");
                        itent4.putExtra("INTENTLAYERADVANCESEVALUE", settingManager.getUniqueKeyDef());
                        startActivity(itent4);
                        break;
                    case "forbid_stride_boundary":
                        // 禁止超边界
                        Intent itent5 = new Intent();
                        itent5.setClass(settingActivity, ForbidStrideBoundaryActivity.class);
                        itent5.putExtra("FeatureLayerName", layerName);
                        itent5.putExtra("INTENTLAYERADVANCESEVALUE", settingManager.getDisableOverlap());
                        itent5.putExtra("INTENTLAYERADVANCESETITLE", "禁止超边界");
                        startActivity(itent5);
                        break;
                    case "forbid_intersect":

                        Toast.makeText(settingActivity, "功能尚未开放", Toast.LENGTH_SHORT).show();
                        break;

                    case "advanced_setting_area":
                        // 面积自动填写字段
                        Intent itent8 = new Intent();
                        itent8.setClass(settingActivity, AreaOrLengthFieldSettingActivity.class);
                        itent8.putExtra(AreaOrLengthFieldSettingActivity.SETTING_LAYER_KEY, layerName);
                        // Area and length share one activity; the code value, 0 here and 1 for
                        // length, is the only extra that tells the two apart.
                        itent8.putExtra(AreaOrLengthFieldSettingActivity.SETTING_CODE_KEY, 0);
                        startActivity(itent8);
                        break;
                    case "advanced_setting_length":
                        // 长度自动填写字段
                        Intent itent9 = new Intent();
                        itent9.setClass(settingActivity, AreaOrLengthFieldSettingActivity.class);
                        itent9.putExtra(AreaOrLengthFieldSettingActivity.SETTING_LAYER_KEY, layerName);
                        itent9.putExtra(AreaOrLengthFieldSettingActivity.SETTING_CODE_KEY, 1);
                        startActivity(itent9);
                        break;
                    case "multiple_choice_field":

                        {
                            Intent itent10 = new Intent();
                            itent10.setClass(settingActivity, MultipleChoiceFieldActivity.class);
                            itent10.putExtra("FeatureLayerName", layerName);
                            itent10.putExtra("TableName", tableName);
                            itent10.putExtra("INTENTLAYERADVANCESEVALUE", settingManager.getMultiSelectFields());
                            itent10.putExtra("INTENTLAYERADVANCESETITLE", "可多选字段");

                            // The editor opens only when the layer has at least one dictionary
                            // field; otherwise a long toast names the layer.
                            if (getDictionaryFields(layerName).size() > 0) {
                                startActivity(itent10);
                            } else {
                                String showInfo = "“" + layerName + "”图层没有可选的字典字段";
                                Toast.makeText(settingActivity, showInfo, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case "auto_get_coordinate":
                        ArrayList<FieldDefinition> zList = getNumericFields(layerName);
                        // With no candidate fields the task returns early, so no activity starts.
                        if (zList.size() == 0) {
                            String showInfo = "“" + layerName + "”图层没有可选的数值字段";
                            Toast.makeText(settingActivity, showInfo, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 自动获取坐标
                        Intent itent11 = new Intent(settingActivity, AutoGetCoordinateActivity.class);
                        itent11.putExtra("FeatureLayerName", layerName);
                        itent11.putExtra("TableName", tableName);
                        startActivity(itent11);
                        break;
                    case "setting_attribute_auto_fill":
                        // 属性自动填写
                        Intent itent12 = new Intent(settingActivity, AttributeAutoFillActivity.class);
                        // This editor receives the layer name under the key layerName rather than
                        // FeatureLayerName.
                        itent12.putExtra("layerName", layerName);

                        itent12.putExtra("TableName", tableName);
                        startActivity(itent12);
                        break;
                    case "water_marke_setting":
                        Intent waterMarkIntent = new Intent();
                        waterMarkIntent.setClass(settingActivity, WaterMarkeSettingActivity.class);
                        waterMarkIntent.putExtra("FeatureLayerName", layerName);
                        waterMarkIntent.putExtra("TableName", tableName);
                        waterMarkIntent.putExtra("INTENTLAYERADVANCESEISEDIT", true);
                        waterMarkIntent.putExtra("INTENTLAYERADVANCESETITLE", "水印设置");
                        startActivity(waterMarkIntent);
                        break;
                }
            }
        };

        return false;
    }

    /**
     * 返回名字为layerName的图层中格式为分级或不分级字典的字段属性信息
     *
     * @param layerName 图层名字
     * @return 图层中格式为字典的字段属性信息
     */
    private ArrayList<FieldDefinition> getDictionaryFields(String layerName) {
        // The field list comes from the map layer's source name when a layer with this label is on
        // the map, and from tableName otherwise.
        FeatureLayer featureLayer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName);
        ArrayList<FieldDefinition> fieldInfos;

        DataManager manager = DataManager.getInstance();
        if (featureLayer != null) {
            fieldInfos = manager.getLayerByName(featureLayer.getSource().getName()).getFields();
        } else {
            fieldInfos = manager.getLayerByName(tableName).getFields();
        }
        // A null or empty list becomes a new empty list, so the loop and the caller's size check
        // never receive null.
        if (fieldInfos == null || fieldInfos.size() == 0) {
            fieldInfos = new ArrayList<FieldDefinition>();
        }


        ArrayList<FieldDefinition> fieldArList = new ArrayList<FieldDefinition>();
        for (int i = 0; i < fieldInfos.size(); i++) {
            ValueFormat uniValueFormat = fieldInfos.get(i).getUniFormat();

            // Only the level and no-level dictionary formats qualify; fields in any other format
            // are dropped.
            if (ValueFormat.UniValueFormatLevelDictionary == uniValueFormat
                    || ValueFormat.UniValueFormatNoLevelDictionary == uniValueFormat) {
                fieldArList.add(fieldInfos.get(i));
            }
        }
        return fieldArList;
    }

    /**
     * 返回当前表中除MZAREA、MZLENGTH、PK_UID、MZGUID、EXTBLOB以外的字段属性信息
     *
     * @param layerName 图层名字
     * @return 过滤系统字段后的字段属性信息
     */
    private ArrayList<FieldDefinition> getNumericFields(String layerName) {
        DataManager manager = DataManager.getInstance();
        // Fields are read from the table named by tableName.
        ArrayList<FieldDefinition> fieldInfos = manager.getLayerByName(tableName).getFields();
        if (fieldInfos == null || fieldInfos.size() == 0) {
            fieldInfos = new ArrayList<FieldDefinition>();
        }

        ArrayList<FieldDefinition> fieldArList = new ArrayList<FieldDefinition>();
        for (int i = 0; i < fieldInfos.size(); i++) {
            String name = fieldInfos.get(i).fieldName;
            // Keeps every field except the five system names, compared case-insensitively, with no
            // check on the field type. For example, fields PK_UID, X and mzarea give just X.
            if (name.equalsIgnoreCase("MZAREA") || name.equalsIgnoreCase("MZLENGTH")
                    || name.equalsIgnoreCase("PK_UID") || name.equalsIgnoreCase("MZGUID")
                    || name.equalsIgnoreCase("EXTBLOB")) {
                continue;
            }

            fieldArList.add(fieldInfos.get(i));
        }
        return fieldArList;
    }

    /**
     * Only the exact string "1" counts as disabled, and any other value shows the box unchecked.
     * The flag must be non-null because equals is called on it.
     */
    private void updateDisableTopologyState(String disableTopologyFlag) {
        if (disableTopologyFlag.equals("1")) {
            disableTopology.setChecked(true);
            disableTopology.setTitle("已禁用");
        } else {
            disableTopology.setChecked(false);
            disableTopology.setTitle("未禁用");
        }
    }

    /**
     * Adjusts the inflated preference list: no vertical scrollbar and no horizontal fading edge,
     * and the left and right padding are set to zero while the top and bottom padding are kept.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateContentView(inflater, container, savedInstanceState);

        if (view != null) {
            // android.R.id.list is the list the preference framework inflates; both lookups are
            // null-checked, so a layout without it is left unchanged.
            View listView = view.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalFadingEdgeEnabled(false);
                listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
            }
        }
        return view;
    }

    /**
     * 本地设置标识
     **/
    String sharedPrefsName = "MAPZONE_3_ADVANCED_SETTING";

    /**
     * 1、初始化基础信息 2、添加xml配置
     */
    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // The host must be a FeatureLayerAdvancedSetting_new or the cast throws; the receiver, the
        // tasks and initManagers all depend on it.
        settingActivity = (FeatureLayerAdvancedSetting_new) this.getActivity();
        // 设置一个存放当前页面的本地保存
        getPreferenceManager().setSharedPreferencesName(sharedPrefsName);
        // 添加配置界面的xml文件
        addPreferencesFromResource(R.xml.advanced_setting_preferences);
        // 注册广播
        registerSettingReceiver();
        // 初始化管理器和偏好设置
        initManagers();
        // Row lookup and hiding need tableName from initManagers, and refreshSummaries needs the
        // row fields from initPreferences, so these calls must keep this order.
        initPreferences();
        refreshSummaries();
        MzLog.logDebug("AdvancedSettingFragment，执行高级配置");
    }

    /**
     * 更新属性自动填充右侧文字
     */
    private void updateAttributeAutoFillTitle(List<ValueBinding> autoFillFields) {
        // Builds the same bracketed alias-and-name list as formatFieldNames, but from ValueBinding
        // names, skipping entries with empty names. An empty result shows the click prompt;
        // otherwise the list becomes the title and the summary is cleared.
        StringBuilder fieldNames = new StringBuilder();
        int fieldsCount = autoFillFields.size();
        for (int i = 0; i < fieldsCount; i++) {
            String fieldName = autoFillFields.get(i).getName();
            if (TextUtils.isEmpty(fieldName)) {
                continue;
            }

            // The separator depends on position in the full list, so the comma is left off only
            // after the entry at the last index.
            if (i == fieldsCount - 1) {
                fieldNames.append("[" + getFieldAlias(fieldName) + fieldName + "]");
            } else {
                fieldNames.append("[" + getFieldAlias(fieldName) + fieldName + "],");
            }

        }
        String fieldString = fieldNames.toString();
        if (TextUtils.isEmpty(fieldString)) {
            attributeAutoFill.setTitle("");
            attributeAutoFill.setSummary("点击设置");
        } else {
            attributeAutoFill.setTitle(fieldString);
            attributeAutoFill.setSummary("");
        }
    }

    @Override
    public void onReleaseResources() throws Exception {
        // Unregisters the receiver added in onInit, so the receiver stops updating the config once
        // the fragment's resources are released.
        super.onReleaseResources();
        // 注销广播
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingReceiver);
    }

    /**
     * 通用文本显示方法 -设置字段属性的方法（水印设置）
     *
     * @param preference    偏好设置项
     * @param fieldString   字段字符串
     */
    private void setFieldText(Preference preference, String fieldString) {
        // Follows the same title-or-prompt rule as setTextOrDefault and is used for the watermark
        // row.
        if (TextUtils.isEmpty(fieldString)) {
            preference.setTitle("");
            preference.setSummary("点击设置");
        } else {
            preference.setTitle(fieldString);
            preference.setSummary("");
        }
    }

    /**
     * Reads the coordinate config from FilterItem slots: key holds the X field, label the Y field,
     * expression the elevation field and relation the projection option number. Each field that is
     * present adds a line of alias and name.
     */
    private void updateCoordinateSummary(FilterItem filterItem) {
        String xField = filterItem.getKey();
        String yField = filterItem.getLabel();
        String zField = filterItem.getExpression();
        String crsId = filterItem.getRelation();

        String title = "";
        if (!TextUtils.isEmpty(xField)) {
            title += "坐标X：  [" + getFieldAlias(xField) + xField + "]\n";
        }
        if (!TextUtils.isEmpty(yField)) {
            title += "坐标Y：  [" + getFieldAlias(yField) + yField + "]\n";
        }
        if (!TextUtils.isEmpty(zField)) {
            title += "高程：     [" + getFieldAlias(zField) + zField + "]\n";
        }
        if (!TextUtils.isEmpty(crsId)) {
            int intValue = FileUtils.parseIntSafe(filterItem.getRelation());
            // A parsed value n above 0 indexes entry n-1, and 0 indexes entry 0. For example,
            // relation "3" selects getProjectionOptions()[2], while "1" and "0" both select the
            // first entry.
            intValue = (intValue == 0) ? 0 : intValue - 1;
            title += ProjectionHelper.getProjectionOptions()[intValue] + "\n";
        }

        // && binds tighter than ||, so this reads (X and Y) or elevation: X alone gives the click
        // prompt, while elevation alone still shows the title.
        if (!TextUtils.isEmpty(xField) && !TextUtils.isEmpty(yField) || !TextUtils.isEmpty(zField)) {
            // The last line adds the projection name followed by the raw sourceField string.
            title += "投影坐标系：" + "[" + getProjectionName(filterItem) + filterItem.getSourceField() + "]";
            autoGetCoordinate.setTitle(title);
            autoGetCoordinate.setSummary("");
        } else {
            autoGetCoordinate.setTitle("");
            autoGetCoordinate.setSummary("点击设置");

        }

    }

    /**
     * Uses the spatial reference of the map layer found by tableName, falling back to WGS 84 when
     * none is found. The number parsed from sourceField is formatted against that reference when
     * relation is set and isRelationEnabled is false; otherwise it is looked up in the CRS
     * registry.
     */
    private String getProjectionName(FilterItem filterItem) {
        FeatureLayer featureLayer = MapToolHelper.getLayerByName(tableName);
        SpatialReference sr;
        if (featureLayer != null) {
            sr = featureLayer.getSpatialReference();

        } else {
            sr = SpatialReference.wgs84();

        }
        String relation = filterItem.getRelation();
        int intValue = FileUtils.parseIntSafe(filterItem.getSourceField());
        if (!TextUtils.isEmpty(relation) && !filterItem.isRelationEnabled()) {
            return ProjectionHelper.formatProjectionLabel(sr, intValue);
        } else {
            return CrsRegistry.getInstance().getName(intValue);
        }
    }

    /**
     * 设置字段单位显示
     *
     * @param pref   设置对象
     * @param config 配置对象
     */
    private void setFieldUnitSummary(Preference pref, ColumnMapping config) {
        // A missing config and a config with neither field nor unit both show the click prompt. If
        // either is set, the title shows both; for example, field AREA and unit m2 give "字段:AREA
        // 单位:m2".
        if (config == null) {
            pref.setSummary("点击设置");
            pref.setTitle("");
            return;
        }

        String field = config.getFieldName();
        String unit = config.getDisplayName();

        if (TextUtils.isEmpty(field) && TextUtils.isEmpty(unit)) {
            pref.setSummary("点击设置");
            pref.setTitle("");
        } else {
            pref.setSummary("");
            pref.setTitle("字段:" + field + "      单位:" + unit);
        }
    }

    // 设置文本或默认值
    private void setTextOrDefault(Preference pref, String value) {
        // Used by most rows: empty text clears the title and shows the 点击设置 prompt as the summary;
        // otherwise the value becomes the title and the summary is cleared.
        if (TextUtils.isEmpty(value)) {
            pref.setTitle("");
            pref.setSummary("点击设置");
        } else {
            pref.setTitle(value);
            pref.setSummary("");
        }
    }

    // 获取字段的别名
    private String getFieldAlias(String fieldName) {
        // Resolves the field the same way getDictionaryFields does, through the map layer's source
        // name when the label is found and tableName otherwise. A missing field gives an empty
        // alias, so the entry shows the bare name. It is called once per field in every summary,
        // and each call repeats both lookups.
        FeatureLayer featureLayer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName);
        DataManager manager = DataManager.getInstance();
        FieldDefinition fieldInfo;

        if (featureLayer != null) {
            fieldInfo = manager.getLayerByName(featureLayer.getSource().getName()).getField(fieldName);
        } else {
            fieldInfo = manager.getLayerByName(tableName).getField(fieldName);
        }

        return (fieldInfo != null) ? fieldInfo.aliasName : "";
    }

}
