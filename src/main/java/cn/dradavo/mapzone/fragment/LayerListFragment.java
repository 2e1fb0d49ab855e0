/*
 * Shows the map's tile layers in a list, with online layers ahead of cached ones and the currently
 * editable layer marked as selected. setupAdapter gets the sorted layers from the map control's
 * tile layer manager, finds the editable layer's position, and passes both to a TileLayerAdapter
 * bound to the list view. The hosting LayerManagerActivity is captured in onCreateTry and must be
 * set before the view is built, because the adapter is created with it. On stop, the adapter's
 * selection-changed flag is passed back to that activity.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.TileLayerAdapter;
import cn.dradavo.mapzone.activity.LayerManagerActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.util.MzLog;
import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;
import app.map.tile.TileRequest;

import java.util.ArrayList;
import java.util.List;

public class LayerListFragment extends BaseFragment {

    private LayerManagerActivity activity;
    private TileLayerAdapter adapter;
    private List<Selectable> layers;

    /**
     * Takes the label of the first editable layer in the manager's full list and returns the
     * position in layerlist whose label matches it, or -1 if none matches. Both sides are
     * upper-cased before comparing, so "Road" matches "ROAD".
     */
    private int findSelectedLayerIndex(List<Selectable> layerlist) {
        String selected = "";
        MzLog.logDebug("");
        List<Selectable> layers = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().getAllLayers();
        for (Selectable sel : layers) {
            if(sel.isEditable()){
                selected = sel.getLabel().toUpperCase();
                break;
            }
        }

        for (int i = 0; i < layerlist.size(); i++) {
            if (selected.equals(layerlist.get(i).getLabel().toUpperCase())) {
                return i;
            }
        }
        return -1;
    }
    
    public static List<Selectable> getSortedTileLayers() {
        MzLog.logDebug("");

        List<Selectable> layers = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().getAllLayers();

        List<Selectable> items = new ArrayList<Selectable>();
        List<Selectable> cachedTileLayers = new ArrayList<Selectable>();
        List<Selectable> onlineTileLayers = new ArrayList<Selectable>();

        // A layer that is neither a CachedTileLayer nor a TileRequest is left out of the result,
        // and a layer that is both counts as cached. For [cachedA, onlineB, cachedC] the result is
        // [onlineB, cachedA, cachedC], with each group keeping the manager's order.
        for (Selectable layer : layers) {
            if (layer instanceof CachedTileLayer) {
                cachedTileLayers.add(layer);
            } else if(layer instanceof TileRequest) {
                onlineTileLayers.add(layer);
            }
        }

        items.addAll(onlineTileLayers);
        items.addAll(cachedTileLayers);

        return items;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView layoutView = (ListView) inflater.inflate(R.layout.fragment_webtile, null);
        setupAdapter(layoutView);
        MzLog.logDebug("矢量数据");
        return layoutView;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);

        activity = (LayerManagerActivity) getActivity();
    }

    @Override
    public void onStopTry() throws Exception {
        super.onStopTry();
        activity.setEdited(adapter.isSelectionChanged());
    }

    private void setupAdapter(ListView layoutView) {
        MzLog.logDebug("");
        layers = getSortedTileLayers();
        int tilelayerIndex = findSelectedLayerIndex(layers);

        adapter = new TileLayerAdapter(activity, layers, tilelayerIndex);

        layoutView.setAdapter(adapter);
    }

}
