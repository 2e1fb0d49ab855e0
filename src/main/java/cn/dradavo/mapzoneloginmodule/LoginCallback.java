/*
 * Declares one callback taking a post route string and parsed JSON, returning a boolean.
 */
package cn.dradavo.mapzoneloginmodule;

import org.json.JSONObject;

public interface LoginCallback {
    /**
     * 处理返回
     */
    public boolean onParseResult(final String routeOfPost, JSONObject input);
}
