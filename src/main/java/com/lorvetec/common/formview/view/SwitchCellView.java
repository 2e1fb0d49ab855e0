/*
 * Provides a two-state cell that maps the FormCell's on and off codes to the selected state of
 * valueView. The label comes from an optional CodeTree. loadDictionary shows the raw value at once
 * and resolves the tree through SwitchDictCallback. That callback calls setDictionary, which fills
 * in missing on/off codes, and then posts setValue so the label and state are applied afterwards.
 * Clicks toggle directly or go through the force-edit dialog for state-three cells.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.model.FormCell;

import java.util.List;

/**
 * 描述: 开关风格实现的表单项
 */
public class SwitchCellView extends CellView {
    private CodeTree dictionary;
    /**
     * Only setValue_style_a drives this Checkable. The active setValue path uses valueView's
     * selected flag instead.
     */
    private Checkable switchView;

    public SwitchCellView(Context context, int itemVisiblity, int theme) {
        super(context, itemVisiblity, theme);
        switchView = (Checkable) findViewById(R.id.sc_switch_cell_view_switch);
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(clickListener);
    }

    /**
     * 控件点击事件
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (cell.isStateThree()) {
                showForceEditDialog(getContext());
            } else {
                toggleValue();
            }
        }
    };

    private String formatValue(String value) {
        String ret = value;
        // Without a dictionary the raw code is returned. With one, an unknown code raises an 异常值
        // error and the raw code is still shown.
        if (dictionary != null) {
            CodeNode node = dictionary.getNodeByCode(value);
            if (node != null) {
                ret = node.toString();
            } else {
                showError("【" + cell.getTitle() + "】" + "出现异常值：" + value);
            }
        }
        return ret;
    }


    private void toggleValue() {
        if (cellViewListener != null) {
             // The result of isCellValid is ignored here, so the toggle happens even when it
             // reports true.
             cellViewListener.isCellValid(this);
        }
        // The new state is the inverse of the current flag, and the on or off code is chosen to
        // match. Example: selected false becomes true and shows the label of getOnValue.
        boolean status = !valueView.isSelected();
        valueView.setSelected(status);

        String ret;
        if (status) {
            ret = cell.getOnValue();
        } else {
            ret = cell.getOffValue();
        }
        setText(formatValue(ret));

        if (cellViewListener != null) {
            cellViewListener.isErrorHidden(cell.getDataKey(), ret);
        }
    }

    private void setValue_style_a(String value) {
        // An empty value falls back to the cell's current option and reports it to the listener as
        // the field's value.
        if (TextUtils.isEmpty(value)) {
            value = cell.getCurrentOption();
            if (cellViewListener != null) {
                cellViewListener.isErrorHidden(cell.getDataKey(), value);
            }
        }
        if (value.equals(cell.getOnValue())) {
            switchView.setChecked(true);
        } else if (value.equals(cell.getOffValue())) {
            switchView.setChecked(false);
        } else {
            showError("【" + cell.getTitle() + "】" + "出现异常值：" + value);
            switchView.setChecked(false);
        }

    }

    @Override
    protected void onForceEdit() {
        toggleValue();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_swtich_cell_view_layout;
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
    }

    public void setDictionary(CodeTree dictionary) {
        this.dictionary = dictionary;
        fillDefaults(cell, dictionary);
    }

    /**
     * Fills a missing on or off code from the first two dictionary nodes. It returns false when
     * fewer than two nodes exist, and setDictionary ignores the result.
     */
    private boolean fillDefaults(FormCell cell, CodeTree dictionary) {
        String onValue = cell.getOnValue();
        String offValue = cell.getOffValue();

        if (!TextUtils.isEmpty(onValue) && !TextUtils.isEmpty(offValue)) {
            return true;
        }

        List<CodeNode> codeNodes = dictionary.getNodes();
        if (codeNodes.size() < 2) {
            return false;
        }

        CodeNode codeNode1 = codeNodes.get(0);
        CodeNode codeNode2 = codeNodes.get(1);
        // With only one code configured, the other code comes from whichever of the first two
        // nodes the known code does not match, ignoring case. Example: on "1" with nodes [1, 0]
        // sets off to "0". A code matching neither node changes nothing.
        if (!TextUtils.isEmpty(onValue)) {
            if (onValue.equalsIgnoreCase(codeNode1.getCode())) {
                cell.setOffValue(codeNode2.getCode());
            } else if (onValue.equalsIgnoreCase(codeNode2.getCode())) {
                cell.setOffValue(codeNode1.getCode());
            }
        } else if (!TextUtils.isEmpty(offValue)) {
            if (offValue.equalsIgnoreCase(codeNode1.getCode())) {
                cell.setOnValue(codeNode2.getCode());
            } else if (offValue.equalsIgnoreCase(codeNode2.getCode())) {
                cell.setOnValue(codeNode1.getCode());
            }
        } else {
            // With neither code set, the first node whose label contains 否, 未 or 不 becomes off.
            // Example: nodes 是 and 否 make 否 off and 是 on. If neither label matches, the first node
            // becomes off.
            if (codeNode1.toString().contains("否") || codeNode1.toString().contains("未")
                    || codeNode1.toString().contains("不")) {
                cell.setOffValue(codeNode1.getCode());
                cell.setOnValue(codeNode2.getCode());
            } else if (codeNode2.toString().contains("否") || codeNode2.toString().contains("未")
                    || codeNode2.toString().contains("不")) {
                cell.setOffValue(codeNode2.getCode());
                cell.setOnValue(codeNode1.getCode());
            } else {
                cell.setOffValue(codeNode1.getCode());
                cell.setOnValue(codeNode2.getCode());
            }
        }

        return true;
    }

    public void loadDictionary(FieldResolver resolver, final String value) {
        // The raw value is shown until the dictionary arrives. Resolution uses no filter record.
        setText(value);
        resolver.resolve(cell, null, new SwitchDictCallback(this, value));
    }

    // 按照styleB方式显示
    @Override
    public void setValue(String value) {
        setValue_style_b(value);
    }

    /**
     * 按值设置开关的选中状态，值为空时取默认选项，出现异常值时上报异常
     */
    public void setValue_style_b(String value) {
        if (TextUtils.isEmpty(value)) {
            // An empty value takes the cell's current option, and the listener is told that this
            // is the field's value.
            value = cell.getCurrentOption();
            if (cellViewListener != null) {
                cellViewListener.isErrorHidden(cell.getDataKey(), value);
            }
        }
        setText(formatValue(value));

        // 隐藏异常值提示
        String text = errorView.getText().toString();
        if (text.contains("异常值")) {
            errorView.setVisibility(View.GONE);
        }

        // A value matching neither code keeps the previous selected state and reports the
        // mismatch.
        if (value.equals(cell.getOnValue())) {
            valueView.setSelected(true);
        } else if (value.equals(cell.getOffValue())) {
            valueView.setSelected(false);
        } else {
            showError("【" + cell.getTitle() + "】" + "出现异常值：" + value);
        }

    }

    @Override
    public int getType() {
        return 4;
    }


    @Override
    protected int getValueIconShowState() {
        return 4;
    }

    @Override
    public void setValueIcon(int iconRsId) {
        //do nothing
    }

    @Override
    public String getText() {
        // The label set via setText is not exposed, so getText always returns "".
        return "";
    }



}
