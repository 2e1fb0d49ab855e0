/*
 * Abstract contract for a field policy: it decides whether it applies to a name on a DataRow, then
 * resolves a key, a name and a TemplateRule from a template map.
 */
package gesture.action;

import com.draderio.layer.config.DataRow;

import app.split.rule.TemplateRule;

import java.util.Map;

public abstract class FieldPolicy {

    public abstract boolean canHandle(String name, DataRow dataRow);
    public abstract String resolveKey(String name,String typeName);
    public abstract String resolveName(String name,DataRow dataRow, String typeName);
    public abstract TemplateRule resolve(String name, DataRow dataRow, String typeName, Map<String, TemplateRule> templates);
}
