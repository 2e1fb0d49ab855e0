/*
 * Holds the user fields returned by login and converts them to and from JSON. KEYS, values() and
 * setValue list the same nine fields in one order, so the loops can pair names with values by
 * index. infoDes3Json writes each non-empty field through DESedeUtil.get3DesString.
 * decryptLoginInfo reads such JSON back from MapSettings and applies DESedeUtil.getDe3DesString to
 * each value. toJsonString writes the values unchanged.
 */
package cn.dradavo.mapzoneloginmodule;

import android.text.TextUtils;

import com.calvira.dradavo.util.MapSettings;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录返回的用户信息
 */
public class LoginInfo implements Serializable {
    private String user;//用户名
    private String pwd;//密码
    private String token;
    private String userID;
    private String userName;
    private String userTel;
    private String zqcode;//政区编码
    private String zqInfo;//政区名称
    private String actionData;//获取用户信息接口返回的数据
    /**
     * Not part of KEYS, so it is never written to or read from either JSON form.
     */
    private String projectData;//项目参数
    /**
     * Written to JSON as a plain number beside the nine keyed fields.
     */
    private long lastLoginTime;

    /**
     * Its order must match values() and the cases in setValue. Adding a field means changing all
     * three.
     */
    private static final String[] KEYS = {"user", "pwd", "token", "userID", "userName", "userTel", "zqcode", "zqInfo", "actionData"};

    private String[] values() {
        // Builds a new array on every call, in KEYS order.
        return new String[]{user, pwd, token, userID, userName, userTel, zqcode, zqInfo, actionData};
    }

    private void setValue(String key, String value) {
        // Unknown keys are ignored.
        switch (key) {
            case "user": user = value; break;
            case "pwd": pwd = value; break;
            case "token": token = value; break;
            case "userID": userID = value; break;
            case "userName": userName = value; break;
            case "userTel": userTel = value; break;
            case "zqcode": zqcode = value; break;
            case "zqInfo": zqInfo = value; break;
            case "actionData": actionData = value; break;
        }
    }

    /**
     * 登录信息转json，每个字段都经3des加密
     */
    public String infoDes3Json() {
        JSONObject json = new JSONObject();
        String[] values = values();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                // Null and empty fields are left out, so the JSON holds only fields that have a
                // value.
                if (!TextUtils.isEmpty(values[i])) {
                    json.put(KEYS[i], DESedeUtil.get3DesString(values[i]));
                }
            }
            // Always written, even when 0.
            json.put("lastLoginTime", lastLoginTime);
        } catch (JSONException e) {
            // A failed put leaves the JSON with the entries written so far.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 从设置中读取加密保存的登录信息并解密
     *
     * @param settingsKey 保存登录信息的设置键
     * @return 是否读取成功
     */
    public boolean decryptLoginInfo(String settingsKey) {
        String encrypt = MapSettings.getInstanceNoContext().getStoredString(settingsKey);
        if (TextUtils.isEmpty(encrypt)) {
            // Nothing stored yet counts as failure, and the fields are left unchanged.
            return false;
        }
        try {
            JSONObject json = new JSONObject(encrypt);
            for (String key : KEYS) {
                if (json.has(key)) {
                    // Only keys present in the JSON overwrite fields. Absent keys keep their
                    // current values.
                    setValue(key, DESedeUtil.getDe3DesString(json.getString(key)));
                }
            }
            // optLong gives 0 when the entry is missing.
            lastLoginTime = json.optLong("lastLoginTime");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 登录信息转json（明文）
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        String[] values = values();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                // org.json's put with a null value removes the key, so null fields are absent
                // while empty strings are kept.
                json.put(KEYS[i], values[i]);
            }
            json.put("lastLoginTime", lastLoginTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getZqcode() {
        return zqcode;
    }

    public void setZqcode(String zqcode) {
        this.zqcode = zqcode;
    }

    public String getZqInfo() {
        return zqInfo;
    }

    public void setZqInfo(String zqInfo) {
        this.zqInfo = zqInfo;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public void setProjectData(String projectData) {
        this.projectData = projectData;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}
