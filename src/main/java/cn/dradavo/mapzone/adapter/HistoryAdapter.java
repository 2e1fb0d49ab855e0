/*
 * Shows saved RangeCode history entries as single text rows, each rendered through its toString.
 * The extra action passes the entry to the QueryFragment to open it. Tapping a row opens a popup
 * with one delete entry, which asks for confirmation and then tells the fragment to remove that
 * position; the adapter does not edit its own list.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.query.QueryFragment;
import cn.dradavo.mapzone.query.range.RangeCode;
import cn.dradavo.mapzone.view.BasePopup;

import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.DialogUtils.ClickHandler;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends SelectableListAdapter<RangeCode> {

    /**
     * Receives both open and remove requests; it must not be null, because both paths call it
     * without a check.
     */
    private QueryFragment callback;

    public HistoryAdapter(Context context, List<RangeCode> mList, QueryFragment callback) {
        super(context, mList);
        // Turns on the extra action that onItemAction handles.
        this.setShowExtraButton(true);
        this.callback = callback;
    }

    @Override
    protected void onItemAction(View v, int position) {
        callback.openHistoryItem(items.get(position));
    }

    @Override
    public void setItems(List<RangeCode> items) {
        // Replaces the list reference without notifying, so the caller must refresh the view
        // afterwards.
        this.items = items;
    }

    @Override
    protected View newItemView(int position, View contentView, ViewGroup parent) {
        TextView itemView = null;
        if (contentView == null) {
            // The inflated layout's root must be a TextView, because the cast here and the reuse
            // branch both depend on it.
            itemView = (TextView) inflater.inflate(R.layout.item_history_listview, parent, false);
        } else {
            itemView = (TextView) contentView;
        }
        itemView.setText(getItem(position).toString());
        return itemView;
    }

    @Override
    protected void onItemClick(View v, final int position) {
        ArrayList<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.ic_mlist_popup_delete);

        ArrayList<String> titles = new ArrayList<>();
        titles.add("删除");

        new BasePopup(context, v, icons, titles, true, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int index, long id) {
                // Index 0 is the only entry, delete.
                if (index == 0) {
                    deleteHistory(context, position);
                }
            }
        });
    }

    private void deleteHistory(Context context, int position) {
        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, "确定删除本条历史数据?", false, new ClickHandler() {

            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                }
                // position is the row that was tapped when the popup opened, captured as a final
                // argument.
                callback.removeHistory(position);
            }

        });
    }

}
