/*
 * Shows a panel for one map hit: the layer title, the length and area of the hit geometry in
 * user-chosen units, and a brief summary built from the layer's table settings. setIdentifyQuery
 * stores the hit, and once createView has bound the views and set active, refresh recomputes the
 * panel through refreshData. Tapping a measure opens a unit picker whose choice is saved in
 * MapSettings and redrawn. Tapping the summary opens a settings activity, and a local
 * "custorm_setting" broadcast carrying an edited summary updates, saves and refreshes it.
 * onDestroyTry clears the identify overlay requests, reloads the map and unregisters the receiver.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem_new;
import cn.dradavo.mapzone.application.AppCallback;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.view.MeasureSettingPopup;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.UtmZone;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.layer.render.HitResult;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.java.com.mz_map_adjunct.AdjunctManager;

import java.text.NumberFormat;

/**
 * I键功能
 */
public class IdentifyFragment extends BaseFragment {
	
	public static String requestCode = "requestcode";
	
	/**
	 * Source name of the hit feature layer. It is used to look up the TableDefinition and is
	 * passed to the settings activity.
	 */
	public String tableName;
	
	/**
	 * True from the end of createView until onDestroyTry. setIdentifyQuery refreshes only while
	 * this is true, because the views are unbound before createView.
	 */
	public boolean active = false;
	
	protected View contentView;
	
	private MapControl mapControl;
	
	private TextView titleView;
	
	private TextView messageView;
	
	private View customNoMessageView;
	
	private TextView customView;
	
	private TextView lengthView;
	
	private TextView areaView;
	
	/**
	 * Current hit. When it is null, refreshData leaves the panel untouched.
	 */
	HitResult identifyQuery;

	/**
	 * Table info of the hit layer. It is null when the layer has no definition, which turns the
	 * summary tap into a no-op and skips broadcast updates.
	 */
	private TableInfo layerSetting;

	/**
	 * Last hit layer that was a FeatureLayer. refreshData does not clear it when a later hit comes
	 * from another kind of layer.
	 */
	FeatureLayer featureLayer;

	/** 底部面积长度尺寸 */
	double area;
	double length;

	/**
	 * Length unit: 0 shows metres and 1 shows kilometres. It is reloaded from "lengthuint" on each
	 * updateMeasureTexts call.
	 */
	private int lengthUnit;

	/**
	 * Area unit: 0 shows square metres, 1 shows 亩 and 2 shows 公顷. It is reloaded from "areauint".
	 */
	private int areaUnit;

	/**
	 * -1 means no override. Any other value is applied by refresh after refreshData has set the
	 * visibility.
	 */
	private int lengthVisibility = -1;

	private int areaVisibility = -1;


	private String getLayerName() {
		// Starts from the layer label. The app callback may supply a label for this particular
		// hit, and a non-empty one replaces it.
		String name = identifyQuery.getLayer().getLabel();
		AppCallback appCallback = FragmentRouter.getInstance().getAppCallback();
		if (appCallback != null) {
			String title = appCallback.getLabel(identifyQuery);
			if (!TextUtils.isEmpty(title)) {
				name = title;
			}
		}
		return name;
	}

	private void refreshData() {
		AdjunctManager.getInstance();
		MapzoneApplication.getInstance();
		if (identifyQuery == null)
			return;

		// When the hit layer is not a FeatureLayer, featureLayer, tableName and layerSetting keep
		// the values from the previous hit.
		Selectable selectable = identifyQuery.getLayer();
		if (selectable instanceof FeatureLayer){
			featureLayer = (FeatureLayer) selectable;
			tableName = featureLayer.getSource().getName();
			TableDefinition layerDefinition = DataManager.getInstance().getLayerByName(tableName);
			// A layer with no table definition has no table settings, so the brief info views are
			// hidden while the title and measures still refresh.
			if (layerDefinition == null){
				MzLog.logDebug("IdentifyFragment，initData时table不存在 tableName ： "+tableName);
				layerSetting = null;
				messageView.setVisibility(View.GONE);
				customNoMessageView.setVisibility(View.GONE);
				customView.setVisibility(View.GONE);
			} else {
				layerSetting = layerDefinition.getTableInfo();
			}
		}

		titleView.setText(getLayerName());

		// Without a geometry, every detail view including the summary is hidden and nothing else
		// is computed.
		SpatialGeometry geometry2 = identifyQuery.getGeometry();

		if (geometry2 == null) {
			customNoMessageView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			areaView.setVisibility(View.GONE);
			lengthView.setVisibility(View.GONE);
			customView.setVisibility(View.GONE);
			return;
		}
		// Visibility is chosen first, then the texts are filled. A line keeps area 0, so only its
		// length text is written.
		updateVisibility(geometry2);

		double[] measureValues = getMeasureValues(geometry2);

		length = measureValues[0];
		area = measureValues[1];

		//根据设置换下单位
		updateMeasureTexts();

		// The summary is shown only when both a row and table settings exist; otherwise the
		// summary views keep their earlier visibility.
		DataRow row = identifyQuery.getDataRow();

		if (row != null && layerSetting != null) {
			String content = layerSetting.buildAttachName(row);

			// An empty summary shows the placeholder view instead, so the user can still tap it to
			// define one.
			if(TextUtils.isEmpty(content)) {
				messageView.setVisibility(View.GONE);
				customNoMessageView.setVisibility(View.VISIBLE);
				customView.setVisibility(View.GONE);
			} else {
				messageView.setVisibility(View.VISIBLE);
				customNoMessageView.setVisibility(View.GONE);
				customView.setVisibility(View.VISIBLE);
				messageView.setText(content);
			}
		}

	}

	private void bindViews() {
		// Must run before refreshData, which dereferences all of these views. The close button and
		// the four detail views share one click listener.
		titleView = (TextView) contentView.findViewById(R.id.identfy_title);
		messageView = (TextView) contentView.findViewById(R.id.identfy_message);
		customNoMessageView = contentView.findViewById(R.id.identfy_custom_nomessage);
		customView = (TextView) contentView.findViewById(R.id.identfy_custom);
		areaView = (TextView) contentView.findViewById(R.id.identfy_area);
		lengthView = (TextView) contentView.findViewById(R.id.identfy_length);

		contentView.findViewById(R.id.fl_close_identify_fragment).setOnClickListener(clickListener);
		areaView.setOnClickListener(clickListener);
		lengthView.setOnClickListener(clickListener);
		customView.setOnClickListener(clickListener);
		customNoMessageView.setOnClickListener(clickListener);

	}

	ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {

			// Dispatches by view id. The summary and placeholder open the summary editor, the
			// measures open the unit picker, and close may first show a dialog.
			switch(v.getId()) {
				case R.id.identfy_custom:
				case R.id.identfy_custom_nomessage:
					//跳转至定制详情

					if (layerSetting == null)
						return;

					// Passes the layer label, an edit flag, the table name, a dialog title and the
					// current summary. settingReceiver matches later broadcasts on the same
					// FeatureLayerName extra.
					Intent CustomIntent = new Intent();
					CustomIntent.putExtra("FeatureLayerName", featureLayer.getLabel());
					CustomIntent.putExtra("INTENTLAYERADVANCESEISEDIT", true);
					CustomIntent.putExtra("TableName", tableName);
					CustomIntent.putExtra("INTENTLAYERADVANCESETITLE", "简要信息定义");
					CustomIntent.putExtra("INTENTLAYERADVANCESEVALUE", layerSetting.getTableSummary());
					CustomIntent.setClass(getContext(), FeatureLayerAdvancedSettingItem_new.class);
					startActivity(CustomIntent);
					break;
				case R.id.identfy_area:
				case R.id.identfy_length:
					showUnitPicker();
					break;
				case R.id.fl_close_identify_fragment:
					// While DONTSHOWDIALOGAGAIN is unset, the first close tap shows the dialog.
					// The dialog's button sets the flag and closes, so later taps close directly.
					if (!MapSettings.getInstanceNoContext().getBooleanSetting("DONTSHOWDIALOGAGAIN")) {
						showFirstTimeDialog();
					}
					else
						close();
					break;
			}

		}
	};

	private BroadcastReceiver settingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent == null) {
				return;
			}
			// The work runs inside an ImmediateTask bound to the current activity.
			new ImmediateTask(getActivity()) {
				@Override
				public void performTask(Context unsafeActivity) throws Exception {
					setActionInfo("广播接收的图层");
					String action = intent.getAction();
					switch (action) {
						case "custorm_setting":
							String featurelayerName = intent.getStringExtra("FeatureLayerName");

							if (TextUtils.isEmpty(featurelayerName)) {
								return;
							}
							if (featureLayer != null) {
								// The label comparison ignores case. A broadcast naming any other
								// layer is ignored.
								if (featureLayer.getLabel().equalsIgnoreCase(featurelayerName)) {

									String value = intent.getStringExtra(
											"INTENTLAYERADVANCESEVALUE");
									if (layerSetting != null) {
										// A null or empty value is stored as an empty string. The
										// settings file is then written and the panel redrawn, so
										// the placeholder appears when the summary was cleared.
										layerSetting.setTableSummary(TextUtils.isEmpty(value) ? "" : value);
										layerSetting.saveToPath(FileUtils.getAdvancedSettingsPath());
										refresh();
									}
								}
							}
							break;
					}
				}
			};
		}
	};

	protected void close() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(this);
		transaction.commit();
	}

	@Override
	public void onDestroyTry() throws Exception {
		super.onDestroyTry();
		// Cleared first so that a later setIdentifyQuery does not touch destroyed views.
		active = false;
		if (mapControl != null) {
			if (mapControl.getIdentifyOverlayLayer() != null) {
				// Overlay requests are cleared before the map reload, so the reload runs without
				// them.
				mapControl.getIdentifyOverlayLayer().clearRequests();
			}
			mapControl.reloadGeoMap();
		}

		// Pairs with registerSettingReceiver called from createView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingReceiver);
	}

	@Override
	public void onResumeTry() throws Exception {
		super.onResumeTry();

		//显示隐藏面积和长度
		refresh();
	}

	public boolean isActive() {
		return active;
	}

	@SuppressLint("WrongConstant") public void refresh() {
		//显示隐藏面积和长度
		refreshData();
		if (lengthVisibility != -1) {
			lengthView.setVisibility(lengthVisibility);
		}
		if (areaVisibility != -1) {
			areaView.setVisibility(areaVisibility);
		}
	}

	protected void showFirstTimeDialog() {

		// The button handler saves the don't-show flag before closing, so the dialog appears at
		// most once until the setting is reset.
		DialogUtils.ClickHandler handler = new DialogUtils.ClickHandler() {

			@Override
			public void onClickListener_try(View v, Dialog dialog) {
				MapSettings.getInstanceNoContext().saveBoolean("DONTSHOWDIALOGAGAIN",true);
				close();
				dialog.dismiss();
			}

		};
		final String info = "如不需使用I键快捷面板,可以在高级设置中关闭.";

		DialogUtils.getInstance();
		DialogUtils.showMessageDialogOptional(getActivity(), MapSourceConfig.appName, info, true, handler);
	}

	private void updateVisibility(SpatialGeometry geometry) {

		// Polygons and multipolygons show both measures, paths and multi-line paths show only
		// length, and any other geometry type hides both.
		if (geometry instanceof MultiPolygonGeometry) {
			areaView.setVisibility(View.VISIBLE);
			lengthView.setVisibility(View.VISIBLE);
		} else if (geometry instanceof PolygonGeometry) {
			areaView.setVisibility(View.VISIBLE);
			lengthView.setVisibility(View.VISIBLE);
		} else if (geometry instanceof PathGeometry) {
			areaView.setVisibility(View.GONE);
			lengthView.setVisibility(View.VISIBLE);
		} else if (geometry instanceof MultiLinePathGeometry) {
			areaView.setVisibility(View.GONE);
			lengthView.setVisibility(View.VISIBLE);
		} else {
			areaView.setVisibility(View.GONE);
			lengthView.setVisibility(View.GONE);
		}

	}
	private void updateMeasureTexts() {
		// Returns without effect before bindViews has run.
		if (lengthView == null) {
			return;
		}

		// Units are reread from settings on every call, so a change saved by the picker takes
		// effect immediately.
		lengthUnit = MapSettings.getInstanceNoContext().getIntSetting("lengthuint", 0);
		areaUnit = MapSettings.getInstanceNoContext().getIntSetting("areauint", 0);

		//要考虑面的长度+面积，线的长度， 单位
		String lengthMsg = null;
		String areaMsg = null;

		// For example, a length of 2500 shows "2500.00 米"-style output through formatNumber under
		// unit 0 and "2.5 公里" under unit 1. An unknown unit leaves the text null, so the view
		// shows nothing.
		switch (lengthUnit) {
			case 0:
				lengthMsg = String.format("%s 米", FileUtils.formatNumber(length, 2, true));
				break;
			case 1:
				NumberFormat format = NumberFormat.getInstance();
				format.setGroupingUsed(false);
				lengthMsg = String.format("%s 公里", format.format(length / 1000));
				break;

			default:
				break;
		}

		// With zero area, only the length text is set and areaView keeps whatever text it had
		// before.
		if (area == 0) {
			lengthView.setText(lengthMsg);
		}
		else {
			// Grouping is off, so 12345.6 prints without a thousands separator. For example, 2000
			// square metres shows as "3 亩" under unit 1 and "0.2 公顷" under unit 2.
			NumberFormat format = NumberFormat.getInstance();
			format.setGroupingUsed(false);

			switch (areaUnit) {
				case 0:
					areaMsg = String.format("%s 平方米", FileUtils.formatNumber(area, 2, true));
					break;
				case 1:
					areaMsg = String.format("%s 亩", format.format(area * 0.0015));
					break;
				case 2:
					areaMsg = String.format("%s 公顷", format.format(area / 10000));
					break;
				default:
					break;
			}
			lengthView.setText(lengthMsg);
			areaView.setText(areaMsg);
		}
	}


	private void showUnitPicker() {

		// The popup is anchored at the length view and opens with the current units.
		MeasureSettingPopup unitPickerPopup = new MeasureSettingPopup(this.getActivity(), lengthView, areaUnit, lengthUnit);

		unitPickerPopup.setListener(new MeasureSettingPopup.OnSettingChangedListener() {

			@Override
			public void onSettingChanged(final int settingType, final int value) {
				new ImmediateTask(IdentifyFragment.this.getActivity()) {
					@Override
					public void performTask(Context unsafeActivity) throws Exception {
						// 0：长度单位，1：面积单位
						switch (settingType) {
							// settingType 0 changes the length unit and 1 changes the area unit.
							// Each choice is saved under the same key that updateMeasureTexts
							// reads, and then the texts are redrawn.
							case 0:
								lengthUnit = value;
								MapSettings.getInstanceNoContext().saveInt("lengthuint", lengthUnit);
								break;
							case 1:
								areaUnit = value;
								MapSettings.getInstanceNoContext().saveInt("areauint", areaUnit);

								break;

							default:
								break;
						}
						updateMeasureTexts();
					}
				};
			}
		});

		unitPickerPopup.showAtAnchor();

	}


	/**
	 * @Description : 获取某个几何的面积和长度值
	 * @param geometry
	 * @return 面积和长度的数组 [0]为length, [1]为area
	 */
	public static double[] getMeasureValues(SpatialGeometry geometry) {
		// Each type check is a separate if, not else-if, so a geometry matching several checks has
		// its values overwritten by the later ones. All measures use UtmZone.ZoneType3, and any
		// other type returns {0, 0}.
		double[] values = new double[2];
		if (geometry instanceof PathGeometry) {
			double len = ((PathGeometry) geometry).measureLength(UtmZone.ZoneType3);
			values[0] = len;
		}

		if (geometry instanceof MultiLinePathGeometry) {
			MultiLinePathGeometry geom = (MultiLinePathGeometry) geometry;
			double len = geom.measureLength(UtmZone.ZoneType3);
			values[0] = len;
		}

		if (geometry instanceof MultiPolygonGeometry) {

			MultiPolygonGeometry multiPolygon = (MultiPolygonGeometry) geometry;
			double len = multiPolygon.measureLength(UtmZone.ZoneType3);
			values[0] = len;

			double area = multiPolygon.measureArea(UtmZone.ZoneType3);
			values[1] = area;
		}

		if (geometry instanceof PolygonGeometry) {
			PolygonGeometry polygon = (PolygonGeometry) geometry;
			double len = polygon.getLength(UtmZone.ZoneType3);
			values[0] = len;

			double area = polygon.getArea(UtmZone.ZoneType3);
			values[1] = area;
		}
		return values;

	}

	public void setIdentifyQuery(HitResult params) {
			
		// Passing the same reference again does nothing, so no redundant refresh happens.
		if (params == this.identifyQuery){
			return;
		}

		this.identifyQuery = params;
		if (active)
			refresh();
	}

	@Override
	public View createView(LayoutInflater infalter, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: the views are bound before refreshData reads them, and active is set
		// last, so setIdentifyQuery starts refreshing only once everything is ready. onResumeTry
		// refreshes again.
		contentView = infalter.inflate(R.layout.pager_identify_layout, container, false);
		mapControl = MapzoneApplication.getInstance().getMapControl();
		//初始化所有的view
		bindViews();
		refreshData();
		registerSettingReceiver();
		active = true;
		MzLog.logDebug("IdentifyFragment，I键功能");
		return contentView;
	}

	private void registerSettingReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("custorm_setting");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingReceiver, intentFilter);
	}


}
