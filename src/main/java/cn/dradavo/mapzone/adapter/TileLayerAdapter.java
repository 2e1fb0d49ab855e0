/*
 * Adapter that lists tile layers, where a layer's editable flag stands for its selection and
 * drives each row's check mark. selectLayer clears the flag on every tile layer held by the map
 * control, activates the chosen one by label and redraws. isSelectionChanged reports whether any
 * layer has been picked.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.layer.render.Selectable;

import cn.dradavo.mapzone.activity.LayerManagerActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.view.WebLayerItemView;

import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class TileLayerAdapter extends BaseAdapter {

  private Context context;

  private boolean selectionChanged = false;

  private List<Selectable> layers;

  public TileLayerAdapter(Context context, List<Selectable> layers, int mapId) {
    this.context = context;
    // The context is cast to LayerManagerActivity, so the adapter must be created from that
    // activity.
    LayerManagerActivity activity = (LayerManagerActivity) context;
    this.layers = layers;
  }

  /**
   * 清除所有图层选择记录
   */
  private void clearLayerChecks() {
    MapzoneApplication app = MapzoneApplication.getInstance();
    // Clears every layer known to the tile layer manager, not only the layers in this adapter's
    // list.
    List<Selectable> layers = app.getMapControl().getTileLayerManager().getAllLayers();

    for (Selectable layer : layers) {
      if (layer.isEditable()) {
        layer.setEditable(false);
      }
    }
  }

  /**
   * 设置选中项
   */
  public void selectLayer(int position) {
    MapzoneApplication app = MapzoneApplication.getInstance();
    MapControl mapControl = app.getMapControl();
    // Without a map control nothing is cleared or redrawn.
    if (mapControl == null) {
      return;
    }
    //删除所有图层记录
    clearLayerChecks();

    //添加指定图层
    if (position != -1) {
      // A position of -1 only clears the flags; once any layer is chosen the changed flag is set,
      // and nothing here resets it.
      selectionChanged = true;
      mapControl.getTileLayerManager().setLayerActive(layers.get(position).getLabel(), true);
    }

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return layers.size();
  }

  @Override
  public Object getItem(int pos) {
    return layers.get(pos);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = new WebLayerItemView(context, this);
    }
    WebLayerItemView view = (WebLayerItemView) convertView;
    view.bind(position, layers.get(position));
    // The check mark mirrors the layer's editable flag.
    view.setChecked(layers.get(position).isEditable());
    return convertView;
  }

  public boolean isSelectionChanged() {
    return selectionChanged;
  }
}
