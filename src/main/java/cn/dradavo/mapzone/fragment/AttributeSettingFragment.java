/*
 * Shows a preference screen of attribute and geometry settings for one layer, whose names and
 * LayerConfig come from the hosting AttributeSettingActivity, and keeps that LayerConfig in step
 * with the screen. onInit sets the shared-preferences file, inflates the XML, registers a local
 * broadcast receiver, reads the layer data, wires the listeners, removes hidden items and then
 * fills every title and summary from the config. Clicking an item starts an editor activity that
 * carries the current value. The editor sends its result back as a local broadcast whose action
 * names the setting; the receiver writes it into layerConfig, saves the file and rebuilds all
 * summaries. The data-lock checkbox instead saves at once and sends a broadcast through the
 * activity.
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
import cn.dradavo.mapzone.activity.AttributeSettingActivity;
import cn.dradavo.mapzone.activity.AutoGetCoordinateActivity;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem_new;
import cn.dradavo.mapzone.activity.ForbidStrideBoundaryActivity;
import cn.dradavo.mapzone.activity.MultipleChoiceFieldActivity;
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

/**
 * One onPreferenceClick handler serves every clickable item and picks its action from the
 * preference key.
 */
public class AttributeSettingFragment extends MzPreferenceFragment implements Preference.OnPreferenceClickListener {

	/**
	 * 属性自动填写设置
	 */
	private Preference attributeAutoFill;
	private Preference searchDefinitionLabel;// 简要信息定义
	private Preference photoNameDefinition;// 附件命名定义
	/**
	 * Storage name of the layer's table: used for DataManager lookups and sent to editors as the
	 * "TableName" extra, while layerName is used for map lookups by label and sent as
	 * "FeatureLayerName".
	 */
	String tableName;// 表名
	String layerName;
	private CheckBoxPreference dataLock;// 属性锁定
	private boolean isLock;// 属性是否锁定
	private CheckBoxPreference disableTopology;// 禁用拓扑检查
	private Preference distinguishableIdentify;// 可标识区分
	private Preference forbidStrideBoundary;// 禁止超边界
	private Preference advancedSettingArea;// 计算面积
	private Preference advancedSettingLength;// 计算长度
	private Preference multipleChoiceField;// 可多选字段
	private Preference autoGetCoordinate;// 自动获取坐标
	Preference showDefinitionField;// 查询结果显示字段
	Preference queryFieldDefinition;// 查询条件字段
	/**
	 * The same LayerConfig object the activity holds; every edit changes it in place and is
	 * persisted with saveToPath.
	 */
	LayerConfig layerConfig;
	AttributeSettingActivity activity;

	/**
	 * Checkbox states persist in this shared-preferences file, so the name must be set before the
	 * XML is inflated.
	 */
	String preferencesName = "MAPZONE_3_ADVANCED_SETTING";

	@Override
	public void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		activity = (AttributeSettingActivity) getActivity();
		// Set before addPreferencesFromResource so the inflated checkboxes read and write their
		// values in this named file.
		getPreferenceManager().setSharedPreferencesName(preferencesName);
		addPreferencesFromResource(R.xml.attribute_setting_preferences);
		registerReceiver();
		// Must run before initPreferences, which checks tableName against DataManager, and before
		// refreshSummaries, which reads layerConfig.
		loadLayerInfo();
		// Must run before refreshSummaries, because the refresh writes into the preference fields
		// looked up here.
		initPreferences();
		refreshSummaries();
		MzLog.logDebug("AdvancedSettingFragment，执行高级配置");
	}

	/*************************** 初始化 ***************************/

	private void loadLayerInfo() {
		layerName = activity.getTableTitle();
		tableName = activity.getTableName();
		layerConfig = activity.getLayerConfig();
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class may return no view, or one without android.R.id.list; the list gets
		// padding only when both exist.
		View v = super.onCreateContentView(inflater, container, savedInstanceState);
		if (v != null) {
			View lv = v.findViewById(android.R.id.list);
			if (lv != null) {
				lv.setVerticalScrollBarEnabled(false);
				lv.setHorizontalFadingEdgeEnabled(false);
				// Only the left and right padding are cleared; top and bottom keep their values.
				lv.setPadding(0, lv.getPaddingTop(), 0, lv.getPaddingBottom());
			}
		}
		return v;
	}

	private void initPreferences() {
		// Every key looked up here is given a click listener below without a null check, so each
		// key must exist in attribute_setting_preferences.
		searchDefinitionLabel = findPreference("i_search_definition_label");
		photoNameDefinition = findPreference("photo_name_definition");
		queryFieldDefinition = findPreference("query_field_definition");
		showDefinitionField = findPreference("show_definition_field");
		distinguishableIdentify = findPreference("distinguishable_identify");
		dataLock = (CheckBoxPreference) findPreference("data_lock");
		disableTopology = (CheckBoxPreference) findPreference("disable_topology");
		forbidStrideBoundary = findPreference("forbid_stride_boundary");
		Preference forbidIntersect = findPreference("forbid_intersect");
		advancedSettingArea = findPreference("advanced_setting_area");
		advancedSettingLength = findPreference("advanced_setting_length");
		multipleChoiceField = findPreference("multiple_choice_field");
		autoGetCoordinate = findPreference("auto_get_coordinate");
		attributeAutoFill = findPreference("setting_attribute_auto_fill");

		// 注册点击监听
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

		// 属性锁定
		dataLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stores "1" for locked and "2" for unlocked; updateDataLock treats any value
				// except "1" as unlocked.
				if ((boolean) newValue) {
					layerConfig.setDataLock(String.valueOf(1));
					dataLock.setTitle("属性已锁定");
					dataLock.setChecked(true);
				} else {
					layerConfig.setDataLock(String.valueOf(2));
					dataLock.setTitle("属性未锁定");
					dataLock.setChecked(false);
				}
				// Saved here directly rather than through saveAndRefresh, so other summaries are
				// not rebuilt when the lock toggles.
				layerConfig.saveToPath(FileUtils.getAdvancedSettingsPath());
				sendDataLockBroadcast();
				// Returning true lets the checkbox keep its new state and write it to the
				// shared-preferences file.
				return true;
			}
		});

		// 禁用拓扑
		disableTopology.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DialogUtils.getInstance().showShortToast(getActivity(), "功能尚未开放");
				return true;
			}
		});

		// 根据配置显示隐藏设置项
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

		// 图层信息不完整时隐藏以下设置项
		if (DataManager.getInstance().getLayerByName(tableName).tableExists() == false) {
			if (findPreference("i_search_definition_label_pc") != null) {
				getPreferenceScreen().removePreference(findPreference("i_search_definition_label_pc"));
			}
			if (findPreference("distinguishable_identify_pc") != null) {
				getPreferenceScreen().removePreference(findPreference("distinguishable_identify_pc"));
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

	/*************************** 刷新摘要（Summary）与预览文字 ***************************/

	private void refreshSummaries() {
		setPreferenceText(searchDefinitionLabel, layerConfig.getTableSummary());
		setPreferenceText(photoNameDefinition, layerConfig.getAttachNameRule());
		setPreferenceText(distinguishableIdentify, layerConfig.getUniqueKeyDef());
		// Multi-select and display fields are stored as comma-separated names and go through
		// formatFieldNames so that aliases are shown. The query-condition text is shown as stored.
		String multi = layerConfig.getMultiSelectFields();
		setPreferenceText(multipleChoiceField, formatFieldNames(multi));
		setPreferenceText(forbidStrideBoundary, layerConfig.getDisableOverlap());
		String displayDef = layerConfig.getDisplayFieldDef();
		setPreferenceText(showDefinitionField, formatFieldNames(displayDef));
		String queried = layerConfig.getQueriedFieldDef();
		setPreferenceText(queryFieldDefinition, queried);

		// 禁用拓扑
		updateTopologyState(layerConfig.getDisableTopology());
		// 数据锁
		updateDataLock(layerConfig.getDataLock());

		setFieldSummary(advancedSettingArea, layerConfig.getAreaConfig());
		setFieldSummary(advancedSettingLength, layerConfig.getLengthConfig());

		updateCoordinateSummary(layerConfig.getCoordinateConfig());

		// showAutoFillSummary calls size() on this list, so getAutoFillFields must return a list
		// and not null.
		List<ValueBinding> autoList = layerConfig.getAutoFillFields();
		showAutoFillSummary(autoList);
	}

	private void registerReceiver() {
		// Each action string must match the action sent back by the matching editor activity.
		// Several actions are the same words the click handler passes to editors as titles.
		IntentFilter intf = new IntentFilter();
		intf.addAction("custorm_setting");// 自定义标识
		intf.addAction("adjunct_setting");// 附件命名规则
		intf.addAction("distinguishable_setting");// 可区分标识
		intf.addAction("FORBIDSTRIDEBOUNDARY");// 禁止超边界
		intf.addAction("面积");
		intf.addAction("长度");
		intf.addAction("查询显示字段");
		intf.addAction("查询字段定义");
		intf.addAction("可多选字段");
		intf.addAction("自动获取坐标");
		// Has no handling of its own: it reaches default, so the only effect is a save and a full
		// summary refresh after auto-fill settings change.
		intf.addAction("属性自动填写");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingReceiver, intf);
	}

	// 接收设置页面返回结果
	private BroadcastReceiver settingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent == null)
				return;

			// Each result is handled inside an ImmediateTask bound to the activity and labelled
			// with an action description.
			new ImmediateTask(activity) {
				@Override
				public void performTask(Context arg0) throws Exception {
					setActionInfo("广播接收信息");
					switch (intent.getAction()) {

					case "FORBIDSTRIDEBOUNDARY":// 禁止超边界
						// A missing string extra becomes "", so the config receives an empty value
						// and never null.
						String forbid = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
						forbid = (forbid == null) ? "" : forbid;
						layerConfig.setDisableOverlap(forbid);
						break;

					case "custorm_setting":// 自定义标识
						String sign = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
						sign = (sign == null) ? "" : sign;
						layerConfig.setTableSummary(sign);
						break;

					case "adjunct_setting":// 附件命名
						String att = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
						att = att == null ? "" : att;
						layerConfig.setAttachNameRule(att);
						break;

					case "distinguishable_setting":// 可区分标识
						String au = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
						au = au == null ? "" : au;
						layerConfig.setUniqueKeyDef(au);
						break;
					case "面积": {
						// The sender must put at least four entries in the list, in this order:
						// field name, display name, table name and format name. setFieldSummary
						// later shows the display name as the unit.
						ArrayList<CharSequence> value = intent.getCharSequenceArrayListExtra("面积");
						ColumnMapping colum = new ColumnMapping();
						colum.setFieldName((String) value.get(0));
						colum.setDisplayName((String) value.get(1));
						colum.setTableName((String) value.get(2));
						colum.setFormatName((String) value.get(3));
						layerConfig.setAreaConfig(colum);
						break;
					}
					case "长度": {
						// Same four-entry layout as the area case, stored as the length
						// configuration instead.
						ArrayList<CharSequence> value = intent.getCharSequenceArrayListExtra("长度");
						ColumnMapping colum = new ColumnMapping();
						colum.setFieldName((String) value.get(0));
						colum.setDisplayName((String) value.get(1));
						colum.setTableName((String) value.get(2));
						colum.setFormatName((String) value.get(3));
						layerConfig.setLengthConfig(colum);
						break;
					}
					case "查询显示字段":// 查询显示字段
						// The summary string is the comma-separated field list that
						// refreshSummaries expands with aliases. The list extra is stored next to
						// it.
						String summary = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");// 查询结果显示字段
						ArrayList fields = intent.getCharSequenceArrayListExtra("SHOWFIELDSFORQUERYRESULT");
						if (null == fields) {
							showDefinitionField.setTitle("");
						}
						layerConfig.setDisplayFieldList((List) fields);
						layerConfig.setDisplayFieldDef(summary);
						break;
					case "查询字段定义":// 查询字段定义
						String result = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");// 查询字段定义
						ArrayList<CharSequence> sf = intent.getCharSequenceArrayListExtra("SHOWFIELDSFORQUERYRESULT"); // 获取查询结果显示字段
						// An empty or missing result is stored as "".
						result = TextUtils.isEmpty(result) ? "" : result;
						layerConfig.setQueriedFieldDef(result);
						break;
					case "可多选字段":// 可多选字段
						// The string is the comma-separated field list that refreshSummaries
						// formats; the list extra is stored beside it as the multi-select list.
						String noifyIsNecessary = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
						ArrayList multiple = intent.getCharSequenceArrayListExtra("MULTIPLECHOICEFIELD");
						if (null == multiple) {
							multipleChoiceField.setTitle("");
						}
						layerConfig.setMultiSelectList(multiple);
						layerConfig.setMultiSelectFields(noifyIsNecessary);
						break;
					case "自动获取坐标":// 自动获取坐标
						// The FilterItem holds the coordinate fields in its key, label,
						// expression, relation and source-field slots, as decoded by
						// updateCoordinateSummary.
						FilterItem coordinateItem = intent.getParcelableExtra("AUTOGETCOORDINATEOBJECT");
						layerConfig.setCoordinateConfig(coordinateItem);
						break;
					case "属性自动填写":// 属性自动填写
					default:
						break;

					}
					// Runs after every action, including unknown ones, so any received result is
					// saved and the screen is refreshed.
					saveAndRefresh();
				}
			};
		}
	};

	// 统一处理写入和刷新
	private void saveAndRefresh() {
		// Writes the whole config to the advanced-settings path; the refresh then reads the
		// in-memory config.
		layerConfig.saveToPath(FileUtils.getAdvancedSettingsPath());
		refreshSummaries();
	}

	// 发送属性锁定状态广播
	private void sendDataLockBroadcast() {
		Intent intent = new Intent();
		intent.setAction("ISDATACLOCK");
		intent.putExtra("FeatureLayerName", layerName);
		// Sent with activity.sendBroadcast, not the LocalBroadcastManager used for results, and
		// carries the layer name so that listeners can tell which layer changed.
		activity.sendBroadcast(intent);
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		new ImmediateTask(activity) {
			@Override
			public void performTask(Context arg0) throws Exception {
				Intent intent;
				switch (preference.getKey()) {

				case "query_field_definition":// 查询条件字段
					Toast.makeText(activity, "功能尚未开放", Toast.LENGTH_SHORT).show();
					break;
				// This editor gets only the table name and current value, while the three
				// definition items below use the _new editor with the layer name and the edit flag
				// set.
				case "show_definition_field":// 查询显示字段
					intent = new Intent();
					intent.setClass(activity, FeatureLayerAdvancedSettingItem.class);
					intent.putExtra("TableName", tableName);
					intent.putExtra("INTENTLAYERADVANCESETITLE", "查询显示字段");
					intent.putExtra("INTENTLAYERADVANCESEVALUE", layerConfig.getDisplayFieldDef());
					startActivity(intent);
					break;
				case "i_search_definition_label":// 简要信息定义
					intent = new Intent();
					intent.setClass(activity, FeatureLayerAdvancedSettingItem_new.class);
					intent.putExtra("FeatureLayerName", layerName);
					intent.putExtra("TableName", tableName);
					intent.putExtra("INTENTLAYERADVANCESEISEDIT", true);
					intent.putExtra("INTENTLAYERADVANCESETITLE", "简要信息定义");
					intent.putExtra("INTENTLAYERADVANCESEVALUE", layerConfig.getTableSummary());
					startActivity(intent);
					break;
				case "photo_name_definition": // 附件命名定义
					intent = new Intent();
					intent.setClass(activity, FeatureLayerAdvancedSettingItem_new.class);
					intent.putExtra("TableName", tableName);
					intent.putExtra("FeatureLayerName", layerName);
					intent.putExtra("INTENTLAYERADVANCESEISEDIT", true);
					intent.putExtra("INTENTLAYERADVANCESETITLE", "附件命名定义");
					intent.putExtra("INTENTLAYERADVANCESEVALUE", layerConfig.getAttachNameRule());
					startActivity(intent);
					break;
				case "distinguishable_identify": // 可区分标识
					intent = new Intent();
					intent.setClass(activity, FeatureLayerAdvancedSettingItem_new.class);
					intent.putExtra("FeatureLayerName", layerName);
					intent.putExtra("INTENTLAYERADVANCESEISEDIT", true);
					intent.putExtra("TableName", tableName);
					intent.putExtra("INTENTLAYERADVANCESETITLE", "可区分标识定义");
					intent.putExtra("INTENTLAYERADVANCESEVALUE", layerConfig.getUniqueKeyDef());
					startActivity(intent);
					break;
				case "forbid_stride_boundary":// 禁止超边界
					intent = new Intent();
					intent.setClass(activity, ForbidStrideBoundaryActivity.class);
					intent.putExtra("FeatureLayerName", layerName);
					intent.putExtra("INTENTLAYERADVANCESEVALUE", layerConfig.getDisableOverlap());
					intent.putExtra("INTENTLAYERADVANCESETITLE", "禁止超边界");
					startActivity(intent);
					break;
				case "forbid_intersect":// 禁止自相交
					Toast.makeText(activity, "功能尚未开放", Toast.LENGTH_SHORT).show();
					break;
				case "advanced_setting_area": // 计算面积
					// Area and length open the same activity and differ only in SETTING_CODE_KEY:
					// 0 for area, 1 for length.
					intent = new Intent();
					intent.setClass(activity, AreaOrLengthFieldSettingActivity.class);
					intent.putExtra(AreaOrLengthFieldSettingActivity.SETTING_LAYER_KEY, layerName);
					intent.putExtra(AreaOrLengthFieldSettingActivity.SETTING_CODE_KEY, 0);
					startActivity(intent);
					break;
				case "advanced_setting_length": // 计算长度
					intent = new Intent();
					intent.setClass(activity, AreaOrLengthFieldSettingActivity.class);
					intent.putExtra(AreaOrLengthFieldSettingActivity.SETTING_LAYER_KEY, layerName);
					intent.putExtra(AreaOrLengthFieldSettingActivity.SETTING_CODE_KEY, 1);
					startActivity(intent);
					break;
				case "multiple_choice_field":// 可多选字段
					intent = new Intent();
					intent.setClass(activity, MultipleChoiceFieldActivity.class);
					intent.putExtra("FeatureLayerName", layerName);
					intent.putExtra("TableName", tableName);
					intent.putExtra("INTENTLAYERADVANCESEVALUE", layerConfig.getMultiSelectFields());
					intent.putExtra("INTENTLAYERADVANCESETITLE", "可多选字段");
					// The editor opens only when the layer has at least one dictionary field;
					// otherwise a toast names the layer.
					if (getDictionaryFields(layerName).size() > 0) {
						startActivity(intent);
					} else {
						Toast.makeText(activity, "“" + layerName + "”图层没有可选的字典字段", Toast.LENGTH_LONG).show();
					}

					break;
				case "auto_get_coordinate":// 自动获取坐标
					// This return leaves performTask only, so no editor starts when the table has
					// no fields left after system fields are removed.
					if (getSelectableFields(layerName).size() == 0) {
						Toast.makeText(activity, "“" + layerName + "”图层没有可选的数值字段", Toast.LENGTH_LONG).show();
						return;
					}
					intent = new Intent(activity, AutoGetCoordinateActivity.class);
					intent.putExtra("FeatureLayerName", layerName);
					intent.putExtra("TableName", tableName);
					startActivity(intent);
					break;
				case "setting_attribute_auto_fill":
					intent = new Intent(activity, AttributeAutoFillActivity.class);
					// This editor reads the layer name from the key "layerName", not
					// "FeatureLayerName".
					intent.putExtra("layerName", layerName);
					intent.putExtra("TableName", tableName);
					startActivity(intent);
				default:
					break;
				}
			}

		};
		return false;
	}

	/**获取图层字典字段
	 * @param layerName2 图层名称
	 * @return 字典类型的字段
	 */
	private java.util.ArrayList<FieldDefinition> getDictionaryFields(String layerName2) {
		FeatureLayer featureLayer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName2);
		DataManager dm = DataManager.getInstance();
		ArrayList<FieldDefinition> list = null;
		if (featureLayer != null) {
			list = dm.getLayerByName(featureLayer.getSource().getName()).getFields();
		} else {// 获取图层配置
			list = dm.getLayerByName(tableName).getFields();
		}
		if (list == null || list.size() == 0) {
			list = new ArrayList<>();
		}
		ArrayList<FieldDefinition> dictionaryFields = new ArrayList<>();

		for (int i = 0; i < list.size(); i++) {
			ValueFormat valuesFormat = list.get(i).getUniFormat();
			if (ValueFormat.UniValueFormatLevelDictionary == valuesFormat || ValueFormat.UniValueFormatNoLevelDictionary == valuesFormat) {
				dictionaryFields.add(list.get(i));
			}
		}
		return dictionaryFields;
	}

	/**获取图层可用字段（排除系统字段）
	 * @param layerName2 图层名称
	 * @return 可用字段
	 */
	private java.util.ArrayList<FieldDefinition> getSelectableFields(String layerName2) {
		ArrayList<FieldDefinition> list;
		DataManager dm = DataManager.getInstance();

		ArrayList<FieldDefinition> dictionaryFields = new ArrayList<>();
		list = dm.getLayerByName(tableName).getFields();
		if (list == null || list.size() == 0) {
			list = new ArrayList<>();
		}

		for (int i = 0; i < list.size(); i++) {

			String fieldName = list.get(i).fieldName;
			if (fieldName.equalsIgnoreCase("MZAREA") || fieldName.equalsIgnoreCase("MZLENGTH") || fieldName.equalsIgnoreCase("PK_UID")
					|| fieldName.equalsIgnoreCase("MZGUID") || fieldName.equalsIgnoreCase("EXTBLOB")) {

			} else {
				dictionaryFields.add(list.get(i));
			}
		}
		return dictionaryFields;
	}

	/*************************** UI辅助方法 ***************************/

	private void updateTopologyState(String disable) {
		// "1" means topology checking is disabled, and any other string shows it as enabled.
		if (disable.equals("1")) {
			disableTopology.setChecked(true);
			disableTopology.setTitle("已禁用");
		} else {
			disableTopology.setChecked(false);
			disableTopology.setTitle("未禁用");
		}
	}

	private void updateDataLock(String dataLock2) {
		// Only the exact string "1" locks: null, empty, "2" or any other value unlock.
		isLock = TextUtils.isEmpty(dataLock2) || !dataLock2.equals("1") ? false : true;

		if (isLock) {
			dataLock.setTitle("属性已锁定");
			dataLock.setChecked(true);
		} else {
			dataLock.setTitle("属性未锁定");
			dataLock.setChecked(false);
		}
	}

	// 统一文本Summary设置
	private void setPreferenceText(Preference pref, String text) {
		// A value is shown as the title with an empty summary; an empty value clears the title and
		// shows the "click to set" prompt as the summary.
		if (TextUtils.isEmpty(text)) {
			pref.setTitle("");
			pref.setSummary("点击设置");
		} else {
			pref.setTitle(text);
			pref.setSummary("");
		}
	}

	// 格式化字段显示
	private String formatFieldNames(String rawFields) {
		// Each name becomes "[alias+name]", joined by commas with none after the last. For
		// example, "A,B" where A has the alias X and B has none gives "[XA],[B]".
		if (TextUtils.isEmpty(rawFields)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// No trimming happens, so spaces around commas become part of the field names passed to
		// getFieldAlias.
		String[] fields = rawFields.split(",");
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i];
			if (i == fields.length - 1) {
				sb.append("[" + getFieldAlias(f) + f + "]");
			} else {
				sb.append("[" + getFieldAlias(f) + f + "],");
			}
		}
		return sb.toString();
	}

	// 根据字段名获取字段别名
	private String getFieldAlias(String field) {
		// Runs one layer and field lookup per call, and so once per field shown in any summary.
		FeatureLayer featureLayer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName);
		DataManager dm = DataManager.getInstance();
		FieldDefinition fd = null;
		if (featureLayer != null) {
			fd = dm.getLayerByName(featureLayer.getSource().getName()).getField(field);
		} else {// 获取图层配置
			fd = dm.getLayerByName(tableName).getField(field);
		}

		// An unknown field gives "", so only the raw name appears inside the brackets.
		if (fd != null) {
			return fd.aliasName;
		} else {
			return "";
		}
	}

	// 统一计算字段 Summary 设置
	private void setFieldSummary(Preference pref, ColumnMapping colum) {
		// The placeholder appears only when both field and unit are empty. A field without a unit
		// still shows, as "字段:NAME      单位:".
		if (colum != null) {
			String field = colum.getFieldName();
			String unit = colum.getDisplayName();
			if (TextUtils.isEmpty(field) && TextUtils.isEmpty(unit)) {
				pref.setSummary("点击设置");
				pref.setTitle("");
			} else {
				pref.setSummary("");
				pref.setTitle("字段:" + field + "      单位:" + unit);
			}
		} else {
			pref.setSummary("点击设置");
			pref.setTitle("");
		}
	}

	/**
	 * 设置自动填写字段的摘要
	 * 
	 * @param list ValueBinding对象集合
	 */
	private void showAutoFillSummary(List<ValueBinding> list) {
		// Entries with an empty name are skipped. Whether a comma follows an entry depends on its
		// position in the whole list, not among the shown entries.
		StringBuilder sb = new StringBuilder();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			ValueBinding binding = list.get(i);
			String field = binding.getName();
			if (TextUtils.isEmpty(field)) {
				continue;
			}
			if (i == size - 1) {
				sb.append("[" + getFieldAlias(field) + field + "]");
			} else {
				sb.append("[" + getFieldAlias(field) + field + "],");
			}
		}
		String fieldNames = sb.toString();
		// When no entry has a name, the item falls back to the "click to set" prompt.
		if (TextUtils.isEmpty(fieldNames)) {
			attributeAutoFill.setTitle("");
			attributeAutoFill.setSummary("点击设置");
		} else {
			attributeAutoFill.setTitle(fieldNames);
			attributeAutoFill.setSummary("");
		}
	}

	@Override
	public void onReleaseResources() throws Exception {
		super.onReleaseResources();
		// Undoes the registration made in onInit.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingReceiver);
	}

	private void updateCoordinateSummary(FilterItem coordinateItem) {
		// Builds a multi-line title, one line for each configured X, Y and height field, then a
		// projection type line and a projection system line.
		String coordinateSummary = "";
		String x = coordinateItem.getKey();
		String y = coordinateItem.getLabel();
		String height = coordinateItem.getExpression();
		String projectionType = coordinateItem.getRelation();

		if (!TextUtils.isEmpty(x)) {
			coordinateSummary += "坐标X：  [" + getFieldAlias(x) + x + "]\n";
		}
		if (!TextUtils.isEmpty(y)) {
			coordinateSummary += "坐标Y：  [" + getFieldAlias(y) + y + "]\n";
		}
		if (!TextUtils.isEmpty(height)) {
			coordinateSummary += "高程：     [" + getFieldAlias(height) + height + "]\n";
		}
		if (!TextUtils.isEmpty(projectionType)) {
			// The stored projection type counts from 1, so "1" selects option 0 and "3" selects
			// option 2. A parsed value of 0 also selects option 0.
			int vectorNumber = FileUtils.parseIntSafe(coordinateItem.getRelation());
			if (vectorNumber == 0) {
				vectorNumber = 0;
			} else {
				vectorNumber -= 1;
			}
			coordinateSummary += ProjectionHelper.getProjectionOptions()[vectorNumber] + "\n";
		}
		// The projection system line and title are kept only when both X and Y are set, or when
		// height is set. Otherwise the lines built above are dropped and the placeholder is shown.
		if ((!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y)) || !TextUtils.isEmpty(height)) {
			// The code in getSourceField is shown after the system name inside the brackets.
			coordinateSummary += "投影坐标系：" + "[" + getProjectionSystemName(coordinateItem) + coordinateItem.getSourceField() + "]";
			autoGetCoordinate.setTitle(coordinateSummary);
			autoGetCoordinate.setSummary("");
		} else {
			autoGetCoordinate.setTitle("");
			autoGetCoordinate.setSummary("点击设置");
		}
	}

	/**
	 * 获取投影坐标系的名称。
	 * 
	 * @param coordinateItem 自动获取坐标的配置
	 * @return 投影坐标系的名称
	 */
	private String getProjectionSystemName(FilterItem coordinateItem) {
		// The spatial reference comes from the layer found by tableName, or WGS84 when none is
		// found, and it is used only by the formatted-label branch.
		FeatureLayer featureLayer = MapToolHelper.getLayerByName(tableName);
		SpatialReference spatialReference = null;
		
		if (featureLayer != null) {
			spatialReference = featureLayer.getSpatialReference();
		}else{
			spatialReference = SpatialReference.wgs84();
		}
		String projectionType = coordinateItem.getRelation();
		int  curProjectSystem =FileUtils.parseIntSafe(coordinateItem.getSourceField()) ;
		// With no projection type, or with the relation enabled, the name is looked up by code in
		// CrsRegistry. Otherwise ProjectionHelper builds it from the spatial reference and the
		// code.
		if (TextUtils.isEmpty(projectionType) || coordinateItem.isRelationEnabled()) {
			// 直接返回投影坐标系的名称
			return 	CrsRegistry.getInstance().getName(curProjectSystem);
		}else {
			// 根据投影类型和图层空间参考生成名称
			return 	ProjectionHelper.formatProjectionLabel(spatialReference, curProjectSystem);
		}
		
	}


}
