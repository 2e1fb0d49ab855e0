/*
 * Lookup surface a form offers its parts: groups, cells and value lists by name, plus the form's
 * name, style resolver, record, expression rules and attachment group.
 */
package com.lorvetec.common.model;

import com.lorvetec.common.binding.ViewStateSource;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.expression.ExpressionRule;
import com.calvira.dradavo.base.model.AdjunctGroup;

import java.util.List;

public interface FormContext {

    FieldGroup findEntry(String name);
    FormCell findCell(String name);
    List<String> getValueList(String dictName);
    String getName();
    FieldResolver getFormStyle();
    ViewStateSource getRecord();
    List<ExpressionRule> getItems();
    AdjunctGroup getStore();
}
