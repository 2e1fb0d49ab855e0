/*
 * Shows a list of drawable resource names as image views, one per name, with vertical padding
 * taken from padding_8. The item id is the position. getView creates a new ImageView on every call
 * and does not reuse convertView.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.util.MapSettings;

import java.util.List;

public class ImageListAdapter extends BaseAdapter {
    private Context context;
    private List<String> names;

    public ImageListAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
        MapSettings.getInstanceNoContext().getContext().getAssets();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img = new ImageView(context);
        img.setPadding(2, (int) context.getResources().getDimension(R.dimen.padding_8), 2, (int) context.getResources().getDimension(R.dimen.padding_8));

        // Names are drawable resource names in this package
        int resId = context.getResources().getIdentifier(names.get(position), "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has the name, and getDrawable(0) then throws
        // Resources.NotFoundException, so every name must match a drawable in this package.
        img.setImageDrawable(context.getResources().getDrawable(resId));

        return img;
    }
}
