package cn.dradavo.mapzoneloginmodule;

/**
 * 登录结果回调
 */
public interface LoginResultListener {
    /**
     * @param code    1 登录成功；0 登录失败；-1 用户名或者密码错误；-2 需要修改密码
     * @param message 返回的消息内容
     */
    void onLoginResult(int code, String message);
}
