/*
 * Display state for one extra account, identified by type. It holds whether the account is logged
 * in and the key value set for it.
 */
package cn.dradavo.mapzoneloginmodule;

/**
 * 账号状态：style 0 显示是否登录，style 1 显示设置的key值
 */
public class LoginUserState {
    /**
     * Fixed at construction. There is no setter for type or style.
     */
    private String type;
    private int style;
    /**
     * Defaults to false until setLogin is called.
     */
    private boolean login;
    /**
     * Null until setKeyValue is called.
     */
    private String keyValue;

    public LoginUserState(String type, int style) {
        this.type = type;
        this.style = style;
    }

    public String getType() {
        return type;
    }

    public int getStyle() {
        return style;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }
}
