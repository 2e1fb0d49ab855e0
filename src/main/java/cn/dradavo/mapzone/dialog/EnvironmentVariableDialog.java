/*
 * Collects a new variable's name and type, choosing the type from four spinner options. The
 * constructor inflates the form, fills the spinner and builds an AlertDialog. show() then replaces
 * the positive button's handler, so a failed check shows a toast and leaves the dialog open.
 * submit rejects an empty name and any name the listener reports as already existing, reads the
 * selected type's code, passes name and code to onAdd and dismisses. Without a listener no
 * duplicate check is made and nothing receives the result.
 */
package cn.dradavo.mapzone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import cn.dradavo.mapzone.R;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentVariableDialog {
    public interface VariableListener {
        void onAdd(String name, int type);
        boolean nameExists(String name);
    }

    public EnvironmentVariableDialog(Activity activity) {
        // inflateView also sets nameInput and typeSpinner, which submit reads later, so it must
        // run before any submit.
        View view = inflateView(activity);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setTitle("预设值");
        builder.setView(view);
        // A null handler keeps the default auto-dismiss out of the way until show() installs
        // submit.
        builder.setPositiveButton("确定", null);
        builder.setNegativeButton("取消", null);
        dialog = builder.create();
    }

    public void show() {
        Dialog dlg = dialog;
        if (dlg != null) {
            dlg.show();
            // The button exists only after show().
            Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        submit(v.getContext());
                    }
                });
            }
        }
    }

    public void dismiss() {
        AppCompatDialog dlg = dialog;
        if (dlg != null) {
            dlg.dismiss();
            // Clearing the reference makes later show() and dismiss() calls do nothing.
            dialog = null;
        }
    }

    private void submit(Context context) {
        String fieldName = nameInput.getText().toString();
        // isEmpty only catches null or a zero-length name, so a name made of spaces passes.
        if (TextUtils.isEmpty(fieldName)) {
            Toast.makeText(context, "请填写变量名称", Toast.LENGTH_LONG).show();
            return;
        }
        if (listener != null && listener.nameExists(fieldName)) {
            Toast.makeText(context, "变量名\"" + fieldName + "\"，在变量列表中已存在。", Toast.LENGTH_LONG).show();
            return;
        }
        // This 0 is only a placeholder; the else branch returns, so onAdd always gets the selected
        // type's code.
        int typeIndex = 0;
        Object typeInstnace = typeSpinner.getSelectedItem();
        // getSelectedItem returns null when nothing is selected, and instanceof is false for null,
        // so that case falls to the error toast.
        if (typeInstnace instanceof VariableType) {
            VariableType variableType = (VariableType) typeInstnace;
            typeIndex = variableType.typeCode;
        }
        else {
            Toast.makeText(context, "获取变量类型出错", Toast.LENGTH_LONG).show();
            return;
        }

        if (listener != null) {
            // onAdd receives the type code, not the spinner position: picking 整数 at position 1
            // sends 2.
            listener.onAdd(fieldName, typeIndex);
        }
        dismiss();
    }

    private void fillTypeSpinner(Context context, Spinner sp){
        List<VariableType> typeList = buildTypeList();
        ArrayAdapter<VariableType> typeAdapter =
                new ArrayAdapter<VariableType>(context, android.R.layout.simple_spinner_item,
                        typeList);
        // The ArrayAdapter shows each entry's toString, which is its typeLabel.
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(typeAdapter);
    }

    private View inflateView(Context context) {
        // With no parent passed, the root's layout_* attributes are not applied; the AlertDialog
        // sets the view's layout later.
        View cusView = LayoutInflater.from(context).inflate(R.layout.dialog_environment_variable_add_layout, null);
        nameInput = (EditText) cusView.findViewById(R.id.et_var_name_environment_add_dialog);
        typeSpinner = (Spinner) cusView.findViewById(R.id.spinner_select_type_environment_add_dialog);
        fillTypeSpinner(context, typeSpinner);
        return cusView;
    }

    /**
     * The codes are 0, 2, 3 and 8 rather than positions, and list order sets the spinner order, so
     * 文本 is selected first by default.
     */
    private List<VariableType> buildTypeList(){
        List<VariableType> list = new ArrayList<VariableType>();
        list.add(new VariableType("文本", 0));
        list.add(new VariableType("整数", 2));
        list.add(new VariableType("小数", 3));
        list.add(new VariableType("日期", 8));
        return list;
    }

    public void setListener(VariableListener listener) {
        this.listener = listener;
    }

    private VariableListener listener;
    private EditText nameInput;
    private Spinner typeSpinner;

    private AlertDialog dialog;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
        }
    };

    /**
     * As a non-static inner class, each VariableType keeps a reference to its dialog; toString
     * supplies the label the spinner shows.
     */
    public class VariableType {
        public String typeLabel;
        public int typeCode;
        public VariableType(String label, int code) {
            typeLabel = label;
            typeCode = code;
        }

        public String toString() {
            return typeLabel;
        }
    }
}
