/*
 * Reacts to the popup menu shown for a field row: picking its first entry opens a confirmation
 * dialog naming the field, and FieldDeleteConfirmListener handles the answer using this listener's
 * adapter and row position.
 */
package cn.dradavo.mapzone.adapter;

import android.view.View;
import android.widget.AdapterView;

import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.view.DialogUtils;

class FieldDeleteItemListener extends ItemClickListener {
    final FieldListAdapter adapter;
    final int position;

    FieldDeleteItemListener(FieldListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onItemClickTry(AdapterView<?> adapterView, View view, int point, long id) {
        // Only entry 0, the delete entry that FieldListAdapter puts in the popup, does anything.
        if (point == 0) {
            String msg = "是否删除字段：" + adapter.items.get(position).fieldName;
            DialogUtils.getInstance().showMessageDialogWithSecondary(adapter.context,
                    MapSourceConfig.appName, msg,
                    false, new FieldDeleteConfirmListener(this));
        }
    }
}
