/*
 * Parses one element of the update-log array into a version code string and a content string.
 * fetchUpdateLogs sorts these entries, and showUpdatePrompt renders the first entry's content as
 * HTML.
 */
package com.dradavo.update.bean;

import com.calvira.dradavo.common.SafeJsonObject;

import java.io.Serializable;

public class UpdateLog implements Serializable {

    /**
     * Kept as a string, so the sort in fetchUpdateLogs compares it lexicographically.
     */
    private String versionCode;
    private String content;

    /*************************************************************
     * Constructor.
     *************************************************************/

    public UpdateLog(SafeJsonObject jsonObject) {
        // A null object leaves both fields null.
        if(jsonObject != null) {
            jsonObject.optString("update_time");
            this.versionCode = jsonObject.optString("version_code");
            jsonObject.optString("version");
            this.content = jsonObject.optString("content");
        }
    }

    /*************************************************************
     * 获取内容。
     *************************************************************/

    public String getContent() {
        return content;
    }

    /*************************************************************
     * 获取版本码。
     *************************************************************/

    public String getVersionCode() {
        return versionCode;
    }

}
