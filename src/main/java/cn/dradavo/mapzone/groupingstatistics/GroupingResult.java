/*
 * Collects the levels produced from one grouping query, together with the combined column list:
 * group fields first, then sum fields. The adapter reads columns by index through getField and
 * calls isSumField to choose number formatting.
 */
package cn.dradavo.mapzone.groupingstatistics;

import java.util.ArrayList;

public class GroupingResult {

    private ArrayList<GroupingLevel> levels = new ArrayList<GroupingLevel>();
    private GroupingSqlBuilder query;
    private ArrayList<String> allFields;
    private ArrayList<String> sumFields;
    private int fieldCount;

    static {
        new GroupingResult();
    }

    public int getFieldCount() {
        return this.fieldCount;
    }

    public GroupingLevel getLevel(int level) {
        return this.levels.get(level);
    }

    public String getTableName() {
        if (this.query != null) {
            return this.query.getTableName();
        }
        return "";
    }

    public boolean isEmpty() {
        return this.levels.isEmpty();
    }

    public int getLevelCount() {
        return this.levels.size();
    }

    public void addLevel(GroupingLevel displayLevel) {
        this.levels.add(displayLevel);
    }

    public ArrayList<String> getSumFields() {
        return this.sumFields;
    }

    public GroupingResult(GroupingSqlBuilder query) {
        this.query = query;
        // The list is cloned so that appending the sum fields leaves the builder's group field
        // list untouched. With group fields [A, B] and sum [S], allFields is [A, B, S] and
        // fieldCount is 3.
        this.allFields = ((ArrayList) query.getGroupFields().clone());
        this.sumFields = query.getSumFields();
        this.allFields.addAll(this.sumFields);
        this.fieldCount = this.allFields.size();
    }

    /**
     * Leaves query and both field lists null, so getTableName returns an empty string and only it
     * and the level methods are usable.
     */
    public GroupingResult() {
    }

    public String getField(int fieldIndex) {
        return this.allFields.get(fieldIndex);
    }

    public boolean isSumField(String fieldName) {
        return this.sumFields.contains(fieldName);
    }
}
