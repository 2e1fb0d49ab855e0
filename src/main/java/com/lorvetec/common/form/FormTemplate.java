/*
 * Describes a form template. The id, name, user, open type and sort order are fixed by the
 * constructor, while the list of form cells is attached later through setFields.
 */
package com.lorvetec.common.form;

import com.lorvetec.common.model.FormCell;

import java.util.List;

public class FormTemplate {
    private String templateId;
    private String templateName;
    private String userId;
    private String openType;
    private List<FormCell> fields;
    private int order;

    public FormTemplate(String templateId, String templateName,
                        String userId, String openType, int order) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.userId = userId;
        this.openType = openType;
        this.order = order;
    }

    /**
     * Returns null until setFields has been called, because the constructor never sets fields.
     */
    public List<FormCell> getFields() { return fields; }

    public String getOpenType() {
        return openType;
    }

    public int getOrder() {
        return order;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up here.
     */
    public void setFields(List<FormCell> fields) {
        this.fields = fields;
    }
}
