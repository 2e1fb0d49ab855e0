/*
 * Feeds a popup list with rows built from PopupItem entries. It picks one of two row layouts by
 * arrayMode and keeps each row's views in a holder stored as the view's tag. Each bind shows the
 * item's icon only when its value is positive, and greys both icon and text for items that are not
 * selectable. In the non-array layout, a divider sits under every row except the last.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.view.AdapterPopupWindow.PopupItem;

import java.util.ArrayList;

public class PopupListAdapter extends BaseAdapter {

    private ArrayList<PopupItem> items;
    private Context context;
    /**
     * Read only when a row is inflated. Recycled rows keep the layout they were made with, so set
     * this before the list first asks for views; rows inflated in array mode hold no bottomLine
     * reference.
     */
    private boolean arrayMode;
    private final int normalColor;
    private final int greyColor;

    public PopupListAdapter(Context context, ArrayList<PopupItem> items) {
        this.context = context;
        this.items = items;
        normalColor = context.getResources().getColor(R.color.text_normal);
        greyColor = context.getResources().getColor(R.color.grey_c);
    }

    public void setArrayMode(boolean array) {
        arrayMode = array;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public PopupItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PopupViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    arrayMode ? R.layout.item_textview_array_adapter : R.layout.item_textview_downward_adapter,
                    parent, false);
            viewHolder = new PopupViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.pop_iv);
            viewHolder.text = (TextView) convertView.findViewById(R.id.pop_text);
            if (!arrayMode) {
                viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PopupViewHolder) convertView.getTag();
        }
        PopupItem item = getItem(position);
        if (!arrayMode) {
            // Hides the divider only under the final row, e.g. with 4 items position 3 gets GONE.
            // The VISIBLE branch is needed because a recycled row may still carry GONE from an
            // earlier last position.
            if (position == items.size() - 1) {
                viewHolder.bottomLine.setVisibility(View.GONE);
            } else {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
            }
        }
        if (item.value > 0) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(item.value);
            if (item.selectable) {
                // Cleared explicitly because a recycled row's icon may still carry the grey filter
                // from a non-selectable item.
                viewHolder.icon.getDrawable().clearColorFilter();
            } else {
                viewHolder.icon.getDrawable().setColorFilter(new ColorMatrixColorFilter(grayMatrix));
            }
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so labels of rows with and
            // without icons line up.
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }
        viewHolder.text.setText(item.label);
        if (item.selectable) {
            viewHolder.text.setTextColor(normalColor);
        } else {
            viewHolder.text.setTextColor(greyColor);
        }
        return convertView;
    }

    protected class PopupViewHolder {
        public ImageView icon;
        public TextView text;
        public View bottomLine;
    }

    /**
     * The first three rows of this ColorMatrix ignore every input channel and take only the offset
     * in the last column, so red, green and blue all become one fixed tone. The fourth row passes
     * alpha through, so the icon keeps its shape.
     */
    private float[] grayMatrix = new float[]{
            0, 0, 0, 0, 205,
            0, 0, 0, 0, 205,
            0, 0, 0, 0, 205,
            0, 0, 0, 1, 0};

}
