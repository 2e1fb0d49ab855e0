/*
 * Opens an edit panel when a cell view is tapped. clickListener first asks any open Panel to
 * close, and then toggleEdit checks the cell's flags, asks the subclass for the edit state, loads
 * a dictionary for dictionary-type fields and shows the panel through PanelManager with the model
 * given to setModel. Subclasses supply the dictionary, the current value, the state check and the
 * before-edit and cancel hooks.
 */
package com.draderio.mapzone.mzlistview_new.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelController;
import com.draderio.panel.PanelManager;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.calvira.dradavo.listener.ViewClickListener;

public abstract class CellEditor {
    private PanelController model;
    public ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            Panel panel = PanelManager.getPanel();
            if (panel != null) {
                // If an open panel refuses to close, the tap is ignored and no new edit starts.
                if (!panel.close()) {
                    return;
                }
            }
            toggleEdit(v, false);
        }
    };

    public void setModel(PanelController model) {
        this.model = model;
    }

    /**
     * 点击单元格后打开编辑面板
     */
    private void toggleEdit(View view, boolean ignoreWarning) {
        // The view's tag must be a ValueCell, as set on the cell views when rows are built and
        // bound.
        if (!(view instanceof TextView)) {
            return;
        }
        TextView valueView = (TextView) view;
        ValueCell valueCell = (ValueCell) valueView.getTag();
        FieldDefinition layerField = valueCell.getValue();
        // When ignoreWarning is true, the flag check is skipped; this path is used after the user
        // confirms the warning dialog.
        boolean canEdit = ignoreWarning || canEdit(valueView, valueCell);
        if (!canEdit) {
            return;
        }
        int state = checkState(valueView, valueCell);
        // A state of 1 ignores the tap, 2 cancels the edit through onCancelEdit, and any other
        // value goes on to open the panel.
        if (state == 1) {
            return;
        }
        if (state == 2) {
            onCancelEdit(valueView, valueCell);
            return;
        }
        onBeforeEdit(valueView, valueCell);
        String currentValue = getCellValue(valueCell);
        DictTree dict = null;
        // Only the three dictionary or category formats load a DictTree; every other field passes
        // a null dictionary to the panel.
        if (layerField.getUniFormat() == ValueFormat.UniValueFormatLevelDictionary
                || layerField.getUniFormat() == ValueFormat.UniValueFormatNoLevelDictionary
                || layerField.getUniFormat() == ValueFormat.UniValueFormatTreeCategorg) {
            dict = getDictionary(valueCell);
        }
        PanelManager.showPanel(valueView, layerField, currentValue, model, dict);
    }

    private boolean canEdit(View view, ValueCell valueCell) {
        // Flags 0 and 2 allow editing and flag 1 shows a toast and refuses. Flag 3 shows a
        // confirmation dialog and returns false for now. Any other value refuses without any
        // message.
        switch (valueCell.getFlags()) {
            case 0:
                return true;
            case 1:
                Toast.makeText(view.getContext(), R.string.not_edit_warning_toast, Toast.LENGTH_LONG).show();
                return false;
            case 2:
                return true;
            case 3:
                showWarning(view);
                return false;
        }
        return false;
    }

    private void showWarning(final View view) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(R.string.not_edit_warning_dialog).setTitle("提示")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface diag, int which) {
                            diag.dismiss();
                            // After confirmation, the edit is restarted with ignoreWarning set so
                            // that the same flag check does not show the dialog again.
                            toggleEdit(view, true);
                        }
                    });
            // A null listener on the negative button only dismisses the dialog, so no edit starts.
            b.setNegativeButton("取消", null);
            AlertDialog dialog = b.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract DictTree getDictionary(CellSpan cell);

    public abstract void onBeforeEdit(TextView view, ValueCell cell);

    public abstract int checkState(TextView view, ValueCell cell);

    public abstract String getCellValue(CellSpan cell);

    public abstract void onCancelEdit(TextView view, ValueCell cell);
}
