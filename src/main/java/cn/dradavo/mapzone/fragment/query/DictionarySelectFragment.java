/*
 * Presents the coded dictionary entries of one field as a searchable list of tickable rows, and
 * keeps the ticked codes in MapSettings as a comma-separated string keyed by table name,
 * DICTIONARY_SELECTED_KEY and field name. The constructor copies the entries; createView then
 * loads the stored ids, sorts the entries by the dictionary tree's sortIndex, prepends a
 * placeholder and binds the views. Row taps toggle codes in storage, and the adapter re-reads
 * storage to draw each row's icon. The confirm button copies the stored codes into the shared
 * QueryFilterFieldAdapter.conditions map, saves the combined condition string and switches
 * QueryFragment to mode 1. The clear button drops this field's codes and its index from the stored
 * id list.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.QueryFilterFieldAdapter;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

@SuppressLint("ValidFragment")
public class DictionarySelectFragment extends BaseFragment {
   private View rootView;
   /**
    * Entries shown by the adapter, each as "code-title": sorted, prefixed with the placeholder and
    * narrowed in place by searches.
    */
   private ArrayList<String> allItems = new ArrayList();
   private Activity activity;
   private FieldDefinition field;
   /**
    * The id this field contributes to selectedIds; clear and an empty confirm remove it.
    */
   private int index;
   /**
    * Set to the field's table name by loadSelectedIds, not by the constructor, so it stays null
    * until createView has run; every storage key built here starts with it.
    */
   private String projectId;
   private DictTree tree;
   /**
    * Nodes of the field's dictionary tree, scanned by the sort comparator to find each code's
    * sortIndex.
    */
   private ArrayList<DictNode> items;
   private DictionarySelectFragment.ItemAdapter adapter;
   private EditText editText;
   private boolean isSelect;
   /**
    * Unfiltered copy of the constructor's entries, kept in constructor order; each text change
    * rebuilds allItems from it.
    */
   private ArrayList<String> copyItems = new ArrayList();
   /**
    * Integer ids parsed from the value under projectId + CLICK_POINT_KEY and written back by
    * saveSelectedIds.
    */
   public ArrayList<Integer> selectedIds = new ArrayList();
   /**
    * One listener serves the clear, confirm and search views, told apart by view id.
    */
   ViewClickListener clickListener = new ViewClickListener() {
      @Override
      public void onClick_try(View v) throws Exception {
         int viewId = v.getId();
         if (viewId == R.id.query_dictionary_select_fragment_clear) {
            // Writing an empty string drops every ticked code for this field, so after the refresh
            // below getView draws every row unticked.
            MapSettings.getInstanceNoContext().saveString(DictionarySelectFragment.this.projectId + QueryFilterFragment.DICTIONARY_SELECTED_KEY + DictionarySelectFragment.this.field.fieldName, "");
            QueryFilterFieldAdapter.conditions.remove("" + DictionarySelectFragment.this.field.fieldName);
            // Wrapping index in an Integer selects ArrayList.remove(Object), which drops the
            // matching value; remove(int) would drop whatever sits at that position.
            DictionarySelectFragment.this.selectedIds.remove(new Integer(DictionarySelectFragment.this.index));
            DictionarySelectFragment.this.saveSelectedIds(DictionarySelectFragment.this.selectedIds);
            DictionarySelectFragment.this.adapter.notifyDataSetChanged();
         } else if (viewId == R.id.query_dictionary_select_fragment_sure) {
            DictionarySelectFragment.this.isSelect = true;
            // Confirm reads back the codes that row taps stored, not any in-memory list.
            String selectItem = MapSettings.getInstanceNoContext().getStringOrDefault(DictionarySelectFragment.this.projectId + QueryFilterFragment.DICTIONARY_SELECTED_KEY + DictionarySelectFragment.this.field.fieldName, "");
            if (!TextUtils.isEmpty(selectItem)) {
               QueryFilterFieldAdapter.conditions.put(DictionarySelectFragment.this.field.fieldName, selectItem);

               // joins every non-empty condition as "key:value" pairs separated by ';'
               String data = "";
               for (String selectItemData : QueryFilterFieldAdapter.conditions.keySet()) {
                  String conditionValue = QueryFilterFieldAdapter.conditions.get(selectItemData);
                  if (!TextUtils.isEmpty(selectItemData) && !TextUtils.isEmpty(conditionValue)) {
                     // For example, TYPE mapped to "01,02" and AREA to "5" give
                     // "TYPE:01,02;AREA:5", in the map's key order; entries with an empty key or
                     // value are skipped.
                     data = TextUtils.isEmpty(data) ? selectItemData + ":" + conditionValue : data + ";" + selectItemData + ":" + conditionValue;
                  }
               }

               MapSettings.getInstanceNoContext().saveString(DictionarySelectFragment.this.projectId + QueryFilterFragment.DATE_KEY, data);
            } else {
               // With no ticked codes, the field's condition and its id are dropped, so the field
               // no longer counts as filtered.
               QueryFilterFieldAdapter.conditions.remove(DictionarySelectFragment.this.field.fieldName);
               DictionarySelectFragment.this.selectedIds.remove(new Integer(DictionarySelectFragment.this.index));
               DictionarySelectFragment.this.saveSelectedIds(DictionarySelectFragment.this.selectedIds);
            }

            // The static mode and pending flag are set before the listener fires, so the listener
            // already sees the updated values.
            QueryFragment.mode = 1;
            QueryFragment.tableChangePending = true;
            QueryFragment.modeChangeListener.onStatusUpdate(1, DictionarySelectFragment.this.projectId);
         } else if (viewId == R.id.query_dic_select_iv) {
            DictionarySelectFragment.this.loadSelectedIds();
            String searchText = DictionarySelectFragment.this.editText.getText().toString().trim();
            if (!TextUtils.isEmpty(searchText)) {
               // Unlike the text watcher, this filters the list as it stands, without restoring it
               // from copyItems, so each press can only narrow it; walking backwards keeps
               // unvisited indexes valid while elements are removed.
               for (int i = DictionarySelectFragment.this.allItems.size() - 1; i >= 0; --i) {
                  String queryTtem = DictionarySelectFragment.this.allItems.get(i);
                  if (!queryTtem.contains(searchText)) {
                     DictionarySelectFragment.this.allItems.remove(queryTtem);
                  }
               }

               DictionarySelectFragment.this.adapter.notifyDataSetChanged();
            } else {
               DictionarySelectFragment.this.adapter.notifyDataSetChanged();
            }
         }

      }
   };

   /**
    * loadSelectedIds runs first because it sets projectId, which the adapter and every handler use
    * to build storage keys.
    */
   @Override
   @SuppressLint("NewApi")
   @TargetApi(19)
   public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(R.layout.liebiao_query__dictionary_select_fg, container, false);
      MzLog.logDebug("QueryDictionarySelectFragment，执行QueryDictionarySelectFragment");
      this.loadSelectedIds();
      if (this.allItems.size() > 0) {
         // Each comparison finds both codes by a linear scan of the tree nodes, and a code with no
         // node gets sortIndex 0.0. For example, if "02-B" has no node and "01-A" has sortIndex
         // 2.0, B sorts before A.
         Collections.sort(this.allItems, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
               double nSort1 = 0.0D;
               String code = s1.split("-")[0];
               Iterator iterator = DictionarySelectFragment.this.items.iterator();

               while(iterator.hasNext()) {
                  DictNode item = (DictNode)iterator.next();
                  if (item.code.equals(code)) {
                     nSort1 = item.sortIndex;
                     break;
                  }
               }

               double nSort2 = 0.0D;
               code = s2.split("-")[0];
               Iterator otherIterator = DictionarySelectFragment.this.items.iterator();

               while(otherIterator.hasNext()) {
                  DictNode item = (DictNode)otherIterator.next();
                  if (item.code.equals(code)) {
                     nSort2 = item.sortIndex;
                     break;
                  }
               }

               // Comparing the doubles directly rather than subtracting them keeps a difference
               // such as 0.5 from truncating to 0.
               return nSort1 > nSort2 ? 1 : (nSort1 < nSort2 ? -1 : 0);
            }
         });
      }

      // The placeholder is inserted after sorting so that it always sits at position 0. It is
      // never added to copyItems, so each text change re-inserts it after resetting allItems
      // from copyItems.
      if (!this.allItems.contains("0000-未填写")) {
         this.allItems.add(0, "0000-未填写");
      }
      this.bindViews();
      return this.rootView;
   }

   /**
    * Both constructors fill allItems and copyItems with the same entries and fetch the field's
    * dictionary tree; no view work happens until createView.
    */
   public DictionarySelectFragment(Activity activity, FieldDefinition field, int index, int id, ArrayList<String> dictionaryitems) {
      this.activity = activity;
      this.field = field;
      this.index = index;
      this.allItems.addAll(dictionaryitems);
      this.copyItems.addAll(dictionaryitems);
      this.tree = DataManager.getInstance().getDictTree(field);
      this.items = this.tree.getNodes();
   }

   public DictionarySelectFragment(Activity activity, FieldDefinition field, int index, ArrayList<String> dictionaryitems) {
      this.activity = activity;
      this.field = field;
      this.index = index;
      this.allItems.addAll(dictionaryitems);
      this.copyItems.addAll(dictionaryitems);
      this.tree = DataManager.getInstance().getDictTree(field);
      this.items = this.tree.getNodes();
   }

   /**
    * Splits the stored value on commas, skips empty pieces and adds each id once; for "3,,7,3" the
    * list gains 3 and 7. A piece that is not an integer makes Integer.parseInt throw
    * NumberFormatException.
    */
   private void loadSelectedIds() {
      this.projectId = this.field.tableName;
      String clickPointKey = this.projectId + QueryFilterFragment.CLICK_POINT_KEY;
      String pointStrings = MapSettings.getInstanceNoContext().getStoredString(clickPointKey);
      if (!TextUtils.isEmpty(pointStrings)) {
         String[] pointStringArr = pointStrings.split(",");
         int length = pointStringArr.length;

         for(int i = 0; i < length; ++i) {
            String pointString = pointStringArr[i];
            if (!TextUtils.isEmpty(pointString) && !this.selectedIds.contains(Integer.parseInt(pointString))) {
               this.selectedIds.add(Integer.parseInt(pointString));
            }
         }
      }

   }

   /**
    * Looks views up in rootView, so it can only run after createView has inflated the layout; it
    * also creates the adapter that the click handlers later refresh.
    */
   @SuppressLint({"NewApi"})
   @TargetApi(19)
   private void bindViews() {
      this.editText = (EditText)this.rootView.findViewById(R.id.query_dic_select_et);
      LinearLayout okBtn = (LinearLayout)this.rootView.findViewById(R.id.query_dic_select_iv);
      ListView listView = (ListView)this.rootView.findViewById(R.id.query_dictionary_select_lv);
      View clear = this.rootView.findViewById(R.id.query_dictionary_select_fragment_clear);
      View back = this.rootView.findViewById(R.id.query_dictionary_select_fragment_sure);
      okBtn.setOnClickListener(this.clickListener);
      back.setOnClickListener(this.clickListener);
      clear.setOnClickListener(this.clickListener);
      this.adapter = new DictionarySelectFragment.ItemAdapter();
      listView.setAdapter(this.adapter);
      listView.setOnItemClickListener(new ItemClickListener() {
         @Override
         public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
            DictionarySelectFragment.this.hideKeyboard();
            // The position indexes allItems, so the tapped entry matches the row the adapter drew;
            // its code is the text before the first "-".
            String code = DictionarySelectFragment.this.allItems.get(position).split("-")[0];
            String newCode = "";
            String selectItem = MapSettings.getInstanceNoContext().getStringOrDefault(DictionarySelectFragment.this.projectId + QueryFilterFragment.DICTIONARY_SELECTED_KEY + DictionarySelectFragment.this.field.fieldName, "");
            String[] codeTemp;
            // The stored selection is a comma-separated list of codes under projectId +
            // DICTIONARY_SELECTED_KEY + field name. Membership here compares each element exactly,
            // as the removal loop below does.
            if (Arrays.asList(selectItem.split(",")).contains(code)) {
               // toggles the code off by rebuilding the list without it
               codeTemp = selectItem.split(",");
               int length = codeTemp.length;

               // For stored "01,03,05" and code "03", the loop rebuilds "01,05"; if the code was
               // the only entry, the result is an empty string.
               for(int i = 0; i < length; ++i) {
                  String item = codeTemp[i];
                  if (!code.equals(item)) {
                     if (TextUtils.isEmpty(newCode)) {
                        newCode = item;
                     } else {
                        newCode = newCode + "," + item;
                     }
                  }
               }

               MapSettings.getInstanceNoContext().saveString(DictionarySelectFragment.this.projectId + QueryFilterFragment.DICTIONARY_SELECTED_KEY + DictionarySelectFragment.this.field.fieldName, newCode);
            } else if (TextUtils.isEmpty(selectItem)) {
               // An empty store receives the code alone, which avoids a leading comma; otherwise
               // the code is appended, so "01" becomes "01,02".
               MapSettings.getInstanceNoContext().saveString(DictionarySelectFragment.this.projectId + QueryFilterFragment.DICTIONARY_SELECTED_KEY + DictionarySelectFragment.this.field.fieldName, code);
            } else {
               MapSettings.getInstanceNoContext().saveString(DictionarySelectFragment.this.projectId + QueryFilterFragment.DICTIONARY_SELECTED_KEY + DictionarySelectFragment.this.field.fieldName, selectItem + "," + code);
            }

            // The refresh makes getView re-read the stored string, which flips the tapped row's
            // icon.
            DictionarySelectFragment.this.adapter.notifyDataSetChanged();
         }
      });
      this.editText.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Rebuilding from copyItems on every edit lets deleted characters widen the list
            // again. The rebuilt list is in constructor order rather than the sorted order from
            // createView. The placeholder is inserted before filtering, so a search text it
            // doesn't contain removes it as well.
            DictionarySelectFragment.this.loadSelectedIds();
            String searchText = DictionarySelectFragment.this.editText.getText().toString().trim();
            DictionarySelectFragment.this.allItems.clear();
            DictionarySelectFragment.this.allItems.addAll(DictionarySelectFragment.this.copyItems);
            if (!DictionarySelectFragment.this.allItems.contains("0000-未填写")) {
               DictionarySelectFragment.this.allItems.add(0, "0000-未填写");
            }
            if (!TextUtils.isEmpty(searchText)) {
               // Matching is a case-sensitive substring test on the whole "code-title" string, so
               // a search can hit either the code or the title.
               for(int i = DictionarySelectFragment.this.allItems.size() - 1; i >= 0; --i) {
                  String queryTtem = DictionarySelectFragment.this.allItems.get(i);
                  if (!queryTtem.contains(searchText)) {
                     DictionarySelectFragment.this.allItems.remove(queryTtem);
                  }
               }

               DictionarySelectFragment.this.adapter.notifyDataSetChanged();
            } else {
               DictionarySelectFragment.this.adapter.notifyDataSetChanged();
            }

         }
      });
   }

   @Override
   public void onPauseTry() throws Exception {
      super.onPauseTry();
   }

   protected void hideKeyboard() {
      // "input_method" is the system service name for InputMethodManager; peekDecorView returns
      // null while the window has no decor view, and then nothing is hidden.
      InputMethodManager imm = (InputMethodManager)this.activity.getSystemService("input_method");
      View view = this.activity.getWindow().peekDecorView();
      if (view != null) {
         imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }

   }

   @Override
   public void onCreateTry(Bundle savedInstanceState) {
      super.onCreateTry(savedInstanceState);
   }

   @Override
   public void onDestroyTry() throws Exception {
      super.onDestroyTry();
   }

   /**
    * Joins the ids with commas under projectId + CLICK_POINT_KEY, so [3, 7] becomes "3,7"; an
    * empty list stores an empty string rather than removing the key.
    */
   private void saveSelectedIds(ArrayList<Integer> selectedIds) {
      String clickPointKey = this.projectId + QueryFilterFragment.CLICK_POINT_KEY;
      int len = selectedIds.size();
      if (len > 0) {
         String strings = "";

         for(int i = 0; i < len; ++i) {
            Integer aInteger = selectedIds.get(i);
            if (TextUtils.isEmpty(strings)) {
               strings = "" + aInteger;
            } else {
               strings = strings + "," + aInteger;
            }
         }

         MapSettings.getInstanceNoContext().saveString(clickPointKey, strings);
      } else {
         MapSettings.getInstanceNoContext().saveString(clickPointKey, "");
      }

   }

   /**
    * Called for each row that has a code, because a recycled row otherwise keeps the icon of the
    * entry it showed before.
    */
   private void setSelectedIcon(ImageView iconView, boolean selected) {
      iconView.setImageResource(selected ? R.drawable.btn_shortcut_item_selected : R.drawable.btn_shortcut_item_normal);
   }

   /**
    * Reads allItems directly, so any change to that list must be followed by notifyDataSetChanged;
    * getItem returns null and getItemId returns 0, so callers index allItems by position instead.
    */
   class ItemAdapter extends BaseAdapter {
      @Override
      public int getCount() {
         return DictionarySelectFragment.this.allItems.size();
      }

      @Override
      public Object getItem(int position) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         return 0L;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         DictionarySelectFragment.ViewHolder viewHolder;
         View view;
         // Rows are inflated once, with their child views cached in a ViewHolder tag, and are then
         // reused through convertView.
         if (convertView == null) {
            viewHolder = new DictionarySelectFragment.ViewHolder();
            view = View.inflate(DictionarySelectFragment.this.activity, R.layout.query_dictionary_select_lv_item, (ViewGroup)null);
            viewHolder.titleView = (TextView)view.findViewById(R.id.query_dic_select_lv_item_tv1);
            viewHolder.subtitleView = (TextView)view.findViewById(R.id.query_dic_select_lv_item_tv2);
            viewHolder.iconView = (ImageView)view.findViewById(R.id.query_dic_select_lv_item_iv);
            view.setTag(viewHolder);
         } else {
            view = convertView;
            viewHolder = (DictionarySelectFragment.ViewHolder)convertView.getTag();
         }

         String value = DictionarySelectFragment.this.allItems.get(position);
         String code = null;
         // For "0101-Forest-land" the title shows "0101" and the subtitle "Forest-land", since
         // only the first "-" separates the code from the text.
         if (value.contains("-")) {
            String title = value.substring(value.indexOf("-") + 1);
            code = value.split("-")[0];
            viewHolder.titleView.setText(code);
            viewHolder.subtitleView.setText(title);
         }

         // The stored code string is re-read for every row, so the icons reflect the latest tap,
         // clear or confirm.
         String result = MapSettings.getInstanceNoContext().getStringOrDefault(DictionarySelectFragment.this.projectId + QueryFilterFragment.DICTIONARY_SELECTED_KEY + DictionarySelectFragment.this.field.fieldName, "");
         if (TextUtils.isEmpty(result)) {
            DictionarySelectFragment.this.setSelectedIcon(viewHolder.iconView, false);
         } else if (code != null) {
            if (Arrays.asList(result.split(",")).contains(code)) {
               DictionarySelectFragment.this.setSelectedIcon(viewHolder.iconView, true);
            } else {
               DictionarySelectFragment.this.setSelectedIcon(viewHolder.iconView, false);
            }
         }

         return view;
      }
   }

   /**
    * Holds a row's two text views and its icon, so getView skips findViewById on recycled rows.
    */
   class ViewHolder {
      TextView titleView;
      TextView subtitleView;
      ImageView iconView;
   }
}
