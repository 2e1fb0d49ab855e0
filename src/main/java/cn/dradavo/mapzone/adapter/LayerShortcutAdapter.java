/*
 * Shows the map's feature layers as rows with four toggles and a menu button, keeping each row's
 * SavedState flags and the live map layer in step. The flags map onto layer properties crosswise:
 * checked drives visibility, visible drives selectability, enabled drives editability, and
 * selectable drives label visibility. Toggles and the menu find their row through the position
 * tag, then look up the map layer by the row's name. A drag reorders the rows, moves the matching
 * map layer to sit after its new predecessor, and reapplies every layer's settings.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSetting_new;
import cn.dradavo.mapzone.activity.FeatureLayerLabelActivity;
import cn.dradavo.mapzone.activity.FeatureLayerRendererActivity;
import cn.dradavo.mapzone.activity.LayerFieldActivity;
import cn.dradavo.mapzone.activity.LayerSettingActivity;
import cn.dradavo.mapzone.activity.PropertyTableActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.StatusLayerSetting;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.UiHelper;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.wiget.ListItemListener;
import cn.dradavo.mapzone.wiget.SavedState;

import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.geo.render.GeoMapView;
import app.split.rule.RuleSet;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LayerShortcutAdapter extends BaseAdapter implements ListItemListener {
	private static class ShortcutViewHolder {
		public TextView contentView;
		public ImageButton showButton;
		public ImageButton selectButton;
		public ImageButton editButton;
		public ImageButton labelButton;
		public ImageButton moreButton;
	}

	private List<SavedState> layers;
	private Context context;
	/**
	 * Set through setLayerSetting. The toggle listener calls its initViewStatus, so it must be set
	 * before any toggle click is handled.
	 */
	private StatusLayerSetting layerSetting;

	// 图层图标点击防抖
	private long lastClickTime = 0;

	public LayerShortcutAdapter(Context context, List<SavedState> layers) {
		super();
		this.layers = layers;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here; the other methods index the list directly.
		return layers == null ? 0 : layers.size();
	}

	@Override
	public SavedState getItem(int position) {
		return layers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShortcutViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.title_item_shortcut_layer_setting, parent,
					false);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ShortcutViewHolder) convertView.getTag();
		}

		bindRow(holder, position);
		return convertView;
	}

	public void applyLayerSettings() {
		MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
		GeoMapView map = mapControl.getGeoMap();
		int count = layers.size();

		for (int i = 0; i < count; ++i) {
			SavedState layer = layers.get(i);
			// Each row's name is expected to match the label of a map data layer.
			FeatureLayer theLayer = map.findDataLayerByLabel(layer.getName());
			theLayer.setVisible(layer.isChecked());
			// The mapping is crossed: label visibility follows isSelectable and selectability
			// follows isVisible, matching the buttons in bindRow.
			theLayer.setLabelVisible(layer.isSelectable());
			theLayer.setSelectable(layer.isVisible());
			theLayer.setEditable(layer.isEnabled());
		}

		// 应用图层显隐
		mapControl.getGeoMap().submitRender();
	}

	private ShortcutViewHolder createHolder(View convertView) {
		ShortcutViewHolder result = new ShortcutViewHolder();
		result.contentView = (TextView) convertView.findViewById(R.id.layer_shortcut_content);
		result.showButton = (ImageButton) convertView.findViewById(R.id.layer_show_shortcut_layer_setting);
		result.labelButton = (ImageButton) convertView.findViewById(R.id.layer_labelling_shortcut_layer_setting);
		result.editButton = (ImageButton) convertView.findViewById(R.id.layer_edit_shortcut_layer_setting);
		result.selectButton = (ImageButton) convertView.findViewById(R.id.layer_select_shortcut_layer_setting);
		result.moreButton = (ImageButton) convertView.findViewById(R.id.mlist_item_more);
		result.moreButton.setVisibility(View.VISIBLE);
		return result;
	}

	private void bindRow(ShortcutViewHolder holder, int position) {
		SavedState layer = layers.get(position);
		holder.contentView.setText(layer.getName());

		// The cast assumes the geometry icon is a bitmap. setCompoundDrawables draws nothing
		// without bounds, so the bounds are set to the bitmap's size first.
		BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(UiHelper.getGeometryIcon(layer.getTarget()));
		Bitmap bitmap = drawable.getBitmap();
		drawable.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
		holder.contentView.setCompoundDrawables(drawable, null, null, null);

		// Each button shows the flag it toggles: show uses isChecked, select uses isVisible, edit
		// uses isEnabled and label uses isSelectable.
		setToggleImage(holder.showButton, layer.isChecked());
		setToggleImage(holder.selectButton, layer.isVisible());
		setToggleImage(holder.editButton, layer.isEnabled());
		setToggleImage(holder.labelButton, layer.isSelectable());

		holder.showButton.setTag(position);
		holder.showButton.setOnClickListener(shortcutClickListener);
		holder.selectButton.setTag(position);
		holder.selectButton.setOnClickListener(shortcutClickListener);
		holder.editButton.setTag(position);
		holder.editButton.setOnClickListener(shortcutClickListener);
		holder.labelButton.setTag(position);
		holder.labelButton.setOnClickListener(shortcutClickListener);
		holder.moreButton.setOnClickListener(moreClickListener);
		holder.moreButton.setTag(position);
	}

	private void setToggleImage(ImageView view, boolean checked) {
		view.setImageResource(checked ? R.drawable.btn_shortcut_item_selected : R.drawable.btn_shortcut_item_normal);
	}

	private ViewClickListener moreClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View view) throws Exception {
			long clickTime = System.currentTimeMillis();
			// The menu opens only when more than 130 ms have passed since lastClickTime, which
			// both listeners share.
			if (clickTime - lastClickTime > 130) {
				lastClickTime = clickTime;
				showActionMenu(view, layers.get((Integer) view.getTag()));
			}
		}
	};

	private ViewClickListener shortcutClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View view) throws Exception {
			long clickTime = System.currentTimeMillis();
			// A toggle within 130 ms of lastClickTime is dropped and moves lastClickTime forward.
			// An accepted toggle does not update it, so only menu openings and dropped clicks move
			// this window.
			if (clickTime - lastClickTime < 130) {
				lastClickTime = clickTime;
				return;
			}
			int buttonId = view.getId();
			int position = (Integer) view.getTag();
			SavedState layer = layers.get(position);
			// A locked layer ignores all four toggles and skips the status refresh.
			if (layer.isLocked()) {
				return;
			}
			FeatureLayer theLayer = MapzoneApplication.getInstance().getMapControl().getGeoMap()
					.findDataLayerByLabel(layer.getName());
			// When checkLayerEditing reports true for this layer, nothing is toggled, but
			// initViewStatus still runs below.
			if (!MainPageStateBiz.getInstance().checkLayerEditing(theLayer.getLabel(), context)) {
				if (buttonId == R.id.layer_show_shortcut_layer_setting) {
					layer.setChecked(!layer.isChecked());
					theLayer.setVisible(layer.isChecked());
				} else if (buttonId == R.id.layer_select_shortcut_layer_setting) {
					layer.setVisible(!layer.isVisible());
					theLayer.setSelectable(layer.isVisible());
				} else if (buttonId == R.id.layer_edit_shortcut_layer_setting) {
					layer.setEnabled(!layer.isEnabled());
					theLayer.setEditable(layer.isEnabled());
				} else if (buttonId == R.id.layer_labelling_shortcut_layer_setting) {
					layer.setSelectable(!layer.isSelectable());
					theLayer.setLabelVisible(layer.isSelectable());
				}

				notifyDataSetChanged();
				MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
			}
			layerSetting.initViewStatus();
		}
	};

	private void showActionMenu(View view, final SavedState layer) {
		ArrayList<Integer> imageIDs = new ArrayList<Integer>();
		imageIDs.add(R.drawable.ic_field_pressed);
		imageIDs.add(R.drawable.ic_label_pressed);
		imageIDs.add(R.drawable.ic_class_symbol_pressed);
		imageIDs.add(R.drawable.ic_layer_property_pressed);

		final ArrayList<String> labels = new ArrayList<String>();
		labels.add("字段");
		labels.add("标注");
		labels.add("分类符号");
		labels.add("图层属性");

		// The popup shows the four labels with their icons. A tap is mapped back to an action by
		// the label text, so renaming a label also requires changing the matching case string.
		new BasePopup(context, view, imageIDs, labels, true, new ItemClickListener() {
			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {

				int action = -1;

				switch (labels.get(position)) {
					case "字段":
						action = 0;
						break;
					case "标注":
						action = 1;
						break;
					case "分类符号":
						action = 2;
						break;
					case "高级设置":
						action = 3;
						break;
					case "属性表":
						action = 4;
						break;
					case "图层属性":
						action = 5;
						break;
				}
				switch (action) {
					case 0: {
						// 字段
						Intent intent = new Intent(context, LayerFieldActivity.class);
						MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
						FeatureLayer theLayer = mapControl.getGeoMap().findDataLayerByLabel(layer.getName());
						// The field screen receives the table name of the layer's source along
						// with the layer name.
						intent.putExtra("TableName", theLayer.getSource().getName());
						intent.putExtra("FeatureLayerName", layer.getName());
						context.startActivity(intent);
						break;
					}
					case 1: {
						// 标注
						Intent intent = new Intent(context, FeatureLayerLabelActivity.class);
						intent.putExtra("FeatureLayerName", layer.getName());
						context.startActivity(intent);
						break;
					}
					case 2: {
						// 分类符号
						Intent intent = new Intent(context, FeatureLayerRendererActivity.class);
						FeatureLayer theLayer = MapzoneApplication.getInstance().getMapControl().getGeoMap()
								.findDataLayerByLabel(layer.getName());
						// A layer whose renderer is not a RuleSet gets an empty RuleSet, so its
						// renderer is a RuleSet when the renderer screen opens.
						if (!(theLayer.getRenderer() instanceof RuleSet)) {
							theLayer.setRenderer(new RuleSet(""));
						}
						intent.putExtra("FeatureLayerName", layer.getName());
						context.startActivity(intent);
						break;
					}
					case 3: {
						// 高级设置
						Intent intent = new Intent(context, FeatureLayerAdvancedSetting_new.class);
						intent.putExtra("FeatureLayerName", layer.getName());
						intent.putExtra("TableName", layer.getSummary());
						context.startActivity(intent);
						break;
					}
					case 4: {
						// 属性表
						if (layer == null) {
							return;
						}
						String strTable = layer.getSummary();
						if (TextUtils.isEmpty(strTable)) {
							return;
						}
						Intent intentProperty = new Intent(context, PropertyTableActivity.class);
						intentProperty.putExtra("tableName", strTable);
						intentProperty.putExtra("filter", "");
						intentProperty.putExtra("back_activity", 1);
						context.startActivity(intentProperty);
						break;
					}
					case 5: {
						// 图层属性
						Intent intent = new Intent(context, LayerSettingActivity.class);
						intent.putExtra("FeatureLayerName", layer.getName());
						context.startActivity(intent);
						break;
					}
					default: {
						Toast.makeText(context, "无操作", Toast.LENGTH_LONG).show();
						break;
					}
				}
			}
		});
	}

	public void setLayerSetting(StatusLayerSetting layerSetting) {
		this.layerSetting = layerSetting;
	}

	@Override
	public void onItemClickAt(ListView l, View view, final int fromPosition, final int toPosition, long id) {

		new ImmediateTask(context) {
			@Override
			public void performTask(Context context) throws Exception {
				setActionInfo("");
				// The row moves in the adapter list first, because the map-list search below reads
				// the new order.
				SavedState layer = layers.remove(fromPosition);
				layers.add(toPosition, layer);

				// 同时修改 geoMap菜单栏顺序

				List<Selectable> mapLayers = MapzoneApplication.getInstance().getGeoMap().getLayerList();

				// The matching map layer is removed and reinserted right after the layer that now
				// precedes the moved row. E.g. rows A,B,C with C dragged to position 1 give A,C,B;
				// C is then taken out of the map list A,B,C and put after A, giving A,C,B.
				for (int i = 0; i < mapLayers.size(); i++) {
					String layerLabel = mapLayers.get(i).getLabel();
					if (layerLabel.equals(layer.getName())) {
						Selectable remove = mapLayers.remove(i);

						String stringBuilder = "";
						int j = 0;
						boolean isDo = false;
						for (; j < layers.size(); j++) {
							SavedState sL = layers.get(j);

							if (sL.getName().equals(layer.getName())) {
								// A row that is now at the top goes to the front of the map list,
								// and isDo ends the outer search.
								if (j == 0) {
									mapLayers.add(0, remove);
									isDo = true;
									break;
								}
								stringBuilder = layers.get(j - 1).getName();
							}
						}

						if (isDo) {
							break;
						}

						for (int k = 0; k < mapLayers.size(); k++) {
							if (mapLayers.get(k).getLabel().equals(stringBuilder)) {
								mapLayers.add(k + 1, remove);
								break;
							}
						}

					}
				}

				// Reapplies every row's flags to the map layers and submits a render, so the new
				// order shows on the map.
				applyLayerSettings();

			}
		};
	}

	@Override
	public int getViewType() {
		return R.id.title_item_shortcut_layer_setting;
	}

	@Override
	public void onItemClick(ListView parent, View View, int position, long id) {

	}
}
