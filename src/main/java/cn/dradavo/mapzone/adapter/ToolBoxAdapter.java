/*
 * Supplies grid cells for a list of ToolItem entries, each cell being a TextIconFilterColorButton
 * that shows the item's icon and name. getView inflates a new cell only when the grid offers no
 * recycled view, and sets the fixed text size, centring and vertical layout just once at that
 * point. A recycled cell only gets the new item's mode, icon and text.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.wiget.TextIconFilterColorButton;
import cn.dradavo.mapzone.wiget.ToolItem;

import java.util.List;

/**
 * 工程页面工具箱网格的适配器：每格一个图标加文字的按钮，点击由 GridView 的 OnItemClickListener 处理。
 */
public class ToolBoxAdapter extends BaseAdapter {

    private List<ToolItem> items;
    private LayoutInflater inflater;
    private int textSize;

    public ToolBoxAdapter(Context context, List<ToolItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        // The size is read once in pixels, which is why getView applies it with COMPLEX_UNIT_PX
        // rather than sp.
        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid instead of throwing, so getView is not reached in that
        // case.
        return items == null ? 0 : items.size();
    }

    @Override
    public ToolItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextIconFilterColorButton button;
        if (convertView == null) {
            // The cast requires the root of this layout to be a TextIconFilterColorButton. The
            // null parent means the grid's layout params are not applied at inflation.
            button = (TextIconFilterColorButton) inflater.inflate(R.layout.shorcut_secondaryfunction_item, null);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setGravity(Gravity.CENTER);
            button.setOrientation(LinearLayout.VERTICAL);
        } else {
            button = (TextIconFilterColorButton) convertView;
        }
        ToolItem item = getItem(position);
        // Only ShortcutToolBoxBean carries a mode, so any other ToolItem is drawn with mode 0.
        int mode = item instanceof ShortcutToolBoxBean ? ((ShortcutToolBoxBean) item).getMode() : 0;
        button.setIconAndText(true, mode, item.getImg(), item.getName());
        // 点击交给 GridView 的 OnItemClickListener
        button.setClickable(false);
        // Turning off focus on the cell as well as clicks keeps the button from claiming the touch
        // before the grid's item listener gets it.
        button.setFocusable(false);
        return button;
    }
}
