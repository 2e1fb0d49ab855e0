/*
 * Shows a grid of strings previously entered for one field and reports a tapped entry to the panel
 * controller. PanelManager.createHistoryPanel fills fieldKey, the list, multiSelect and
 * columnCount before display, and populate then inflates the layout and builds the grid from them,
 * so the setters must run first. The clear button opens a confirmation dialog that wipes the
 * stored history for fieldKey, reloads the adapter and runs the optional ClearCallback.
 */
package com.draderio.panel;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draderio.R;
import com.draderio.popup.InputHistoryManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.listener.ItemClickListener;

import java.util.ArrayList;

public class HistoryPanel extends BasePanelFragment {
    /**
     * History key passed to InputHistoryManager when clearing and reloading.
     */
    private String fieldKey;
    private ArrayList<String> historyItems;
    private HistoryAdapter historyAdapter;
    /**
     * When true, a click strips each comma-separated part of the entry down to the text before its
     * first hyphen.
     */
    private boolean multiSelect = false;
    private ClearCallback clearCallback;
    private int columnCount =3;
    public ItemClickListener itemClickListener  = new ItemClickListener() {
        @Override
        public void onItemClickTry(AdapterView<?> adapterView, View view, int index,
                                   long l) {
            vibrate();
            String text = historyAdapter.getItem(index);
            String value ="";
            if (multiSelect){
                // Only a comma after the first character counts as a list. For example,
                // "01-Forest,02-Lake" gives the value "01,02", while a single "01-Forest" takes
                // the else branch and gives "01".
                if (text.indexOf(",",0) >0){
                    StringBuffer results = new StringBuffer();
                    String[] temps = text.split(",");
                    int count = temps.length;
                    for (int i= 0;i< count ;i++) {
                        results.append(temps[i].split("-")[0]);
                        if (i != count-1){
                            results.append(",");
                        }
                    }
                    value = results.toString();
                }else{
                    value = text.split("-")[0];
                }
                // Sends the stripped codes together with the full entry as shown.
                HistoryPanel.this.controller.onValueSelected(value,text);
            }else{
                // Without multi-select, the whole entry is the value and the second argument is
                // empty.
                HistoryPanel.this.controller.onValueSelected(text,"");
            }

        }
    };
    private void setupGridView() {
        final View btnClear = rootView.findViewById(R.id.btn_clear_base_panel_fragment);
        btnClear.setVisibility(View.VISIBLE);
        GridView recordsView = rootView.findViewById(R.id.gv_history_records_fragment_history);
        // columnCount is read only here, so calling setColumnCount after populate does not change
        // the grid.
        recordsView.setNumColumns(columnCount);
        // The adapter keeps the list reference from setHistoryItems; a null list fails in
        // getCount.
        historyAdapter = new HistoryAdapter(getContext(), historyItems);
        recordsView.setAdapter(historyAdapter);
        recordsView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean close() {
        // Dismisses the fragment and always reports success.
        super.dismiss();
        return true;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    protected void clearSelection() {
        // Clearing history is confirmed first rather than done at once.
        showClearDialog(getActivity());
    }
    public void setClearCallback(ClearCallback clearTask) {
        this.clearCallback = clearTask;
    }
    public void setHistoryItems(ArrayList<String> historyItems) {
        this.historyItems = historyItems;
    }

    public interface ClearCallback{
        void onClear();
    }

    /**
     * 弹出确认框，确认后清除当前字段的所有历史记录
     */
    private void showClearDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(MapSettings.getInstanceNoContext().getUserId());
        builder.setMessage("确定清除当前字段的所有历史项？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears storage, then reads the history back so the adapter holds the list the
                // manager now returns instead of the old reference.
                InputHistoryManager.getInstance().clearHistory(fieldKey);
                historyAdapter.setItems( InputHistoryManager.getInstance().getHistory(fieldKey));
                historyAdapter.notifyDataSetChanged();
                // The callback is optional; clearing works without it.
                if (clearCallback!=null){
                    clearCallback.onClear();
                }
            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    public class HistoryAdapter extends BaseAdapter {
        private Context context;
        /**
         * The constructor always replaces this empty default with the list it is given.
         */
        private ArrayList<String> items = new ArrayList<>();

        public HistoryAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        public void setItems(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the entries have no stable keys.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when the grid supplies one and inflates a new one only
            // otherwise.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_list_history_recoders, parent, false);
            }
            // The row layout's root must be a TextView, or this cast fails.
            TextView textView = (TextView) view;
            String item = getItem(position);
            textView.setText(item);
            return view;
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public void populate(ViewGroup container) {
        inflateLayout(R.layout.popup_history_list_layout);
        setTitle("历史录入");
        setupGridView();
    }

    @Override
    public void setTitle(String title){
        super.setTitle(title);
        // hintView may be absent; when present, it shows the title in black.
        if (hintView!=null){
            hintView.setTextColor(Color.BLACK);
            hintView.setText(title);
        }
    }
}
