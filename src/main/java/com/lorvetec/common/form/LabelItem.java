/*
 * Pairs a name and a display label with a form page. The field list of the page's first section
 * serves as its children. Every child accessor returns null or does nothing while node or that
 * section is missing.
 */
package com.lorvetec.common.form;

import android.text.TextUtils;

import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.excel.listener.FieldResolver;

import java.util.List;

public class LabelItem {
    private String name;
    private String label;
    /**
     * This field is not assigned in this class. Subclasses or same-package code must set it before
     * the child methods have any effect.
     */
    protected FormPage node;

    public LabelItem(String name, String label,String support1,String support2) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public FormPage getNode() {
        return node;
    }

    public FieldResolver getTarget() {
        if (node == null) return null;
        return node.getFormStyle();
    }

    public List<FormCell> getChildren() {
        if (node == null) return null;
        FormModel section = node.getSection(0);
        if (section != null) {

            // The section's own list is returned, so addChild and addChildren change the page's
            // fields directly.
            return section.getFields();
        }
        return null;
    }

    @Override
    public String toString() {
        label = getLabel();
        // Falls back to the name when the label is null or empty.
        return TextUtils.isEmpty(label) ? getName() : label;
    }

    public void addChild(FormCell cell) {
        List<FormCell> list = getChildren();
        if (list != null)
            list.add(cell);
    }

    public void addChildren(List<FormCell> cells) {
        List<FormCell> list = getChildren();
        if (list != null)
            list.addAll(cells);
    }
}
