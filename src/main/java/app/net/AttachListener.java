package app.net;

import java.io.IOException;

/**
 * <p>
 * Description:网络返回的项目或任务附件
 * </p>
 */
public interface AttachListener {

    /**
     * 当服务器返回附件数据才会执行。
     *
     * @param action         请求接口名称
     * @param NetAttachments 附件数据
     * @throws IOException
     */
    void onNetAttachListener(String action, String NetAttachments) throws IOException;
}
