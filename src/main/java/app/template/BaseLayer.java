/*
 * Layer definition whose name and alias are fixed at construction, plus a mutable list of field
 * definitions. getFields creates the list on first use, so callers get a list they can append to,
 * and additions stay with the layer.
 */
package app.template;

import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class BaseLayer implements DictColumns{
    private final String name;
    private final String alias;

    private List<FieldDefinition> fields;

    public BaseLayer(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public List<FieldDefinition> getFields() {
        if (null == fields) {
            fields = new ArrayList<>();
        }
        return fields;
    }

    public String getName() {
        return name;
    }

    public void setFields(List<FieldDefinition> fields) {
        this.fields = fields;
    }
}
