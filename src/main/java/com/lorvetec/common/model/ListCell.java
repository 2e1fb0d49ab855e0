/*
 * A type-5 form cell that holds a selected CodeNode value, a one-slot snapshot and a load-failure
 * counter. saveSnapshot and restoreSnapshot copy only the reference, so changes made inside the
 * CodeNode itself are not undone.
 */
package com.lorvetec.common.model;

import com.lorvetec.common.cache.CodeNode;

public class ListCell extends FormCell {
    private CodeNode valueModel;
    private CodeNode snapshot;
    private int loadFailures;


    /**
     * value becomes the title and label becomes the dataKey in the base cell, and tip becomes the
     * dictionary key.
     */
    public ListCell(String value, String label, String tip) {
        super(5, value, label);
        this.setDictionaryKey(tip);
        this.loadFailures = 0;
    }

    public void saveSnapshot() {
        snapshot = valueModel;
    }

    public int incrementLoadFailures() {
        loadFailures++;
        return loadFailures;
    }

    public void setValueModel(CodeNode model) {
        this.valueModel = model;
    }

    public boolean isValueEmpty() {
        return valueModel == null;
    }

    /**
     * Returns "" when no value is selected, so callers need not check for null.
     */
    public String getValueText() {
        return valueModel == null ? "" : valueModel.getCode();
    }

    public String getValueString() {
        return valueModel == null ? "" : valueModel.toString();
    }

    public CodeNode getValueModel() {
        return valueModel;
    }

    public void restoreSnapshot() {
        this.valueModel = snapshot;
    }

    public void setLoadFailures(int loadFailures) {
        this.loadFailures = loadFailures;
    }
}
