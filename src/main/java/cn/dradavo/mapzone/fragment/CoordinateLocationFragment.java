/*
 * Lets the user type a point as degrees/minutes/seconds, decimal degrees or planar x/y, turns it
 * into a PointGeometry in the map's current reference, then centres, flashes, marks or clears that
 * point on the MapControl's GeoMap. The integer coordinateType (1, 2 or 3) is set by the three
 * tabs and decides both how buildPoint parses the edit texts and which history text file
 * saveCoordinate, loadHistory and clearHistory use. Every accepted locate, flicker or add-point
 * appends the point to that file, and the raw input strings are saved in MapSettings so
 * restoreSavedInput can refill the fields next time. onCreateTry must set context before
 * createView, which calls initView, then restoreSavedInput (which fetches mapControl), then
 * initToolButtons.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.CoordinateHistoryAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.view.CoordinateTopView;
import cn.dradavo.mapzone.wiget.TextIconButton;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Coordinate-entry panel shown over the map; it only reads and draws on the shared MapControl and
 * removes itself from its FragmentManager when closed.
 */
public class CoordinateLocationFragment extends BaseFragment {
	
	private View rootView;
	
	/**
	 * Selected input mode: 1 for the six degree/minute/second fields, 2 for the two decimal-degree
	 * fields, 3 for the planar x/y fields; it starts at 1 to match the tab underlined in
	 * restoreSavedInput.
	 */
	private int coordinateType = 1;
	
	private MapControl mapControl;
	
	private TextView dfmTab;
	private TextView dTab;
	private TextView surfaceTab;
	
	private LinearLayout dfmLayout;
	private LinearLayout dLayout;
	private LinearLayout surfaceLayout;
	
	// edit text
	private EditText dfmDegreeEdit;
	private EditText dfmMinuteEdit;
	private EditText dfmSecondEdit;
	private EditText dfmLatDegreeEdit;
	private EditText dfmLatMinuteEdit;
	private EditText dfmLatSecondEdit;
	private EditText dLongitudeEdit;
	private EditText dLatitudeEdit;
    private EditText surfaceXEdit;
    private EditText surfaceYEdit;
	
	private LinearLayout historyLayout;
	private View historyView;
	private GridView historyGrid;
	
	// 定义两次点击定位、闪烁之间的时间，防止短时间内重复点击刷新定位或闪烁参照点
	private long firstClickTime;
	private long secondClickTime;
	
	/**
	 * Toggles between 0 and 1 on each accepted locate or flicker click, so the two timestamps
	 * above take turns holding the time of the most recent accepted click.
	 */
	private int clickState;
	
	private CoordinateHistoryAdapter historyAdapter;
	private Context context;
	/**
	 * Records shown in the history grid, at most ten after loadHistory trims them; the grid's item
	 * listener reads this field, so replacing it also changes what a click fills in.
	 */
	private String[] historyRecords = null;
	private String[] lastTenRecords = null;
	private boolean hasHistory = false;
	/**
	 * Base thickness in pixels read from R.dimen.bar_line in restoreSavedInput; createUnderline
	 * draws the tab underline three times this tall, so it must be loaded before any underline is
	 * made.
	 */
	private int barLineHeight;
	
	/**
	 * Fired 1000 ms after startLocate or startFlicker and moves the GeoMap locate state from 1 to
	 * 2, then asks for a new render; it runs on the thread that created the fragment.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			mapControl.getGeoMap().setLocateState(2);
			mapControl.getGeoMap().submitRender();

		}
	};
	
	private View.OnClickListener finishListener;
	
	// 伪全屏相关
	private int baseWindowHeight = 0; // 开始时未显示键盘的高度
	private int keyboardHeight = 0; // 显示键盘后的高度
	private boolean keyboardShown = false; // 键盘是否显示
	/**
	 * Shifts the panel above the soft keyboard by giving rootView a bottom margin equal to the
	 * extra hidden height, and removes the margin when that height changes back.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			// 判断退出时页面是否已Destroy
			Rect r = new Rect();
			// Layout callbacks can still arrive after the fragment is detached, when there is no
			// activity or window to measure.
			if (getActivity() == null || getActivity().getWindow() == null) {
				return;
			}
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			// c is the height of the window hidden below the visible frame. The first reading
			// becomes the baseline (for example 126 px of navigation bar); any later, larger
			// reading is taken as the keyboard height. A baseline of 0 is replaced by the next
			// reading.
			int c = getActivity().getWindow().getDecorView().getRootView().getHeight() - r.bottom;
			if (baseWindowHeight == 0) {
				baseWindowHeight = c;
			} else if (c > baseWindowHeight) {
				keyboardHeight = c;
			}
			// While the margin is applied and the hidden height is unchanged there is nothing to
			// do; this also stops the margin change itself from triggering another shift.
			if (c == keyboardHeight && keyboardShown) {
				return;
			}
			// Any change while shown is treated as the keyboard closing: the margin goes back to
			// zero and keyboardHeight is cleared so a later, different keyboard height can be
			// learned.
			if (keyboardShown) {
				keyboardShown = false;
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				rootView.setLayoutParams(params);
				rootView.invalidate();
				keyboardHeight = 0;
				return;
			} else if (baseWindowHeight != 0 && keyboardHeight != 0 && keyboardHeight > baseWindowHeight) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
				params.setMargins(0, 0, 0, keyboardHeight - baseWindowHeight);
				rootView.setLayoutParams(params);
				rootView.invalidate();
				keyboardShown = true;
			}
			Log.d("zza", "Size: " + c);
		}
	};
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.coordinate_location_fragment_layout, container, false);
		initView(rootView);
		MzLog.logDebug("CoordinateLocationFragment，执行坐标定位");
		// restoreSavedInput relies on the views found by initView and also fetches mapControl, so
		// initView must come first and both must finish before initToolButtons and any click.
		restoreSavedInput();
		initToolButtons();
		return rootView;
	}
	
	/**
	 * Looks up every tab, layout, edit text and button, and attaches the shared clickListener; it
	 * returns the same view it was given.
	 */
	private View initView(View parent) {
		dfmTab = parent.findViewById(R.id.coordinate_location_dfm);
		dTab = parent.findViewById(R.id.coordinate_location_d);
		surfaceTab = parent.findViewById(R.id.coordinate_location_surface);
		dfmTab.setOnClickListener(clickListener);
		dTab.setOnClickListener(clickListener);
		surfaceTab.setOnClickListener(clickListener);
		
		dfmLayout = (LinearLayout) parent.findViewById(R.id.ll_coordinate_loacation_dfm);
		dLayout = (LinearLayout) parent.findViewById(R.id.ll_coordinate_loacation_d);
		surfaceLayout = (LinearLayout) parent.findViewById(R.id.ll_coordinate_loacation_surface);
		
		dfmDegreeEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_dfm_jd);
		// Each small clear button empties its own edit text and moves focus back to it so the user
		// can retype straight away.
		parent.findViewById(R.id.et_coordinate_loacation_dfm_jd_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dfmDegreeEdit.setText("");
				dfmDegreeEdit.requestFocus();
			}
		});
		dfmMinuteEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_dfm_jf);
		parent.findViewById(R.id.et_coordinate_loacation_dfm_jf_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dfmMinuteEdit.setText("");
				dfmMinuteEdit.requestFocus();
			}
		});
		dfmSecondEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_dfm_jm);
		parent.findViewById(R.id.et_coordinate_loacation_dfm_jm_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dfmSecondEdit.setText("");
				dfmSecondEdit.requestFocus();
			}
		});
		dfmLatDegreeEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_dfm_wd);
		parent.findViewById(R.id.et_coordinate_loacation_dfm_wd_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dfmLatDegreeEdit.setText("");
				dfmLatDegreeEdit.requestFocus();
			}
		});
		dfmLatMinuteEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_dfm_wf);
		parent.findViewById(R.id.et_coordinate_loacation_dfm_wf_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dfmLatMinuteEdit.setText("");
				dfmLatMinuteEdit.requestFocus();
			}
		});
		dfmLatSecondEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_dfm_wm);
		parent.findViewById(R.id.et_coordinate_loacation_dfm_wm_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dfmLatSecondEdit.setText("");
				dfmLatSecondEdit.requestFocus();
			}
		});
		dLongitudeEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_d_j);
		parent.findViewById(R.id.et_coordinate_loacation_d_j_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dLongitudeEdit.setText("");
				dLongitudeEdit.requestFocus();
			}
		});
		dLatitudeEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_d_w);
		parent.findViewById(R.id.et_coordinate_loacation_d_w_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dLatitudeEdit.setText("");
				dLatitudeEdit.requestFocus();
			}
		});
		surfaceXEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_surface_x);
		parent.findViewById(R.id.et_coordinate_loacation_surface_x_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				surfaceXEdit.setText("");
				surfaceXEdit.requestFocus();
			}
		});
		surfaceYEdit = (EditText) parent.findViewById(R.id.et_coordinate_loacation_surface_y);
		parent.findViewById(R.id.et_coordinate_loacation_surface_y_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				surfaceYEdit.setText("");
				surfaceYEdit.requestFocus();
			}
		});

		// 关闭界面ImageButton
		ImageButton btn = (ImageButton) parent.findViewById(R.id.coordinatelocationpopup_closepop);
		btn.setOnClickListener(clickListener);

		// 历史记录相关控件
		historyLayout = (LinearLayout) parent.findViewById(R.id.coordinate_location_history_ll);
		historyView = parent.findViewById(R.id.coordinate_location_history_view);
		historyGrid = (GridView) parent.findViewById(R.id.coordinate_location_history_gv);

		TextIconButton locate_button = (TextIconButton) parent.findViewById(R.id.bt_location_cll);
		TextIconButton flicker_button = (TextIconButton) parent.findViewById(R.id.bt_flickers_cll);
		TextIconButton addpoint_button = (TextIconButton) parent.findViewById(R.id.bt_addpoint_cll);
		TextIconButton deletepoint_button = (TextIconButton) parent.findViewById(R.id.bt_deletepoint_cll);
		TextIconButton history_button = (TextIconButton) parent.findViewById(R.id.bt_history_cll);
		TextIconButton clear_history_button = (TextIconButton) parent.findViewById(R.id.bt_clear_history_cll);
		locate_button.setOnClickListener(clickListener);
		flicker_button.setOnClickListener(clickListener);
		addpoint_button.setOnClickListener(clickListener);
		deletepoint_button.setOnClickListener(clickListener);
		history_button.setOnClickListener(clickListener);
		clear_history_button.setOnClickListener(clickListener);
		// The keyboard listener hangs on this edit text's tree observer, and onDestroyTry removes
		// it from the same observer; both sides must use the same view.
		dfmDegreeEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		return parent;
		
	}
	
	@Override
	public void onCreateTry(Bundle savedInstanceState) {
		super.onCreateTry(savedInstanceState);
		// Used for toasts, adapters and resources; restoreSavedInput reads resources through it,
		// so it has to be set before createView runs.
		context = getContext();
	}
	
	
	/**
	 * One listener for every button and tab, dispatched on the view id; each branch ends the
	 * handling on its own, and an early return only leaves the current branch's work undone.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int id = v.getId();
			if (id == R.id.coordinate_location_dfm) {
				showModeLayout(dfmLayout);
				switchModeTab(dfmTab);
				// Switching tab changes which history file applies, so an open history list is
				// reloaded for the new mode.
				coordinateType = 1;
				refreshHistoryList();
			}
			if (id == R.id.coordinate_location_d) {
				showModeLayout(dLayout);
				switchModeTab(dTab);
				coordinateType = 2;
				refreshHistoryList();
			}
			if (id == R.id.coordinate_location_surface) {
				showModeLayout(surfaceLayout);
				switchModeTab(surfaceTab);
				coordinateType = 3;
				refreshHistoryList();
			}
			if (id == R.id.bt_location_cll) {
				PointGeometry point = null;
				// Debounce shared by locate and flicker: a click less than 1500 ms after the last
				// accepted one is ignored. Example: accepted at t=0 (state becomes 1), a click at
				// t=1000 is dropped and state stays 1, a click at t=1600 is accepted and state
				// becomes 0.
				if (clickState == 0) {
					firstClickTime = System.currentTimeMillis();
					// secondClickTime still holds the time of the click that moved the state back
					// to 0, so this compares against the last accepted click; it starts at 0, so
					// the very first click always passes.
					if (Math.abs(secondClickTime - firstClickTime) < 1500) {
						return;
					}
					point = buildPoint(coordinateType);
					if (point == null) {
						return;
					}
					
					startLocate(point);
					clickState = 1;
				} else if (clickState == 1) {
					secondClickTime = System.currentTimeMillis();
					if (Math.abs(secondClickTime - firstClickTime) < 1500) {
						return;
					}
					point = buildPoint(coordinateType);
					if (point == null) {
						return;
					}
					
					startLocate(point);
					clickState = 0;
				}
				
				// Only a point that was built and shown reaches here, since every rejected path
				// returned earlier; it is then appended to the current mode's history file.
				if (point != null) {
					saveCoordinate(point);
				}
			}
			if (id == R.id.bt_flickers_cll) {
				PointGeometry point = null;
				// Same debounce and state toggle as locate, sharing the same timestamps, so a
				// flicker right after a locate within 1500 ms is also ignored.
				if (clickState == 0) {
					firstClickTime = System.currentTimeMillis();
					if (Math.abs(secondClickTime - firstClickTime) < 1500) {
						return;
					}
					point = buildPoint(coordinateType);
					if (point == null) {
						return;
					}
					startFlicker(point);
					clickState = 1;
				} else if (clickState == 1) {
					secondClickTime = System.currentTimeMillis();
					if (Math.abs(secondClickTime - firstClickTime) < 1500) {
						return;
					}
					point = buildPoint(coordinateType);
					if (point == null) {
						return;
					}
					
					startFlicker(point);
					clickState = 0;
				}
				if (point != null) {
					saveCoordinate(point);
				}
			}
			if (id == R.id.bt_addpoint_cll) {
				// Adding a point has no debounce and does not touch clickState; the point is still
				// recorded in history.
				PointGeometry point = buildPoint(coordinateType);
				if (point == null) {
					return;
				}
				addPoint(point);
				saveCoordinate(point);
			}
			if (id == R.id.bt_deletepoint_cll) {
				deletePoint();
			}
			if (id == R.id.bt_history_cll) {
				// The button toggles the list; when opening, nothing is shown unless loadHistory
				// found a file with records, and loadHistory itself tells the user when there is
				// none.
				if (historyLayout.getVisibility() == View.VISIBLE) {
					historyLayout.setVisibility(View.GONE);
					historyView.setVisibility(View.GONE);
				} else {
					loadHistory();
					if (hasHistory) {
						showHistoryList();
						historyLayout.setVisibility(View.VISIBLE);
						historyView.setVisibility(View.VISIBLE);
					}
				}
			}
			if (id == R.id.bt_clear_history_cll) {
				clearHistory();
			}
			if (id == R.id.coordinatelocationpopup_closepop) {
				closePopup();
			}
		}
	};
	
	/**
	 * Clears the map's editing flag first, then removes this fragment and resets the main page
	 * state to 0; the removal is skipped when the fragment is no longer attached to a manager.
	 */
	private void closePopup() {
		// 首先置全局变量标志位
		MapzoneApplication.getInstance().getMapControl().setInEditing(false);
		// 清除fragment
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commit();
		}
		MainPageStateBiz.getInstance().setState(0);
	}
	
	/**
	 * Reads the edit texts of mode crdType and returns a point in the map's reference, or null
	 * after a toast when fields are empty, just ".", or out of range. Modes 1 and 2 also save the
	 * raw strings for restoreSavedInput, and mode 3 saves them only once its digit-count checks
	 * pass.
	 */
	private PointGeometry buildPoint(int crdType) {
		
		// 创建PointGeometry对象
		PointGeometry Geography = null;
		
		boolean isMapControlShow = DataManager.getInstance().isMapControlShow();
		if (crdType == 1) {
			String degree = dfmDegreeEdit.getText().toString().trim();
			String minute = dfmMinuteEdit.getText().toString().trim();
			String second = dfmSecondEdit.getText().toString().trim();
			String latDegree = dfmLatDegreeEdit.getText().toString().trim();
			String latMinute = dfmLatMinuteEdit.getText().toString().trim();
			String latSecond = dfmLatSecondEdit.getText().toString().trim();
			
			// A lone "." passes the emptiness test but cannot be parsed, so it is rejected along
			// with empty fields.
			if (TextUtils.isEmpty(degree) || degree.equals(".") || TextUtils.isEmpty(minute) || minute.equals(".") || TextUtils.isEmpty(second) || second.equals(".") || TextUtils.isEmpty(latDegree) || latDegree.equals(".") || TextUtils.isEmpty(latMinute) || latMinute.equals(".") || TextUtils.isEmpty(latSecond) || latSecond.equals(".")) {
				Toast.makeText(context, "没有输入值或者输入格式正确", Toast.LENGTH_LONG).show();
				return null;
			}
			// Example: 116, 23, 24 gives 116 + 23/60 + 24/3600 = 116.39 degrees; minutes and
			// seconds are not limited to below 60 here, only the total is range-checked.
			Double lon = Double.parseDouble(degree) + Double.parseDouble(minute) / 60 + Double.parseDouble(second) / 3600;
			Double lat = Double.parseDouble(latDegree) + Double.parseDouble(latMinute) / 60 + Double.parseDouble(latSecond) / 3600;
			// Only non-negative longitudes up to 180 and latitudes up to 90 are accepted, so
			// points west of Greenwich or south of the equator cannot be entered in this mode.
			if (lon < 0 || lon > 180 || lat < 0 || lat > 90) {
				Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
				return null;
			}
			
			// 为了存储出值来，要干两件事：
			// 1、把值给拼起来，之间用“，”分割，存储到配置文件中；
			// 2、当下次再重新输入这个界面的时候，要把配置文件中的值读出来并分割，赋值给EditText；
			
			MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIONDFM", degree + "," + minute + "," + second + "," + latDegree + "," + latMinute + "," + latSecond);
			
			// The point takes the geographic form of the vector view's reference; for the tile
			// layer the geographic form is used only when the layer reference has the named local
			// system, otherwise the layer reference is used as it is.
			if (isMapControlShow) {// 矢量
				SpatialReference spatialReference;
				if (mapControl.getGeoMap().getViewSpatialRef().getName().equals("北京地方坐标系")) {
					spatialReference = mapControl.getGeoMap().getViewSpatialRef().toGeographic();
					Geography = new PointGeometry(spatialReference, lon.doubleValue(), lat.doubleValue());
				} else {
					spatialReference = mapControl.getGeoMap().getViewSpatialRef().toGeographic();
					Geography = new PointGeometry(spatialReference, lon.doubleValue(), lat.doubleValue());
				}
			} else {// 影像
				SpatialReference spatialReference;
				if (mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference().getName().equals("北京地方坐标系")) {
					spatialReference = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference().toGeographic();
					Geography = new PointGeometry(spatialReference, lon.doubleValue(), lat.doubleValue());
				} else {
					spatialReference = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference();
					Geography = new PointGeometry(spatialReference, lon.doubleValue(), lat.doubleValue());
				}
			}
		} else if (crdType == 2) {
			String J = dLongitudeEdit.getText().toString().trim();
			String W = dLatitudeEdit.getText().toString().trim();
			
			if (TextUtils.isEmpty(J) || J.equals(".") || TextUtils.isEmpty(W) || W.equals(".")) {
				Toast.makeText(context, "没有输入值或者输入格式正确", Toast.LENGTH_LONG).show();
				return null;
			}
			
			Double lon = Double.parseDouble(J);
			Double lat = Double.parseDouble(W);
			if (lon < 0 || lon > 180 || lat < 0 || lat > 90) {
				Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
				return null;
			}
			
			MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIOND", J + "," + W);
			
			if (isMapControlShow) {// 矢量
				SpatialReference spatialReference;
				if (mapControl.getGeoMap().getViewSpatialRef().getName().equals("北京地方坐标系")) {
					spatialReference = mapControl.getGeoMap().getViewSpatialRef().toGeographic();
					Geography = new PointGeometry(spatialReference, Double.parseDouble(J), Double.parseDouble(W));
				} else {
					spatialReference = mapControl.getGeoMap().getViewSpatialRef().toGeographic();
					Geography = new PointGeometry(spatialReference, Double.parseDouble(J), Double.parseDouble(W));
				}
			} else {// 影像
				SpatialReference spatialReference;
				if (mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference().getName().equals("北京地方坐标系")) {
					spatialReference = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference().toGeographic();
					Geography = new PointGeometry(spatialReference, Double.parseDouble(J), Double.parseDouble(W));
				} else {
					spatialReference = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference();
					Geography = new PointGeometry(spatialReference, Double.parseDouble(J), Double.parseDouble(W));
				}
			}
		} else if (crdType == 3) {
			SpatialReference spatialReference;
			if (isMapControlShow) {
				spatialReference = mapControl.getGeoMap().getViewSpatialRef();
			} else {
				spatialReference = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference();
			}
			if (spatialReference == null) {
				return null;
			}
			
			String x = surfaceXEdit.getText().toString().trim();
			String y = surfaceYEdit.getText().toString().trim();
			
			// Appending ".0" guarantees split on "." yields an integer part at index 0, which the
			// digit-count checks below depend on.
			if (!x.contains(".")) {// 若不包含，则补.0
				x += ".0";
			}
			if (!y.contains(".")) {
				y += ".0";
			}
			
			if (TextUtils.isEmpty(x) || x.equals(".") || TextUtils.isEmpty(y) || y.equals(".")) {
				Toast.makeText(context, "没有输入值或者输入格式正确", Toast.LENGTH_LONG).show();
				return null;
			}
			PointGeometry srcPoint = null;
			PointGeometry tagPoint = null;
			
			// The named local system accepts x with 6 integer digits, used directly in the map's
			// own reference, or 8 digits, read as a zoned coordinate and projected.
			if (spatialReference.getName().equals("北京地方坐标系")) {
				// In this branch the input is rejected when x has neither 8 nor 6 integer digits.
				if (x.split("[.]")[0].length() != 8 && x.split("[.]")[0].length() != 6) {
					Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
					return null;
				} else {
					MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIONSURFACE", x + "," + y);
					Double X = Double.parseDouble(x);
					Double Y = Double.parseDouble(y);
					UtmZone utmZone = UtmZone.ZoneType3;
					// The first two digits of x give the zone number and its width: below 24 is
					// treated as a 6-degree zone, otherwise 3-degree. Example: x=39500000 gives
					// zone 39, 3-degree; x=20500000 gives zone 20, 6-degree.
					int zone = Integer.parseInt(x.substring(0, 2));
					utmZone = zone < 24 ? UtmZone.ZoneType6 : utmZone;
					// These lengths count the integer part only, like the checks above.
					if (x.split("[.]")[0].length() == 6) {
						// A 6-digit x is taken as already being in the GeoMap's own reference and
						// returned without any transform or history-range logic beyond the checks
						// above.
						spatialReference = mapControl.getGeoMap().getSpatialRef();
						tagPoint = new PointGeometry(spatialReference, X, Y);
						
						return tagPoint;
						
					} else if (x.split("[.]")[0].length() == 8) {
						// 先按分带坐标建点，再投影到当前坐标系
						srcPoint = new PointGeometry(SpatialReference.beijing54Zone(utmZone, zone, true), X, Y);
						// The target point is created at 0,0 only as a container; transformPoint
						// fills in its coordinates from srcPoint.
						tagPoint = new PointGeometry(spatialReference, 0, 0);
						
						SpatialReference.transformPoint(srcPoint, tagPoint);
					}
				}
			} else {// 其他坐标系判断
				// For other references x must have 8 integer digits and y 6 or 7, so the zone
				// prefix can always be read from x.
				if (x.split("[.]")[0].length() != 8 || (y.split("[.]")[0].length() != 6 && y.split("[.]")[0].length() != 7)) {
					Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
					return null;
				} else {
					MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIONSURFACE", x + "," + y);
					Double X = Double.parseDouble(x);
					Double Y = Double.parseDouble(y);
					UtmZone utmZone = UtmZone.ZoneType3;
					int zone = Integer.parseInt(x.substring(0, 2));
					utmZone = zone < 24 ? UtmZone.ZoneType6 : utmZone;
					// The zone reference is picked from the current reference's name; when no
					// known datum matches, null is returned here without a toast.
					spatialReference = createCoordinateSystem(spatialReference, utmZone, zone);
					if (spatialReference == null) {
						return null;
					}
					tagPoint = new PointGeometry(spatialReference, X, Y);
					
				}
			}
			
			return tagPoint;
			
		}
		return Geography;
	}
	
	/**
	 * Hides all three input layouts, then shows the requested one; any layout other than the first
	 * two falls through to the planar one.
	 */
	private void showModeLayout(LinearLayout layout) {
		dfmLayout.setVisibility(View.GONE);
		dLayout.setVisibility(View.GONE);
		surfaceLayout.setVisibility(View.GONE);
		
		if (layout == dfmLayout) {
			dfmLayout.setVisibility(View.VISIBLE);
		} else if (layout == dLayout) {
			dLayout.setVisibility(View.VISIBLE);
		} else {
			surfaceLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Moves the underline drawable to the chosen tab; every tab's underline uses the current width
	 * of dfmTab, which is non-zero once the tabs are laid out.
	 */
	private void switchModeTab(TextView tab) {
		dfmTab.setCompoundDrawables(null, null, null, null);
		dTab.setCompoundDrawables(null, null, null, null);
		surfaceTab.setCompoundDrawables(null, null, null, null);
		
		if (tab == dfmTab) {
			dfmTab.setCompoundDrawables(null, null, null, createUnderline(dfmTab.getWidth()));
		} else if (tab == dTab) {
			dTab.setCompoundDrawables(null, null, null, createUnderline(dfmTab.getWidth()));
		} else {
			surfaceTab.setCompoundDrawables(null, null, null, createUnderline(dfmTab.getWidth()));
		}
	}
	
	@Override
	public void onDestroyTry() {
		if (finishListener != null) {
			finishListener.onClick(null);
		}
		// Removes the keyboard listener from the observer it was registered on in initView, so
		// layout passes after destruction no longer reach this fragment.
		dfmDegreeEdit.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * 定位
	 */
	private void startLocate(PointGeometry point) {
		
		// Centres the map on the point, sets locate state 1 with the point and renders;
		// refreshHandler switches the state to 2 one second later.
		mapControl.getGeoMap().setMapCenter(point);
		mapControl.getGeoMap().setMapControl(mapControl);
		mapControl.getGeoMap().setLocateState(1);
		mapControl.getGeoMap().setLocatePoint(point);
		mapControl.getGeoMap().submitRender();
		// 刷新定位或闪烁后要对参照点进行刷新
		refreshHandler.sendEmptyMessageDelayed(0, 1000);
	}
	
	private void restoreSavedInput() {
		// mapControl is first assigned here, so every map action depends on this method having
		// run.
		mapControl = MapzoneApplication.getInstance().getMapControl();
		barLineHeight = (int) context.getResources().getDimension(R.dimen.bar_line);
		// Before layout the tab width is still 0, so an unspecified measure gives a usable width
		// for the initial underline on the first tab.
		dfmTab.measure(0, 0);
		dfmTab.setCompoundDrawables(null, null, null, createUnderline(dfmTab.getMeasuredWidth()));

		// Values were stored joined with commas by buildPoint; fields are restored only when the
		// count matches the mode (6 or 2), so a missing or malformed entry leaves the edit texts
		// empty.
		String[] savedDfmValues = MapSettings.getInstanceNoContext().getStoredString("COORDINATELOCATIONDFM").split(",");
		if (savedDfmValues != null && savedDfmValues.length == 6) {
			dfmDegreeEdit.setText(savedDfmValues[0]);
			dfmMinuteEdit.setText(savedDfmValues[1]);
			dfmSecondEdit.setText(savedDfmValues[2]);
			dfmLatDegreeEdit.setText(savedDfmValues[3]);
			dfmLatMinuteEdit.setText(savedDfmValues[4]);
			dfmLatSecondEdit.setText(savedDfmValues[5]);
		}

		String[] savedDValues = MapSettings.getInstanceNoContext().getStoredString("COORDINATELOCATIOND").split(",");
		if (savedDValues != null && savedDValues.length == 2) {
			dLongitudeEdit.setText(savedDValues[0]);
			dLatitudeEdit.setText(savedDValues[1]);
		}

		String[] savedSurfaceValues = MapSettings.getInstanceNoContext().getStoredString("COORDINATELOCATIONSURFACE").split(",");
		if (savedSurfaceValues != null && savedSurfaceValues.length == 2) {
			surfaceXEdit.setText(savedSurfaceValues[0]);
			surfaceYEdit.setText(savedSurfaceValues[1]);
		}
	}
	
	/**
	 * 闪烁
	 */
	private void startFlicker(PointGeometry point) {
		
		// Like startLocate but without moving the map centre, so the point is marked wherever it
		// lies in the current view.
		mapControl.getGeoMap().setMapControl(mapControl);
		mapControl.getGeoMap().setLocateState(1);
		mapControl.getGeoMap().setLocatePoint(point);
		mapControl.getGeoMap().submitRender();
		// 刷新定位或闪烁后要对参照点进行刷新
		refreshHandler.sendEmptyMessageDelayed(0, 1000);
	}
	
	/**
	 * Centres on the point and sets locate state 3 with no delayed refresh, so the mark stays in
	 * that state until changed by another action.
	 */
	private void addPoint(PointGeometry point) {
		mapControl.getGeoMap().setMapCenter(point);
		mapControl.getGeoMap().setMapControl(mapControl);
		mapControl.getGeoMap().setLocateState(3);
		mapControl.getGeoMap().setLocatePoint(point);
		mapControl.getGeoMap().submitRender();
	}
	
	private void deletePoint() {
		// Removes the located point from the GeoMap and redraws; history files are not affected.
		mapControl.getGeoMap().clearLocatePoint();
		mapControl.getGeoMap().submitRender();
	}
	
	private Drawable createUnderline(int width) {
		Drawable drawable = new ColorDrawable(Color.parseColor("#0F88EB"));
		// Width comes from the caller; the height is three times barLineHeight, placed as the
		// bottom compound drawable of a tab.
		drawable.setBounds(0, 0, width, barLineHeight * 3);
		return drawable;
	}
	
	/**
	 * Reads the history file of the current mode into historyRecords and sets hasHistory; files
	 * shorter than 5 bytes count as having no records and show a message dialog instead.
	 */
	private void loadHistory() {
		historyRecords = null;
		lastTenRecords = null;
		hasHistory = false;
		String path = null;
		String name = "";
		// The same three file names are used by saveCoordinate and clearHistory; changing one here
		// means changing it in all three places.
		if (coordinateType == 1) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/dufenmiao.txt";
			name = "经纬度坐标(度分秒)";
		} else if (coordinateType == 2) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/du.txt";
			name = "经纬度坐标(度)";
		} else if (coordinateType == 3) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/surface.txt";
			name = "平面坐标";
		}
		File file = new File(path);
		// Read errors are only printed; hasHistory is already true at that point, so the caller
		// still tries to show the list.
		if (file.exists() && file.length() >= 5) {// 至少有一条记录
			hasHistory = true;
			FileInputStream in;
			StringBuffer sb = null;
			try {
				in = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				sb = new StringBuffer();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
				sb.append(new String(bytes.toByteArray()));
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sb != null) {
				// Records are separated by ":" with no leading separator, so a file with a single
				// record has no ":" and becomes a one-element array.
				if (sb.toString().contains(":")) {
					historyRecords = sb.toString().split("[:]");
				} else {
					if (!sb.toString().equals("")) {
						historyRecords = new String[] { sb.toString() };
					}
				}
			}
			// saveCoordinate appends at the end, so the last ten entries are the newest. Example:
			// 13 records keep indices 3 to 12, in their original order.
			if (historyRecords.length > 10) {
				lastTenRecords = new String[10];
				int index = 0;
				for (int i = historyRecords.length - 10; i < historyRecords.length; i++) {
					lastTenRecords[index++] = historyRecords[i];
				}
				historyRecords = lastTenRecords;
			}
		} else {// 没有历史记录
			DialogUtils.getInstance().showMessageWithTitle(getActivity(), getActivity().getResources().getString(R.string.app_name), name + "没有历史记录");
			hasHistory = false;
		}
	}
	
	private void showHistoryList() {
		// A new adapter is made each time the list is opened; refreshHistoryList later updates
		// this same adapter in place.
		historyAdapter = new CoordinateHistoryAdapter(context, historyRecords, coordinateType);
		historyGrid.setAdapter(historyAdapter);
		historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (coordinateType == 3) {// 平面坐标
					// Planar records are shown with "00.00", so each value is rounded to two
					// decimals and padded to at least two integer digits.
					double X = Double.parseDouble(historyRecords[position].split("[,]")[0]);
					double Y = Double.parseDouble(historyRecords[position].split("[,]")[1]);
					DecimalFormat df = new DecimalFormat("00.00");
					surfaceXEdit.setText(df.format(X));
					surfaceYEdit.setText(df.format(Y));
				} else if (coordinateType == 2) {// 经纬度 度
					double lon = Double.parseDouble(historyRecords[position].split("[,]")[0]);
					double lat = Double.parseDouble(historyRecords[position].split("[,]")[1]);
					DecimalFormat df = new DecimalFormat("00.000000");
					dLongitudeEdit.setText(df.format(lon));
					dLatitudeEdit.setText(df.format(lat));
				} else if (coordinateType == 1) {// 经纬度 度分秒
					String lon = historyRecords[position].split("[,]")[0];
					String lat = historyRecords[position].split("[,]")[1];
					// Expects each half of a degree/minute/second record shaped like 116°23′24.5″:
					// the degree part is before °, the minute part between ° and ′, the second
					// part between ′ and ″.
					dfmDegreeEdit.setText(lon.split("[°]")[0]);
					dfmMinuteEdit.setText(lon.split("[′]")[0].split("[°]")[1]);
					dfmSecondEdit.setText(lon.split("[′]")[1].split("[″]")[0]);
					dfmLatDegreeEdit.setText(lat.split("[°]")[0]);
					dfmLatMinuteEdit.setText(lat.split("[′]")[0].split("[°]")[1]);
					dfmLatSecondEdit.setText(lat.split("[′]")[1].split("[″]")[0]);
				}
			}
		});
	}
	
	private void refreshHistoryList() {
		// Only an open list is refreshed; if the new mode has no records the list is hidden
		// instead. The adapter exists here because the list only becomes visible through
		// showHistoryList.
		if (historyLayout.getVisibility() == View.VISIBLE) {
			loadHistory();
			if (hasHistory) {
				historyAdapter.setData(historyRecords, coordinateType);
				historyAdapter.notifyDataSetChanged();
			} else {
				historyLayout.setVisibility(View.GONE);
				historyView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Deletes the current mode's history file only after the user confirms; the same 5-byte
	 * minimum as loadHistory decides whether there is anything to delete.
	 */
	private void clearHistory() {
		String path = null;
		String name = "";
		if (coordinateType == 1) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/dufenmiao.txt";
			name = "经纬度坐标(度分秒)";
		} else if (coordinateType == 2) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/du.txt";
			name = "经纬度坐标(度)";
		} else if (coordinateType == 3) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/surface.txt";
			name = "平面坐标";
		}
		File file = new File(path);
		if (file.exists() && file.length() >= 5) {
			DialogUtils.ClickHandler dialogHandler = new DialogUtils.ClickHandler() {
				
				@Override
				public void onClickListener_try(View v, Dialog dialog) {
					int id = v.getId();
					if (id == R.id.dialog_cancel) {
						dialog.dismiss();
					} else if (id == R.id.dialog_sure) {
						// The confirm handler deletes the file chosen when the dialog was opened,
						// even if the tab changes while the dialog is up.
						file.delete();
						dialog.dismiss();
						if (historyLayout.getVisibility() == View.VISIBLE) {
							historyLayout.setVisibility(View.GONE);
						}
					}
				}
			};
			DialogUtils.getInstance().showConfirmDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), "确定要删除" + name + "的历史记录吗", "取消", "确定", dialogHandler);
		} else {
			DialogUtils.getInstance().showMessageWithTitle(getActivity(), getActivity().getResources().getString(R.string.app_name), name + "没有历史记录");
		}
	}
	
	/**
	 * 将用户的查找记录存入记录文件
	 */
	private void saveCoordinate(PointGeometry point) {
		// Appends the point to the current mode's history file as "x,y", creating the file when
		// needed; I/O errors are printed and the point is simply not recorded.
		String path = null;
		if (coordinateType == 1) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/dufenmiao.txt";
		} else if (coordinateType == 2) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/du.txt";
		} else if (coordinateType == 3) {
			path = MapSettings.getInstanceNoContext().getHistoryDir() + "/surface.txt";
		}
		if (path != null) {
			File file = new File(path);
			try {
				// The whole file is read back and rewritten rather than appended to, so it is
				// fully replaced on every new record.
				if (file.exists()) {
					
					// 先读取原有信息到StringBuffer中
					FileInputStream in = new FileInputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					StringBuffer sb = new StringBuffer();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					while ((len = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, len);
					}
					sb.append(new String(bytes.toByteArray()));
					in.close();
					
					// 然后拼接字符串
					String text = "";
					// Mode 1 stores each coordinate formatted by
					// CoordinateTopView.formatCoordinate with argument 3, the form showHistoryList
					// later splits on °, ′ and ″; other modes store the raw doubles.
					if (coordinateType == 1) {// 经纬度度分秒
						text = CoordinateTopView.formatCoordinate(point.getX() + "", 3) + "," + CoordinateTopView.formatCoordinate(point.getY() + "", 3);
					} else {// 经纬度度 or 平面坐标
						text = point.getX() + "," + point.getY();
					}
					// A record whose text already occurs anywhere in the file is not added again,
					// so repeating the same point does not grow the history.
					if (!sb.toString().contains(text)) {
						
						// 接着从StringBuffer中读取先前信息，并添加入最新的字符串信息，以":"分割
						StringBuffer msg = sb.append(":" + text);
						// 将StringBuffer的字符串信息写入文件
						FileOutputStream out = new FileOutputStream(file);
						byte[] b = msg.toString().getBytes();
						out.write(b, 0, b.length);
						out.close();
					}
					
				} else {
					// The first record is written without a leading ":", matching how loadHistory
					// splits the file.
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					String text = "";
					if (coordinateType == 1) {// 经纬度
						text = CoordinateTopView.formatCoordinate(point.getX() + "", 3) + "," + CoordinateTopView.formatCoordinate(point.getY() + "", 3);
						
					} else {// 经纬度 or 平面坐标
						text = point.getX() + "," + point.getY();
					}
					byte[] b = text.getBytes();
					out.write(b, 0, b.length);
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a zoned reference with the same datum as the current one, matched by name substring.
	 */
	private SpatialReference createCoordinateSystem(SpatialReference spatialReference, UtmZone utmZone, int zone) {
		String spatialReferenceForDifType = spatialReference.getName();
		
		// WGS84 must be tested before "54" because a name containing WGS84 also contains 54 and
		// would otherwise get the Beijing 54 zone.
		if (spatialReferenceForDifType.contains("WGS84")) {
			spatialReference = SpatialReference.wgs84Zone(utmZone, zone, true);
		} else if (spatialReferenceForDifType.contains("54")) {
			spatialReference = SpatialReference.beijing54Zone(utmZone, zone, true);
		} else if (spatialReferenceForDifType.contains("西安")) {
			spatialReference = SpatialReference.xian80Zone(utmZone, zone, true);
		} else if (spatialReferenceForDifType.contains("国家2000")) {
			spatialReference = SpatialReference.cgcs2000Zone(utmZone, zone, true);
		} else {
			spatialReference = null;
		}
		
		return spatialReference;
	}
	
	/// <summary>
	/// 初始化工具按钮
	/// </summary>
	private void initToolButtons() {
		// The six entries are matched by position with buttonRes below, so both lists must keep
		// the same order and length.
		ArrayList<ShortcutToolBoxBean> toolBoxs = new ArrayList<>();
		toolBoxs.add(new ShortcutToolBoxBean(R.drawable.ic_my_location_normal, "定位", 0));
		toolBoxs.add(new ShortcutToolBoxBean(R.drawable.ic_my_ficker_normal, "闪烁", 0));
		toolBoxs.add(new ShortcutToolBoxBean(R.drawable.ic_my_addpoint_normal, "添加点", 0));
		toolBoxs.add(new ShortcutToolBoxBean(R.drawable.ic_my_clear_normal, "清除", 0));
		toolBoxs.add(new ShortcutToolBoxBean(R.drawable.ic_field_normal, "历史", 0));
		toolBoxs.add(new ShortcutToolBoxBean(R.drawable.ic_my_clear_normal, "清除历史", 0));
		// These buttons already got clickListener in initView; setting it again here keeps the
		// same handler after setup.
		int buttonRes[] = { R.id.bt_location_cll, R.id.bt_flickers_cll, R.id.bt_addpoint_cll, R.id.bt_deletepoint_cll, R.id.bt_history_cll, R.id.bt_clear_history_cll };
		int colorId = this.context.getResources().getColor(R.color.text_normal);
		int i = 0;
		for (ShortcutToolBoxBean tool : toolBoxs) {
			TextIconButton btn = (TextIconButton) this.rootView.findViewById(buttonRes[i]);
			btn.setIconSize(16, 16);
			btn.setup(colorId, tool.getImg(), tool.getMode(), tool.getName());
			btn.setOnClickListener(clickListener);
			i++;
		}
	}

}
