/*
 * Describes one map project by its parent folder, map file paths, scheme name and id,
 * extension-structure config, download and open flags, and last-modified text. The class is
 * Serializable, so a non-null config bean must also be serializable for the whole object to
 * serialize.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapProjectBean implements Serializable {

    //区域的父文件地址
    private String parentPath;

    //project对应的mzmap文件
    private String projectMzmapPath;

    //project对应的地图文件
    private String projectZdbPath;

    //拓展数据结构的配置文件
    private ProgrammeFileBean programmeFileBean;

    /**
     * Extra mzmap entries keyed by string. addMzmap overwrites an existing key, and getMzmapMap
     * hands out this same map, so callers' edits change the bean.
     */
    private Map<String, String> mzmapMap = new HashMap<>();

    /**
     * Starts false and only setDownload changes it, unlike isOpen, which is a public field that
     * callers write directly.
     */
    private boolean isDownload = false;
    // 默认关闭地图项目
    public boolean isOpen = false;


    private String projectName;
    private String schemeName;
    private String schemeId;

    /**
     * Kept as the text given; nothing here parses or compares it.
     */
    private String lastModified;

    public void addMzmap(String key, String value) {
        mzmapMap.put(key, value);
    }

    public MapProjectBean() {
    }

    public String getLastModified() {
        return lastModified;
    }

    public Map<String, String> getMzmapMap() {
        return mzmapMap;
    }

    public String getParentPath() {
        return parentPath;
    }

    public ProgrammeFileBean getProgrammeFileBean() {
        return programmeFileBean;
    }

    public String getProjectMzmapPath() {
        return projectMzmapPath;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectZdbPath() {
        return projectZdbPath;
    }

    public String getSchemeID() {
        return schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    /**
     * Empty only when both the mzmap and zdb paths are null or empty; a project with either path
     * set is not empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(projectMzmapPath) && TextUtils.isEmpty(projectZdbPath);
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void setProgrammeFileBean(ProgrammeFileBean programmeFileBean) {
        this.programmeFileBean = programmeFileBean;
    }

    public void setProjectMzmapPath(String projectMzmapPath) {
        this.projectMzmapPath = projectMzmapPath;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setProjectZdbPath(String projectZdbPath) {
        this.projectZdbPath = projectZdbPath;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

}
