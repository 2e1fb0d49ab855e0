package app.net;

/**
 * <p>
 * Description:请求回调接口
 * </p>
 */
public interface ResponseCallback {

    /**
     * 请求成功回调
     *
     * @param action
     * @param responsJson
     */
    void onSuccess(String action, String responsJson);

    /**
     * 请求失败回调
     *
     * @param info
     */
    void onFailure(String info);
}
