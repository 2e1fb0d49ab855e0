/*
 * Shows and edits the display properties of one feature layer, which initData finds on the
 * application's map by the label passed in the "FeatureLayerName" extra. showLayerInfo fills
 * read-only fields from the layer: table, geometry type, storage path, coordinate system, record
 * count and extent. It also fills editable fields for the scale range, the opacity and a short
 * layer abbreviation. Opacity lives as an int in the percent label's tag while the seek bar shows
 * it inverted, as 255 minus alpha. The abbreviation is written to the layer config file as soon as
 * it is confirmed. keycodeBack calls saveSettings, which pushes range and opacity to the layer,
 * re-renders and saves the map document.
 */
package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ShortcutAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivity;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.view.LongClickButton;

import com.draderio.layer.config.DataRow;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.sqlite.MzLayer;
import app.mapzone.document.MapDocumentManager;
import app.dataset.geometry.Envelope;
import app.layer.render.FeatureLayer;

import java.text.DecimalFormat;
import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 图层属性设置界面
 */
public class LayerSettingActivity extends MzTitleBarActivity {
	/**
	 * Label read from the intent; it is used only to look the layer up in initData.
	 */
	private String featureLayerName;
	/**
	 * Every display, save and navigation call reads this layer, so it must be set by initData
	 * before initView runs.
	 */
	private FeatureLayer featureLayer;
	private TextView tvLayerName, tvTableName, tvLayerType, tvStorageLocation;
	private TextView tvCoordinateSystem, tvRecordSize, tvDataRange;
	private EditText etZoomOut, etZoomIn, etAbbreviation;
	private ImageView abbreviationEditImage, abbreviationSetImage, abbreviationCancelImage;
	/**
	 * Its tag holds the current alpha from 0 to 255, and its text holds the matching transparency
	 * percent. saveSettings reads the tag and the step buttons parse the text.
	 */
	private TextView tvAlphaValue;
	/**
	 * Progress runs opposite to alpha: progress = 255 - alpha, so dragging right raises the shown
	 * percent.
	 */
	private SeekBar seekBarAlpha;

	/**
	 * A named preset scale band offered in the zoom dialog; a value of 0 at either end means that
	 * end has no limit.
	 */
	private static class ScaleLevel {
		public int minScale;// 最小比例尺
		public int maxScale;// 最大比例尺
		public String name;// 显示的名称

		public ScaleLevel(String name, int minScale, int maxScale) {
			this.minScale = minScale;
			this.maxScale = maxScale;
			this.name = name;
		}

		/**
		 * 格式化比例尺数值
		 * 
		 * @param scale 比例尺
		 * @return 格式化后的比例尺字符串
		 */
		public String formatScale(int scale) {
			// Small denominators are shown as is, e.g. 5000 gives "5000".
			if (scale < 10000) {
				return String.valueOf(scale);
			}
			// Larger ones are shown in units of ten thousand with one decimal, e.g. 250000 gives
			// "25.0万".
			double scaleTenThousand = (double) scale / 10000;
			return String.format("%.1f万", scaleTenThousand);
		}

		/**
		 * 返回比例尺的文字描述
		 */
		@Override
		public String toString() {
			String max = "不限";
			String min = "不限";
			if (this.minScale != 0) {
				min = "1:" + formatScale(minScale);
			}
			if (this.maxScale != 0) {
				max = "1:" + formatScale(maxScale);
			}
			// The max bound is printed before the min, e.g. the village level gives
			// "村级[1:2.5万-1:25.0万]" and the first preset gives "保持显示[不限-不限]".
			return this.name + "[" + max + "-" + min + "]";
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		this.featureLayerName = getIntent().getStringExtra("FeatureLayerName");
		this.setTitle("图层属性");
		this.featureLayer = MapzoneApplication.getInstance().getGeoMap()
				.findDataLayerByLabel(this.featureLayerName);

	}

	/**
	 * 初始化界面
	 */
	private void initView() {

		initToolBox();

		LinearLayout layerSettingLayout = (LinearLayout) findViewById(R.id.main_content_layer_setting);

		this.tvLayerName = (TextView) layerSettingLayout.findViewById(R.id.tv_layer_name_layer_activity);
		this.tvTableName = (TextView) layerSettingLayout.findViewById(R.id.tv_layer_property_table_name);
		this.tvLayerType = (TextView) layerSettingLayout.findViewById(R.id.tv_layer_type_layer_activity);
		this.tvStorageLocation = (TextView) layerSettingLayout.findViewById(R.id.tv_storage_location_layer_activity);
		this.tvCoordinateSystem = (TextView) layerSettingLayout.findViewById(R.id.tv_coordinate_system_layer_activity);
		this.tvRecordSize = (TextView) layerSettingLayout.findViewById(R.id.tv_record_size_layer_activity);

		this.tvDataRange = (TextView) layerSettingLayout.findViewById(R.id.tv_data_range_layer_activity);
		this.etZoomOut = (EditText) layerSettingLayout.findViewById(R.id.et_zoom_out_layer_activity);
		this.etZoomIn = (EditText) layerSettingLayout.findViewById(R.id.et_zoom_in_layer_activity);
		this.etAbbreviation = (EditText) layerSettingLayout.findViewById(R.id.layer_abbreviation_edit);
		// 单击都是自动全选
		this.etAbbreviation.setSelectAllOnFocus(true);

		this.abbreviationEditImage = (ImageView) layerSettingLayout.findViewById(R.id.layer_abbreviation_edit_image);
		this.abbreviationSetImage = (ImageView) layerSettingLayout.findViewById(R.id.layer_abbreviation_edit_set);
		this.abbreviationCancelImage = (ImageView) layerSettingLayout
				.findViewById(R.id.layer_abbreviation_edit_cancel);
		layerSettingLayout.findViewById(R.id.btn_setting_zoom_layer_activity).setOnClickListener(
				this.buttonClickListener);
		abbreviationEditImage.setOnClickListener(this.buttonClickListener);
		abbreviationSetImage.setOnClickListener(this.buttonClickListener);
		abbreviationCancelImage.setOnClickListener(this.buttonClickListener);

		LongClickButton btn_alphy_jian = (LongClickButton) layerSettingLayout.findViewById(R.id.btn_alphy_jian);
		LongClickButton btn_alphy_jia = (LongClickButton) layerSettingLayout.findViewById(R.id.btn_alphy_jia);
		this.tvAlphaValue = (TextView) layerSettingLayout.findViewById(R.id.tv_alphy_value);
		this.seekBarAlpha = (SeekBar) layerSettingLayout.findViewById(R.id.seekbar_alphy);
		this.seekBarAlpha.setMax(255);

		// Runs before the seek bar listener is attached, so its initial setProgress does not reach
		// onProgressChanged; showLayerInfo therefore sets the label tag and text itself.
		showLayerInfo();

		this.seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// 这里的progress是从seekbar的max到0
				LayerSettingActivity.this.tvAlphaValue.setTag(255 - arg1);
				// Alpha is recovered as 255 - progress, e.g. progress 127 gives alpha 128 and the
				// text 127 / 255 * 100 = 49.8, shown as "49%".
				LayerSettingActivity.this.tvAlphaValue.setText(formatPercent(alphaToPercent((255 - arg1))));
			}
		});

		// While the button is held it repeats the same 5-point step that a single click makes.
		btn_alphy_jian.configureRepeat(new LongClickButton.RepeatListener() {
			@Override
			public void onRepeat() {
				decreaseAlpha();
			}
		}, 30L);

		btn_alphy_jia.configureRepeat(new LongClickButton.RepeatListener() {
			@Override
			public void onRepeat() {
				increaseAlpha();
			}
		}, 30L);

		btn_alphy_jian.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				decreaseAlpha();
			}
		});

		btn_alphy_jia.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				increaseAlpha();
			}
		});
	}

	/**
	 * 获取几何类型名称
	 */
	private String getGeometryTypeName() {
		String geoTypeStr = null;
		switch (this.featureLayer.getGeometryType()) {

		case GeometryTypePolygon:
		case GeometryTypeMultiPolygon:
			geoTypeStr = "面";
			break;
		case GeometryTypePolyline:
		case GeometryTypeMultiPolyline:
			geoTypeStr = "线";
			break;
		case GeometryTypePoint:
		case GeometryTypeMultiPoint:
			geoTypeStr = "点";
			break;
		default:
			geoTypeStr = "未知类型";
			break;
		}
		return geoTypeStr;
	}

	/**
	 * 获取表记录条数
	 */
	private int countRecords() {
		// Counts rows by pk_uid in the table named after the dataset, bracketed so unusual names
		// still parse, and reads the first cell of the first result row.
		DataRow dr = this.featureLayer.getDataset().getProviderForTable().queryTableInfo("select count (pk_uid) from ["
				+ this.featureLayer.getDataset().getName() + "]").getRow(0);
		// No result row counts as zero records.
		if (dr == null) {
			return 0;
		}
		return FileUtils.parseIntSafe(dr.getValueAt(0));
	}

	/**
	 * 获取当前存储位置
	 */
	private String getStorageLocation() {
		// The path comes from the global MapSettings, not from the layer itself.
		return MapSettings.getInstanceNoContext().getStoragePath();
	}

	/**
	 * 构建政区级别
	 */
	private ArrayList<ScaleLevel> buildScaleLevels() {
		// Order matters because the zoom dialog turns the clicked position straight into an index
		// into a list built here.
		ArrayList<ScaleLevel> levels = new ArrayList<ScaleLevel>();
		// Both ends 0, which makes saveSettings switch the layer to show at all scales.
		levels.add(new ScaleLevel("保持显示", 0, 0));
		levels.add(new ScaleLevel("地块", 50000, 0));
		levels.add(new ScaleLevel("村级", 250000, 25000));
		levels.add(new ScaleLevel("乡级", 500000, 100000));
		levels.add(new ScaleLevel("县级", 1000000, 250000));
		levels.add(new ScaleLevel("市级", 0, 500000));
		return levels;
	}

	/**
	 * 工具框初始化
	 */
	private void initToolBox() {
		GridView gv_tool_layer_setting = (GridView) findViewById(R.id.gv_tool_layer_setting);
		ArrayList<ShortcutToolBoxBean> toolBoxBeans = new ArrayList<>();

		// Each enabled flag adds one button. Its text must match a case in toolBoxClickListener,
		// which dispatches on the button text, not on position.
		if (APPConfiguration.LayerSettings.isShowFieldSetting) {
			toolBoxBeans.add(new ShortcutToolBoxBean(R.drawable.ic_field_pressed, "字段", 1));
		}

		if (APPConfiguration.LayerSettings.isShowLabelSetting) {
			toolBoxBeans.add(new ShortcutToolBoxBean(R.drawable.ic_label_pressed, "标注", 0));
		}

		if (APPConfiguration.LayerSettings.isShowSymbolSetting) {
			toolBoxBeans.add(new ShortcutToolBoxBean(R.drawable.ic_class_symbol_pressed, "分类符号", 0));
		}

		if (APPConfiguration.LayerSettings.isShowAdvanceSetting) {
			toolBoxBeans.add(new ShortcutToolBoxBean(R.drawable.ic_advanced_setting_pressed, "高级设置", 0));
		}

		// With no buttons enabled, the first four children of the settings layout are hidden and
		// no adapter is set.
		if (toolBoxBeans.isEmpty()) {
			ViewGroup viewGroup = (ViewGroup) findViewById(R.id.main_content_layer_setting);
			for (int i = 0; i < 4; i++) {
				viewGroup.getChildAt(i).setVisibility(View.GONE);
			}
			return;
		}
		ShortcutAdapter adapter = new ShortcutAdapter(this, toolBoxBeans);
		gv_tool_layer_setting.setAdapter(adapter);
		adapter.setClickListener(toolBoxClickListener);
	}

	/**
	 * 初始化菜单
	 */
	private void initMoreMenu() {
		// 加载menu图片和name
		final ArrayList<Integer> iconList = new ArrayList<Integer>();
		final ArrayList<String> nameList = new ArrayList<String>();
		addMoreMenuItems(iconList, nameList);

		// With no extra entries, no "more" icon is added to the title bar at all.
		if (nameList.isEmpty()) {
			return;
		}

		addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				showMoreMenu(v, iconList, nameList);
			}
		});
	}

	private void increaseAlpha() {
		// Progress already at the top of its range of 255, so it stays pinned there.
		if (seekBarAlpha.getProgress() >= 255) {
			seekBarAlpha.setProgress(255);
		} else {
			// Reads the step's start point back from the label text, which formatPercent writes as
			// "N%", so the label must keep that format.
			int p = Integer.parseInt(this.tvAlphaValue.getText().toString().replace("%", ""));
			p += 5;
			// E.g. 49% becomes 54, then 54 / 100 * 255 = 137.7, truncated to progress 137.
			// onProgressChanged then shows 53%, because truncation can make a step smaller than 5.
			int alpha = percentToAlpha(p);
			if (alpha > 255) {
				alpha = 255;
			}
			seekBarAlpha.setProgress(alpha);
		}
	}

	private void decreaseAlpha() {
		if (seekBarAlpha.getProgress() < 0) {
			seekBarAlpha.setProgress(0);
		} else {
			// E.g. 49% becomes 44, then 44 / 100 * 255 = 112.2, giving progress 112, which
			// onProgressChanged shows as 43%.
			int p = Integer.parseInt(this.tvAlphaValue.getText().toString().replace("%", ""));
			p -= 5;
			int alpha = percentToAlpha(p);
			if (alpha < 0) {
				alpha = 0;
			}
			seekBarAlpha.setProgress(alpha);
		}
	}

	private void showZoomDialog() {
		final ArrayList<ScaleLevel> levels = buildScaleLevels();
		// The labels are built from the same list in the same order, so a clicked row's position
		// maps back to its ScaleLevel.
		String[] levelArr = toStringArray(levels);

		View dialogContentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_content_listview, null);
		ListView gvContent = (ListView) dialogContentView.findViewById(R.id.listview_dialog_content);

		gvContent.setDivider(null);
		// setPadding takes pixels, so this inset does not scale with screen density.
		gvContent.setPadding(64, 0, 64, 0);
		gvContent.setAdapter(new ArrayAdapter<String>(this.context, R.layout.dialog_tv_item, levelArr));
		final AlertDialog dialog = DialogUtils.getInstance().showViewDialogOnly(this, dialogContentView, true);
		gvContent.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
				setActionInfo("点击政区级别");
				// Only fills the two zoom boxes; nothing reaches the layer until saveSettings
				// runs.
				applyScaleLevel(levels.get(position));
				dialog.dismiss();
			}
		});
	}

	/**
	 * 返回时保存图层设置
	 */
	@Override
	protected boolean keycodeBack() {
		// Range and opacity edits are applied and the map document saved only here, on leaving the
		// screen.
		saveSettings();
		return false;
	}

	@Override
	protected void onCreate_try(Bundle saveInstanceState) {
		super.onCreate_try(saveInstanceState);
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.activity_layer_setting);
		MzLog.logDebug("LayerSettingActivity，工程属性界面");
		setActionInfo("工程属性界面");

		// initData must run first, because initView calls showLayerInfo, which reads featureLayer.
		initData();
		initView();
		initMoreMenu();
	}

	/**
	 * 按钮点击事件
	 */
	private ViewClickListener buttonClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			// 缩放
			if (v.getId() == R.id.btn_setting_zoom_layer_activity) {
				showZoomDialog();
			} else if (v.getId() == R.id.layer_abbreviation_edit_image) {
				// 隐藏编辑图片
				LayerSettingActivity.this.abbreviationEditImage.setVisibility(View.GONE);
				LayerSettingActivity.this.abbreviationSetImage.setVisibility(View.VISIBLE);
				LayerSettingActivity.this.abbreviationCancelImage.setVisibility(View.VISIBLE);
				// 获取焦点并弹出输入法
				LayerSettingActivity.this.etAbbreviation.setFocusable(true);
				LayerSettingActivity.this.etAbbreviation.setFocusableInTouchMode(true);
				LayerSettingActivity.this.etAbbreviation.requestFocus();
				((InputMethodManager) LayerSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(LayerSettingActivity.this.etAbbreviation, 0);
			} else if (v.getId() == R.id.layer_abbreviation_edit_set) {
				String abbreviation = LayerSettingActivity.this.etAbbreviation.getText().toString();
				// Input longer than four characters is rejected with a toast, and the set and
				// cancel icons stay showing so the user can keep editing.
				if (abbreviation.length() > 4) {
					Toast.makeText(LayerSettingActivity.this, "图层简称最多只能输入4个字符", Toast.LENGTH_LONG).show();
					return;
				} else {
					// Stores the text as typed, even when empty, and writes the whole layer config
					// to the advanced settings path.
					LayerSettingActivity.this.featureLayer.getDataset().getLayerConfig().setLayerAbbr(abbreviation);
					// 保存到磁盘
					LayerSettingActivity.this.featureLayer.getDataset().getLayerConfig()
							.saveToPath(FileUtils.getAdvancedSettingsPath());
					// An empty abbreviation shows the layer name cut to its first 4 characters,
					// matching the fallback in showLayerInfo.
					if (TextUtils.isEmpty(abbreviation)) {
						String layerName = LayerSettingActivity.this.featureLayer.getLabel();
						String abbreviation1 = layerName;
						if (layerName.length() > 4) {
							abbreviation1 = layerName.substring(0, 4);
						}
						LayerSettingActivity.this.etAbbreviation.setText(abbreviation1);
					} else {
						LayerSettingActivity.this.etAbbreviation.setText(abbreviation);
					}
				}
				// 显示编辑图片
				LayerSettingActivity.this.abbreviationEditImage.setVisibility(View.VISIBLE);
				// Leaves edit mode by swapping the icons back and hiding the keyboard.
				LayerSettingActivity.this.abbreviationSetImage.setVisibility(View.GONE);
				LayerSettingActivity.this.abbreviationCancelImage.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) LayerSettingActivity.this.context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏输入法
				imm.hideSoftInputFromWindow(LayerSettingActivity.this.etAbbreviation.getWindowToken(), 0);
			} else if (v.getId() == R.id.layer_abbreviation_edit_cancel) {
				// 显示编辑图片
				LayerSettingActivity.this.abbreviationEditImage.setVisibility(View.VISIBLE);
				LayerSettingActivity.this.abbreviationSetImage.setVisibility(View.GONE);
				LayerSettingActivity.this.abbreviationCancelImage.setVisibility(View.GONE);
				// Turning focusability off stops typing in the box until the edit icon is tapped
				// again.
				LayerSettingActivity.this.etAbbreviation.setFocusable(false);
				LayerSettingActivity.this.etAbbreviation.setFocusableInTouchMode(false);
				// Restores the stored value, which may be the label-based fallback that
				// showLayerInfo placed on the config.
				String abbreviationStr = LayerSettingActivity.this.featureLayer.getDataset().getLayerConfig().getLayerAbbr();
				LayerSettingActivity.this.etAbbreviation.setText(abbreviationStr);
				InputMethodManager imm = (InputMethodManager) LayerSettingActivity.this.context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏输入法
				imm.hideSoftInputFromWindow(LayerSettingActivity.this.etAbbreviation.getWindowToken(), 0);
			}
		}
	};

	/**
	 * 刷新菜单
	 */
	private void showLayerInfo() {
		// 设置图层名称
		this.tvLayerName.setText(this.featureLayer.getLabel());
		// 设置表格名
		this.tvTableName.setText(this.featureLayer.getDataset().getName());
		// 设置图层类型
		this.tvLayerType.setText(getGeometryTypeName());
		// 设置存储位置
		this.tvStorageLocation.setText(getStorageLocation());
		// 设置坐标系统
		this.tvCoordinateSystem.setText(this.featureLayer.getSpatialReference().getName());
		// 设置记录条数
		this.tvRecordSize.setText("" + countRecords());
		// The zoom-out box shows the layer's max range and the zoom-in box its min range; casting
		// to int drops any fractional part.
		this.etZoomOut.setText("" + (int) this.featureLayer.getMaxRange());
		this.etZoomIn.setText("" + (int) this.featureLayer.getMinRange());

		DecimalFormat df = null;
		if (this.featureLayer.getSpatialReference().isGeographic()) {
			// Geographic degrees keep up to seven decimals, while projected units keep two, e.g.
			// 500123.456 is shown as "500123.46".
			df = new DecimalFormat("0.#######");
		} else {
			df = new DecimalFormat("0.##");
		}
		Envelope extent = this.featureLayer.getGeometry();
		// 范围为0时先重新计算范围
		if (extent.getXMin() != 0) {
			String dataRange = "左:" + df.format(extent.getXMin()) + "  右:" + df.format(extent.getXMax()) + "\n下:"
					+ df.format(extent.getYMin()) + "  上:" + df.format(extent.getYMax());
			this.tvDataRange.setText(dataRange);
		} else {
			// An xMin of exactly 0 is taken as bounds not yet computed. The source is cast to
			// MzLayer, its dataset bounds are recomputed and the extent is read again.
			MzLayer mzLayer = (MzLayer) this.featureLayer.getSource();
			mzLayer.getDataset().reCalcBounds();
			extent = this.featureLayer.getGeometry();
			String dataRange = "左:" + df.format(extent.getXMin()) + "  右:" + df.format(extent.getXMax()) + "\n下:"
					+ df.format(extent.getYMin()) + "  上:" + df.format(extent.getYMax());
			this.tvDataRange.setText(dataRange);
		}

		// E.g. opacity 255 gives the tag 255, the text "0%" and progress 0; opacity 0 gives "100%"
		// and progress 255.
		int alpha = this.featureLayer.getOpacity();
		int percent = alphaToPercent(alpha);
		this.tvAlphaValue.setTag(alpha);
		this.tvAlphaValue.setText(formatPercent(percent));
		this.seekBarAlpha.setProgress(255 - alpha);

		String abbreviation = this.featureLayer.getDataset().getLayerConfig().getLayerAbbr();
		// With no stored abbreviation, the first four characters of the layer label are used, or
		// the whole label if it is shorter.
		if (TextUtils.isEmpty(abbreviation)) {
			String layerName = this.featureLayer.getLabel();
			abbreviation = layerName;
			if (layerName.length() > 4) {
				abbreviation = layerName.substring(0, 4);
			}
			// The fallback is set on the config here but saveToPath is not called, so it reaches
			// disk only if the abbreviation is later confirmed.
			this.featureLayer.getDataset().getLayerConfig().setLayerAbbr(abbreviation);
		}

		this.etAbbreviation.setText(abbreviation);
	}

	/**
	 * 保存比例尺和透明度设置，并刷新地图
	 */
	public void saveSettings() {
		String fullText1 = this.etZoomOut.getText().toString();
		String fullText2 = this.etZoomIn.getText().toString();
		// Both boxes are parsed with parseDoubleSafe, so the values entered there decide the
		// layer's range.
		double maxScale = FileUtils.parseDoubleSafe(fullText1);
		double minScale = FileUtils.parseDoubleSafe(fullText2);
		this.featureLayer.setMaxRange(maxScale);
		this.featureLayer.setMinRange(minScale);
		// Only 0 in both boxes turns on show-at-all-scales; any other pair turns it off and relies
		// on the range.
		if (maxScale == 0 && minScale == 0) {
			this.featureLayer.setShowAtAllScales(true);
		} else {
			this.featureLayer.setShowAtAllScales(false);
		}

		MapControl gpsMapControl = MapzoneApplication.getInstance().getMapControl();
		// The alpha comes from the label tag, which showLayerInfo sets first, so the tag is never
		// empty here.
		int alpha = (int) this.tvAlphaValue.getTag();
		// Applies the alpha held in the tag, not the seek bar position, although the two are kept
		// in step.
		this.featureLayer.setOpacity(alpha);
		// The render is submitted before the document is saved, so the map reflects the new range
		// and opacity right away.
		gpsMapControl.getGeoMap().submitRender();
		// Persists the map document through the application's map control, which holds the layer
		// settings just changed.
		MapDocumentManager.getInstance(this).saveMapDocument(gpsMapControl);
	}

	private void addMoreMenuItems(ArrayList<Integer> iconList, ArrayList<String> nameList) {

		// This is the only entry that can be added, which is why showMoreMenu handles only
		// position 0.
		if (APPConfiguration.LayerSettings.isShowMoreGroupStatisticsButton) {
			iconList.add(R.drawable.ic_add_menu);
			nameList.add("分组统计");
		}
	}

	private void showMoreMenu(View view, ArrayList<Integer> iconList, ArrayList<String> nameList) {
		new BasePopup(this, view, iconList, nameList, false, new ItemClickListener() {
			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the grouping statistics entry; it passes the dataset name as the
				// table to group.
				switch (position) {
					case 0 -> {
						Intent intent = new Intent(LayerSettingActivity.this, GroupingStatisticsActivity.class);
						intent.putExtra("grouping_statistics_table_name", featureLayer.getDataset().getName());
						startActivity(intent);
					}
					default -> {
					}
				}
			}
		});
	}

	/**
	 * 工具框点击事件
	 */
	private ViewClickListener toolBoxClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View view) {
			// The clicked view is cast to a TextView, and its text is mapped to an action so it
			// still works when some buttons are hidden.
			TextView tv_anotation_name = (TextView) view;
			int caseValue;
			switch (tv_anotation_name.getText().toString()) {
				case "字段":
					caseValue = 0;
					break;
				case "标注":
					caseValue = 1;
					break;
				case "分类符号":
					caseValue = 2;
					break;
				case "高级设置":
					caseValue = 3;
					break;
				default:
					caseValue = -1;
			}
			// Every target screen gets the layer label; the field and advanced screens also get
			// the dataset name as the table name.
			switch (caseValue) {
				case 0 -> {
					Intent intent = new Intent(context, LayerFieldActivity.class);
					intent.putExtra("TableName", LayerSettingActivity.this.featureLayer.getDataset().getName());
					intent.putExtra("FeatureLayerName", LayerSettingActivity.this.featureLayer.getLabel());
					LayerSettingActivity.this.startActivity(intent);
				}
				case 1 -> {
					Intent intent1 = new Intent(context, FeatureLayerLabelActivity.class);
					intent1.putExtra("FeatureLayerName", LayerSettingActivity.this.featureLayer.getLabel());
					LayerSettingActivity.this.startActivity(intent1);
				}
				case 2 -> {
					Intent intent2 = new Intent(context, FeatureLayerRendererActivity.class);
					intent2.putExtra("FeatureLayerName", LayerSettingActivity.this.featureLayer.getLabel());
					LayerSettingActivity.this.startActivity(intent2);
				}
				case 3 -> {
					Intent intent3 = new Intent(context, FeatureLayerAdvancedSetting_new.class);
					intent3.putExtra("FeatureLayerName", LayerSettingActivity.this.featureLayer.getLabel());
					// The table name is taken from the label that showLayerInfo filled, which is the
					// dataset name.
					intent3.putExtra("TableName", LayerSettingActivity.this.tvTableName.getText() + "");
					LayerSettingActivity.this.startActivity(intent3);
				}
				default -> {
				}
			}
		}
	};

	private void showScaleEditDialog(final TextView tv, int level) {
		View dialogContentView = LayoutInflater.from(this).inflate(R.layout.singleline_edittext_layout, null);
		final EditText et = dialogContentView.findViewById(R.id.singleline_edittext_et);
		TextView tv_name = dialogContentView.findViewById(R.id.tv_name_lable);
		// 数字，可带小数
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The caller passes a view id as the level; only the zoom-out box id picks the zoom-out
		// label, and every other id gets the zoom-in label.
		tv_name.setText(level == R.id.et_zoom_out_layer_activity ? "缩小小于1:" : "放大大于1:");
		// 拿到放大缩小数据
		String content = tv.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			et.setText("");
		} else {
			et.setText(content);
		}
		// 光标初始位置
		et.setSelection(et.length());
		DialogUtils.getInstance().showViewDialog(this, dialogContentView, MapSourceConfig.appName, new DialogUtils.ClickHandler() {
			@Override
			public void onClickListener_try(View v, Dialog dialog) {
				String text = et.getText().toString().trim();
				// An empty entry is written as "0", which saveSettings reads as no limit on that
				// end.
				if (TextUtils.isEmpty(text)) {
					tv.setText("0");
				} else {
					tv.setText(text);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * 应用所选政区级别的比例尺
	 */
	private void applyScaleLevel(ScaleLevel level) {
		// The level's min scale goes to the zoom-out box and its max scale to the zoom-in box,
		// matching how showLayerInfo fills those boxes from the layer.
		this.etZoomOut.setText(String.valueOf(level.minScale));
		// E.g. the village level puts 250000 in the zoom-out box and 25000 in the zoom-in box, so
		// saving gives a max range of 250000 and a min range of 25000.
		this.etZoomIn.setText(String.valueOf(level.maxScale));
	}

	private ViewClickListener textClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			setActionInfo("放大缩小比例尺");
			// The clicked view's own id is passed on as the level so the dialog can label which
			// bound it edits.
			showScaleEditDialog((TextView) v, v.getId());
		}
	};

	private String[] toStringArray(ArrayList<ScaleLevel> list) {
		// Each label comes from ScaleLevel.toString, keeping the list's order.
		int size = list.size();
		String[] arr = new String[size];
		for (int i = 0; i < size; i++) {
			arr[i] = list.get(i).toString();
		}
		return arr;
	}

	/**
	 * 透明度值转换成百分比
	 */
	private int alphaToPercent(int alpha) {
		// Maps alpha to a transparency percent with truncation: alpha 0 gives 100, alpha 255 gives
		// 0, and alpha 128 gives 127 / 255 * 100 = 49.8, truncated to 49.
		return alpha == 0 ? 100 : alpha == 255 ? 0 : (int) (((255 - alpha) * 1.0f) / 255 * 100);
	}

	/**
	 * 百分比转换成透明度值
	 */
	private int percentToAlpha(int p) {
		// Clamps to 0..255 and truncates, e.g. 50 gives 127.5, returned as 127; callers use the
		// result as seek bar progress, not as alpha.
		return (p <= 0) ? 0 : (p >= 100) ? 255 : (int) ((p * 1.0f) / 100 * 255);
	}

	/**
	 * 百分比转换成字符串
	 */
	private String formatPercent(int i) {
		// Keep this as a bare number followed by "%", because increaseAlpha and decreaseAlpha
		// parse it back after removing the sign.
		return i + "%";
	}
}
