/*
 * Shows a query group's result in a popup. It holds a title, up to three header values taken from
 * the group's hidden-name list, and a RecyclerView of field rows filled by PointQueryAdapter. The
 * view tree and adapter are built once in the constructor, and bindData fills them and may be
 * called again for another group. While shown, the popup sets itself as the payload of the
 * application when the application is an ActivityListener. The close button hands the popup to
 * applyPayload before dismissing.
 */
package com.lorvetec.common.query.popup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.query.model.QueryGroup;
import com.calvira.dradavo.location.ActivityListener;
import com.calvira.dradavo.base.store.KeyValueStore;

import java.util.HashMap;
import java.util.List;

public class PointQueryPopup extends PopupWindow {

	/**
	 * Null when the application is not an ActivityListener. Set only in the constructor and
	 * cleared by dismiss, so after one dismiss later showAt calls no longer set the payload.
	 */
	private ActivityListener app;
	private TextView xianView;
	private TextView xiangView;
	private TextView cunView;
	private TextView titleView;
	private View contentView;
	/**
	 * Header views in order xianView, xiangView, cunView, filled by position from the hidden-name
	 * list.
	 */
	private TextView[] valueViews;
	private RecyclerView recyclerView;
	private PointQueryAdapter adapter;
	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// applyPayload runs before dismiss because dismiss clears app.
			if (view.getId() == R.id.xiaobantilepop_close_ib) {
				if (app != null) {
					app.applyPayload(PointQueryPopup.this);
				}
				dismiss();
			}
		}
	};
	/**
	 * Four density-independent pixels in pixels, used for the height trim and default offsets.
	 */
	private int padding;

	public PointQueryPopup(Activity activity, int width, int height) {
		super(activity);
		bindApp(activity);
		setContentView(buildView(activity));
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Example: density 2.0 gives 8 px, so a requested height of 1000 becomes 984.
		padding = Math.round(4 * metrics.density);
		setWidth(width);
		setHeight(height - padding * 2);
		// Neither focusable nor outside-touchable, so the popup stays open while touches outside
		// reach the window beneath.
		setFocusable(false);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setAnimationStyle(R.style.style_popuwindow_left);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(false);
	}

	private void bindValues(QueryGroup group) {
		// The header block is driven by the hidden names, not the visible ones, and is hidden when
		// there are none.
		List<String> showNames = group.getHiddenNames();
		if (showNames == null || showNames.isEmpty()) {
			contentView.setVisibility(View.GONE);
		} else {
			contentView.setVisibility(View.VISIBLE);
			HashMap<String, FormCell> formMap = PointQueryAdapter.indexByName(group);
			KeyValueStore data = group.getData();
			// At most three names are used. A name not found in the form, or a missing fourth
			// view, leaves that header view's earlier text in place.
			for (int i = 0; i < showNames.size() && i < 3; i++) {
				FormCell cell = formMap.get(showNames.get(i).trim().toUpperCase());
				if (cell != null) {
					valueViews[i].setText(data.getValue(cell.getDataKey()));
				}
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		app = null;
	}

	private void bindApp(Activity activity) {
		Application application = activity.getApplication();
		if (application instanceof ActivityListener) {
			app = (ActivityListener) application;
		}
	}

	/**
	 * 在某个view下面展示，偏移值小于等于0时使用默认间距。
	 * @param anchor view
	 * @param xPadding x 偏移
	 * @param yPadding y 偏移
	 */
	public void showAt(View anchor, int xPadding, int yPadding) {
		// Offsets of zero or below become the padding; with density 2, showAt(v, 0, 20) uses x 8
		// and y 20.
		showAsDropDown(anchor, xPadding <= 0 ? padding : xPadding, yPadding <= 0 ? padding : yPadding);
		if (app != null) {
			app.setPayload(this);
		}
	}

	/**
	 * Creates the header views, the close handler and the adapter that bindData later relies on.
	 */
	private View buildView(Context context) {
		valueViews = new TextView[3];
		View rootView = View.inflate(context, R.layout.popup_layout_point_query, null);
		View closeView = rootView.findViewById(R.id.xiaobantilepop_close_ib);
		titleView = rootView.findViewById(R.id.idenfy_tile_name);
		contentView = rootView.findViewById(R.id.ll_location_layout_point_query);
		xianView = rootView.findViewById(R.id.tv_xian_field_point_query);
		xiangView = rootView.findViewById(R.id.tv_xiang_field_point_query);
		cunView = rootView.findViewById(R.id.tv_cun_field_point_query);

		recyclerView = rootView.findViewById(R.id.recycler_view_show_form_data);
		valueViews[0] = xianView;
		valueViews[1] = xiangView;
		valueViews[2] = cunView;

		closeView.setOnClickListener(closeListener);
		// 使用线性布局管理器LinearLayoutManager构建回收视图
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new PointQueryAdapter(context);
		recyclerView.setAdapter(adapter);
		return rootView;
	}

	/**
	 * notifyDataSetChanged is needed because setQuery swaps the adapter's rows and record without
	 * notifying the RecyclerView.
	 */
	public void bindData(QueryGroup group) {
		titleView.setText(group.getTitle());
		bindValues(group);
		adapter.setQuery(group);
		adapter.notifyDataSetChanged();
	}

}
