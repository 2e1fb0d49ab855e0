/*
 * Shows a dropdown list of the feature layers from the given list that are both highlightable and
 * editable, each row with a geometry icon and a label, and highlights the row whose label matches
 * the name passed in. The constructor runs loadItems first because the popup size and the adapter
 * both read the index-aligned icon and label lists it builds. The window height follows the item
 * count up to a five-row cap, and the list scrolls beyond that. showAtTopRight dims the activity
 * window to 0.6 alpha, and the dismiss listener set in createDefaultContent restores it to full
 * alpha.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.PopupTextAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper2.UiHelper;
import com.calvira.dradavo.util.MzLog;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class LayerListPopup extends BasePopup {
    /**
     * Row position within the filtered list, not within the input list; -1 means no row is
     * highlighted, because no adapter position equals it.
     */
    private int selectedIndex;
    private String selectedName;
    private int popupWidthDp;
    private int itemHeightDp;
    private int maxVisibleItems;

    /**
     * name is the label to mark; it is only matched against layers that pass the filter and also
     * pass hitTestRough against the current map transform.
     */
    public LayerListPopup(Context context, String name, View anchorView, List<FeatureLayer> layers, AdapterView.OnItemClickListener itemClickListener) {
        super(context, anchorView, itemClickListener);
        this.selectedIndex = -1;
        this.popupWidthDp = 200;
        this.itemHeightDp = 45;
        this.maxVisibleItems = 5;
        this.selectedName = name;
        this.loadItems(layers);
        this.width = (int) ((float) this.popupWidthDp * this.density);
        this.maxHeight = (int) ((float) (this.maxVisibleItems * this.itemHeightDp) * this.density);
        // Example at density 2: 3 items give 3*45*2 = 270 px, under maxHeight 5*45*2 = 450 px, so
        // the height is 270; 8 items give 720, which is capped to 450.
        this.height = (int) Math.min((float) (this.items.size() * this.itemHeightDp) * this.density, (float) this.maxHeight);
        this.setWidth(this.width);
        this.setHeight(this.height);
        this.setContentView(this.createDefaultContent());
    }

    @Override
    public void showAtTopRight() {
        UiHelper.setWindowAlpha(0.6F, (Activity) this.context);
        // The x offset lines up the popup's right edge with the anchor's right edge, and the y
        // offset of -height lifts it by its own height, so its bottom edge sits on the anchor's
        // bottom edge.
        this.showAsDropDown(this.anchorView, this.anchorView.getWidth() - this.width, -this.height);
    }

    private void loadItems(List<FeatureLayer> lay) {
        MzLog.logDebug("");
        if (lay != null) {
            // Both lists are rebuilt together and gain one entry per accepted layer, which keeps
            // the icon and the label for each row at the same index.
            this.itemIds = new ArrayList<Integer>();
            this.items = new ArrayList<String>();
            // Counts accepted layers only, so selectedIndex ends up as a list row and not as a
            // position in lay.
            int index = 0;
            // The transform is fetched once and reused for each layer's hitTestRough check.
            MapViewport mapTransform = MapzoneApplication.getInstance().getMapControl().getMapTransform();
            // only visible, editable feature layers are listed
            for (Selectable selectable : lay) {
                if (selectable != null && selectable instanceof FeatureLayer && selectable.isHighlightable() && selectable.isEditable()) {
                    FeatureLayer layer = (FeatureLayer) selectable;
                    this.itemIds.add(UiHelper.getGeometryIcon(layer.getGeometryType()));
                    // When several accepted layers share the selected label, the last one that
                    // passes hitTestRough wins, because selectedIndex is overwritten.
                    if (selectable.hitTestRough(mapTransform) && this.selectedName != null && this.selectedName.equals(layer.getLabel())) {
                        this.selectedIndex = index;
                    }

                    this.items.add(layer.getLabel());
                    ++index;
                }
            }
        }
    }

    @Override
    protected View createDefaultContent() {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        View contentView = inflater.inflate(R.layout.popup_lvadapter_layout, (ViewGroup) null);
        this.listView = (ListView) contentView.findViewById(R.id.lv_listadapter_popup);
        LayerListAdapter adapter = new LayerListAdapter(this.context, this.itemIds, this.items);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this.getItemClickListener());
        // Undoes the 0.6 dimming applied in showAtTopRight, whichever way the popup is closed.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                UiHelper.setWindowAlpha(1.0F, (Activity) LayerListPopup.this.context);
            }
        });
        return contentView;
    }

    /**
     * Returns the label shown at a row, for example to resolve a clicked position; a position
     * outside the list throws IndexOutOfBoundsException.
     */
    public String setContentGravity(int position) {
        return this.items.get(position);
    }

    private class LayerListAdapter extends PopupTextAdapter {
        private LayoutInflater inflater;

        public LayerListAdapter(Context context, ArrayList<Integer> icons, ArrayList<String> items) {
            super(context, icons, items);
            this.setArrayStyle(true);
            this.inflater = LayoutInflater.from(context);
            context.getResources().getDimensionPixelOffset(R.dimen.sketch_create_menu_padding);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_list_layer_editable_adapter, parent, false);
                holder = new ViewHolder();
                holder.selectedIdentifyView = convertView.findViewById(R.id.pop_item_selectedidentify);
                holder.iconView = (ImageView) convertView.findViewById(R.id.pop_iv);
                holder.labelView = (TextView) convertView.findViewById(R.id.pop_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon comes from the adapter's icons list and the text from the popup's items
            // list; both were filled in step by loadItems, so the same position matches.
            holder.iconView.setImageResource(this.icons.get(position));
            holder.labelView.setText((CharSequence) LayerListPopup.this.items.get(position));
            // Runs on every bind, so a recycled view does not keep the highlight from the row it
            // showed before.
            holder.setSelectedHighlight(position == LayerListPopup.this.selectedIndex);
            return convertView;
        }

        class ViewHolder {
            private View selectedIdentifyView;
            private ImageView iconView;
            private TextView labelView;

            public void setSelectedHighlight(boolean isSelected) {
                this.selectedIdentifyView.setBackgroundColor(isSelected ? -15693589 : Color.WHITE);
            }
        }
    }
}
