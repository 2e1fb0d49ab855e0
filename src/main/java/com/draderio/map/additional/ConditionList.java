/*
 * Builds SQL fragments of the form COLUMN=value for FL_ADDITIONAL and joins them as a SET list or
 * as a WHERE condition. A ConditionBuilder appends one clause per add call, in call order, and
 * build hands over the list. String values are quoted and escaped; numbers are written unquoted.
 */
package com.draderio.map.additional;

import java.util.ArrayList;
import java.util.List;

public class ConditionList {

    /**
     * Raw, unescaped inputs, kept one entry per clause in the same order as clauses.
     */
    private List<String> values = new ArrayList<String>();

    private List<String> clauses = new ArrayList<String>();

    // Doubles single quotes so the value can sit inside an SQL string literal
    static String escape(String value) {
        // String.valueOf turns null into the text null rather than throwing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns null, not an empty string, when no clause was added; e.g. the clauses A=1 and B=2
     * join as A=1,B=2.
     */
    public String joinWithComma() {

        int size = clauses.size();

        if (size == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < size; i++) {

            if (i != (size - 1)) {
                sb.append(clauses.get(i) + ",");
            } else {
                sb.append(clauses.get(i));
            }
        }

        return sb.toString();

    }

    /**
     * Same null-on-empty rule; e.g. A=1 and B='x' become A=1 and B='x'.
     */
    public String joinWithAnd() {

        int size = clauses.size();

        if (size == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < size; i++) {

            if (i != (size - 1)) {
                sb.append(clauses.get(i) + " and ");
            } else {
                sb.append(clauses.get(i));
            }
        }

        return sb.toString();

    }

    /**
     * Each builder owns one fresh list, and build returns that same instance, so adds made after
     * build still change it.
     */
    public static class ConditionBuilder {

        private ConditionList list;

        public ConditionBuilder() {
            list = new ConditionList();
        }

        public ConditionBuilder addGuid(String guid) {

            // The escaped value is wrapped in single quotes, so a'b becomes MZMAINGUID='a''b'.
            String newClause = "MZMAINGUID='" + escape(guid) + "'";
            list.clauses.add(newClause);
            list.values.add(guid);

            return this;

        }

        public ConditionBuilder addGpsY(double gpsY) {

            // Doubles are appended unquoted by string concatenation, e.g. 2.5 gives MZGPSY=2.5.
            String newClause = "MZGPSY=" + gpsY;
            list.clauses.add(newClause);
            list.values.add(gpsY + "");

            return this;

        }

        public ConditionBuilder addTabName(String tabName) {

            String newClause = "MZTABNAME='" + escape(tabName) + "'";
            list.clauses.add(newClause);
            list.values.add(tabName);

            return this;

        }

        public ConditionBuilder addGpsX(double gpsX) {

            String newClause = "MZGPSX=" + gpsX;
            list.clauses.add(newClause);
            list.values.add(gpsX + "");

            return this;

        }

        public ConditionBuilder addProjectParam(String projectParam) {

            String newClause = "MZPROJECTPARAM='" + escape(projectParam) + "'";
            list.clauses.add(newClause);
            list.values.add(projectParam);

            return this;

        }

        public ConditionBuilder addProjX(double projX) {

            String newClause = "MZPROJX=" + projX;
            list.clauses.add(newClause);
            list.values.add(projX + "");

            return this;

        }

        public ConditionBuilder addProjY(double projY) {

            String newClause = "MZPROJY=" + projY;
            list.clauses.add(newClause);
            list.values.add(projY + "");

            return this;

        }

        public ConditionBuilder addProjection(int projection) {

            String newClause = "MZPROJECTION=" + projection;
            list.clauses.add(newClause);
            list.values.add(projection + "");

            return this;

        }

        public ConditionList build() {
            return list;
        }

    }

}
