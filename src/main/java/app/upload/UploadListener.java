package app.upload;

/**
 * 上传进度回调接口
 */
public interface UploadListener {
    /**
     * 上传进度变化
     * @param percent 进度百分比
     * @param message 进度消息
     * @param data 附加数据 (总结信息等)
     */
    void onProgress(int percent, String message, Object data);
    
    /**
     * 上传信息
     * @param message 信息文本
     * @param data 附加数据
     */
    void onInfo(String message, Object data);
    
    /**
     * 上传错误
     * @param error 错误消息
     * @param data 附加数据
     */
    void onError(String error, Object data);
}
