/*
 * Lists map layers as rows showing a geometry icon, a row count and the coordinate system name,
 * and lets the user open field or property screens or drag rows into a new order. The base
 * SelectableListAdapter owns items and calls newItemView, onItemClick and onItemAction. The shared
 * holder field is set in newItemView before bindViews and bindItem write through it. A drag moves
 * the item within items, then moves the map layer with the same label so it follows its new
 * predecessor; syncLayerOrder then copies each row's flags onto its map layer and re-renders.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.LayerFieldActivity;
import cn.dradavo.mapzone.activity.LayerSettingActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper2.UiHelper;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.wiget.ListItemListener;

import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;

import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.layer.render.Selectable;
import app.map.geo.render.GeoMapView;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LayerListAdapter extends SelectableListAdapter<Selectable> implements ListItemListener {
    /**
     * Holder of the row being built. newItemView reassigns it on every call, so it is valid only
     * during that call.
     */
    private LayerViewHolder holder;
    /**
     * Position of the last tapped row, kept for the popup menu callback, which runs after
     * onItemClick has returned.
     */
    private int position;

    private static class LayerViewHolder {
        public TextView nameText;
        public TextView infoText;
        public TextView coordText;
        public ImageView typeIcon;
        public LinearLayout dropList;
    }


    public LayerListAdapter(Context context) {
        // Starts with no list, and turns on the base adapter's extra per-row button.
        super(context, null);
        showExtraButton = true;
    }

    private void bindViews(View view) {
        holder.typeIcon = view.findViewById(R.id.kjtc_layer_type);
        holder.nameText = view.findViewById(R.id.kjtc_layer_name);
        holder.infoText = view.findViewById(R.id.tv_tuceng_xinxi);
        holder.coordText = view.findViewById(R.id.tv_tuceng_zuobiaoxinxi);
        holder.dropList = view.findViewById(R.id.dtsx_droplistview);
    }

    /**
     * Non-feature layers count as 0 rows. For a feature layer, the table is counted with a SQL
     * count over pk_uid, reading row 0, column 0 of the result; the table name is bracket-quoted
     * so names with spaces still parse.
     */
    private int countRows(Selectable layer) {
        if (!(layer instanceof FeatureLayer)) {
            return 0;
        }
        FeatureLayer fl = (FeatureLayer) layer;
        return fl.getDataset().getProviderForTable()
                .queryTableInfo("select count (pk_uid) from [" + fl.getSource().getName() + "]")
                .getRow(0).getIntAt(0);
    }

    private void bindItem(Selectable layer) {
        holder.nameText.setText(layer.getLabel());
        // Only feature layers set the type icon.
        if (layer instanceof FeatureLayer) {
            FeatureLayer fl = ((FeatureLayer) layer);
            int resId = UiHelper.getGeometryIcon(fl.getGeometryType());
            holder.typeIcon.setImageResource(resId);
        }
        // The count query runs again on every bind.
        holder.infoText.setText(countRows(layer) + "  ");
        holder.coordText.setText(layer.getSpatialReference().getName());
    }

    private void openLayerSetting(Selectable layer) {
        Intent intent = new Intent(context, LayerSettingActivity.class);
        intent.putExtra("FeatureLayerName", layer.getLabel());
        // Starting an activity from a context that is not an Activity requires a new task, so the
        // flag is added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onItemAction(View v, int position) {
        openLayerSetting(getItem(position));
    }

    //同步地图图层顺序
    public void syncLayerOrder() {
        MapControl map = MapzoneApplication.getInstance().getMapControl();
        GeoMapView geoMap = map.getGeoMap();
        int count = getCount();
        for (int i = 0; i < count; ++i) {
            Selectable layer = getItem(i);
            Selectable mapLayer = geoMap.findDataLayerByLabel(layer.getLabel());
            mapLayer.setEditable(layer.isEditable());
            mapLayer.setActive(layer.isActive());
            mapLayer.setHighlightable(layer.isHighlightable());
        }

        // 更新显示的图层
        map.getGeoMap().submitRender();
    }

    @Override
    public void onItemClickAt(final ListView listView, View dragViewItem, final int dragPos, final int dropPos, long id) {
        new ImmediateTask(context) {

            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("");
                // The row is moved in the adapter list first, so its new index and predecessor can
                // be read back below. Example: items [A, B, C], dragging C from 2 to 0, gives [C,
                // A, B].
                Selectable dragItem = items.remove(dragPos);
                items.add(dropPos, dragItem);
                // 把拖动的图层移到地图图层列表中对应的位置：紧跟在列表里它前一项之后
                List<Selectable> layers = MapzoneApplication.getInstance().getGeoMap().getLayerList();
                layers_for:
                for (int j = 0; j < layers.size(); j++) {
                    // Labels are the identity that links rows to map layers. The matching map
                    // layer is removed here and then reinserted.
                    if (layers.get(j).getLabel().equals(dragItem.getLabel())) {
                        Selectable temp = layers.remove(j);
                        boolean finded = false;
                        String findItem = "";
                        // Finds the dragged label in items. Index 0 sends the layer to the head of
                        // the map list; otherwise the previous row's label is noted. In the
                        // example, C now sits at 0, so it goes first; dragging A from 0 to 2 gives
                        // [B, C, A] and notes C.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getLabel().equals(dragItem.getLabel())) {
                                if (i == 0) {
                                    layers.add(0, temp);
                                    finded = true;
                                    break;
                                } else {
                                    findItem = items.get(i - 1).getLabel();
                                }
                            }
                        }

                        if (finded) {
                            break layers_for;
                        } else {
                            // Reinserts the layer right after the map layer that carries the noted
                            // label.
                            for (int i = 0; i < layers.size(); i++) {
                                if (layers.get(i).getLabel().equals(findItem)) {
                                    layers.add(i + 1, temp);
                                    break;
                                }
                            }
                        }

                    }
                }

                // 同步地图顺序
                syncLayerOrder();
            }
        };
    }

    @Override
    public void onItemClick(ListView parent, View view, int position, long id) {
        // do nothing
    }

    @Override
    protected void onItemClick(View v, int position) {
        // Stored for the popup callback, whose own position parameter indexes the menu entries
        // rather than the layer rows.
        this.position = position;
        showFieldOrPropertyMenu(v);
    }

    @Override
    public int getViewType() {
        return R.id.layer_type;
    }

    /**
     * The two menu entries are matched by their title text. The fields entry opens
     * LayerFieldActivity with the table and layer names and casts the row to FeatureLayer, which
     * fails for other layer types. The properties entry opens the same settings screen as
     * onItemAction.
     */
    private void showFieldOrPropertyMenu(View v) {
        final ArrayList<Integer> iconList = new ArrayList<Integer>();
        iconList.add(R.drawable.ic_field_pressed);
        iconList.add(R.drawable.ic_property_detail_pressed);

        final ArrayList<String> titleList = new ArrayList<String>();
        titleList.add("图 层 字 段");
        titleList.add("图 层 属 性");

        new BasePopup(context, v, iconList, titleList, true, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                switch (titleList.get(position)) {
                    case "图 层 字 段":
                        Intent fieldIntent = new Intent(context, LayerFieldActivity.class);
                        FeatureLayer layer = (FeatureLayer) getItem(LayerListAdapter.this.position);
                        fieldIntent.putExtra("TableName", layer.getSource().getName());
                        fieldIntent.putExtra("FeatureLayerName", layer.getLabel());
                        context.startActivity(fieldIntent);
                        break;
                    case "图 层 属 性":
                        openLayerSetting(getItem(LayerListAdapter.this.position));
                        break;
                }
            }
        });
    }

    @Override
    protected View newItemView(int position, View contentView, ViewGroup parent) {
        // A new row inflates the layout and stores its holder in the view tag; a recycled row
        // takes its holder back from the tag. Either way, holder is set before bindItem fills the
        // row.
        if (contentView == null) {
            holder = new LayerViewHolder();
            contentView = LayoutInflater.from(context).inflate(R.layout.mlist_item_with_splitline, parent, false);
            bindViews(contentView);
            contentView.setTag(holder);
        } else {
            holder = (LayerViewHolder) contentView.getTag();
        }
        bindItem(getItem(position));
        return contentView;
    }

}
