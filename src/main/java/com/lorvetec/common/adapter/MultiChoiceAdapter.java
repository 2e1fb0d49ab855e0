/*
 * Wraps the generic multiple-choice list for dictionary nodes, so callers pass selections in and
 * out as code strings instead of node objects.
 */
package com.lorvetec.common.adapter;

import android.content.Context;

import com.lorvetec.common.cache.CodeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 字典多选列表：以编码设置和读取已选项
 */
public class MultiChoiceAdapter extends MultipleChoiceAdapter {

    private List<CodeNode> options = new ArrayList<>();

    public MultiChoiceAdapter(Context context) {
        super(context, true);
    }

    public void setOptions(List<CodeNode> options) {
        this.options = options;
        setItems(options);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setChecked(int position, boolean checked) {
        setItemChecked(position, checked);
    }

    /**
     * 已选项的编码
     */
    public List<String> getSelected() {
        List<String> codes = new ArrayList<>();
        for (CodeNode node : getSelectedItems()) {
            codes.add(node.getCode());
        }
        return codes;
    }

    /**
     * 按编码选中当前选项中的节点，不在选项中的编码忽略
     */
    public void setSelected(List<String> codes) {
        // Walks the options rather than the codes, so the selection follows option order. For
        // example, options with codes 01, 02 and 03 and codes [03, 01, 99] select the 01 and 03
        // nodes. A null list clears the selection.
        List<CodeNode> selected = new ArrayList<>();
        if (codes != null) {
            for (CodeNode node : options) {
                if (codes.contains(node.getCode())) {
                    selected.add(node);
                }
            }
        }
        setSelectedItems(selected);
    }
}
