/*
 * Picks a renderer for a record by trying query rules in list order, falling back to a default
 * rule.
 */
package app.split.rule;

import app.render.overlay.OverlayRenderer;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;

import java.util.ArrayList;
import java.util.List;

public class MultiRuleSource extends ColumnSource {
    private List<TemplateRule> rules = new ArrayList<TemplateRule>();
    private List<String> fieldNames = new ArrayList<String>();
    private TemplateRule defaultRule;

    /**
     * Each rule's template is filled from the record and run on the current provider; the first
     * query returning any row wins, so if rule one returns none and rule two returns one, rule
     * two's renderer is used.
     */
    private OverlayRenderer findRule(DataRow record) {
        for (TemplateRule rule : rules) {
            String query = rule.resolveTemplate(record);
            if (DataManager.getInstance().getCurrentProvider().queryTableRows(query, false).getRows().size() > 0) {
                return rule.getValueType();
            }
        }
        return defaultRule.getValueType();
    }

    public OverlayRenderer resolveValueType(DataRow record) {
        return findRule(record);
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }
}
