/*
 * Shows a dropdown list of every feature layer in the given list, without filtering, each row with
 * a geometry icon and the layer label. The constructor fills index-aligned icon and label lists,
 * sizes the window from the item count up to five rows, and then builds the list view and its
 * adapter. showAtTopRight opens the popup above the anchor at full window alpha, and the dismiss
 * listener also sets full alpha. Clicks go to the listener given to the constructor, which can map
 * a position to a label with setContentGravity.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.PopupTextAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper2.UiHelper;
import app.render.overlay.SymbolStyles;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

public class LocalImagePopup extends BasePopup {
    private String selectedName;
    private int popupWidthDp;
    private int itemHeightDp;
    private int maxVisibleItems;

    /**
     * Same sizing scheme as LayerListPopup, but 220 dp wide.
     */
    public LocalImagePopup(Context context, View anchorView, List<FeatureLayer> layers, AdapterView.OnItemClickListener itemClickListener) {
        super(context, anchorView, itemClickListener);
        this.popupWidthDp = 220;
        this.itemHeightDp = 45;
        this.maxVisibleItems = 5;
        this.loadItems(layers);
        this.width = (int) ((float) this.popupWidthDp * this.density);
        this.maxHeight = (int) ((float) (this.maxVisibleItems * this.itemHeightDp) * this.density);
        // Example at density 3: 2 layers give 2*45*3 = 270 px, well under the cap of 5*45*3 = 675
        // px.
        this.height = (int) Math.min((float) (this.items.size() * this.itemHeightDp) * this.density, (float) this.maxHeight);
        this.setWidth(this.width);
        this.setHeight(this.height);
        this.setContentView(this.createDefaultContent());
    }

    /**
     * Each element of lay is dereferenced directly, so the list must not contain nulls; each layer
     * adds exactly one icon and one label.
     */
    private void loadItems(List<FeatureLayer> lay) {
        if (lay != null) {
            this.itemIds = new ArrayList<Integer>();
            this.items = new ArrayList<String>();
            for (FeatureLayer layer : lay) {
                this.itemIds.add(UiHelper.getGeometryIcon(layer.getGeometryType()));
                if (layer.hitTestRough(MapzoneApplication.getInstance().getMapControl().getMapTransform()) && this.selectedName != null) {
                    this.selectedName.equals(layer.getLabel());
                }

                this.items.add(layer.getLabel());
            }
        }
    }

    @Override
    protected View createDefaultContent() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        View contentView = inflater.inflate(R.layout.popup_lvadapter_layout, (ViewGroup) null);
        this.listView = (ListView) contentView.findViewById(R.id.lv_listadapter_popup);
        ImageListAdapter adapter = new ImageListAdapter(this.context, this.itemIds, this.items);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this.getItemClickListener());
        // Resets the activity window to full alpha when the popup closes.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                UiHelper.setWindowAlpha(1.0F, (Activity) LocalImagePopup.this.context);
            }
        });
        return contentView;
    }

    @Override
    public void showAtTopRight() {
        // Unlike LayerListPopup, the background is left at full alpha while this popup is shown.
        UiHelper.setWindowAlpha(1.0F, (Activity) this.context);
        // 48 dp converted to pixels, for example 96 px at density 2.
        int gap = (int) (this.context.getResources().getDisplayMetrics().density * 48.0F);
        // x offset 0 lines up the left edges; with a 270 px popup and a 96 px gap the popup's top
        // sits 366 px above the anchor's bottom, so its bottom edge is 48 dp above the anchor's
        // bottom edge.
        this.showAsDropDown(this.anchorView, 0, -(gap + this.height));
    }

    /**
     * Returns the label at a row; out-of-range positions throw IndexOutOfBoundsException.
     */
    public String setContentGravity(int position) {
        return this.items.get(position);
    }

    private class ImageListAdapter extends PopupTextAdapter {
        private final LayoutInflater inflater;

        public ImageListAdapter(Context context, ArrayList<Integer> icons, ArrayList<String> items) {
            super(context, icons, items);
            this.inflater = LayoutInflater.from(context);
            SymbolStyles.toPixels(5, 2.0F);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are reused through a ViewHolder stored in the view tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_show_layer_adapter, parent, false);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.pop_item_selectedidentify);
                holder.iconView = (ImageView) convertView.findViewById(R.id.pop_iv);
                holder.labelView = (TextView) convertView.findViewById(R.id.pop_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Integer iconResId = this.icons.get(position);
            // The image is only set for a positive resource id; a null or non-positive id skips
            // both setting the image and clearing its filter.
            if (iconResId != null && iconResId > 0) {
                holder.iconView.setImageResource(iconResId);
                // Clears any colour filter on the drawable so the icon shows in its own colours.
                holder.iconView.getDrawable().clearColorFilter();
            }

            holder.labelView.setText((CharSequence) LocalImagePopup.this.items.get(position));
            return convertView;
        }

        class ViewHolder {
            private CheckBox checkBox;
            private ImageView iconView;
            private TextView labelView;
        }
    }
}
