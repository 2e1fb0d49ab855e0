/*
 * Lets the user type a point as longitude/latitude or as plane X/Y, checks it, converts it into
 * the active layer's spatial reference, and then marks it on the map, adds it as a sketch point,
 * or fills the fields from the map centre. bindViews resolves the layer, its reference and the
 * starting input mode. Every click then branches on inputMode and on whether that reference is
 * geographic or projected. For plane input on a geographic layer, the first two digits of X select
 * a zone code through parseZone, and that code becomes the source reference of the transform. A
 * global layout listener adds a bottom margin while the soft keyboard is up, so the panel stays
 * above it.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.layer.render.FeatureLayer;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.text.DecimalFormat;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The listeners share mutable state: inputMode, the resolved layer and reference, and the keyboard
 * bookkeeping. All of it is set in bindViews, which is also where the click listener is attached,
 * so no click is handled before createView has run.
 */
public class NavigationInputFragment extends BaseFragment {

	/**
	 * bindViews overwrites this from the layer's reference: 1 for geographic, 2 otherwise. The two
	 * type buttons then switch it.
	 */
	private int inputMode = 1; // 1 经纬度 2平面
	private MapControl mapControl;
	private FeatureLayer currentLayer;
	/**
	 * Taken from currentLayer in bindViews, so it is the same reference that
	 * currentLayer.getSpatialReference() returns elsewhere in this class.
	 */
	private SpatialReference coordSystem;
	private View planeTypeLine;
	private View degreeTypeLine;
	private TextView xLabel;
	private TextView xEditText;
	private TextView yLabel;
	private TextView yEditText;
	/**
	 * Pattern ".#######" keeps up to seven fraction digits and needs no integer digit, so
	 * 116.3912345678 shows as 116.3912346 and 0.5 shows as ".5".
	 */
	private DecimalFormat preciseFormat;
	/**
	 * Keeps up to two fraction digits and drops trailing zeros, so 39512345.678 becomes
	 * 39512345.68 and 4000000.0 becomes 4000000.
	 */
	private DecimalFormat roundFormat;
	private LinearLayout navigationLayout;

	// 以下用来在软键盘弹出时，使坐标输入界面向上移动
	private int baseKeyboardHeight = -1;
	/**
	 * A value of 0 means no keyboard height above the baseline has been recorded since the last
	 * reset.
	 */
	private int maxKeyboardHeight = 0;
	private boolean isLayoutShifted = false; // 判断当前布局是否已上移

	/**
	 * Each layout pass compares the visible window frame with the root view height. The first
	 * measured gap is stored as the baseline, for example a navigation bar. Any larger gap is then
	 * treated as the keyboard.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {

			Rect r = new Rect();
			if (getActivity() == null || getActivity().getWindow() == null) {
				return;
			}
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			int screenHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();
			// This is the part of the screen hidden below the visible frame. Example: a root
			// height of 2000 with r.bottom at 1200 gives a gap of 800.
			int heightDifference = screenHeight - r.bottom;

			// A value of -1 marks that no baseline exists yet, so the very first layout pass only
			// records the baseline.
			if (baseKeyboardHeight == -1) {
				// 初始化基准高度
				baseKeyboardHeight = heightDifference;
			} else {
				// 记录键盘弹出的最大高度
				if (heightDifference > baseKeyboardHeight) {
					maxKeyboardHeight = heightDifference; // 保存最大键盘高度
				}
			}
			// Changing the margin triggers another layout pass. Returning here while the gap still
			// equals the stored maximum stops that pass from undoing the shift it just caused.
			if (heightDifference == maxKeyboardHeight && isLayoutShifted) {
				// 布局已上移且键盘高度未变，无需处理
				return;
			} else {
				// Reached when the layout is shifted and the gap no longer equals the maximum, for
				// example when the keyboard closes and the gap falls back to the baseline. The
				// margin is cleared and the maximum reset, so the next opening is measured fresh.
				if (isLayoutShifted) {
					// 键盘高度变化，恢复布局
					isLayoutShifted = false;
					MarginLayoutParams params = (MarginLayoutParams) navigationLayout.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
					navigationLayout.setLayoutParams(params);
					navigationLayout.invalidate();
					maxKeyboardHeight = 0;
					return;
				} else {
					// 键盘弹出时调整布局
					if (baseKeyboardHeight >= 0 && maxKeyboardHeight != 0) {
						if (maxKeyboardHeight > baseKeyboardHeight) {
							MarginLayoutParams params = (MarginLayoutParams) navigationLayout.getLayoutParams();
							// The shift is the keyboard height above the baseline. Example: a
							// baseline of 96 and a maximum of 896 give a bottom margin of 800.
							params.setMargins(0, 0, 0, maxKeyboardHeight - baseKeyboardHeight);
							navigationLayout.setLayoutParams(params);
							navigationLayout.invalidate();
							isLayoutShifted = true;
						}
					}
				}
			}
			Log.d("zza", "Size: " + heightDifference);

		}
	};

	/**
	 * Dispatches on the clicked view's id. Ids that have no branch here, such as the add and
	 * delete icons, fall through and do nothing.
	 */
	ViewClickListener clickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			final int id = v.getId();
			if (id == R.id.location_tv) {
				locateInput();

			} else if (id == R.id.create_point_tv) {
				// This is posted before validation, so the handler sets locate state 2 and
				// re-renders about 100 ms later even when the input is rejected.
				messageHandler.sendEmptyMessageDelayed(0, 100);

				// After validation the point is built in the layer's reference. Degrees on a
				// projected layer are read in the layer's geographic counterpart and then
				// transformed; zoned plane input on a geographic layer is read in the zone
				// reference from parseZone.
				if (validateInput()) {
					String x = xEditText.getText().toString();
					String y = yEditText.getText().toString();
					PointGeometry sketchPoint = null;
					if (inputMode == 1) {
						if (coordSystem.isGeographic()) {
							sketchPoint = new PointGeometry(coordSystem, Double.parseDouble(x), Double.parseDouble(y));
						} else if (coordSystem.isProjected()) {
							SpatialReference sr1 = coordSystem.toGeographic();
							PointGeometry point = new PointGeometry(sr1, Double.parseDouble(x), Double.parseDouble(y));
							// The transform target starts at (0, 0) in the layer's reference, and
							// transformPoint fills in its coordinates.
							sketchPoint = new PointGeometry(coordSystem, 0, 0);
							SpatialReference.transformPoint(point, sketchPoint);
						}
					} else if (inputMode == 2) {
						if (coordSystem.isGeographic()) {
							// 带号，标准平面坐标。
							int zone = parseZone(coordSystem, x);
							if (zone == 0) {
								DialogUtils.getInstance();
								DialogUtils.showMessageDialog(getActivity(), "无法识别输入的坐标");
								return;
							}
							PointGeometry pointG = new PointGeometry(SpatialReference.fromCode(zone), Double.parseDouble(x), Double.parseDouble(y));
							sketchPoint = new PointGeometry(coordSystem, 0, 0);
							SpatialReference.transformPoint(pointG, sketchPoint);
						} else if (coordSystem.isProjected()) {
							sketchPoint = new PointGeometry(coordSystem, Double.parseDouble(x), Double.parseDouble(y));
						}
					}

					// 把当前坐标点存入草图配置
					MainPageStateBiz.getInstance().getSketchConfig().addSketchPoint(sketchPoint);
					mapControl.centerOn(sketchPoint);

				}

			} else if (id == R.id.close_iv) {
				closePanel();
			} else if (id == R.id.input_map_center_ponit) {
				fillMapCenter();
			} else if (id == R.id.jingweidu_type) {
				// This converts plane input to degrees. With an empty field it only relabels the
				// panel and clears both fields. Otherwise it transforms the current values so the
				// same location is shown in degrees.
				if (inputMode == 2) {
					String x = xEditText.getText().toString();
					String y = yEditText.getText().toString();
					if (TextUtils.isEmpty(x) || TextUtils.isEmpty(y)) {
						xLabel.setText("经度");
						yLabel.setText("纬度");
						xEditText.setText("");
						yEditText.setText("");
						xEditText.setHint("仅支持输入度");
						inputMode = 1;
						degreeTypeLine.setVisibility(View.VISIBLE);
						planeTypeLine.setVisibility(View.INVISIBLE);
						return;
					}

					if (validateInput()) {
						int zone = 0;
						// A projected layer reads X/Y in its own code. A geographic layer needs
						// the zone digits at the start of X, and a result of 0 means the zone was
						// not recognised.
						if (coordSystem.isProjected()) {
							zone = coordSystem.getCode();
						} else {
							zone = parseZone(coordSystem, x);

						}
						if (zone == 0) {
							DialogUtils.getInstance();
							DialogUtils.showMessageDialog(getActivity(), "无法识别输入的坐标");
							return;
						}
						PointGeometry pointG = new PointGeometry(SpatialReference.fromCode(zone), Double.parseDouble(x), Double.parseDouble(y));
						PointGeometry point = null;
						if (coordSystem.isGeographic()) {
							point = new PointGeometry(coordSystem, 0, 0);
						} else {
							// The target is always geographic: the layer itself, or the geographic
							// counterpart of a projected layer.
							point = new PointGeometry(coordSystem.toGeographic(), 0, 0);
						}
						SpatialReference.transformPoint(pointG, point);

						xEditText.setText("" + preciseFormat.format(point.getX()));
						yEditText.setText("" + preciseFormat.format(point.getY()));
						inputMode = 1;
						degreeTypeLine.setVisibility(View.VISIBLE);
						planeTypeLine.setVisibility(View.INVISIBLE);
						xLabel.setText("经度");
						yLabel.setText("纬度");
					}

				}

			} else if (id == R.id.pingmian_type) {
				// This converts degree input to plane input, mirroring the branch above.
				// Geographic layers get the 3-degree zone that zoneFor picks from the longitude in
				// X. Projected layers transform into their own reference.
				if (inputMode == 1) {
					String x = xEditText.getText().toString();
					String y = yEditText.getText().toString();
					if (TextUtils.isEmpty(x) || TextUtils.isEmpty(y)) {
						xLabel.setText("X");
						yLabel.setText("Y");
						xEditText.setText("");
						yEditText.setText("");
						int coordInfo = coordSystem.getCode();
						// The hint asks for a zone prefix only when the layer's code falls in one
						// of the ranges accepted by isNoSignZone.
						if (isNoSignZone(coordInfo)) {
							xEditText.setHint("需要输入带号");
						} else {
							xEditText.setHint("");
						}
						inputMode = 2;
						degreeTypeLine.setVisibility(View.INVISIBLE);
						planeTypeLine.setVisibility(View.VISIBLE);
						return;
					}

					if (validateInput()) {
						PointGeometry point = null;
						PointGeometry pointG = null;
						if (coordSystem.isGeographic()) {
							point = new PointGeometry(coordSystem, Double.parseDouble(x), Double.parseDouble(y));
							SpatialReference utm = SpatialReference.zoneFor(currentLayer.getSpatialReference(), point.getX(), UtmZone.ZoneType3, true);
							pointG = new PointGeometry(utm, 0, 0);
						} else {
							SpatialReference sr = coordSystem.toGeographic();
							point = new PointGeometry(sr, Double.parseDouble(x), Double.parseDouble(y));
							pointG = new PointGeometry(coordSystem, 0, 0);
						}

						SpatialReference.transformPoint(point, pointG);

						// Plane values are shown rounded to two decimals, so converting back to
						// degrees can differ from the original entry in the last digits.
						xEditText.setText("" + roundFormat.format(pointG.getX()));
						yEditText.setText("" + roundFormat.format(pointG.getY()));
						inputMode = 2;
						degreeTypeLine.setVisibility(View.INVISIBLE);
						planeTypeLine.setVisibility(View.VISIBLE);
						xLabel.setText("X");
						yLabel.setText("Y");
					}

				}
			}

		}
	};

	/**
	 * The map's graphics are cleared before validation, so a rejected entry also removes the
	 * previously located point.
	 */
	private void locateInput() {
		mapControl.getGeoMap().clear();
		if (validateInput()) {
			String x = xEditText.getText().toString();
			String y = yEditText.getText().toString();
			PointGeometry pointG = null;
			if (inputMode == 1) {
				if (coordSystem.isGeographic()) {
					pointG = new PointGeometry(coordSystem, Double.parseDouble(x), Double.parseDouble(y));
				} else {
					SpatialReference sr1 = currentLayer.getSpatialReference().toGeographic();
					PointGeometry point = new PointGeometry(sr1, Double.parseDouble(x), Double.parseDouble(y));
					pointG = new PointGeometry(currentLayer.getSpatialReference(), 0, 0);
					SpatialReference.transformPoint(point, pointG);
				}
			} else if (inputMode == 2) {
				if (coordSystem.isGeographic()) {
					// 带号，标准平面坐标。
					int zone = parseZone(coordSystem, x);
					if (zone == 0) {
						DialogUtils.getInstance();
						DialogUtils.showMessageDialog(getActivity(), "无法识别输入的坐标");
						return;
					}
					PointGeometry pointGeo = new PointGeometry(SpatialReference.fromCode(zone), Double.parseDouble(x), Double.parseDouble(y));
					pointG = new PointGeometry(coordSystem, 0, 0);
					SpatialReference.transformPoint(pointGeo, pointG);
				} else if (coordSystem.isProjected()) {
					pointG = new PointGeometry(coordSystem, Double.parseDouble(x), Double.parseDouble(y));
				}
			}
			// pointG stays null if the reference is neither geographic nor projected, and then
			// nothing is drawn.
			if (pointG != null) {
				addPoint(pointG);
			}

		}
	}

	/**
	 * Returns false after showing a dialog when input is rejected. A non-numeric entry makes
	 * Double.parseDouble throw NumberFormatException, which propagates out of this method. The
	 * digit checks only count the integer part before the first dot.
	 */
	private boolean validateInput() {
		SpatialReference sr = currentLayer.getSpatialReference();
		String xstr = xEditText.getText().toString();
		String ystr = yEditText.getText().toString();
		if (TextUtils.isEmpty(xstr) || TextUtils.isEmpty(ystr)) {
			DialogUtils.getInstance();
			DialogUtils.showMessageDialog(getActivity(), "坐标录入不完整，无法进行该操作");
			return false;
		}
		// Both values are parsed before any length check, so text such as "abc" fails here with an
		// exception rather than a dialog.
		if (Double.parseDouble(xstr) < 0 || Double.parseDouble(ystr) < 0) {
			DialogUtils.getInstance();
			DialogUtils.showMessageDialog(getActivity(), "坐标不能录入为负值！");
			return false;
		}

		// 最大位数校验
		if (inputMode == 1) {
			// Splitting on a literal dot: "116.39" gives ["116", "39"], so xstr becomes "116",
			// which is 3 digits and passes. An entry with more than three dot-separated pieces is
			// rejected.
			String[] xarray = xstr.split("[.]");
			if (xstr.contains(".")) {
				xstr = xarray[0];
			}
			String[] yarray = ystr.split("[.]");
			if (ystr.contains(".")) {
				ystr = yarray[0];
			}

			if (xstr.length() > 3 || ystr.length() > 2 || xarray.length > 3 || yarray.length > 3) {
				DialogUtils.getInstance();
				DialogUtils.showMessageDialog(getActivity(), "录入值不符合当前坐标系规则,经度整数位长度不得大于3，纬度整数位长度不得大于2。");
				return false;
			}

		} else {

			String[] xarray = xstr.split("[.]");
			if (xstr.contains(".")) {
				xstr = xarray[0];
			}
			String[] yarray = ystr.split("[.]");
			if (ystr.contains(".")) {
				ystr = yarray[0];
			}

			if (coordSystem.isGeographic()) {
				// Zoned plane input must have exactly 8 integer digits in X, two for the zone and
				// six for the easting, as parseZone expects. Example: "39512345.6" passes, but
				// "512345" fails.
				if (xstr.length() != 8 || ystr.length() > 7 || xarray.length > 3 || yarray.length > 3) {
					DialogUtils.getInstance();
					DialogUtils.showMessageDialog(getActivity(), "录入值不符合当前坐标系规则,需要输入带带号平面坐标。");
					return false;
				}
			}
			if (coordSystem.isProjected()) {
				// 平面坐标系
				int coordInfo = coordSystem.getCode();

				// A projected code can satisfy at most one of the two checks below, because the
				// ranges in isNoSignZone and isSignedZone never overlap.
				if (isNoSignZone(coordInfo)) {
					// 需要输入带号的平面坐标系
					if (xstr.length() != 8 || ystr.length() > 7 || xarray.length > 3 || yarray.length > 3) {
						DialogUtils.getInstance();
						DialogUtils.showMessageDialog(getActivity(), "录入值不符合当前坐标系规则,需要输入带带号平面坐标。");
						return false;
					}
				}

				// 无带号坐标系
				if (isSignedZone(sr.getCode())) {
					// For codes accepted by isSignedZone, X may have up to 6 integer digits and Y
					// up to 7.
					if (xstr.length() > 6 || ystr.length() > 7 || xarray.length > 3 || yarray.length > 3) {
						DialogUtils.getInstance();
						DialogUtils.showMessageDialog(getActivity(), "录入值不符合当前坐标系规则，无带号坐标系X整数位长度不得大于6，Y整数位长度不得大于7。");
						return false;
					}
				}

			}

		}
		return true;
	}

	/**
	 * commitAllowingStateLoss lets the removal go through even after the activity has saved its
	 * state; the removal may then be lost if the activity is restored.
	 */
	private void closePanel() {
		// 这里把当前地图上的点都摘掉。
		mapControl.getGeoMap().clear();
		mapControl.scheduleDraw();
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(NavigationInputFragment.this);
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void fillMapCenter() {
		// The map centre is first transformed into the layer's reference. It is then shown as
		// degrees or plane values according to inputMode, using the same conversions as the mode
		// buttons.
		PointGeometry point = mapControl.getGeoMap().getCenterGeometry();
		PointGeometry pointG = new PointGeometry(currentLayer.getSpatialReference(), 0, 0);
		SpatialReference.transformPoint(point, pointG);
		if (inputMode == 1) {
			if (coordSystem.isGeographic()) {
				xEditText.setText("" + preciseFormat.format(pointG.getX()));
				yEditText.setText("" + preciseFormat.format(pointG.getY()));
			} else {
				SpatialReference sr = coordSystem.toGeographic();
				PointGeometry pointg2 = new PointGeometry(sr, 0, 0);
				SpatialReference.transformPoint(pointG, pointg2);
				xEditText.setText("" + preciseFormat.format(pointg2.getX()));
				yEditText.setText("" + preciseFormat.format(pointg2.getY()));
			}
		} else {
			if (coordSystem.isGeographic()) {
				// On a geographic layer, plane output uses the 3-degree zone chosen from the
				// centre's longitude, so the filled X carries that zone's prefix.
				SpatialReference utm = SpatialReference.zoneFor(coordSystem, pointG.getX(), UtmZone.ZoneType3, true);
				PointGeometry pointg2 = new PointGeometry(utm, 0, 0);
				SpatialReference.transformPoint(pointG, pointg2);
				xEditText.setText("" + roundFormat.format(pointg2.getX()));
				yEditText.setText("" + roundFormat.format(pointg2.getY()));
			} else {
				xEditText.setText("" + roundFormat.format(pointG.getX()));
				yEditText.setText("" + roundFormat.format(pointG.getY()));
			}
		}
	}

	@Override
	public void onDestroyTry() throws Exception {
		// This sets the window to make no adjustment for the soft keyboard once the panel is gone.
		// The map graphics added by this panel are cleared as well.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		mapControl.getGeoMap().clear();
		super.onDestroyTry();
	}

	@SuppressLint("HandlerLeak")
	private SafeHandler messageHandler = new SafeHandler(getActivity()) {
		@Override
		public void handleMessageTry(Message msg) throws Exception {
			mapControl.getGeoMap().setLocateState(2);
			mapControl.getGeoMap().submitRender();
		}
	};

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		navigationLayout = (LinearLayout) inflater.inflate(R.layout.navigation_input_layout, container, false);
		// Fixed dimensions apply only in portrait when the screen is wider than 500 dp. Example:
		// 1600 px at density 2.0 is 800 dp, so the fixed size is used.
		int orientation = getActivity().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (dm.widthPixels / dm.density > 500) {
				int w = (int) (getActivity().getResources().getDimension(R.dimen.main_navigation_input_w));
				int h = (int) (getActivity().getResources().getDimension(R.dimen.main_navigation_input_h));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
				navigationLayout.setLayoutParams(params);
			}
		}
		// bindViews must run before the view is returned, because it resolves the layer and
		// attaches every click listener.
		bindViews(navigationLayout);
		return navigationLayout;
	}

	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	private void bindViews(LinearLayout view) {
		TextView textCreateLayer = (TextView) view.findViewById(R.id.current_create_layer);
		xLabel = (TextView) view.findViewById(R.id.navigation_x);
		xEditText = (TextView) view.findViewById(R.id.navigation_x_et);
		yLabel = (TextView) view.findViewById(R.id.navigation_y);
		yEditText = (TextView) view.findViewById(R.id.navigation_y_et);

		TextView btnJilngweidu = (TextView) view.findViewById(R.id.jingweidu_type);
		btnJilngweidu.setOnClickListener(clickListener);
		TextView btnPingmian = (TextView) view.findViewById(R.id.pingmian_type);
		btnPingmian.setOnClickListener(clickListener);
		degreeTypeLine = view.findViewById(R.id.jingweidu_type_line);
		planeTypeLine = view.findViewById(R.id.pingmian_type_line);

		TextView btnLocation = (TextView) view.findViewById(R.id.location_tv);
		btnLocation.setOnClickListener(clickListener);
		TextView btnCreate = (TextView) view.findViewById(R.id.create_point_tv);
		btnCreate.setOnClickListener(clickListener);
		TextView btnKeyboard = (TextView) view.findViewById(R.id.input_map_center_ponit);
		btnKeyboard.setOnClickListener(clickListener);

		ImageView btnClose = (ImageView) view.findViewById(R.id.close_iv);
		btnClose.setOnClickListener(clickListener);

		ImageView btnAddx = (ImageView) view.findViewById(R.id.add_x);
		btnAddx.setOnClickListener(clickListener);
		ImageView btnAddy = (ImageView) view.findViewById(R.id.add_y);
		btnAddy.setOnClickListener(clickListener);
		ImageView btnDeletex = (ImageView) view.findViewById(R.id.delete_x);
		btnDeletex.setOnClickListener(clickListener);
		ImageView btnDeletey = (ImageView) view.findViewById(R.id.delete_y);
		btnDeletey.setOnClickListener(clickListener);

		String layer = MainPageStateBiz.getInstance().getLayerName();
		mapControl = MapzoneApplication.getInstance().getMapControl();
		// The layer is found by the label stored in MainPageStateBiz. The following lines read its
		// spatial reference directly.
		currentLayer = mapControl.getGeoMap().findDataLayerByLabel(layer);
		textCreateLayer.setText("当前图层坐标系（" + currentLayer.getSpatialReference().getName() + ")");

		preciseFormat = new DecimalFormat(".#######");
		roundFormat = new DecimalFormat(".##");
		coordSystem = currentLayer.getSpatialReference();
		if (coordSystem.isGeographic()) {
			inputMode = 1;
		} else {
			inputMode = 2;
		}

		if (inputMode == 2) {
			// 如果inputMode是平面坐标，修改界面
			xLabel.setText("X");
			yLabel.setText("Y");
			xEditText.setText("");
			yEditText.setText("");
			int coordInfo = coordSystem.getCode();
			if (isNoSignZone(coordInfo)) {
				xEditText.setHint("需要输入带号");
			} else {
				xEditText.setHint("");
			}
			degreeTypeLine.setVisibility(View.INVISIBLE);
			planeTypeLine.setVisibility(View.VISIBLE);
		}

		// The listener is registered on the observer of the view tree that holds the input field,
		// so it fires on layout passes of that tree while the panel is shown.
		xEditText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * The point is added as map graphics and set as the locate point with state 1. submitRender
	 * then makes it visible.
	 */
	private void addPoint(PointGeometry point) {
		mapControl.getGeoMap().addGeometry(point);
		mapControl.getGeoMap().setMapControl(mapControl);
		mapControl.getGeoMap().setLocateState(1);
		mapControl.getGeoMap().setLocatePoint(point);
		mapControl.getGeoMap().submitRender();
	}

	/**
	 * Returns 0 when X has fewer than 8 characters, when the two leading digits fall outside 25–45
	 * and 13–23, or when the code is not one of the four handled here. Example: code 4490 with
	 * prefix 20 uses the 6-degree branch, giving 20 + 4490 - 12 = 4498.
	 */
	private int parseZone(SpatialReference sr, String xstr) {
		int zone = 0;
		int coordInfo = sr.getCode();
		if (xstr.length() < 8) {
			// 作业不应该小于8位数
		} else {
			// Only the first two characters are read as the zone. X must start with two digits, or
			// Integer.parseInt throws.
			int zoneNumber = Integer.parseInt(xstr.substring(0, 2));
			if (zoneNumber > 24 && zoneNumber < 46) {
				// 3度带
				if (coordInfo == 4214) {
					// The zone is mapped to a projected code by offsetting from the datum's base
					// code. For datum 4214 with zoneNumber = 39, this gives 39 + 2400 - 24 = 2415.
					zone = (zoneNumber + 2400 - 24);
				} else if (coordInfo == 4610) {
					// Example: prefix 36 on code 4610 gives 36 + 2348 - 24 = 2360, which
					// isNoSignZone accepts.
					zone = (zoneNumber + 2348 - 24);
				} else if (coordInfo == 4326) {
					zone = (zoneNumber + 1000022 - 24);
				} else if (coordInfo == 4490) {
					zone = (zoneNumber + 4512 - 24);
				}
			} else if (zoneNumber > 12 && zoneNumber < 24) {
				// 6度带
				if (coordInfo == 4214) {
					zone = (zoneNumber + 21412 - 12);
				} else if (coordInfo == 4610) {
					zone = (zoneNumber + 2326 - 12);
				} else if (coordInfo == 4326) {
					zone = (zoneNumber + 1000000 - 12);
				} else if (coordInfo == 4490) {
					zone = (zoneNumber + 4490 - 12);
				}
			}

		}
		return zone;
	}

	/**
	 * Each range is open at both ends. Example: 2401 through 2421 match the first range, which
	 * covers every code that parseZone can produce from code 4214 in the 3-degree branch.
	 */
	public boolean isNoSignZone(int coordInfo) {
		if ((coordInfo > 2400 && coordInfo < 2422) || (coordInfo > 21412 && coordInfo < 21424) || (coordInfo > 2348 && coordInfo < 2370) || (coordInfo > 2326 && coordInfo < 2338)
				|| (coordInfo > 4512 && coordInfo < 4534) || (coordInfo > 4490 && coordInfo < 4502)
				|| (coordInfo > 1000022 && coordInfo < 1000044) || (coordInfo > 1000000 && coordInfo < 1000012)) {

			return true;
		}
		return false;
	}

	/**
	 * Each range starts just past the matching isNoSignZone range. Example: 2422 through 2442
	 * follow 2401 through 2421. So a code such as 2430 passes here, but 2415 does not.
	 */
	public boolean isSignedZone(int coordInfo) {
		if ((coordInfo > 2421 && coordInfo < 2443) || (coordInfo > 21452 && coordInfo < 21464) || (coordInfo > 2369 && coordInfo < 2391) || (coordInfo > 2337 && coordInfo < 2349)
				|| (coordInfo > 4533 && coordInfo < 4555) || (coordInfo > 4501 && coordInfo < 4513)
				|| (coordInfo > 1000043 && coordInfo < 1000065) || (coordInfo > 1000011 && coordInfo < 1000023)) {
			return true;
		}
		return false;
	}

}
