/*
 * Value holder for one FL_ADDITIONAL row: a table name and main GUID that identify it, plus GPS
 * and projected coordinates with their projection settings. toString and getColumnNames render the
 * values and the column names in the same order, so insertRow can pair them directly.
 */
package com.draderio.map.additional;

public class AdditionalRecord {

    /**
     * String fields start empty and only the full constructor sets them; a null passed there is
     * later written as the text null, because escape uses String.valueOf.
     */
    private String tabName = "";

    private String mainGuid = "";

    private String projectParam = "";

    private double gpsX;
    private double gpsY;

    private double projX;
    private double projY;

    private int projection;

    public AdditionalRecord(String tabName,String mainGuid,double gpsX,double gpsY,int projection,String projectParam,double projX,double projY){

        this.tabName = tabName;
        this.mainGuid = mainGuid;
        this.gpsX = gpsX;
        this.gpsY = gpsY;
        this.projection = projection;
        this.projectParam = projectParam;
        this.projX = projX;
        this.projY = projY;

    }

    public double getGpsX() {
        return gpsX;
    }

    public double getGpsY() {
        return gpsY;
    }

    public String getMainGuid() {
        return mainGuid;
    }

    public double getProjX() {
        return projX;
    }

    public double getProjY() {
        return projY;
    }

    public String getProjectParam() {
        return projectParam;
    }

    public int getProjection() {
        return projection;
    }

    public String getTabName() {
        return tabName;
    }

    @Override
    public String toString(){

        StringBuilder sb = new StringBuilder();

        sb.append("'" + ConditionList.escape(getTabName()) + "'" + ",");
        sb.append("'" + ConditionList.escape(getMainGuid()) + "'" + ",");
        sb.append(getGpsX() + "" + ",");
        sb.append(getGpsY() + "" + ",");
        sb.append(getProjection() + "" + ",");
        sb.append("'" + ConditionList.escape(getProjectParam()) + "'" + ",");
        sb.append(getProjX() + "" + ",");
        sb.append(getProjY() + "");

        return sb.toString();

    }

    public AdditionalRecord(){

    }

    public String getColumnNames(){

        StringBuilder sb = new StringBuilder();

        sb.append("MZTABNAME").append(",");
        sb.append("MZMAINGUID").append(",");
        sb.append("MZGPSX").append(",");
        sb.append("MZGPSY").append(",");
        sb.append("MZPROJECTION").append(",");
        sb.append("MZPROJECTPARAM").append(",");
        sb.append("MZPROJX").append(",");
        sb.append("MZPROJY");

        return sb.toString();

    }
}
