/*
 * Callbacks that a hosting pager passes into each condition view it creates: field lists, value
 * names and dictionary options for a field, recording a chosen value, and adding or removing
 * condition views.
 */
package cn.dradavo.mapzone.query;

import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;

public interface QueryDataSource {

    ArrayList<FieldDefinition> getFields();

    ArrayList<String> getValueNames(FieldDefinition field);

    ArrayList<DictNode> getOptions(FieldDefinition field);

    void setFieldValue(FieldDefinition field, String value);

    boolean addNextCondition();

    ArrayList<DictNode> filterOptions(FieldDefinition field, String filterText);

    boolean removeConditionView(AdvancedConditionView conditionView);

}
