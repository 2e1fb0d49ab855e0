/*
 * Base for rule sources, which report the record field names they read.
 */
package app.split.rule;

import java.util.List;

public abstract class ColumnSource {
    public abstract List<String> getFieldNames();
}
