/*
 * Shows shortcut entries for online tile basemaps, group entries first and then single layers, and
 * toggles them on the map when one is tapped. The constructor keeps only groups and layers whose
 * layer, or a group's first entry, is found in the map's tile layer manager as an enabled
 * OnlineTileLayer. Positions below groupedLayers.size() are groups, and later positions index
 * layers after that count is subtracted. A tap flips the active state of the layer or of every
 * layer in the group, saves the current map if a database path exists, and then refreshes the
 * popup, the sidebar listener and the rolling-shutter fragment.
 */
package cn.dradavo.mapzone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.ParameterCalculator;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.RollingShutterFragment;
import cn.dradavo.mapzone.fragment.update.ItemStateListener;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.view.ShortcutLayerPopup;
import cn.dradavo.mapzone.wiget.cache.CacheGroup;
import cn.dradavo.mapzone.wiget.cache.LayerFile;

import app.mapzone.document.MapDocumentManager;
import app.layer.render.Selectable;
import app.map.tile.OnlineTileLayer;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LocalImageShortcutAdapter extends RecyclerView.Adapter<LocalImageShortcutAdapter.BasemapViewHolder> {
	/**
	 * Single layers that passed the enabled online-tile check. They occupy the positions after all
	 * groups.
	 */
	private ArrayList<LayerFile> layers;
	/**
	 * Groups that passed the same check. They occupy the first positions.
	 */
	private ArrayList<CacheGroup> groupedLayers;
	private LayoutInflater inflater;
	private BaseMainActivity context;
	private ShortcutLayerPopup panel;

	public LocalImageShortcutAdapter(BaseMainActivity context, ShortcutLayerPopup panel, ArrayList<LayerFile> layers,
			ArrayList<CacheGroup> groups) {

		this.context = context;
		this.panel = panel;
		this.layers = new ArrayList<>();
		for (int i = 0; i < layers.size(); i++) {
			Selectable layer = MapzoneApplication.getInstance().getMapControl().getTileLayerManager()
					.findLayerByName(layers.get(i).getName());

			if (layer != null && layer instanceof OnlineTileLayer && layer.isEnabled()) {
				this.layers.add(layers.get(i));
			}
		}
		this.groupedLayers = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			Selectable layer = MapzoneApplication.getInstance().getMapControl().getTileLayerManager()
					.findLayerByName(groups.get(i).getEntries().get(0).getName());

			if (layer != null && layer instanceof OnlineTileLayer && layer.isEnabled()) {
				this.groupedLayers.add(groups.get(i));
			}
		}

		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public void onBindViewHolder(BasemapViewHolder holder, int position) {

		// The position is stored so the click listener, which is shared across rebinds, can read
		// it back.
		holder.itemView.setTag(position);
		// A value of 1 marks a group entry and selects the group fallback icon below.
		int isTileGroup = 0;
		String name;
		Selectable layer_flag;
		// Example with 2 groups and 3 layers: positions 0 and 1 are groups, and position 3 maps to
		// layers.get(1).
		if (groupedLayers.size() != 0) {
			if (position < groupedLayers.size()) {
				CacheGroup cacheGroup = groupedLayers.get(position);
				name = cacheGroup.getName();
				holder.nameView.setText(name);
				layer_flag = MapzoneApplication.getInstance().getMapControl().getTileLayerManager()
						.findLayerByName(cacheGroup.getEntries().get(0).getName());
				isTileGroup = 1;
			} else {
				name = this.layers.get(position - this.groupedLayers.size()).getName();
				holder.nameView.setText(name);
				layer_flag = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().findLayerByName(name);
			}
		} else {
			name = this.layers.get(position).getName();
			holder.nameView.setText(name);
			layer_flag = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().findLayerByName(name);
		}

		// 根据参数显示对应的图标
		Map<String, Integer> chineseMapIcons = MapSourceConfig.chineseMapIcons;
		// Each key that does not match sets the fallback icon, and a matching key overrides it and
		// stops the loop. With an empty icon map no background is set.
		for (String key : chineseMapIcons.keySet()) {
			if (key.equals(name)) {
				int resId = chineseMapIcons.get(key);
				holder.previewView.setBackgroundResource(resId);
				break;
			} else {
				if (isTileGroup == 0) {
					holder.previewView.setBackgroundResource(R.drawable.img_yingxiang);
				} else if (isTileGroup == 1) {
					holder.previewView.setBackgroundResource(R.drawable.ic_localgroup_image);
				}
			}
		}

		// 是否显示选中状态
		if (layer_flag != null) {
			if (!layer_flag.isEditable()) {
				holder.selectedView.setVisibility(View.GONE);
			} else {
				holder.selectedView.setVisibility(View.VISIBLE);
			}
		}

		holder.itemView.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View view) throws Exception {
				MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
				// 地图配准时不允许切换底图
				if (ParameterCalculator.isShowing) {
					DialogUtils.getInstance();
					DialogUtils.showMessageDialog(context, "正在进行地图配准，请不要切换底图");
					return;
				}
				int position = (int) view.getTag();
				String layName_flag = "";
				// Stays true when the tap activates layers and becomes false when it deactivates
				// them. It is sent to the sidebar listener together with layName_flag.
				boolean isChecked = true;
				if (groupedLayers.size() != 0) {
					if (position < groupedLayers.size()) {
						CacheGroup cacheGroup = groupedLayers.get(position);
						ArrayList<LayerFile> files = cacheGroup.getEntries();
						String name = files.get(0).getName();
						Selectable layer_flag = mapControl.getTileLayerManager().findLayerByName(name);
						// The whole group is toggled according to its first entry's state.
						// layName_flag ends up holding the last entry's name.
						if (!layer_flag.isEditable()) {
							for (int i = 0; i < files.size(); i++) {
								String layerName_flag = files.get(i).getName();
								layName_flag = layerName_flag;
								mapControl.getTileLayerManager().setLayerActive(layerName_flag, true);
							}
						} else {
							for (int i = 0; i < files.size(); i++) {
								String layerName_flag = files.get(i).getName();
								layName_flag = layerName_flag;
								mapControl.getTileLayerManager().setLayerActive(layerName_flag, false);
							}
							isChecked = false;
						}

					} else {
						String layerName_flag = layers.get(position - groupedLayers.size()).getName();
						// 得到图层名称及选中状态返回MapControl中
						layName_flag = layerName_flag;
						Selectable layer_flag = mapControl.getTileLayerManager().findLayerByName(layerName_flag);

						// An entry whose isEditable is false is activated, and one whose
						// isEditable is true is deactivated. This matches the check mark shown in
						// onBindViewHolder.
						if (!layer_flag.isEditable()) {
							mapControl.getTileLayerManager().setLayerActive(layerName_flag, true);
						} else {
							mapControl.getTileLayerManager().setLayerActive(layerName_flag, false);
							isChecked = false;
						}

					}
				} else {
					String layerName_flag = layers.get(position).getName();
					layName_flag = layerName_flag;
					// 得到图层名称及选中状态返回MapControl中
					Selectable layer_flag = mapControl.getTileLayerManager().findLayerByName(layerName_flag);

					if (!layer_flag.isEditable()) {
						mapControl.getTileLayerManager().setLayerActive(layerName_flag, true);
					} else {
						mapControl.getTileLayerManager().setLayerActive(layerName_flag, false);
						isChecked = false;
					}

				}

				// 有数据库时保存当前地图
				if (DataManager.getInstance().hasDbPath()) {
					// The map is saved only when a database path exists.
					MapDocumentManager.getInstance(context).saveCurrentMap(mapControl);
				}

				// 切换之后panel需要加载新的数据
				panel.notifyAllAdapters();
				ItemStateListener itemStateListener = FragmentRouter.getInstance().getSidebarListener();
				if (itemStateListener != null) {
					itemStateListener.onStateChanged(layName_flag, isChecked);
				}

				Fragment sidebarFragment = context.getSupportFragmentManager()
						.findFragmentById(R.id.main_rollingshutter_fragment);
				if (sidebarFragment != null && sidebarFragment instanceof RollingShutterFragment) {
					RollingShutterFragment container = (RollingShutterFragment) sidebarFragment;
					container.refreshShutterState();
				}
			}
		});
	}

	@Override
	public BasemapViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
		// Inflated with the parent for layout parameters but not attached, as RecyclerView
		// requires.
		final View view = inflater.inflate(R.layout.shortcut_basemap_item, parent, false);
		BasemapViewHolder holder = new BasemapViewHolder(view);
		return holder;
	}

	@Override
	public int getItemCount() {
		// Groups plus single layers, matching the position split in onBindViewHolder.
		return layers.size() + groupedLayers.size();
	}

	public class BasemapViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		ImageView selectedView;
		ImageView previewView;
		/**
		 * This field hides RecyclerView.ViewHolder.itemView. holder.itemView in onBindViewHolder
		 * therefore resolves to the view with id shortcut_basemap_item, which receives the tag and
		 * click listener.
		 */
		LinearLayout itemView;

		public BasemapViewHolder(View item) {
			super(item);
			this.nameView = item.findViewById(R.id.shortcut_basemap_item_name);
			this.selectedView = item.findViewById(R.id.shortcut_basemap_item_selected);
			this.previewView = item.findViewById(R.id.shortcut_basemap_item_preview);
			this.itemView = item.findViewById(R.id.shortcut_basemap_item);
		}

	}
}
