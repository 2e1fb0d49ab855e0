package app.net;

import java.io.IOException;

/**
 * <p>
 * Description: 请求结果回调监听
 * </p>
 */
public interface ActionListener {

    /**
     * 返回的结果解析成功
     *
     * @param data 返回数据
     * @throws IOException
     */
    void onActionResponse(String data) throws IOException;

    /**
     * 请求或解析出现错误
     *
     * @param info 错误信息
     */
    void onFailure(String info);
}
