/*
 * Offers the data feature layers that can be used with the selected feature and runs
 * MapCommands.runSelectedOperation on the one the user picks. The constructor builds the candidate
 * list from the first map hit result and sizes the popup from it. A row tap only records the
 * position; the action button on that row does the work after a lock check through DataManager.
 * Every dismissal sets MainPageStateBiz back to state 0.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.MapCommands;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.GeometryType;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 带checkbox的popupwindow
 */
public class LayerSelectPopup extends PopupWindow implements
		PopupWindow.OnDismissListener {

	private Context context;
	private View anchor;
	private Activity activity;

	private LayerAdapter adapter;

	private ListView listView;

	private int itemHeight;
	private int popupWidth;
	private int popupHeight;
	private int maxHeight;
	/**
	 * Pixels trimmed from each side: a 1080 px display gives a 1076 px popup width.
	 */
	private int horizontalPadding = 2;

	/**
	 * Filled once by the constructor; the adapter shares this same list.
	 */
	List<FeatureLayer> candidates = new ArrayList<FeatureLayer>();

	/**
	 * -1 means no row has been chosen yet; a row tap sets it, and splitClickListener reads it.
	 */
	private int selectedPosition = -1;

	ViewClickListener cancelClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			closePopup();
		}
	};
	/**
	 * With nothing chosen, a toast asks for a layer and the popup stays open. A locked layer also
	 * leaves it open once isLayerLocked has shown its dialog. Otherwise the page state is reset to
	 * 0, the operation runs on the chosen layer, and the popup closes.
	 */
	ViewClickListener splitClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			if (selectedPosition == -1) {
				Toast.makeText(context, "请选择使用哪一个图层分割", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (selectedPosition >= 0) {

				if (isLayerLocked((adapter.getItem(selectedPosition))
						.getSource().getName())) {
					return;
				}
				MainPageStateBiz.getInstance().setState(0);
				MapCommands.runSelectedOperation(adapter.getItem(selectedPosition),
						MapzoneApplication.getInstance().getMapControl());// 执行
				dismiss();
			}
		}
	};

	public LayerSelectPopup(Context context, View anchor) {
		super();
		this.context = context;
		this.anchor = anchor;

		this.context = context;
		this.anchor = anchor;
		this.activity = (Activity) context;

		// Rows are one toolbar height tall, and at most three rows fit.
		this.itemHeight = DisplayUtil.getToolbarHeight(this.activity);
		int anchorHeight = anchor.getHeight();

		float scale = context.getResources().getDisplayMetrics().density;
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);

		popupWidth = size.x - horizontalPadding * 2;
		maxHeight = itemHeight * 3;

		List<FeatureLayer> sources = MapzoneApplication.getInstance()
				.getGeoMap().getDataFeatureLayers();
		// The map must report at least one hit result, since get(0) throws
		// IndexOutOfBoundsException on an empty list. The first result's row decides which table
		// is excluded.
		HitResult hr = MapzoneApplication.getInstance().getGeoMap()
				.findHitResults(0).get(0);
		DataRow selectedRow = hr.getDataRow();
		// Candidates are layers from other tables whose geometry is neither point nor multipoint;
		// layers backed by the selected row's own table are skipped.
		for (FeatureLayer fl : sources) {
			if (!fl.getSource().getName().equals(selectedRow.getTableName())) {
				GeometryType gt = fl.getGeometryType();
				if (GeometryType.GeometryTypePoint.equals(gt)
						|| GeometryType.GeometryTypeMultiPoint.equals(gt)) {
					continue;
				} else {
					candidates.add(fl);
				}
			}

		}

		// One row more than the candidates, capped at three. With a 112 px toolbar, one candidate
		// gives 224 px, and four give 560, capped to 336.
		popupHeight = Math.min((candidates.size() + 1) * itemHeight, maxHeight);

		this.setWidth(popupWidth);
		this.setHeight(popupHeight);

		this.setFocusable(true);
		this.setOutsideTouchable(false);
		this.setBackgroundDrawable(new ColorDrawable());

		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.setContentView(this.createContentView());
		this.setOnDismissListener(this);
	}

	/**
	 * Runs on every dismissal, including the close button, so the page state returns to 0 even
	 * when nothing was run.
	 */
	@Override
	public void onDismiss() {
		MainPageStateBiz.getInstance().setState(0);
	}

	private View createContentView() {
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.editpop_layout, null);
		((TextView) view.findViewById(R.id.editpop_layout_title))
				.setText("选择要使用选中图斑进行分割的目标图层");
		((ImageButton) view.findViewById(R.id.editpop_close))
				.setOnClickListener(this.cancelClickListener);

		this.listView = (ListView) view
				.findViewById(R.id.lv_custom_popup_merge);
		this.adapter = new LayerAdapter(this.candidates);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> parent, View v,
					int position, long id) {
				// Tapping the row already chosen does nothing. A new choice redraws the rows so
				// only that row shows checked with a visible button.
				if (selectedPosition != position) {
					selectedPosition = position;
					adapter.notifyDataSetChanged();
				}
			}
		});

		return view;
	}

	/**
	 * Opens at the bottom of the anchor's window with no offset.
	 */
	public void showAtAnchor() {
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.showAtLocation(this.anchor, Gravity.BOTTOM, 0, 0);
	}

	public void closePopup() {
		this.dismiss();
	}

	/**
	 * A layer counts as unlocked when it has no table definition or config, or when its data-lock
	 * value is empty or "0". Any other value shows a titled message naming the layer's label and
	 * returns true.
	 */
	private boolean isLayerLocked(String layerName) {
		MzLog.logDebug("");
		TableDefinition table = DataManager.getInstance()
				.getLayerByName(layerName);
		LayerConfig config = table == null ? null : table.getTableInfo();
		if (config == null || TextUtils.isEmpty(config.getDataLock())
				|| config.getDataLock().equals("0")) {
			return false;
		} else {
			FeatureLayer selectedLayer = MapzoneApplication.getInstance()
					.getGeoMap().findFeatureLayer(layerName);
			String layerTitle = selectedLayer.getLabel();
			DialogUtils.getInstance().showMessageWithTitle(activity,
					MapSourceConfig.appName,
					"“" + layerTitle + "”图层被锁定，无法编辑");
			return true;
		}
	}

	private class LayerAdapter extends BaseAdapter {
		private List<FeatureLayer> layers;
		private LayoutInflater inflater;

		public LayerAdapter(List<FeatureLayer> layers) {
			this.layers = layers;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return layers == null ? 0 : layers.size();
		}

		@Override
		public FeatureLayer getItem(int position) {
			return layers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New row views get their height set to one toolbar height; recycled ones keep it and
			// reuse their ViewHolder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.editpop_item_layout, parent, false);

				holder = new ViewHolder();
				holder.actionButton = (Button)convertView.findViewById(R.id.editpop_item_select);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.editpop_item_arrow);
				convertView.setTag(holder);
				
				AbsListView.LayoutParams params = (AbsListView.LayoutParams)convertView.getLayoutParams();
				params.height = itemHeight;
				convertView.setLayoutParams(params);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			FeatureLayer fl = layers.get(position);
			// Only the chosen row gets the checked box and a visible button wired to
			// splitClickListener. Other rows hide the button with INVISIBLE, which keeps its space
			// and stops it taking clicks even when a recycled view still carries the listener.
			if (selectedPosition == position) {
				holder.checkBox.setChecked(true);
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.actionButton.setOnClickListener(splitClickListener);
				holder.actionButton.setText("分割");
				
			} else {
				holder.checkBox.setChecked(false);
				holder.actionButton.setVisibility(View.INVISIBLE);
			}
			holder.checkBox.setText(fl.getLabel());
			return convertView;
		}

		class ViewHolder {
			private CheckBox checkBox;
			private Button actionButton;
		}

	}
}
