/*
 * Adapts a list of texts, with optional icons, into popup rows in one of two layouts chosen by
 * arrayStyle. In array style each row is set to the toolbar height, and in the other style a
 * bottom line separates rows and is hidden on the last one. The icons list may be null, shorter
 * than texts, or hold entries that are null or not positive, and each case hides the icon in its
 * own way.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.screen.DisplayUtil;

import java.util.ArrayList;

public class PopupTextAdapter extends BaseAdapter {
    private ArrayList<String> texts;//文字
    private boolean arrayStyle; // 数组样式
    public ArrayList<Integer> icons;//图片
    private int itemHeight;
    private Context context;

    public PopupTextAdapter(Context context, ArrayList<Integer> icons, ArrayList<String> texts) {
        super();
        this.context = context;
        this.icons = icons;
        this.texts = texts;
        // The cast means the context passed in must be an Activity.
        itemHeight = DisplayUtil.getToolbarHeight((Activity) context);
    }

    /**
     * The layout is chosen only when a row view is first inflated, so the style should be set
     * before rows are created.
     */
    public void setArrayStyle(boolean arrayStyle) {
        this.arrayStyle = arrayStyle;
    }

    @Override
    public int getCount() {
        return texts == null ? 0 : texts.size();
    }

    @Override
    public Object getItem(int position) {
        return texts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PopupViewHolder viewHolder = null;
        if (convertView == null) {
            int layoutId = arrayStyle ? R.layout.item_textview_array_adapter : R.layout.item_textview_downward_adapter;
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            viewHolder = new PopupViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.pop_iv);
            viewHolder.text = (TextView) convertView.findViewById(R.id.pop_text);
            if (!arrayStyle) {
                viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
            } else {
                // Inflating with the parent gives the view AbsListView layout params, which are
                // then set to the fixed toolbar-derived height.
                AbsListView.LayoutParams layoutParameter = (AbsListView.LayoutParams) convertView.getLayoutParams();
                layoutParameter.height = itemHeight;
                convertView.setLayoutParams(layoutParameter);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PopupViewHolder) convertView.getTag();
        }
        if (!arrayStyle){
            // Visibility is set both ways because a recycled view may have been the last row
            // before.
            if(position == texts.size() - 1){
                viewHolder.bottomLine.setVisibility(View.GONE);
            }else {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
            }
        }

        // With no icon list the icon is GONE and takes no space; a missing, null or non-positive
        // entry makes it INVISIBLE so the text keeps its place. For example, icons [id, 0] with
        // three texts shows an icon on the first row only.
        if (icons != null) {
            if(position < icons.size()) {
                Integer integer = icons.get(position);
                if (integer != null && integer > 0) {
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    viewHolder.icon.setImageResource(integer);
                    // Clears any color filter on the drawable just set, so it is shown without a
                    // tint.
                    viewHolder.icon.getDrawable().clearColorFilter();
                }else{
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                }
            }else{
                viewHolder.icon.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.icon.setVisibility(View.GONE);
        }
        viewHolder.text.setText(texts.get(position));
        return convertView;
    }

    protected class PopupViewHolder {
        public ImageView icon;
        public TextView text;
        public View bottomLine;
    }

}
