/*
 * Holds one thematic map's name, its map file name, its icon name and two JSON strings. All fields
 * start as empty strings, so an instance from the no-arg constructor returns "" rather than null
 * from every getter.
 */
package cn.dradavo.mapzone.bean;

public class SubjectBean {
    private String subjectName = "";            //专题名
    private String subjectMzmapName = "";       //专题对应mzmap名
    private String subjectIconName = "";        //专题图标名
    private String dataMap = "";                //图层集合json串
    private String graphicSymbol = "";          //注记数据json串

    public SubjectBean() {
    }

    public SubjectBean(String subjectName, String subjectMzmapName, String subjectIconName, String dataMap, String graphicSymbol) {
        this.subjectName = subjectName;
        this.subjectMzmapName = subjectMzmapName;
        this.subjectIconName = subjectIconName;
        this.dataMap = dataMap;
        this.graphicSymbol = graphicSymbol;
    }

    public String getDataMap() {
        return dataMap;
    }

    public String getGraphicSymbol() {
        return graphicSymbol;
    }

    public String getSubjectIconName() {
        return subjectIconName;
    }

    public String getSubjectMzmapName() {
        return subjectMzmapName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    /**
     * Only the graphic symbol text can change after construction; the constructor fixes the other
     * fields.
     */
    public void setGraphicSymbol(String graphicSymbol) {
        this.graphicSymbol = graphicSymbol;
    }
}
