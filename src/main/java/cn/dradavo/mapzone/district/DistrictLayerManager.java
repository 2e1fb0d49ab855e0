/*
 * Keeps one shared manager that links map gestures to an administrative-division filter shown
 * inside a container view of an Activity. Setting a container id registers the manager as a map
 * gesture listener and builds the filter. When a database path exists, each finished drag
 * refreshes the filter and tells listeners which division is selected. Applying a division looks
 * up its data row, selects it, zooms to it and notifies listeners.
 */
package cn.dradavo.mapzone.district;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.ProjectProperties;
import com.draderio.rules.model.SortedItemGroup;
import com.calvira.dradavo.util.MzLog;

import gesture.detector.DragEvent;
import gesture.listener.MapControlListener;
import app.layer.render.Selectable;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Only onMoveEnd acts; every other gesture callback returns false and does nothing.
 */
public class DistrictLayerManager implements MapControlListener {

	@Override
	public boolean onDown(MotionEvent arg0, MapControl arg1) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0, MapControl arg1) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0, MapControl arg1) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0, MapControl arg1) {
		return false;
	}

	@Override
	public boolean onMoveBegin(DragEvent arg0, MapControl arg1) {
		return false;
	}

	@Override
	public boolean onMove(DragEvent arg0, MapControl arg1) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3, MapControl arg4) {
		return false;
	}

	@Override
	public boolean onLongPress(MotionEvent arg0, MapControl arg1) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3, MapControl arg4) {
		return false;
	}

	@Override
	public boolean onShowPress(MotionEvent arg0, MapControl arg1) {
		return false;
	}

	public static interface OnDistrictChangeListener {
		public void onDistrictSelected(DivisionNode district);
	}

	private static DistrictLayerManager instance;

	public static DistrictLayerManager getInstance(Context context) {
		// A later call with a different Activity stores that Activity and drops the fragment
		// reference, so the next refresh adds a new fragment there. Once an instance exists, a
		// non-Activity context is ignored.
		if (instance == null) {
			instance = new DistrictLayerManager(context);
		} else if (context instanceof Activity && instance.context != context) {
			instance.context = context;
			instance.filterFragment = null;
		}
		return instance;
	}

	private Context context;
	// 配置图层属性
	public ProjectProperties layerInfo;
	/**
	 * 地域列表
	 */
	private DivisionFilterPopup districtPopup;
	public AdminDivisionFilterFragment filterFragment;

	private ArrayList<OnDistrictChangeListener> listeners;

	/**
	 * -1 means no container; filter refreshes are skipped until another id is set.
	 */
	public int containerId = -1;

	private DistrictLayerManager(Context context) {
		this.context = context;
		this.listeners = new ArrayList<>();
	}

	/**
	 * Also reloads layerInfo as a side effect. The config is invalid when it is absent or has no
	 * region relation, or when that relation has an empty name, an id or index of -1, or no items.
	 */
	private boolean isLayerInfoInvalid() {
		MzLog.logDebug("");
		layerInfo = DataManager.getInstance().getTableConfig();
		if (layerInfo == null) {
			return true;
		}

		SortedItemGroup group = layerInfo.getRegionRelation();
		if (group == null) {
			return true;
		}

		if (TextUtils.isEmpty(group.getName()) || group.getId() == -1 || group.getIndex() == -1
				|| group.getItems() == null || group.getItems().size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Hides the container when the config is invalid. Otherwise it shows the container, then
	 * either adds a new fragment or rebuilds the tabs of the existing one. The context must be an
	 * Activity, and a BaseMainActivity to add the fragment.
	 */
	private void updateFilterFragment() {
		MzLog.logDebug("");
		if (isLayerInfoInvalid()) {
			View filter = ((Activity) context).findViewById(containerId);
			filter.setVisibility(View.GONE);
			return;
		} else {
			View filter = ((Activity) context).findViewById(containerId);
			filter.setVisibility(View.VISIBLE);
		}

		if (filterFragment == null) {

			filterFragment = new AdminDivisionFilterFragment();
			FragmentTransaction fragmentTransaction = ((BaseMainActivity) context).getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(containerId, filterFragment);
			fragmentTransaction.commit();
		} else {
			filterFragment.rebuildTabs();
		}

	}

	/**
	 * 显示地域选择窗口
	 */
	public void showDistrictPopup(DivisionNode district) {
		// The popup takes the container's measured width and three times its measured height, so a
		// 1080 by 120 container gives a 1080 by 360 popup. Dismissing it collapses the fragment's
		// arrow.
		MzLog.logDebug("");
		View parent = ((Activity) context).findViewById(containerId);
		int width = ((Activity) context).findViewById(containerId).getMeasuredWidth();
		int height = 3 * ((Activity) context).findViewById(containerId).getMeasuredHeight();
		districtPopup = new DivisionFilterPopup(context, parent);
		districtPopup.showDivisionPath(district);
		districtPopup.showAt(parent, width, height);
		districtPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (filterFragment != null) {
					filterFragment.collapseArrow();
				}
			}
		});
	}

	/**
	 * Any id other than -1 registers this manager on the application's map control and refreshes
	 * the filter.
	 */
	public void setContainerId(int containerId) {
		MzLog.logDebug("");
		this.containerId = containerId;
		if (containerId != -1) {
			MapzoneApplication.getInstance().getMapControl().addGestureListener(this);
			updateFilterFragment();
		}
	}

	/**
	 * Acts only when DataManager has a database path and a container is set.
	 */
	@Override
	public boolean onMoveEnd(DragEvent e, MapControl f) {
		MzLog.logDebug("");
		if (DataManager.getInstance().hasDbPath()) {
			if (containerId != -1) {
				updateFilterFragment();
				notifyListeners();
			}
		}
		return false;
	}

	/**
	 * The division passed may be null when nothing is selected.
	 */
	public void notifyListeners() {
		DivisionNode district = getSelectedDistrict();
		for (OnDistrictChangeListener l : listeners) {
			l.onDistrictSelected(district);
		}
	}

	/**
	 * 获取当前选中地域
	 * 
	 * @return
	 */
	public DivisionNode getSelectedDistrict() {

		// Reads the tag of the last view in the title row. Returns null when the row is missing or
		// empty, the tag is null, or the node's code is empty.
		Activity activity = (Activity) context;
		if (activity == null) {
			return null;
		}

		LinearLayout showFilterZqTitleLL = (LinearLayout) activity.findViewById(R.id.show_filter_zq_title_ll);
		if (showFilterZqTitleLL == null || showFilterZqTitleLL.getChildCount() == 0) {
			return null;
		}

		// 如果有子项，则取最后一个dnView
		View dnView = showFilterZqTitleLL.getChildAt(showFilterZqTitleLL.getChildCount() - 1);
		DivisionNode district = (DivisionNode) dnView.getTag();
		if (district == null) {
			return null;
		}
		if (TextUtils.isEmpty(district.getCode())) {
			return null;
		}
		return district;
	}

	/**
	 * 应用地域
	 * 
	 * @param district
	 */
	public void applyDistrict(DivisionNode district) {
		// 切换地域到指定行政区，并且定位到那个区域
		DataRow pk = DivisionDataManager.getInstance().queryRowForDivision(district);
		// When no row matches, nothing is zoomed or notified. Otherwise listeners are notified
		// even if zoomToRecord stopped at a toast.
		if (pk != null) {
			zoomToRecord(context, pk);
			notifyListeners();
		}
	}

    /**
     * The feature with this PK_UID is selected before the layer checks. It therefore stays
     * selected even when a toast reports that no layer has the table's label, or that the layer is
     * not editable.
     */
    public void zoomToRecord(Context context, DataRow pk) {
        String tableName = pk.getTableName();
        String pkValue = pk.getString("PK_UID");
        MapControl mapControl = MapzoneApplication.getInstance()
                .getMapControl();
        mapControl.getGeoMap().selectFeatureRow(tableName, pkValue);
        Selectable curLayer = mapControl.getGeoMap().findDataLayerByLabel(tableName);
        if (curLayer == null) {
            Toast.makeText(
                    context,
                    "定位失败！根据图层名" + tableName + " 没有获取到图层",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!curLayer.isEditable()) {
            Toast.makeText(context, "该图层为关闭状态，请打开图层。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 比例尺大于图层显示范围中值时，缩放到该中值
        if (!curLayer.hitTestRough(mapControl.getMapTransform())) {
            double zoom = mapControl.getMapScale();
            double m = (curLayer.getMaxRange() + curLayer.getMinRange()) / 2.0;
            // Example: a range of 2000 to 10000 gives m = 6000. A current scale of 50000 becomes
            // 6000, a scale of 4000 stays, and m = 0 never changes the scale.
            if (m != 0 && m < zoom) {
                mapControl.getGeoMap().setMapScale(m);
            }
        }
        mapControl.getGeoMap().submitRender();
        mapControl.getGeoMap().redraw();

    }

}
