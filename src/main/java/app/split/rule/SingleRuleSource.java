/*
 * Wraps one rule: getValueType returns its renderer, and getFieldNames returns null rather than a
 * list.
 */
package app.split.rule;

import app.render.overlay.OverlayRenderer;

import java.util.List;

public class SingleRuleSource extends ColumnSource {
    private TemplateRule rule;

    public OverlayRenderer getValueType() {
        return rule.getValueType();
    }

    @Override
    public List<String> getFieldNames() {
        return null;
    }
}
