/*
 * Handles taps on form cells and opens the matching input panel. A tap first asks any open panel
 * to commit and close, and the tap is dropped if that fails. It then checks that the cell's table
 * and field exist, uses the cell's state flag to decide whether it may be edited, and lets the
 * optional uniform callback veto the edit. After that it binds the cell to the host editor and
 * shows a panel inside the container set through setContainer, passing the current view mode.
 * setContainer and setUniformListener should be called before the first tap.
 */
package com.draderio.mapzone.mzform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.draderio.R;
import com.draderio.dictcache.DictTree;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.uniform.view.UniFormCallback;
import com.draderio.mapzone.uniform.view.UniFormListener;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelManager;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

public class FormCellController {

    /**
     * 传给面板的显示模式
     */
    private int viewMode;

    private GridCellEditor host;

    private Context context;

    private CellInputListener cellHelper;

    private UniFormCallback uniformListener;

    /**
     * Panel的容器
     */
    private FrameLayout container;

    private View lastClickedView;
    private boolean clicked;

    // 统一 View 点击监听
    ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // The view is recorded before the panel check, so even a tap that the open panel
            // rejects is remembered.
            clicked = true;
            lastClickedView = v;
            Panel panel = PanelManager.getPanel();
            // If the open panel cannot commit, for example because its input is invalid, it stays
            // open and this tap is ignored.
            if (panel != null && !panel.commitAndClose()) {
                return;
            }
            handleCellClick(v, false);
        }
    };

    public FormCellController(GridCellEditor hostView, CellInputListener helper, Context context) {
        host = hostView;
        cellHelper = helper;
        this.context = context;
    }

    public void setUniformListener(UniFormCallback listener) {
        uniformListener = listener;
        // The host editor gets the same callback, so both objects report to one listener.
        host.setUniformHandler(listener);
    }

    public void setViewMode(int mode) {
        viewMode = mode;
    }

    // 事件处理
    private void handleCellClick(View view, boolean b) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) view;
        // Every clickable view must carry an IndexedCell tag; any other tag makes this cast throw
        // ClassCastException.
        IndexedCell indexed = (IndexedCell) view.getTag();
        // 校验表单配置
        if (!checkFormConfig(view.getContext(), indexed)) {
            return;
        }
        // For confirm-first states, canEditCell may already have opened the panel by re-entering
        // with b true and then returns false. That stops this outer call from opening a second
        // panel.
        boolean canEdit = b || canEditCell(view, indexed);
        if (canEdit) {
            UniFormListener cc = uniformListener;
            if (cc != null) {
                boolean isValidate = cc.validateCell(indexed);
                // 返回 true 时不再继续处理
                if (isValidate) {
                    return;
                }
            }
            cellHelper.onCellFocused(tv);
            // The field is looked up by the cell's suffix through the table info's
            // applyMultiSelect. It is null when the table is gone.
            FieldDefinition cc2 = findFieldConfig(indexed);
            host.bindCell(tv, indexed, cc2);
            Panel holder;
            // The cell's own resolver supplies the data row, addressed by row key and cell index.
            DataRow row = indexed.getResolver().getCell(indexed.getRowKey(), indexed.getIndex());
            // The three dictionary and tree formats need a lookup tree from the row. Every other
            // format builds the panel with a null tree.
            if (cc2.getUniFormat() == ValueFormat.UniValueFormatLevelDictionary ||
                    cc2.getUniFormat() == ValueFormat.UniValueFormatNoLevelDictionary ||
                    cc2.getUniFormat() == ValueFormat.UniValueFormatTreeCategorg) {
                DictTree tree = row.getLookupResult(cc2);
                // The panel opens only when showDictWarning returns false for this tree.
                if (!PanelManager.showDictWarning(context, tree)) {
                    holder = PanelManager.createPanel(view.getContext(), cc2,
                            row.getString(cc2.fieldName), host, tree);

                    holder.attachTo(container);
                    holder.setMode(viewMode);
                    // The view's context must be a FragmentActivity, or this cast throws.
                    holder.show((FragmentActivity) view.getContext());
                }
            } else {
                holder = PanelManager.createPanel(view.getContext(), cc2,
                        row.getString(cc2.fieldName), host, null);

                holder.attachTo(container);
                holder.setMode(viewMode);
                holder.show((FragmentActivity) view.getContext());
            }
        }
    }

    // 校验表单配置对应的表和字段是否存在
    private boolean checkFormConfig(Context context, IndexedCell indexed) {
        // The row key names the table and the suffix names the field, so both must resolve before
        // a panel can be built.
        TableDefinition layer = DataManager.getInstance().findLayer(indexed.getRowKey());
        if (layer == null) {
            showConfigError(context, "表单配置不正确，在数据库中没有找到“" + indexed.getRowKey() + "”表。");
            return false;
        }
        if (layer.getField(indexed.getSuffix()) == null) {
            showConfigError(context, "表单配置不正确，在“" + layer.toString() +
                    "”表中没有找到“" + indexed.getSuffix() + "”字段。");
            return false;
        }
        return true;
    }

    private void showConfigError(Context context, String message) {
        MapSettings settings = MapSettings.getInstanceNoContext();
        DialogUtils.showSingleButtonDialog(context, settings.getUserId(), message);
    }

    private FieldDefinition findFieldConfig(IndexedCell indexed) {
        TableDefinition layer = DataManager.getInstance().findLayer(indexed.getRowKey());
        if (layer != null) {
            FieldDefinition field = layer.getTableInfo().applyMultiSelect(indexed.getSuffix());
            if (field != null) return field;
        }
        return null;
    }

    private boolean canEditCell(View view, IndexedCell indexed) {
        boolean canEdit = false;
        // Y, YC, A and AC states are editable at once. N and NC ask first. R and RC only show a
        // toast and notify the listener. Any other flag does nothing and returns false.
        switch (indexed.stateFlag) {
            case CellYNStateN:
            case CellYNStateNC: {
                // 需确认后才能编辑，先询问 uniformListener 是否允许直接编辑
                UniFormListener uniformListener1 = this.uniformListener;
                if (uniformListener1 != null) {
                    if (uniformListener1.isCellEditable(indexed)) {
                        // Re-entering with b true skips this switch, so there is no loop; canEdit
                        // stays false here.
                        handleCellClick(view, true);
                    } else {
                        // 弹出确认对话框
                        showEditWarning(view);
                    }
                } else {
                    // 没有监听器，弹出确认对话框
                    showEditWarning(view);
                }
                break;
            }
            case CellYNStateY:
            case CellYNStateYC:
            case CellYNStateA:
            case CellYNStateAC: {
                canEdit = true;
                break;
            }
            case CellYNStateRC:
            case CellYNStateR: {
                // 只读，提示不可编辑
                Toast.makeText(indexed.view.getContext(), R.string.not_edit_warning_toast, Toast.LENGTH_LONG).show();
                UniFormListener uniformListener1 = this.uniformListener;
                if (uniformListener1 != null) {
                    uniformListener1.onCellClicked(indexed);
                }
                break;
            }
            default:
                break;
        }
        return canEdit;
    }

    private void showEditWarning(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(R.string.not_edit_warning_dialog)
                .setTitle("提示")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming re-runs the whole click path with forced editing, including
                        // the listener's validateCell check.
                        handleCellClick(view, true);
                    }
                });
        // A null listener means Cancel only dismisses the dialog and the cell is not edited.
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    public void setContainer(FrameLayout container) {
        this.container = container;

    }
}
