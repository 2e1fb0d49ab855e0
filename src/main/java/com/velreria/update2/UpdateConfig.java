/*
 * Mutable holder for one update's settings: the file names to leave untouched, the database script
 * file, the package name and the document resource. The settings are read through getters and
 * printed by toString.
 */
package com.velreria.update2;

import java.util.ArrayList;
import java.util.List;

public class UpdateConfig {
    List<String> ignoreFiles; // 不要更新的文件
    String dbUpdateFile; // 需要执行sql脚本语句的 文件名
    String updateFile;   // 升级包名字
    String documentFile; // 文件资源

    public void addIgnoreFile(String ignoreFile) {
        // The list stays null until the first ignore file is added, and duplicate names are kept.
        if (ignoreFiles == null) {
            ignoreFiles = new ArrayList<String>();
        }
        ignoreFiles.add(ignoreFile);
    }

    public String getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(String documentFile) {
        this.documentFile = documentFile;
    }

    public void setUpdateFile(String updateFile) {
        this.updateFile = updateFile;
    }

    @Override
    public String toString() {
        return "UpdateConfigBean{" +
                "ignoreFiles=" + ignoreFiles +
                ", dbUpdateFile='" + dbUpdateFile + '\'' +
                ", updateFile='" + updateFile + '\'' +
                ", documentFile='" + documentFile + '\'' +
                '}';
    }

    public void setDbUpdateFile(String dbUpdateFile) {
        this.dbUpdateFile = dbUpdateFile;
    }

    public String getDbUpdateFile() {
        return dbUpdateFile;
    }
}
