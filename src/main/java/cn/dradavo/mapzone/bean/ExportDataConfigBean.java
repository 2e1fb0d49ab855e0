/*
 * Carries an export's name and a file-exists flag. With the no-arg constructor the flag defaults
 * to true and the name stays null until set.
 */
package cn.dradavo.mapzone.bean;

/**
 * 导出数据相关设置
 */
public class ExportDataConfigBean {

    private String exportName;
    private boolean isFileExist = true;

    public ExportDataConfigBean() {
    }

    public ExportDataConfigBean(String exportName, boolean isFileExist) {
        this.exportName = exportName;
        this.isFileExist = isFileExist;
    }

    public String getExportName() {
        return exportName;
    }

    public boolean isFileExist() {
        return isFileExist;
    }

    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

    public void setFileExist(boolean fileExist) {
        isFileExist = fileExist;
    }
}
