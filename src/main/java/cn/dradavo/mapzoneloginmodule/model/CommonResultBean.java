/*
 * Gson target for generic server replies; callers branch on success.
 */
package cn.dradavo.mapzoneloginmodule.model;

public class CommonResultBean {

    public String code;
    public String msg;
    public boolean success;
    public Object datas;
    public Object errorMsg;
}
