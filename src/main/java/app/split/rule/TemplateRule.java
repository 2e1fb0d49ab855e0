/*
 * A named renderer, optionally paired with a query template containing [field] placeholders. The
 * three-argument constructor parses the template once into placeholder names and, for each
 * comparison operator, a flag saying whether the value is quoted; the two-argument form has no
 * template. resolveTemplate then substitutes a record's values for the placeholders in order.
 */
package app.split.rule;

import app.render.overlay.OverlayRenderer;

import com.draderio.layer.config.DataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class TemplateRule {
    private String template;
    private String name;
    private OverlayRenderer valueType;
    private boolean enabled = true;
    private List<String> paramNames;
    private List<Boolean> paramIsString;

    public TemplateRule(String contentType, OverlayRenderer overlayRenderer) {
        this.name = contentType;
        this.valueType = overlayRenderer;
    }

    public TemplateRule(String name, String template, OverlayRenderer overlayRenderer) {
        this.name = name;
        this.valueType = overlayRenderer;
        this.template = template;
        paramNames = new ArrayList<>();
        paramIsString = new ArrayList<>();
        parseTemplate();
    }

    /**
     * Scans one character at a time: text between [ and ] becomes a name, and each =, > or < adds
     * a flag saying whether a quote follows it. Names and flags pair by index, so AREA>[AREA] and
     * CODE=[CODE] give names AREA, CODE and flags false, false.
     */
    private void parseTemplate() {
        StringBuilder paramNameSb = new StringBuilder();
        boolean isInParamName = false;
        for (int i = 0; i < template.length(); i++) {
            String c = template.substring(i, i + 1);
            if ("[".equals(c)) {
                isInParamName = true;
                continue;
            }
            if ("]".equals(c)) {
                paramNames.add(paramNameSb.toString());
                paramNameSb.delete(0, paramNameSb.length());
                isInParamName = false;
                continue;
            }
            if (isInParamName) {
                paramNameSb.append(c);
            }
            // a quote right after the operator marks the parameter as a string value
            if ("=".equals(c) || ">".equals(c) || "<".equals(c)) {
                if ("'".equals(template.substring(i + 1, i + 2))) {
                    paramIsString.add(true);
                } else {
                    paramIsString.add(false);
                }
            }
        }
    }

    public String getTemplate() {
        return template;
    }

    public String getName() {
        return name;
    }

    public OverlayRenderer getValueType() {
        return valueType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String resolveTemplate(DataRow record) {
        String resolvedTemplate = this.template;
        // Each placeholder is replaced at its first remaining occurrence, in parse order. Unquoted
        // values that look numeric stay bare: 12.5 turns AREA>[AREA] into AREA>12.5, while abc is
        // quoted. For a quoted placeholder, a null value becomes the text null in quotes.
        for (int i = 0; i < paramNames.size(); i++) {
            String fieldValue = record.getString(paramNames.get(i));
            if (paramIsString.get(i)) {
                // doubled quotes keep the value inside a single SQL string literal
                fieldValue = "'" + String.valueOf(fieldValue).replace("'", "''") + "'";
            } else if (fieldValue != null
                    && !fieldValue.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                // a non-numeric value for an unquoted placeholder is kept inside a string literal
                fieldValue = "'" + fieldValue.replace("'", "''") + "'";
            }
            // quoteReplacement keeps any $ and backslash in the value literal.
            resolvedTemplate = resolvedTemplate.replaceFirst("\\[" + paramNames.get(i) + "\\]",
                    Matcher.quoteReplacement(fieldValue));
        }
        return resolvedTemplate;
    }
}
