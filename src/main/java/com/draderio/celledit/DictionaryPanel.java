/*
 * Popup panel that lists dictionary nodes in a grid, shows the current value in a text field and
 * reports choices to an ItemSelectListener. The constructor inflates the layout, finds its views,
 * wires the back, finish and clear buttons to one shared click listener and fills the grid through
 * DictionaryAdapter. Tapping an item stores it as the selection, shows its name and reports it at
 * once. Finish reports the stored selection, and clear empties the field and reports a null node.
 * Call setListener before any click, because every path uses the listener without a null check.
 */
package com.draderio.celledit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.popup.BasePopup;
import com.draderio.popup.PopupSizer;
import com.draderio.popup.ResourceUtils;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class DictionaryPanel extends CategoryPanelBase {
   private ItemSelectListener listener;
   private BasePopup dialog;
   private GridView gridView;
   private ArrayList<DictNode> items = new ArrayList<>();
   private Context context;
   /**
    * Comma-joined titles that switch the panel into tree mode; a title matches when it is a
    * substring of this string.
    */
   private String treeTypeKeywords = "优势树种(组),角规径阶(cm),地类";
   private View panelView;
   private String title;
   /**
    * Field initializers run before the constructor body, so this listener already exists when the
    * constructor registers it on the three buttons.
    */
   public ViewClickListener clickListener = new ViewClickListener() {
      public void onClick_try(View clicked) throws Exception {
         int id = clicked.getId();
         if (id == ResourceUtils.getViewId(DictionaryPanel.this.context, "panel_common_title_back")) {
            DictionaryPanel.this.dismiss();
         } else if (id == ResourceUtils.getViewId(DictionaryPanel.this.context, "finish_edit")) {
            // Reports the last item tapped, or null if none was tapped; confirmed is false and the
            // text is empty.
            DictionaryPanel.this.listener.onItemSelected(DictionaryPanel.this, false, DictionaryPanel.this.selected, "");
         } else if (id == ResourceUtils.getViewId(DictionaryPanel.this.context, "panel_common_clear")) {
            // The shown value is emptied before the listener hears that there is no node, and then
            // the popup closes.
            DictionaryPanel.this.valueView.setText("");
            DictionaryPanel.this.listener.onItemSelected(DictionaryPanel.this, false, (DictNode) null, "");
            DictionaryPanel.this.dismiss();
         }

      }
   };
   private DictNode selected;
   private TextView valueView;

   /**
    * A title that is only a fragment of one keyword also counts as tree mode.
    */
   private boolean isTreeMode() {
      return this.treeTypeKeywords.contains(this.title);
   }

   public void show() {
      if (this.isTreeMode()) {
         PopupSizer.setScreenRelativeSize(this.dialog, 0, 0);
      } else {
         PopupSizer.setDefaultSize(this.dialog, 0, 0);
      }

   }

   public void dismiss() {
      this.dialog.dismiss();
   }

   private void setupGrid() {
      int columns = 4;
      // Tree mode uses six columns; every other title uses four.
      if (this.isTreeMode()) {
         columns = 6;
      }

      this.gridView.setNumColumns(columns);
      this.gridView.setAdapter(new DictionaryPanel.DictionaryAdapter(this.items));
   }

   public void setListener(ItemSelectListener listener) {
      this.listener = listener;
   }

   /**
    * If nodes is null, the empty list from the field initializer stays and the grid shows nothing.
    * Otherwise the given list is cast and used directly, not copied.
    */
   public DictionaryPanel(Context context, List<DictNode> nodes, TextView sourceView, String value, String title) {
      this.context = context;
      this.title = title;
      if (nodes != null) {
         this.items = (ArrayList<DictNode>) nodes;
      }

      this.dialog = new BasePopup(context, false);
      this.dialog.setContentViewLayout(ResourceUtils.getLayoutId(context, "dictionary_layout_panel"));
      this.panelView = this.dialog.getContentView();
      this.gridView = (GridView) this.panelView.findViewById(ResourceUtils.getViewId(context, "species_composition_panel"));
      this.valueView = (TextView) this.panelView.findViewById(ResourceUtils.getViewId(context, "new_value"));
      // selected stays null until an item is tapped.
      this.valueView.setText(value);
      TextView titleView = (TextView) this.panelView.findViewById(ResourceUtils.getViewId(context, "panel_common_title_name"));
      titleView.setText(title);
      ((Button) this.dialog.getContentView().findViewById(ResourceUtils.getViewId(context, "finish_edit"))).setOnClickListener(this.clickListener);
      ((Button) this.dialog.getContentView().findViewById(ResourceUtils.getViewId(context, "panel_common_title_back"))).setOnClickListener(this.clickListener);
      ((Button) this.dialog.getContentView().findViewById(ResourceUtils.getViewId(context, "panel_common_clear"))).setOnClickListener(this.clickListener);
      // setupGrid runs last because it needs gridView and the items chosen above.
      this.setupGrid();
   }

   public interface ItemSelectListener {
      void onItemSelected(DictionaryPanel panel, boolean confirmed, DictNode node, String text);
   }

   public class DictionaryAdapter extends BaseAdapter {
      private LayoutInflater inflater;
      private List<DictNode> items;
      public ViewClickListener itemClickListener = new ViewClickListener() {
         public void onClick_try(View clicked) throws Exception {
            // getView stores the node of the row this view currently shows in its tag, so a
            // recycled view reports the right node.
            DictNode node = (DictNode) clicked.getTag();
            DictionaryPanel.this.selected = node;
            DictionaryPanel.this.valueView.setText(node.name);
            DictionaryPanel.this.listener.onItemSelected(DictionaryPanel.this, false, node, "");
         }
      };

      public long getItemId(int position) {
         return (long) position;
      }

      public int getCount() {
         return this.items.size();
      }

      public DictionaryAdapter(List<DictNode> items) {
         this.items = items;
         this.inflater = LayoutInflater.from(DictionaryPanel.this.context);
      }

      public Object getItem(int position) {
         return this.items.get(position);
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         try {
            TextView itemView;
            if (convertView == null) {
               // The item click listener is attached only on inflation, because a recycled view
               // keeps the listener it already has.
               convertView = this.inflater.inflate(R.layout.item_dictionary_panel, (ViewGroup) null);
               itemView = (TextView) convertView.findViewById(R.id.tv_dictionary_item_panel);
               itemView.setOnClickListener(this.itemClickListener);
            } else {
               itemView = (TextView) convertView.findViewById(R.id.tv_dictionary_item_panel);
            }

            // Reads the panel's list rather than this adapter's; setupGrid passes the panel's list
            // in, so both are the same object.
            DictNode node = DictionaryPanel.this.items.get(position);
            itemView.setTag(node);
            itemView.setText(node.toString());
         } catch (Exception e) {
            e.printStackTrace();
         }

         return convertView;
      }
   }
}
