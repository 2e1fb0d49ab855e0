/*
 * Shows a numeric cell that is edited in an EditDialog set up from the cell's decimals, length,
 * range rule and number type. Tapping opens the dialog, or a force-edit dialog in state three
 * whose onForceEdit path opens it. The dialog reports back through panelListener, which validates
 * with doAltAction and stores with doAction. The unit is added both to the on-screen title, as
 * grey HTML, and to the dialog title, and values of cell type 3 are formatted to the cell's
 * decimal count before they are shown.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.BasePanel;
import com.lorvetec.common.dialog.EditDialog;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.validator.NumberRangeValidator;

public class NumberCellView extends CellView {
    private NumberRangeValidator rangeRule;
    private String unit;
    private int numberType;
    public View clickedView;
    /**
     * Holds the cell's showDecimals value, copied in setCell and read by setValue.
     */
    private int maxLength;
    private BasePanel.PanelHandler panelListener = new BasePanel.PanelHandler(null) {

        @Override
        public boolean doAction(String key, String value) {
            setValue(value);
            if (cellViewListener != null) {
                cellViewListener.isErrorHidden(key, value);
            }
            return false;
        }

        @Override
        public void onDismissed() {
            presenter.setEnabled(true);
        }

        @Override
        public boolean doAltAction(String key, String value) {
            if (cellViewListener != null) {
                return cellViewListener.hasError(key, value);
            }
            return false;
        }

        @Override
        public boolean canDismiss() {
            return presenter.isEnabled();
        }
    };

    private String getPanelTitle() {
        // Plain-text title for the dialog, e.g. title Weight with unit kg gives "Weight(kg)"; this
        // reads the cell's unit, not the unit field.
        String title = cell.getTitle();
        if (!TextUtils.isEmpty(cell.getUnit())) {
            title = title + "(" + cell.getUnit() + ")";
        }
        return title;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cell.isStateThree()) {// 强制编辑状态
                clickedView = v;
                showForceEditDialog(v.getContext());
            } else {

                showPicker();
            }
        }
    };

    public NumberCellView(Context context, int cellType, int rightViewInt) {
        super(context, cellType, rightViewInt);
        panelListener.setContext(context);
        initView();
    }

    private void initView() {
        // Number type 2 stays in place until setNumberType changes it; both getType and the dialog
        // scale use it.
        setNumberType(2);
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(clickListener);
        setValueIconVisible(View.INVISIBLE);
    }

    @Override
    protected int getDefaultHintRes(FormCell pCell) {
        return R.string.cell_hint_number;
    }

    @Override
    public void clearValue() {
        // Runs the empty value through validation first and clears only when it passes.
        if (panelListener != null) {
            if (panelListener.performAltActionSafely(getDataKey(), "")) {
                return;
            }
            panelListener.performActionSafely(getDataKey(), "");
        }

    }

    @Override
    protected void onForceEdit() {
        showPicker();
    }

    @Override
    protected String getShowTitleContent() {
        String title = cell.getTitle();
        if (!TextUtils.isEmpty(unit)) {
            // The unit is added as grey HTML with two leading spaces; setUnit shows it through
            // Html.fromHtml.
            title = title + "<font color=\"#999999\">  (" + unit + ")</font>";
        }
        return title;
    }

    @Override
    public int getType() {
        return numberType;
    }

    @Override
    public boolean showPicker() {
        // Returns false and opens no dialog when isCellValid reports true.
        if (cellViewListener != null && cellViewListener.isCellValid(this)) {
            return false;
        }
        // 创建选择窗口

        EditDialog selectDialog = new EditDialog(getContext(), getPanelTitle(), getText(), null);
        // The decimal places and the maximum integer length both come from the cell definition.
        int showDecimal=cell.getShowDecimals();
        int maxLen = cell.getMaxLen();
        selectDialog.setDecimalValue(showDecimal);
        selectDialog.setIntegerValue(maxLen);
        selectDialog.addItem(rangeRule);
        selectDialog.setErrorHandling(cell.getErrorHandling());
        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Uses cellViewListener only when set, like the check at the start of
                // this method.
                if (cellViewListener != null) {
                    cellViewListener.isReadOnly();
                }
            }
        });
        selectDialog.setMessage(cell.getDataKey());
        selectDialog.setScale(numberType);
        // Special input is allowed only when the cell is not locked.
        selectDialog.setAllowSpecial(!cell.isLocked());
        selectDialog.setHandler(panelListener);
        selectDialog.show();

        return true;
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
        // The decimal count is cached for setValue before setUnit draws the title again.
        this.maxLength=cell.getShowDecimals();
        setUnit(cell.getUnit());
    }

    public void setNumberType(int type) {
        this.numberType = type;
    }

    public void setRangeRule(NumberRangeValidator rangeRule) {
        this.rangeRule = rangeRule;
    }

    public void setUnit(String unit) {
        // Null becomes an empty string, so getShowTitleContent leaves out the unit; the title is
        // only drawn again when titleView exists.
        this.unit = (unit == null) ? "" : unit;
        if (titleView != null) {
            titleView.setText(Html.fromHtml(getShowTitleContent()));
        }
    }

    @Override
    public void setValue(String pValue) {
        // The cell must be set before any setValue call, since its type is read here; only type 3
        // with a positive decimal count goes through CellView.formatText, and other values pass
        // unchanged.
        if (cell.getType() == 3) {
            if (this.maxLength > 0) {
                pValue = CellView.formatText(pValue, this.maxLength);
            }
        }
        super.setValue(pValue);
    }

    @Override
    protected int getValueIconShowState() {
        return View.INVISIBLE;
    }
}
