/*
 * Lets the user map a layer's numeric fields to X, Y and elevation coordinates, pick how the
 * coordinate system is chosen, and send the result back as a local broadcast. onCreate_try reads
 * the table name and the stored coordinate config, binds the three slot views, sets up the
 * projection spinner and builds the candidate field list. currentField picks which slot a list
 * click fills. Each slot's TextView shows the field alias, and its tag holds the raw field name
 * that confirm and back handling read. On confirm the choice is checked, packed into a FilterItem,
 * broadcast, and the activity finishes.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.TableCheckAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TableNameBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.helper2.ProjectionHelper;
import cn.dradavo.mapzone.wiget.CoordinateSystemDialog;

import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.rules.model.ColumnMapping;
import com.draderio.rules.model.FilterItem;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.layer.render.FeatureLayer;
import app.geo.projection.CrsRegistry;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;

public class AutoGetCoordinateActivity extends MzTitleBarActivity {
	/**
	 * Kept as a field so anonymous dialog callbacks can pass a Context to DialogUtils.
	 */
	private Context context = this;
	// 显示X字段名称
	private TextView fieldXView;
	// 显示Y字段名称
	private TextView fieldYView;
	// 显示海拔字段名称
	private TextView fieldHeightView;
	// 显示坐标系名称
	private TextView coordinateButton;
	// 坐标系统选取
	private Spinner projectionSpinner;
	// 字段列表
	private ListView fieldListView;
	// 图层参数
	private FeatureLayer featureLayer;
	/**
	 * Display label from the intent, used in the title and to find the layer loaded on the map in
	 * getAutoFillWarning.
	 */
	private String layerName;
	// 图层表名
	private String tableName;
	/**
	 * These hold the field names from the stored config and are not changed by selection.
	 * beforeActivityFinish and keycodeBack compare the current tags against them to detect unsaved
	 * edits.
	 */
	String xFieldName = "";
	String yFieldName = "";
	String heightFieldName = "";
	// 当前选中的索引
	int xIndex = -1;
	int yIndex = -1;
	int heightIndex = -1;
	// 字段列表数据
	private TableCheckAdapter adapter;
	/**
	 * Stored coordinate config. saveResult writes relation as spinner position + 1 and sourceField
	 * as the projection code, so a relation of "3" means the custom-system option at position 2.
	 */
	private FilterItem filterItem;
	// 默认字段名称
	private String defaultFieldText = "请选择字段";
	// 当前选中字段
	// 选中X字段 0; 选中Y字段 1; 选中高程字段 2;
	private int currentField = 0;
	// 布局变色
	private int[] fieldLayoutIds = { R.id.field_x_ll, R.id.field_y_ll, R.id.field_haiba_ll };
	// 变色颜色
	private int[] colorIds = { R.color.item_pressed_color, R.color.white };
	// 空间参考
	private SpatialReference spatialRef;
	// 判断是否是第一次加载
	private boolean firstLoad = true;

	/**
	 * 初始化数据
	 */
	private void initData() {

		MzLog.logDebug("");
		// Order matters here: the tags are bound before anything reads them, and the list is built
		// last so its highlight can use the indexes marked from these names.
		ArrayList<FieldDefinition> fields = loadFieldDefinitions();
		bindFieldText(fieldXView, xFieldName, fields);
		bindFieldText(fieldYView, yFieldName, fields);
		bindFieldText(fieldHeightView, heightFieldName, fields);
		// Starts with the X slot active, which matches the adapter being created with xIndex
		// highlighted.
		selectField(0);
		// Selecting the initial spinner position leads to the first updateProjection call, whose
		// firstLoad branch restores a stored custom system.
		setupProjectionSpinner();
		setupFieldList(fields);
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		MzLog.logDebug("");
		fieldXView = (TextView) findViewById(R.id.augo_get_coordinate_field_x);
		fieldYView = (TextView) findViewById(R.id.augo_get_coordinate_field_y);
		fieldHeightView = (TextView) findViewById(R.id.augo_get_coordinate_field_haiba);

		coordinateButton = (TextView) findViewById(R.id.get_coordinate_btn);
		projectionSpinner = (Spinner) findViewById(R.id.get_projection_method_spinner);
		fieldListView = (ListView) findViewById(R.id.field_lv);
		// 关联点击事件
		findViewById(R.id.field_x_ll).setOnClickListener(clickListener);
		findViewById(R.id.field_y_ll).setOnClickListener(clickListener);
		findViewById(R.id.field_haiba_ll).setOnClickListener(clickListener);
		findViewById(R.id.field_x_cleanvalue).setOnClickListener(clickListener);
		findViewById(R.id.field_y_cleanvalue).setOnClickListener(clickListener);
		findViewById(R.id.field_haiba_cleanvalue).setOnClickListener(clickListener);
		findViewById(R.id.layer_projection_coor_system).setOnClickListener(clickListener);
	}

	/** 获取当前选择的坐标系代码 */
	private int getProjectionCode() {
		MzLog.logDebug("");
		// The spinner position decides the code. At position 2 with a chosen reference, that
		// reference's code is returned. Otherwise, when a layer exists, ProjectionHelper maps the
		// position and the layer's code to a result. With no layer, the WGS84 code is returned.
		// For example, position 2 with spatialRef still null falls through to the ProjectionHelper
		// case.
		int position = projectionSpinner.getSelectedItemPosition();

		if (position == 2 && spatialRef != null) {
			return spatialRef.getCode();
		}
		if (featureLayer != null) {
			int layerCode = featureLayer.getSpatialReference().getCode();
			return ProjectionHelper.resolveProjection(position, layerCode);
		}
		return SpatialReference.wgs84().getCode();
	}

	private ArrayList<FieldDefinition> loadFieldDefinitions() {
		// Field definitions of the table named by the "TableName" intent extra.
		return DataManager.getInstance().getLayerByName(tableName).getFields();
	}

	private void setupConfirmButton() {
		// Adds a text item to the title bar that records the action and runs the confirm flow.
		addTextMenuItem("确定", new ViewClickListener() {
			@Override
			public void onClick_try(View view) {
				setActionInfo("自动获取坐标设置项保存");
				onConfirmClicked();
			}
		});

	}

	private void setupProjectionSpinner() {
		MzLog.logDebug("");
		// The initial position comes from the stored relation, so a reopened screen shows the last
		// saved choice.
		int index = ProjectionHelper.getZoneIndex(filterItem.getRelation());
		String[] projections = ProjectionHelper.getProjectionOptions();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_show2_layout, projections);
		adapter.setDropDownViewResource(R.layout.spinner_drop_item_layout);
		projectionSpinner.setAdapter(adapter);
		projectionSpinner.setSelection(index);
		projectionSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

			@Override
			public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
				setActionInfo("更新坐标系");
				updateProjection(position);
			}

			@Override
			public void onNothingSelectedTry(AdapterView<?> parent) {
			}

		});
	}

	@Override
	protected void onCreate_try(final Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setActionInfo("自动获取坐标界面初始化");
		setContentView(R.layout.activity_auto_get_coordinate);
		readIntentExtras();
		initView();
		initData();
		setupConfirmButton();
	}

	/**
	 * 弹出坐标系选择对话框
	 */
	public void showCoordinateSystem(View view) {

		// A chosen reference replaces spatialRef, which getProjectionCode and the position-2 check
		// in onConfirmClicked both read. A null result only shows a message and keeps the previous
		// spatialRef.
		CoordinateSystemDialog coordinateSystemDialog = new CoordinateSystemDialog(this);
		coordinateSystemDialog.showDialog();
		coordinateSystemDialog.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {
			@Override
			public void onSelected(SpatialReference selectedSpatialRef) {
				if (null != selectedSpatialRef) {
					coordinateButton.setText(selectedSpatialRef.getName());
					spatialRef = selectedSpatialRef;
				} else {
					DialogUtils.getInstance().showMessageWithTitle(AutoGetCoordinateActivity.this,
							context.getResources().getString(R.string.app_name), "没有选择坐标系");
				}
			}
		});
	}

	// 激活字段列表高亮项
	private void refreshFieldList(int index) {
		// The index is a candidate-list position. Cleared slots pass -1.
		adapter.setSelectedIndex(index);
		adapter.notifyDataSetChanged();

	}

	private void updateProjection(int position) {
		MzLog.logDebug("");
		// Runs only while firstLoad is set, the stored relation is "3" and a code was saved. It
		// restores that code as spatialRef and shows its registry name. It returns before the
		// clickable and icon block below.
		if (firstLoad && filterItem.getRelation().equals("3") && !TextUtils.isEmpty(filterItem.getSourceField())) {
			// The stored code is kept as text in sourceField.
			int projectionCode = FileUtils.parseIntSafe(filterItem.getSourceField());

			SpatialReference catalogRef = SpatialReference.fromCode(projectionCode);
			spatialRef = catalogRef;
			coordinateButton.setText(CrsRegistry.getInstance().getName(projectionCode));
			firstLoad = false;
			return;
		}

		String projectionName;
		// The shown name depends on the spinner position and on the layer's reference, or WGS84
		// when there is no layer.
		if (featureLayer != null) {
			SpatialReference layerRef = featureLayer.getSpatialReference();
			projectionName = ProjectionHelper.getProjectionDisplayName(layerRef, position);
		} else {
			projectionName = ProjectionHelper.getProjectionDisplayName(SpatialReference.wgs84(), position);
		}
		coordinateButton.setText(projectionName);

		// Position 2 is the custom option. spatialRef is cleared so the user must pick one in the
		// dialog, because onConfirmClicked rejects position 2 with a null spatialRef. The row is
		// made clickable and its icon shown. Any other position disables the row and hides the
		// icon.
		if (position == 2) {
			spatialRef = null;
			findViewById(R.id.layer_projection_coor_system).setClickable(true);
			findViewById(R.id.get_coordinate_imgbtn).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layer_projection_coor_system).setClickable(false);
			findViewById(R.id.get_coordinate_imgbtn).setVisibility(View.GONE);
		}

	}

	private void setupFieldList(ArrayList<FieldDefinition> fields) {
		MzLog.logDebug("");
		// Marks the indexes before the adapter is created, so the adapter can start with the X
		// slot's row highlighted.
		ArrayList<TableNameBean> candidateFields = filterCandidateFields(fields);
		markCurrentIndexes(candidateFields);

		adapter = new TableCheckAdapter(this, candidateFields, xIndex);
		fieldListView.setAdapter(adapter);
		fieldListView.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
				setActionInfo("设置字段值和选中位置");
				// A field whose alias is already shown in another slot is rejected with a warning.
				// Otherwise it fills the active slot and becomes the highlighted row.
				if (isFieldUsed(position, candidateFields)) {
					return;
				}
				selectFieldItem(position, candidateFields);
				refreshFieldList(position);
			}
		});
	}

	/**
	 * usedType names the slot that already holds the field: 0 X, 1 Y, 2 elevation. Any other value
	 * leaves the message empty.
	 */
	private void showFieldUsedWarning(String title, int usedType) {
		String message = "";
		if (usedType == 0) {
			message = title + "已被X坐标使用，请选择其它字段！";
		} else if (usedType == 1) {
			message = title + "已被Y坐标使用，请选择其它字段！";
		} else if (usedType == 2) {
			message = title + "已被高程字段使用，请选择其它字段！";
		}

		DialogUtils.getInstance().showMessageDialog(context, message);
	}

	private boolean isFieldUsed(int position, ArrayList<TableNameBean> candidateFields) {
		MzLog.logDebug("");
		// The comparison uses the alias text shown in each slot, not the raw field names kept in
		// the tags.
		String title = candidateFields.get(position).getTableAliasName();
		String selectedX = fieldXView.getText().toString();
		String selectedY = fieldYView.getText().toString();
		String selectedHeight = fieldHeightView.getText().toString();

		// For each active slot, only the other two slots are checked. For example, with
		// currentField 1 (Y), a title equal to the X text triggers warning type 0 and returns
		// true.
		if (currentField == 0) {
			if (selectedY.equals(title)) {
				showFieldUsedWarning(title, 1);
				return true;
			}
			if (selectedHeight.equals(title)) {
				showFieldUsedWarning(title, 2);
				return true;
			}
		} else if (currentField == 1) {
			if (selectedX.equals(title)) {
				showFieldUsedWarning(title, 0);
				return true;
			}
			if (selectedHeight.equals(title)) {
				showFieldUsedWarning(title, 2);
				return true;
			}
		} else if (currentField == 2) {
			if (selectedX.equals(title)) {
				showFieldUsedWarning(title, 0);
				return true;
			}
			if (selectedY.equals(title)) {
				showFieldUsedWarning(title, 1);
				return true;
			}
		}
		return false;
	}

	private void selectFieldItem(int position, ArrayList<TableNameBean> candidateFields) {
		MzLog.logDebug("");
		// The text gets the alias for display, and the tag gets the raw name used when saving.
		TableNameBean fieldName = candidateFields.get(position);
		if (currentField == 0) {
			xIndex = position;
			fieldXView.setText(fieldName.getTableAliasName());
			fieldXView.setTag(fieldName.getTableName());
		} else if (currentField == 1) {
			yIndex = position;
			fieldYView.setText(fieldName.getTableAliasName());
			fieldYView.setTag(fieldName.getTableName());
		} else if (currentField == 2) {
			heightIndex = position;
			fieldHeightView.setText(fieldName.getTableAliasName());
			fieldHeightView.setTag(fieldName.getTableName());
		}
	}

	private void selectField(int fieldIndex) {

		// currentField drives isFieldUsed, selectFieldItem and the refresh decision in
		// confirmClear.
		currentField = fieldIndex;

		// The active slot's layout gets the pressed color, and the other two get white.
		for (int i = 0; i < fieldLayoutIds.length; i++) {
			if (i == fieldIndex) {
				findViewById(fieldLayoutIds[i]).setBackgroundColor(getResources().getColor(colorIds[0]));
			} else {
				findViewById(fieldLayoutIds[i]).setBackgroundColor(getResources().getColor(colorIds[1]));
			}
		}

	}

	/**
	 * 判断是否被自动填写面积和长度.存在就提示
	 */
	private String getAutoFillWarning(String fieldValue) {
		MzLog.logDebug("");
		// An empty name needs no check. Otherwise the name is compared without regard to case,
		// first with the area auto-fill field, then with the length auto-fill field. The first
		// match returns its message.
		if (TextUtils.isEmpty(fieldValue)) {
			return "";
		}

		// Prefers the config of the layer loaded on the map under layerName, and falls back to
		// DataManager by table name.
		FeatureLayer loadedLayer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName);
		LayerConfig layerConfig;
		if (loadedLayer != null) {
			layerConfig = loadedLayer.getDataset().getLayerConfig();
		} else {
			layerConfig = DataManager.getInstance().getLayerByName(tableName).getLayerConfig();
		}

		ColumnMapping mappingArea = layerConfig.getAreaConfig();
		if (mappingArea != null) {
			String areaFieldName = mappingArea.getFieldName();
			if (!TextUtils.isEmpty(areaFieldName)) {
				if (fieldValue.equalsIgnoreCase(areaFieldName)) {
					return fieldValue + "已被自动填写面积使用，是否继续使用这个字段。";
				}
			}
		}

		ColumnMapping mappingLength = layerConfig.getLengthConfig();
		if (mappingLength != null) {
			String lengthFieldName = mappingLength.getFieldName();
			if (!TextUtils.isEmpty(lengthFieldName)) {
				if (fieldValue.equalsIgnoreCase(lengthFieldName)) {
					return fieldValue + "已被自动填写长度使用，是否继续使用这个字段。";
				}
			}
		}
		return "";
	}

	private void markCurrentIndexes(ArrayList<TableNameBean> candidateFields) {
		MzLog.logDebug("");
		// Raw names are matched exactly, with case. A name with no candidate leaves its index
		// unchanged, which is -1 on first load. For example, xFieldName "X" found at position 2
		// sets xIndex to 2.
		for (int i = 0; i < candidateFields.size(); i++) {
			TableNameBean fieldName = candidateFields.get(i);
			String name = fieldName.getTableName();
			if (name.equals(xFieldName)) {
				xIndex = i;
			}
			if (name.equals(yFieldName)) {
				yIndex = i;
			}
			if (name.equals(heightFieldName)) {
				heightIndex = i;
			}
		}
	}

	private void bindFieldText(TextView view, String fieldName, ArrayList<FieldDefinition> fields) {
		MzLog.logDebug("");
		// Returns without touching the view.
		if (fields == null || fields.isEmpty() || view == null) {
			return;
		}
		// An unset field shows the placeholder and gets an empty tag, the same state
		// clearFieldText produces.
		if (TextUtils.isEmpty(fieldName)) {
			view.setText(defaultFieldText);
			view.setTag("");
			return;
		}
		FieldDefinition definition = DataManager.getInstance().getLayerByName(tableName).getField(fieldName.trim());
		// The text shows the alias, or the raw name when the alias is empty. The tag always gets
		// the raw name.
		view.setText(TextUtils.isEmpty(definition.aliasName) ? definition.fieldName : definition.aliasName);
		view.setTag(definition.fieldName);
	}

	private ArrayList<TableNameBean> filterCandidateFields(ArrayList<FieldDefinition> fields) {
		MzLog.logDebug("");
		ArrayList<TableNameBean> candidateFields = new ArrayList<>();
		for (int i = 0; i < fields.size(); i++) {
			FieldDefinition field = fields.get(i);
			String fieldName = field.fieldName;
			// System and auto-fill columns are skipped. Of the rest, only fields with Double or
			// Int format can hold coordinates.
			if (fieldName.equalsIgnoreCase("MZAREA") || //
					fieldName.equalsIgnoreCase("MZLENGTH") || //
					fieldName.equalsIgnoreCase("PK_UID") || //
					fieldName.equalsIgnoreCase("MZGUID") || //
					fieldName.equalsIgnoreCase("EXTBLOB")) {
				continue;
			}
			ValueFormat valueFormat = field.getUniFormat();
			if (ValueFormat.UniValueFormatDouble == valueFormat || ValueFormat.UniValueFormatInt == valueFormat) {
				TableNameBean tableChoose = new TableNameBean();
				tableChoose.setTableName(field.fieldName);
				tableChoose.setTableAliasName(TextUtils.isEmpty(field.aliasName) ? field.fieldName : field.aliasName);
				candidateFields.add(tableChoose);
			}

		}
		return candidateFields;
	}

	private String buildWarningMessage(String xName, String yName, String heightName) {
		MzLog.logDebug("");
		// Checks X, then Y, then elevation. The first non-empty warning is returned, so at most
		// one is shown.
		String warn = getAutoFillWarning(xName);
		if (!TextUtils.isEmpty(warn)) {
			return warn;
		}
		warn = getAutoFillWarning(yName);
		if (!TextUtils.isEmpty(warn)) {
			return warn;
		}
		warn = getAutoFillWarning(heightName);
		if (!TextUtils.isEmpty(warn)) {
			return warn;
		}
		return "";
	}

	private void saveResult(String xName, String yName, String heightName, int index) {
		MzLog.logDebug("");
		// key is X, label is Y and expression is elevation, the same mapping readIntentExtras
		// reads back.
		FilterItem item = new FilterItem();
		item.setKey(xName);
		item.setLabel(yName);
		item.setExpression(heightName);
		// && binds tighter than ||, so this reads as (X and Y both set) or elevation set. For
		// example, X "A" with Y and elevation empty stores no relation or code. At position 2,
		// relation becomes "3".
		if (!TextUtils.isEmpty(xName) && !TextUtils.isEmpty(yName) || !TextUtils.isEmpty(heightName)) {
			item.setRelation(index + 1 + "");
			item.setSourceField(getProjectionCode() + "");
		}
		broadcastResult(item);
	}

	private void broadcastResult(FilterItem item) {
		// Receivers must register this action string and read this extra key.
		Intent intent = new Intent("自动获取坐标");
		intent.putExtra("AUTOGETCOORDINATEOBJECT", item);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();

	}

	// 自动获取坐标点击事件
	ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View view) throws Exception {
			// A slot row makes that slot active and highlights its stored index. A clear button
			// makes its slot active, then asks before clearing.
			int i = view.getId();
			if (i == R.id.field_x_ll) {
				selectField(0);
				refreshFieldList(xIndex);
			} else if (i == R.id.field_y_ll) {
				selectField(1);
				refreshFieldList(yIndex);
			} else if (i == R.id.field_haiba_ll) {
				selectField(2);
				refreshFieldList(heightIndex);
			} else if (i == R.id.field_x_cleanvalue) {
				selectField(0);
				confirmClear("是否清空X坐标字段?", 0);
			} else if (i == R.id.field_y_cleanvalue) {
				selectField(1);
				confirmClear("是否清空Y坐标字段?", 1);
			} else if (i == R.id.field_haiba_cleanvalue) {
				selectField(2);
				confirmClear("是否清空海拔字段?", 2);
			} else if (i == R.id.layer_projection_coor_system) {
				setActionInfo("选择坐标系");
				showCoordinateSystem(view);
			}
		}
	};

	/** 确定 */

	private void onConfirmClicked() {
		MzLog.logDebug("");
		// The tags hold raw names, or "" when unset or cleared.
		String xName = (String) fieldXView.getTag();
		String yName = (String) fieldYView.getTag();
		// If either X or Y is set, both must be set. This is checked through the displayed
		// placeholder text. For example, X set and Y cleared leaves the placeholder in Y, so the
		// message is shown.
		if (!TextUtils.isEmpty(xName) || !TextUtils.isEmpty(yName)) {
			String selectedX = fieldXView.getText().toString();
			String selectedY = fieldYView.getText().toString();
			if (selectedX.equals(defaultFieldText) || selectedY.equals(defaultFieldText)) {
				DialogUtils.getInstance().showMessageDialog(context, "X坐标字段和Y坐标字段必须选择！");
				return;
			}
		}

		String layerprojectionCoorSystem = coordinateButton.getText().toString();
		// The button text is compared with a fixed prompt string.
		if (layerprojectionCoorSystem.equals("请选择投影坐标系")) {
			DialogUtils.getInstance().showMessageDialog(context, "请选择投影坐标系！");
			return;
		}

		final int projectionIndex = projectionSpinner.getSelectedItemPosition();
		// The custom option needs a reference picked in the dialog.
		if (projectionIndex == 2 && spatialRef == null) {
			DialogUtils.getInstance().showMessageDialog(context, "请选择投影坐标系！");
			return;
		}
		// Tags normally hold raw names or "", so this only changes a tag that holds the
		// placeholder text.
		if (xName.equals(defaultFieldText)) {
			xName = "";
		}
		if (yName.equals(defaultFieldText)) {
			yName = "";
		}
		String heightName = (String) fieldHeightView.getTag();
		if (heightName.equals(defaultFieldText)) {
			heightName = "";
		}
		final String xFieldName = xName;
		final String yFieldName = yName;
		final String heightFieldName = heightName;
		// When a chosen field is also an auto-fill area or length field, saving waits for the
		// user. The confirm button saves, and cancel only dismisses.
		String warn = buildWarningMessage(xFieldName, yFieldName, heightFieldName);
		if (!TextUtils.isEmpty(warn)) {
			DialogUtils.getInstance().showTwoButtonDialog(this, MapSourceConfig.appName, warn, "取消", "确定",
					new DialogUtils.ClickHandler() {

						@Override
						public void onClickListener_try(View view, Dialog dialog) {
							if (view.getId() == R.id.dialog_sure) {
								saveResult(xFieldName, yFieldName, heightFieldName, projectionIndex);
								finish();
							}
							dialog.dismiss();
						}
					});
			return;
		}
		// With no warning the result is saved and broadcast at once.
		saveResult(xFieldName, yFieldName, heightFieldName, projectionIndex);
	}

	/** 放弃结果 */
	private void confirmDiscard() {
		// Cancel keeps the screen open. The other button finishes without saving.
		DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName, "是否放弃修改", false,
				new DialogUtils.ClickHandler() {

					@Override
					public void onClickListener_try(View view, Dialog dialog) {
						dialog.dismiss();
						if (view.getId() == R.id.dialog_cancel) {
							return;
						}
						finish();
					}
				});
	}

	@Override
	public boolean beforeActivityFinish() {
		// Unchanged tags finish directly. Any difference from the initial names asks whether to
		// discard.
		String xString = (String) fieldXView.getTag();
		String yString = (String) fieldYView.getTag();
		String haibaString = (String) fieldHeightView.getTag();
		if (xString.equals(xFieldName) && yString.equals(yFieldName) && haibaString.equals(heightFieldName)) {
			finish();
		} else {
			confirmDiscard();
		}
		return false;
	}

	@Override
	protected boolean keycodeBack() {

		// Unchanged tags do nothing here. Changed ones ask whether to discard.
		String xString = (String) fieldXView.getTag();
		String yString = (String) fieldYView.getTag();
		String haibaString = (String) fieldHeightView.getTag();
		if (xString.equals(xFieldName) && yString.equals(yFieldName) && haibaString.equals(heightFieldName)) {

		} else {
			confirmDiscard();
		}
		return false;
	}

	private void readIntentExtras() {
		MzLog.logDebug("");
		Intent intent = getIntent();
		// Intent extras give the display label and the table name. The table name is used for
		// every later layer and config lookup.
		layerName = intent.getStringExtra("FeatureLayerName");
		tableName = intent.getStringExtra("TableName");
		featureLayer = MapToolHelper.getLayerByName(tableName);
		// The stored coordinate config supplies the initial X, Y and elevation field names.
		filterItem = DataManager.getInstance().getLayerByName(tableName).getLayerConfig().getCoordinateConfig();
		xFieldName = filterItem.getKey();
		yFieldName = filterItem.getLabel();
		heightFieldName = filterItem.getExpression();
		setTitle("自动获取坐标 (" + layerName + ")");
	}

	/** 清空字段值 */
	// 0: X坐标字段;1: Y坐标字段 ; 2: 高程字段
	private void confirmClear(String title, final int confirmType) {
		// On confirm, the chosen slot is reset to the placeholder and its index to -1. The list
		// highlight is cleared only when that slot is the active one, because the list shows only
		// the active slot's row.
		DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName, title, false,
				new DialogUtils.ClickHandler() {

					@Override
					public void onClickListener_try(View view, Dialog dialog) {
						dialog.dismiss();
						if (view.getId() == R.id.dialog_cancel) {
							return;
						}
						if (confirmType == 0) {
							clearFieldText(fieldXView);
							xIndex = -1;
						} else if (confirmType == 1) {
							clearFieldText(fieldYView);
							yIndex = -1;
						} else if (confirmType == 2) {
							clearFieldText(fieldHeightView);
							heightIndex = -1;
						}
						if (confirmType == currentField) {
							refreshFieldList(-1);
						}
					}
				});
	}

	private void clearFieldText(TextView fieldView) {
		// Gives the view the placeholder text and an empty tag, so confirm and back handling read
		// it as unset.
		if (fieldView != null) {
			fieldView.setText(defaultFieldText);
			fieldView.setTag("");
		}
	}
}
