/*
 * Lists the 54-2000 shift parameter entries and lets the user apply one at a time as a
 * three-parameter ellipsoid transform between each entry's source and target spatial references.
 * The applied entry is remembered by storing its field name under one settings key. Tapping an
 * entry's action toggles or replaces that value and re-registers the transform. Each row's check
 * box is derived from the same stored value whenever the row is drawn. Tapping the row itself
 * opens a popup whose edit and delete choices call back into the owning activity.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.view.BasePopup;

import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.geo.projection.DatumTransform;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class GpsParam54To2000Adapter extends SelectableListAdapter<GPSCoordinateParameterBean> {

	/**
	 * The constructor casts the context, so this adapter can only be built from a
	 * CoordinateParameterActivity; any other context throws ClassCastException.
	 */
	private CoordinateParameterActivity activity;
	private final MapSettings settings;
	/**
	 * Settings key holding the field name of the applied entry; an empty stored value means no
	 * entry is applied.
	 */
	private String settingKey = "54-2000参数";

	public GpsParam54To2000Adapter(Context context, List<GPSCoordinateParameterBean> list) {
		super(context, list);
		activity = (CoordinateParameterActivity) context;
		showExtraButton = true;
		settings = MapSettings.getInstanceNoContext();
	}

	/**
	 * Chooses among three cases from the stored key. If nothing is applied, this entry is applied
	 * at once. If this entry is already applied, it is cleared and zero shifts are registered. If
	 * another entry is applied, the user is asked before it is replaced. Every path that changes
	 * the selection calls notifyDataSetChanged so the check boxes are redrawn.
	 */
	@Override
	protected void onItemAction(View convertView, final int selectedIndex) {
		final GPSCoordinateParameterBean bean = (items.get(selectedIndex));
		final String thisKey = bean.getFieldName();
		final String curKey = settings.getStoredString(settingKey);
		// Both SRID values must be integer strings; otherwise parseInt throws before any setting
		// or transform changes.
		final int sourceSrid = Integer.parseInt(bean.getSourceSrid());
		final int targetSrid = Integer.parseInt(bean.getTargetSrid());
		final double DX = bean.getDx();
		final double DY = bean.getDy();
		final double DZ = bean.getDz();
		if (TextUtils.isEmpty(curKey)) {
			settings.saveString(settingKey, thisKey);
			double[] PARAM_CGCS = new double[]{DX, DY, DZ};
			SpatialReference.registerTransform(
					SpatialReference.fromCode(sourceSrid),
					SpatialReference.fromCode(targetSrid),
					DatumTransform.EllipsoidTrans3,
					PARAM_CGCS);
			notifyDataSetChanged();
		} else {
			if (thisKey.equals(curKey)) {
				// selecting the active entry again clears the parameters
				settings.saveString(settingKey, "");
				double[] PARAM_CGCS = new double[]{0, 0, 0};
				SpatialReference.registerTransform(
						SpatialReference.fromCode(sourceSrid),
						SpatialReference.fromCode(targetSrid),
						DatumTransform.EllipsoidTrans3,
						PARAM_CGCS);
				notifyDataSetChanged();
				return;
			}

			// Field names must contain a comma, because index 1 of the split is what the prompt
			// shows, e.g. "k,Local,x" displays "Local"; a key without a comma makes this index
			// throw.
			String[] spCur = curKey.split(",");
			String displayCur = spCur[1];
			String[] sp = thisKey.split(",");
			String display = sp[1];

			String text = "54-2000 转换参数已存在,"
					+ "是否将参数从 " + displayCur + " 替换为 "
					+ display + "?";
			DialogUtils.getInstance();
			// The stored key and the registered transform change only inside this callback, so the
			// previous entry stays applied until the user confirms.
			DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, text, false, new DialogUtils.ClickHandler() {
				@Override
				public void onClickListener_try(View view, Dialog dialog) {
					dialog.dismiss();
					// Any button other than cancel counts as confirmation.
					if (view.getId() == R.id.dialog_cancel) {
						return;
					}
					settings.saveString(settingKey, thisKey);
					double[] PARAM_CGCS = new double[]{DX, DY, DZ};
					SpatialReference.registerTransform(
							SpatialReference.fromCode(sourceSrid),
							SpatialReference.fromCode(targetSrid),
							DatumTransform.EllipsoidTrans3,
							PARAM_CGCS);
					notifyDataSetChanged();

				}
			});
		}
	}

	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged for the rows to
	 * update.
	 */
	public void setItems(ArrayList<GPSCoordinateParameterBean> items) {
		this.items = items;
	}

	/**
	 * A recycled row keeps its view holder in its tag, so lookups by id happen only when a row is
	 * first inflated.
	 */
	@Override
	protected View newItemView(int position, View convertView, ViewGroup parent) {

		GpsParamViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gps_param_mzlist_item, parent, false);
			viewHolder = new GpsParamViewHolder();
			viewHolder.nameView = convertView.findViewById(R.id.item_mlist_gps_name);
			viewHolder.typeView = convertView.findViewById(R.id.item_mlist_gps_type);
			viewHolder.paramView = convertView.findViewById(R.id.item_mlist_gps_param);
			viewHolder.checkBox = convertView.findViewById(R.id.gps_mlist_setting_project_show);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GpsParamViewHolder) convertView.getTag();
		}
		GPSCoordinateParameterBean bean = (items.get(position));
		bindItem(viewHolder, bean);
		String curKey = settings.getStoredString(settingKey);
		// Every branch sets the box explicitly, so a recycled row never keeps a stale check; only
		// the row whose field name equals the stored key is checked.
		if (!TextUtils.isEmpty(curKey)) {
			if (curKey.equals(bean.getFieldName())) {
				viewHolder.checkBox.setChecked(true);
			} else {
				viewHolder.checkBox.setChecked(false);
			}
		} else {
			viewHolder.checkBox.setChecked(false);
		}
		return convertView;
	}

	/**
	 * The tapped position is kept in cursor, which the popup listener and the delete confirmation
	 * read later.
	 */
	@Override
	protected void onItemClick(View view, int cursor) {
		this.cursor = cursor;
		showItemMenu(view);
	}

	class GpsParamViewHolder {
		TextView nameView;
		TextView typeView;
		TextView paramView;
		CheckBox checkBox;
	}

	/**
	 * Type and shift text appear only for publicable entries, e.g. dx 1.5, dy 2, dz 0 shows
	 * "dx=1.5 dy= 2.0 dz= 0.0"; otherwise both views are hidden.
	 */
	private void bindItem(GpsParamViewHolder h, GPSCoordinateParameterBean bean) {
		String name = bean.getGpsSettingName();
		h.nameView.setText(name);
		if (bean.isPublicable()) {
			String type = bean.getType();
			h.typeView.setText(type);
			h.typeView.setVisibility(View.VISIBLE);

			String param = "dx=" + bean.getDx() + " dy= " + bean.getDy() + " dz= " + bean.getDz();
			h.paramView.setText(param);
			h.paramView.setVisibility(View.VISIBLE);
		} else {
			h.paramView.setVisibility(View.GONE);
			h.typeView.setVisibility(View.GONE);
		}
	}

	private void showItemMenu(View v) {
		MapSettings settings = MapSettings.getInstanceNoContext();
		GPSCoordinateParameterBean selectedBean = items.get(cursor);
		final String selectedKey = selectedBean.getFieldName();
		// curKey is read once when the popup opens and captured by the listener, so later checks
		// use this snapshot.
		final String curKey = settings.getStoredString(settingKey);
		// The icon and text lists are filled in step so a popup position indexes both; without the
		// edit entry, position 0 is delete.
		ArrayList<Integer> iconList = new ArrayList<>();
		final ArrayList<String> textList = new ArrayList<>();
		GPSCoordinateParameterBean bean = selectedBean;
		if (bean.isPublicable()) {
			iconList.add(R.drawable.ic_export_shape_normal);
			textList.add("修改");
		}
		iconList.add(R.drawable.ic_sketch_delete_pressed);
		textList.add("删除");

		ItemClickListener listener = new ItemClickListener() {
			@Override
			public void onItemClickTry(AdapterView<?> adapter, View view, int position, long id) {
				String item = textList.get(position);
				switch (item) {
					case "删除":
						confirmDelete(selectedKey, curKey);
						break;
					case "修改":
						activity.setSkipDuplicateCheck(true);
						// Convert-on-save is flagged only when the entry being edited is the one
						// currently applied.
						if (!TextUtils.isEmpty(curKey) && !TextUtils.isEmpty(selectedKey) && selectedKey.equals(curKey)) {
							activity.setConvertOnSave(true);
						}
						activity.showInputDialog(items.get(cursor));
						break;
					default:
						break;
				}
			}
		};
		new BasePopup(context, v, iconList, textList, true, listener);
	}

	/**
	 * An empty key does nothing; the applied entry can't be deleted and only gets a message, while
	 * any other entry needs confirmation.
	 */
	private void confirmDelete(String selectedKey, String curKey) {
		if (TextUtils.isEmpty(selectedKey)) {
			return;
		}
		if (selectedKey.equals(curKey)) {
			DialogUtils.getInstance();
			DialogUtils.showMessageDialog(context, "不允许删除当前正在使用项!");
		} else {
			DialogUtils.getInstance();
			DialogUtils.showMessageDialogOptional(context, "删除提示", "确定要删除吗？", false, new DialogUtils.ClickHandler() {
				@Override
				public void onClickListener_try(View view, Dialog dialog) {
					dialog.dismiss();
					if (view.getId() == R.id.dialog_cancel) {
						return;
					}
					// The deletion uses the value of cursor at confirmation time, not at the time
					// the popup was opened.
					activity.deleteParameter(4, cursor);
				}
			});
		}
	}
}
