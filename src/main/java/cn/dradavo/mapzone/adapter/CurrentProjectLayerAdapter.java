/*
 * Lists the layers of the current project, showing each layer's label and extent name, plus a
 * geometry icon and record count for feature layers. getView inflates or reuses a row and stores
 * its holder in a shared field, which initViews and bindItem then fill. Each bind runs a SQL count
 * on the layer's source table. A layer that is not a feature layer shows a count of 0 and no icon
 * change.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import cn.dradavo.mapzone.helper2.UiHelper;

import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;

import com.draderio.layer.config.DataRowSet;

import java.util.List;

public class CurrentProjectLayerAdapter extends BaseAdapter {

    private Context context;
    private List<Selectable> layers;
    /**
     * Shared across calls and pointing at the holder of the row being bound; getView must set it
     * before initViews or bindItem runs.
     */
    private ViewHolder holder;

    public CurrentProjectLayerAdapter(Context context, List<Selectable> layers) {
        super();
        this.context = context;
        this.layers = layers;
    }

    @Override
    public int getCount() {
        return layers.size();
    }

    @Override
    public Object getItem(int position) {
        return layers.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.mlist_item_with_splitline_new, null);
            // Fills the holder created just above, so the holder has to exist first.
            initViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Selectable layer = (Selectable) getItem(position);

        bindItem(layer);

        return convertView;
    }

    private void initViews(View convertView) {
        holder.iconView = (ImageView) convertView.findViewById(R.id.kjtc_layer_type);
        holder.nameView = (TextView) convertView.findViewById(R.id.kjtc_layer_name);
        holder.infoView = (TextView) convertView.findViewById(R.id.tv_tuceng_xinxi);
        holder.coordView = (TextView) convertView.findViewById(R.id.tv_tuceng_zuobiaoxinxi);
        holder.dropListView = (LinearLayout) convertView.findViewById(R.id.dtsx_droplistview);

    }


    private void bindItem(Selectable layer) {
        holder.nameView.setText(layer.getLabel());
        if (layer instanceof FeatureLayer) {
            FeatureLayer featureLayer = (FeatureLayer) layer;
            // Only feature layers set an icon; for other layers a recycled row keeps whatever icon
            // it showed before.
            holder.iconView.setImageResource(UiHelper.getGeometryIcon(featureLayer.getGeometryType()));
        }
        // Two spaces follow the number, so 42 records display as "42  ".
        holder.infoView.setText(countRecords(layer) + "  ");
        holder.coordView.setText(layer.getExtent().getName());
    }

    private int countRecords(Selectable layer) {
        if (layer instanceof FeatureLayer) {
            FeatureLayer featureLayer = (FeatureLayer) layer;
            // The source name goes in brackets, as in select count (pk_uid) from [roads].
            String sql = "select count (pk_uid) from [" + featureLayer.getSource().getName() + "]";
            DataRowSet rows = featureLayer.getDataset().getProviderForTable().queryTableInfo(sql);
            // An empty result gives 0 instead of reading a row that is not there.
            if (rows.getRowCount() > 0) {
                return rows.getRow(0).getIntAt(0);
            }
        }
        return 0;
    }

    private static class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView infoView;
        public TextView coordView;
        public LinearLayout dropListView;
    }

}
