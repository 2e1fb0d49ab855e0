/*
 * Shows past coordinates as two-line cells, each entry a "first,second" string. Types 1 and 2 show
 * the two parts unchanged as longitude and latitude text; any other type parses them as numbers
 * and shows X and Y with two decimals. setData replaces both the array and the type together.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import java.text.DecimalFormat;

public class CoordinateHistoryAdapter extends BaseAdapter {

    private Context context;
    private String[] coordinates;
    private int type;

    public CoordinateHistoryAdapter(Context context, String[] coordinates, int type) {
        super();
        this.context = context;
        this.coordinates = coordinates;
        this.type = type;
    }

    public void setData(String[] coordinates, int type) {
        this.coordinates = coordinates;
        // Nothing is redrawn here; the caller has to call notifyDataSetChanged for the list to
        // show the new data.
        this.type = type;
    }

    @Override
    public int getCount() {
        return coordinates.length;
    }

    @Override
    public Object getItem(int position) {
        return coordinates[position];
    }

    @Override
    public long getItemId(int arg0) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.coordinate_location_history_item, null);
            holder = new HistoryViewHolder();
            holder.topView = (TextView) convertView.findViewById(R.id.history_gv_top);
            holder.bottomView = (TextView) convertView.findViewById(R.id.history_gv_bottom);
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }

        String coordinate = coordinates[position];

        if (type == 1 || type == 2) {
            // Split on the comma: "116.39,39.91" shows 经度:116.39 on top and 纬度:39.91 below.
            holder.topView.setText("经度:" + coordinate.split("[,]")[0]);
            holder.bottomView.setText("纬度:" + coordinate.split("[,]")[1]);
        } else {
            // xy
            double x = Double.parseDouble(coordinates[position].split("[,]")[0]);
            double y = Double.parseDouble(coordinates[position].split("[,]")[1]);
            // The pattern pads to at least two integer digits and rounds to two decimals: 5.127
            // shows as 05.13 and 1234.5 as 1234.50.
            DecimalFormat df2 = new DecimalFormat("00.00");
            holder.topView.setText("X:" + df2.format(x));
            holder.bottomView.setText("Y:" + df2.format(y));
        }

        return convertView;
    }

    class HistoryViewHolder {
        private TextView topView;
        private TextView bottomView;
    }

}
