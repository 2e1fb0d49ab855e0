/*
 * Grid adapter for picking map levels. Each LevelItem becomes a square TextView showing its level,
 * colored and backed by a selected or normal shape. Orientation is read once at construction. In
 * portrait the grid gets three extra cells after the items, two blank ones and one image, and all
 * cells share the item click listener. Cell size starts at 40 dp, and setCompact switches it to 30
 * dp with the compact shapes in portrait. getSelectedLevels gathers the levels of selected items
 * in list order.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import java.util.ArrayList;
import java.util.List;

public class LevelGridAdapter extends BaseAdapter{

    private List<LevelItem> items;
    private Context			context;
    private int				selectedColor;
    private int				itemSizeDp = 40;//dp
    /**
     * Pixel size is the dp size times display density. Example: 40 dp at density 2.0 gives 80 px.
     */
    private int				itemSizePx;
    private boolean 		compact = false;
    private View.OnClickListener itemClickListener;
    private final Configuration config;
    /**
     * Captured once in the constructor, so a later configuration change is reflected only by a
     * newly built adapter.
     */
    private final int orientation;
    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public LevelGridAdapter(Context context) {
        super();
        this.context = context;
        items = new ArrayList<>();
        selectedColor = context.getResources().getColor(R.color.black);
        float dpScale = context.getResources().getDisplayMetrics().density;
        itemSizePx = (int)(itemSizeDp*dpScale);
        config = context.getResources().getConfiguration();
        orientation = config.orientation;
    }

    public int[] getSelectedLevels() {
        List<LevelItem> ll = getItems();
        // Counts first so the result array is exactly the selected size. Example: levels 3, 4 and
        // 5 with 4 and 5 selected give [4, 5].
        int count = 0;
        for(LevelItem i : ll) {
            if (i.isSelected()) {
                count++;
            }
        }

        int[] vals = new int[count];
        int index = 0;
        for(LevelItem i : ll) {
            if (i.isSelected()) {
                vals[index] = i.getLevel();
                index++;
            }
        }

        return vals;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getCount() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            return items.size();
        }

        // Portrait adds three trailing cells that getView builds itself. Example: 10 items give 13
        // cells.
        return items.size() + 3;
    }

    @Override
    public LevelItem getItem(int position) {
        return items.get(position);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        TextView textView = new TextView(context);
        view = textView;
        textView.setHeight(itemSizePx);
        textView.setWidth(itemSizePx);
        textView.setGravity(Gravity.CENTER);
        // Every cell, including the blank trailing ones, gets the same listener. The position tag
        // tells the listener which cell was hit.
        textView.setOnClickListener(itemClickListener);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textView.setTag(position);
            LevelItem levelItem = getItem(position);
            textView.setText(Integer.toString(levelItem.getLevel(), 10));
            textView.setTextColor(levelItem.isSelected() ? selectedColor : 0xffbbbbbb);
            textView.setBackgroundResource(levelItem.isSelected() ? R.drawable.shape_select_level_selected2 : R.drawable.shape_select_level_normal);
        }else {
            if (position < items.size()) {
                textView.setTag(position);
                LevelItem levelItem = getItem(position);
                textView.setText(Integer.toString(levelItem.getLevel(), 10));
                textView.setTextColor(levelItem.isSelected() ? selectedColor : 0xffbbbbbb);
                if (compact) {
                    textView.setBackgroundResource(levelItem.isSelected() ? R.drawable.shape_select_level_selected3 : R.drawable.shape_select_level_normal2);
                } else {
                    textView.setBackgroundResource(levelItem.isSelected() ? R.drawable.shape_select_level_selected2 : R.drawable.shape_select_level_normal);
                }
            } else if (position >= items.size()) {
                // With 10 items, positions 10 and 11 are blank spacer cells and position 12
                // becomes the image cell.
                if (position == items.size() || position == items.size() + 1) {
                    textView.setTag(position);
                    textView.setText(" ");
                } else {
                    ImageView imageView = new ImageView(context);
                    view = imageView;
                    imageView.setTag(position);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setOnClickListener(itemClickListener);
                    imageView.setBackgroundResource(R.drawable.download_map_level_i);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(itemSizePx, itemSizePx));
                }
            }
        }
        return view;
    }

    public void setItems(List<LevelItem> items) {
        this.items = items;
    }

    public List<LevelItem> getItems() {
        return items;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        // The size changes only when compact is true, and passing false keeps whatever size was
        // set before. Example: at density 2.0, compact cells are 60 px.
        if (compact) {
            float dpScale = context.getResources().getDisplayMetrics().density;
            itemSizePx = (int)(30*dpScale);
        }
    }

}
