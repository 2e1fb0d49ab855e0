/*
 * Shows a multi-choice list of the given fields, labelled by each one's toString, and keeps the
 * ticked names in selectedNames. show() replaces the positive button's handler so that tapping
 * delete opens a second confirmation dialog instead of closing this one. Only confirming that
 * dialog passes the selection to the listener and dismisses this dialog. Call setListener before
 * the user confirms, or the selection is dropped.
 */
package cn.dradavo.mapzone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.common.EnvironmentVariable;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteFieldDialog {
    public interface SelectionListener {
        void onConfirm(List<String> fields);
    }

    public DeleteFieldDialog(Activity activity, List<EnvironmentVariable> fields) {
        fieldNames = fieldNamesOf(fields);
        // There is one flag per name, so the list and setMultiChoiceItems stay index-aligned and
        // nothing starts ticked.
        boolean[] checkedArray = createCheckedArray(fieldNames.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("选择删除的字段");
        builder.setMultiChoiceItems(fieldNames, checkedArray, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // The index which points into fieldNames; if two fields share a label, remove
                    // drops only the first matching entry.
                    selectedNames.add(fieldNames[which]);
                } else {
                    selectedNames.remove(fieldNames[which]);
                }
            }
        });
        // A null handler here lets show() install its own later, so a tap does not dismiss the
        // dialog automatically.
        builder.setPositiveButton("删除", null);
        builder.setNegativeButton("取消", null);
        dialog = builder.create();
    }

    public void show() {
        Dialog d = dialog;
        if (d != null) {
            d.show();
            // getButton returns the button only once show() has created the dialog's views.
            Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(final View button) {
                        DialogUtils.showConfirmDialog(button.getContext(),
                                "删除提示", "是否删除当前选择的字段？",
                                new DialogUtils.ClickHandler() {
                            // Only the dialog_sure view triggers deletion; every click, sure or
                            // not, closes the confirmation dialog.
                            public void onClickListener_try(View v, Dialog dlg) throws Exception {
                                int id = v.getId();
                                if (id == R.id.dialog_sure) {
                                    deleteSelected(button.getContext());
                                }
                                dlg.dismiss();
                            }
                        });
                    }
                });
            }
        }
    }

    public void dismiss() {
        AppCompatDialog dlg = dialog;
        if (dlg != null) {
            dlg.dismiss();
            // Setting the field to null makes any later show() or dismiss() do nothing, so an
            // instance cannot be shown again.
            dialog = null;
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    private SelectionListener listener;

    private void deleteSelected(Context context) {
        if (listener != null) {
            // The listener gets the same list object this dialog keeps, in the order the boxes
            // were ticked.
            listener.onConfirm(selectedNames);
        }

        dismiss();
    }

    private String[] fieldNamesOf(List<EnvironmentVariable> fields) {
        int len = fields.size();
        String[] fieldNames = new String[len];
        for (int i = 0; i < len; ++i) {
            fieldNames[i] = fields.get(i).toString();
        }
        return fieldNames;
    }

    private boolean[] createCheckedArray(int length) {
        boolean[] bArray = new boolean[length];
        for (int i = 0; i < length; ++i) {
            bArray[i] = false;
        }
        return bArray;
    }

    private String[] fieldNames;
    private List<String> selectedNames = new ArrayList<String>();
    private AlertDialog dialog;
}
