/*
 * Maps a record to a TemplateRule, and so to a renderer, by the value of one field. A field policy
 * registered for the record's table may return a rule directly or give the key to look up;
 * otherwise the field's own value is the key into a map filled by addRule. When no enabled rule
 * matches, a default rule is used, created lazily from the layer geometry type or from the kind of
 * renderer the first rule holds.
 */
package app.split.rule;

import android.graphics.Color;
import android.text.TextUtils;

import app.dataset.geometry.GeometryType;
import app.render.overlay.OverlayRenderer;
import app.render.overlay.SymbolStyles;
import app.symbol.line.SimpleLineSymbol;
import app.map.symbol.MarkerSymbol;
import app.style.line.OutlinedLineStyle;

import com.draderio.layer.config.DataRow;

import gesture.registry.PolicyManager;
import gesture.action.FieldPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleSet extends ColumnSource {
    private List<TemplateRule> rules = new ArrayList<TemplateRule>();
    /**
     * Keyed by each rule's key, which is also its template; holds the last rule added for a key.
     */
    private Map<String, TemplateRule> rulesByKey = new HashMap<String, TemplateRule>();
    private final String fieldName;
    private TemplateRule defaultRule;
    private boolean useKeyLookup = true;
    private GeometryType layerConfig;

    public RuleSet(String name) {
        this.fieldName = name;
    }

    public RuleSet(String name, GeometryType layerConfig) {
        this.fieldName = name;
        this.layerConfig = layerConfig;
    }

    /**
     * Example: with no policy and field value A, an enabled rule keyed A is returned; value B with
     * no rule, or a disabled A rule, falls back to the default, which may be null.
     */
    private TemplateRule findRuleFor(DataRow record) {
        String mTableName = record.getTableName();
        FieldPolicy fieldPolicy = PolicyManager.getInstance().getTool(mTableName);
        String keyValue = null;
        if (fieldPolicy != null) {
            TemplateRule tmpRule = fieldPolicy.resolve(mTableName, record, fieldName, rulesByKey);
            if (tmpRule != null) {
                return tmpRule;
            }
            keyValue = fieldPolicy.resolveName(mTableName, record, fieldName);
        }
        if (keyValue == null) {
            keyValue = record.getString(fieldName);
        }
        if (useKeyLookup && rulesByKey.containsKey(keyValue)) {
            TemplateRule rule = rulesByKey.get(keyValue);
            if (rule.isEnabled()) {
                return rule;
            }
        }
        return this.getOrCreateDefaultRule();
    }

    public void setDefaultRule(String name, OverlayRenderer renderer) {
        defaultRule = new TemplateRule(name, renderer);
    }

    /**
     * Returns the live list; changing it does not update the key map.
     */
    public List<TemplateRule> getRules() {
        return rules;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isEmpty() {
        return (rules.size() == 0);
    }

    /**
     * A duplicate key leaves both rules in the list but only the newer one in the map.
     */
    public void addRule(String name, String key, OverlayRenderer valueType) {
        TemplateRule rule = new TemplateRule(name, key, valueType);
        rules.add(rule);
        rulesByKey.put(key, rule);
    }

    /**
     * Map entries are removed by template, which is the key given to addRule, so removing one of
     * two rules that share a key also drops the other's map entry.
     */
    public void removeRules(List<TemplateRule> rules) {
        for (TemplateRule rule : rules) {
            this.rules.remove(rule);
            rulesByKey.remove(rule.getTemplate());
        }
    }

    public OverlayRenderer resolveValueType(DataRow record) {
        TemplateRule rule = findRuleFor(record);
        if (rule == null)
            return null;
        return rule.getValueType();
    }

    @Override
    public List<String> getFieldNames() {
        // A new list on each call, empty when the field name is null or empty.
        List<String> fieldNames = new ArrayList<String>();
        if (!TextUtils.isEmpty(fieldName)) {
            fieldNames.add(fieldName);
        }
        return fieldNames;
    }

    /**
     * Without rules the symbol comes from the geometry type given at construction. Otherwise the
     * first rule's renderer selects a magenta line, default point or yellow outlined style; any
     * other renderer type leaves the default null, and resolveValueType then returns null.
     */
    public TemplateRule getOrCreateDefaultRule() {
        if (defaultRule == null) {
            if (rules == null || rules.size() <= 0) {
                OverlayRenderer renderer = SymbolStyles.createSymbolForType(this.layerConfig);
                defaultRule = new TemplateRule("", renderer);
            } else {
                if (rules.get(0).getValueType() instanceof SimpleLineSymbol) {
                    defaultRule = new TemplateRule("", SymbolStyles.createMagentaLineSymbol());
                } else if (rules.get(0).getValueType() instanceof MarkerSymbol) {
                    defaultRule = new TemplateRule("", SymbolStyles.createDefaultPointSymbol());
                } else if (rules.get(0).getValueType() instanceof OutlinedLineStyle) {
                    OutlinedLineStyle simpleLineSymbol = new OutlinedLineStyle(0.3f, Color.YELLOW,
                            false, Color.RED);
                    defaultRule = new TemplateRule("", simpleLineSymbol);
                }
            }
        }
        return defaultRule;
    }

    public TemplateRule getRuleByKey(String ruleKey) {
        return rulesByKey.get(ruleKey);
    }
}
