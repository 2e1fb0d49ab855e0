/*
 * Shows the map's layers in a drag-and-drop list. getLayerItems takes a snapshot of each
 * GeoMapView layer as a SavedState item. loadLayers gives those items to a LayerShortcutAdapter
 * and to a StatusLayerSetting bound to the shortcut header view.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.LayerManagerActivity;
import cn.dradavo.mapzone.adapter.LayerShortcutAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.StatusLayerSetting;
import cn.dradavo.mapzone.wiget.DragDropListView;
import cn.dradavo.mapzone.wiget.SavedState;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.util.MzLog;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.geo.render.GeoMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图层管理列表
 */
public class LayerManagerFragment extends BaseFragment {
	
	private DragDropListView listView;

	private View shortcutView;

	private LayerShortcutAdapter adapter;

	public static ArrayList<cn.dradavo.mapzone.wiget.SavedState> getLayerItems() {

		// Returns null when there is no map and an empty list when the map has no layers.
		// loadLayers treats both cases as nothing to show.
		GeoMapView geoMapView = MapzoneApplication.getInstance().getGeoMap();
		if (geoMapView == null) {
			return null;
		}

		ArrayList<cn.dradavo.mapzone.wiget.SavedState> items = new ArrayList<cn.dradavo.mapzone.wiget.SavedState>();

		List<Selectable> mapItems = geoMapView.getLayerList();
		if (mapItems == null || mapItems.size() == 0) {
			return items;
		}

		int size = mapItems.size();
		for (int i = 0; i < size; i++) {

			cn.dradavo.mapzone.wiget.SavedState item = new cn.dradavo.mapzone.wiget.SavedState();

			Selectable selectable = mapItems.get(i);
			// Table name, geometry type, style (the renderer) and the label flag are filled only for
			// feature layers; other layers leave them unset.
			if (selectable instanceof FeatureLayer) {
				FeatureLayer featureLayer = (FeatureLayer) selectable;
				item.setSummary(featureLayer.getSource().getName());
				item.setTarget(featureLayer.getGeometryType());
				item.setStyle(featureLayer.getRenderer());
				item.setSelectable(featureLayer.isLabelVisible());
			}

			// The item fields differ from the layer properties they copy: checked comes from
			// visibility, enabled from editable, and visible from selectable.
			item.setChecked(selectable.isVisible());

            item.setName(selectable.getLabel());
            item.setEnabled(selectable.isEditable());
			item.setVisible(selectable.isSelectable());

			items.add(item);
		}

		return items;
	}

	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View  view = inflater.inflate(R.layout.fragment_layermanager, null);

		shortcutView = view.findViewById(R.id.title_item_shortcut_layer_setting);
		// INVISIBLE rather than GONE, so the header row keeps its layout space.
		shortcutView.findViewById(R.id.mlist_item_more).setVisibility(View.INVISIBLE);

		listView = (DragDropListView) view
				.findViewById(R.id.layer_drag_listview);

		loadLayers();
		MzLog.logDebug("LayerManagerFragment，图层管理列表");
		return view;
	}

	@Override
	public void onCreateTry(Bundle savedInstanceState) {
		super.onCreateTry(savedInstanceState);
		// Requires the host to be a LayerManagerActivity; any other host throws ClassCastException
		// here.
		LayerManagerActivity activity = (LayerManagerActivity) getActivity();

	}

	public void loadLayers() {
		ArrayList<cn.dradavo.mapzone.wiget.SavedState> items = getLayerItems();
		// With no map or no layers, the adapter stays null and the list is left empty.
		if (items == null || items.size() == 0) {
			return;
		}
		adapter = new LayerShortcutAdapter(getContext(), items);
		listView.setDragDropAdapter(adapter);

		// The header setting shares the same item list and adapter, so both work on one set of
		// layer items.
		StatusLayerSetting layerSetting = new StatusLayerSetting(shortcutView, items, adapter);
		adapter.setLayerSetting(layerSetting);
	}

}
