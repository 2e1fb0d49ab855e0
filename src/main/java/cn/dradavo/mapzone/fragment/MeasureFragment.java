/*
 * Runs a map measuring tool: a button bar over the map whose text item shows the length, or the
 * area and length, of the current sketch. createView reads the saved units, takes the shared map
 * control, builds the bar and starts a polygon sketch in freehand-point mode. The bar's buttons,
 * the settings popup and closing each run inside an ImmediateTask. Sketch events arrive on the
 * main thread as DrawFeature objects through the event bus, which is registered in onCreateTry and
 * unregistered in onDestroyTry. The [length, area] pair they carry is stored in fields and
 * formatted by updateResultText.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.ui.model.Placeholder;
import cn.dradavo.mapzone.view.MeasureSettingPopup;
import cn.dradavo.mapzone.wiget.ButtonBar;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import app.dataset.feature.DrawFeature;
import app.sketch.edit.SketchTool;
import app.overlay.OverlayLayer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeasureFragment extends BaseFragment {
	private View view;
	/**
	 * Length unit: 0 for metres, 1 for kilometres; persisted under the key "lengthuint".
	 */
	private int lengthUnit;
	/**
	 * Area unit: 0 for square metres, 1 for mu, 2 for hectares; persisted under the key
	 * "areauint".
	 */
	private int areaUnit;

	private MapControl mapControl;
	private SketchTool sketchTool;
	private Context context;

	private ButtonBar buttonBar;
	/**
	 * Position of the clear button in the bar; it is set to 2 by setupBar and is -1 until then.
	 */
	private int barIndex = -1;
	/**
	 * Becomes true on the first measurement event after a clear, which is when the clear button is
	 * enabled.
	 */
	private boolean hasPoints = false;
	private TextView resultText;
	/**
	 * Length in metres and area in square metres, taken from the latest sketch event; the unit
	 * settings only change how they are displayed.
	 */
	private double length;
	private double area;

	/**
	 * Dispatches on the clicked item's text, not its position, so reordering the bar does not
	 * change which action runs.
	 */
	private ButtonBar.OnBarClickListener barClickListener = new ButtonBar.OnBarClickListener() {
		@Override
		public void onItemClick(View view, final int position) {
			new ImmediateTask(context) {
				@Override
				public void performTask(Context context) throws Exception {
					setActionInfo("图层相应");
					ButtonBar.BarItem item = (ButtonBar.BarItem) view.getTag();
					switch (item.text) {
					case "线":
						// The sketch becomes the map's tool again, which ends the sketch before it
						// is restarted.
						mapControl.setCurrentTool((OverlayLayer) sketchTool);
						// The freehand-point command must follow startMergeLine, so that the new
						// line sketch takes points at once.
						sketchTool.startMergeLine();
						sketchTool.handleCommand("CommandFreehandPoint");
						break;
					case "面":
						mapControl.setCurrentTool((OverlayLayer) sketchTool);
						sketchTool.startMergePolygon();
						sketchTool.handleCommand("CommandFreehandPoint");
						break;
					case "清除":
						// Clearing stops the sketch, removes the overlay, zeroes the values,
						// resets the readout and disables the clear button until new points
						// arrive.
						sketchTool.stopSketch();
						mapControl.getGeoMap().clearOverlay();
						hasPoints = false;
						length = 0;
						area = 0;
						resultText.setText(buildInitialText());
						buttonBar.setChlidUnClickable(barIndex);
						break;
					case "设置":
						showSettings();
						break;
					default:
						break;
					}
				}
			};
		}

		@Override
		public void onCloseClick() {
			close();
		}
	};

	@Override
	public void onCreateTry(Bundle savedInstanceState) {
		super.onCreateTry(savedInstanceState);

		// Kept so that the ImmediateTask instances built in the listeners have a context.
		context = getContext();
		EventBus.getDefault().register(this);
		EventBus.getDefault().post(new Placeholder(6));
	}

	@Override
	public void onDestroyTry() throws Exception {
		super.onDestroyTry();
		// Pairs with the register call in onCreateTry; without it the bus would keep delivering
		// events to a destroyed fragment.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.item_measure_area_length, container, false);
		initMeasure();
		MzLog.logDebug("MeasureFragment，测量工具");
		return view;
	}

	private void initMeasure() {
		// A missing setting gives 0, so a first run shows metres and square metres.
		lengthUnit = MapSettings.getInstanceNoContext().getIntSetting("lengthuint", 0);
		areaUnit = MapSettings.getInstanceNoContext().getIntSetting("areauint", 0);

		mapControl = MapzoneApplication.getInstance().getMapControl();
		// A fresh sketch tool is made each time the view is created, and is shared by every bar
		// action.
		sketchTool = new SketchTool("SketchTool", "图形采集");

		setupBar();
	}

	private void setupBar() {
		buttonBar = (ButtonBar) view.findViewById(R.id.measure_buttonbar);
		ArrayList<ButtonBar.BarItem> bItems = new ArrayList<>();

		String initialText = buildInitialText();
		// Item 0 is the text display; its first child later becomes resultText.
		bItems.add(new ButtonBar.BarItem(3, initialText, "", -1, -1));// 0
		bItems.add(new ButtonBar.BarItem(1, "设置", "" + R.drawable.ic_sketch_setting,
				2, 1, true));// 1
		// The clear button starts disabled, because hasPoints is false when the bar is first
		// built.
		bItems.add(new ButtonBar.BarItem(1, "清除", "" + R.drawable.ic_sketch_delete_pressed,
				2, 1, hasPoints));// 2
		// Must match the clear item's place in bItems, because setChlidClickable and
		// setChlidUnClickable address the button by this index.
		barIndex = 2;
		bItems.add(new ButtonBar.BarItem(1, "线", "" + R.drawable.ic_geometry_polyline, 3, 1, true));// 3
		bItems.add(new ButtonBar.BarItem(1, "面", "" + R.drawable.ic_geometry_polygon, 3, 1, true));// 4

		buttonBar.setItems(bItems, 7);
		View textItem = buttonBar.getItemAt(0);
		// Relies on the item at position 0 being a ViewGroup whose first child is the TextView.
		resultText = (TextView) ((ViewGroup) textItem).getChildAt(0);
		resultText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		buttonBar.setOnBarClickListener(barClickListener);

		// Measuring starts in polygon mode, so the user can tap points as soon as the fragment
		// opens.
		mapControl.setCurrentTool((OverlayLayer) sketchTool);
		sketchTool.startMergePolygon();
		sketchTool.handleCommand("CommandFreehandPoint");
	}

	private void updateResultText() {
		// Events or setting changes can arrive before the bar exists; without this guard they
		// would dereference a null view.
		if (resultText == null)
			return;
		String lengthText = null;
		String areaText = null;
		switch (lengthUnit) {
		case 0:
			lengthText = String.format("长度：%s 米", FileUtils.formatNumber(length, 2, true));
			break;
		case 1:
			// 去除千分位处理
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);
			// Divides by 1000 before formatting to 5 decimals; for example 1234.5 m becomes 1.2345
			// km.
			lengthText = String.format("长度：%s 公里", FileUtils.formatNumber(length / 1000, 5, true));
			break;
		}

		// A zero area, including a NaN that the event handler replaced with 0, shows the length
		// line alone.
		if (area == 0) {
			resultText.setText(lengthText);
		} else {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);
			switch (areaUnit) {
			case 0:
				areaText = String.format("面积：%s 平方米", FileUtils.formatNumber(area, 2, true));
				break;
			case 1:
				// One square metre is 0.0015 mu, so 2000 m² shows as 3 mu.
				areaText = String.format("面积：%s 亩", FileUtils.formatNumber(area * 0.0015, 6, true));
				break;
			case 2:
				// 25000 m² divided by 10000 shows as 2.5 hectares.
				areaText = String.format("面积：%s 公顷", FileUtils.formatNumber(area / 10000, 6, true));
				break;
			}
			// Area goes on the first line and length on the second.
			resultText.setText(areaText + "\n" + lengthText);
		}
	}

	private void showSettings() {
		new ImmediateTask(context) {
			@Override
			public void performTask(Context context) throws Exception {
				setActionInfo("更多设置");
				MeasureSettingPopup popup = new MeasureSettingPopup(getActivity(), view, areaUnit, lengthUnit);
				popup.setListener(new MeasureSettingPopup.OnSettingChangedListener() {
					@Override
					public void onSettingChanged(int index, int value) {
						// Index 0 changes the length unit and index 1 the area unit; each is saved
						// at once and the readout is redrawn from the stored raw values.
						switch (index) {
						case 0:
							lengthUnit = value;
							MapSettings.getInstanceNoContext().saveInt("lengthuint", lengthUnit);
							break;
						case 1:
							areaUnit = value;
							MapSettings.getInstanceNoContext().saveInt("areauint", areaUnit);
							break;
						}
						updateResultText();
					}
				});
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Index 1 is the settings button, which stays selected while the popup is
						// open.
						buttonBar.deselectChild(1); // 更多设置 deselect
					}
				});
				popup.showAtAnchor();
			}
		};
	}

	public void close() {
		new ImmediateTask(context) {
			@Override
			public void performTask(Context context) throws Exception {
				// Asks the sketch tool itself, not the hasPoints field, whether there is work to
				// lose.
				if (sketchTool.hasPoints()) {
					confirmClose();
				} else {
					stopMeasure();
				}
			}
		};
	}

	public void stopMeasure() {
		mapControl.getGeoMap().clearOverlay();
		// Leaves measuring by clearing the overlay and setting the main page state to 0.
		MainPageStateBiz.getInstance().setState(0);
	}

	// Updates the clear button state and the displayed length / area from sketch events.
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DrawFeature feature) {
		// Id 0 disables the clear button and id 1 enables it; id 9 carries the measured values.
		switch (feature.id) {
		case 0:
			buttonBar.setChlidUnClickable(barIndex);
			break;
		case 1:
			buttonBar.setChlidClickable(barIndex);
			break;
		case 9:
			// The tag holds the length at index 0 and the area at index 1.
			double[] Alen = (double[]) feature.tag;
			if (!hasPoints) {
				hasPoints = true;
				buttonBar.setChlidClickable(barIndex);
			}
			area = Alen[1];
			length = Alen[0];

			// A NaN is stored as 0 so that updateResultText falls back to the length-only display.
			if (Double.isNaN(Alen[1])) {
				area = 0.0;
			}

			if (Double.isNaN(Alen[0])) {
				length = 0.0;
			}

			updateResultText();
			break;
		default:
			break;
		}
	}

	private String buildInitialText() {
		String result = null;
		// The count is 0, so the readout reads zero in the current length unit.
		int count = 0;
		switch (lengthUnit) {
		case 0:
			result = String.format(" 长度：%s 米", count);
			break;
		case 1:
			result = String.format(" 长度：%s 公里", count);
			break;
		}
		return result;
	}

	private void confirmClose() {
		String message = "正在测量中，确定要关闭测量工具吗？";
		DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName, message, false,
				new DialogUtils.ClickHandler() {
					@Override
					public void onClickListener_try(View view, Dialog dialog) {
						dialog.dismiss();
						// Both buttons dismiss the dialog; only a view other than cancel goes on
						// to stop measuring.
						if (view.getId() == R.id.dialog_cancel) {
							return;
						}
						stopMeasure();
					}
				});
	}
}
