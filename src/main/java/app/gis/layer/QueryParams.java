/*
 * Bundles the inputs of an area query: filter text, a comma-separated field list, the search
 * envelope and a tolerance.
 */
package app.gis.layer;

import app.dataset.geometry.Envelope;

public class QueryParams {

    private Envelope extent;
    private double tolerance = -1;
    private String fieldList = "";
    private String whereClause = "";

    public QueryParams(String whereClause, String fieldList,
                       Envelope extent, double tolerance) {
        this.fieldList = fieldList;
        this.extent = extent;
        this.tolerance = tolerance;
        this.whereClause = whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b"; null or empty input gives
     * null, not an empty array.
     */
    public String[] getFieldNames() {
        if (fieldList == null || fieldList.isEmpty()) {
            return null;
        }

        return fieldList.split(",");
    }

    public String getWhereClause() {
        return whereClause;
    }

    public double getTolerance() {
        return tolerance;
    }

    public String getFieldList() {
        return fieldList;
    }

    public Envelope getExtent() {
        return extent;
    }

    /**
     * The copy shares the same Envelope object with the original.
     */
    @Override
    public QueryParams clone() {
        return new QueryParams(whereClause, fieldList, extent, tolerance);
    }
}
