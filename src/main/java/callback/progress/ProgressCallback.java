package callback.progress;

/**
 * 进度回调
 *
 * @param <T> 进度值的类型
 */
public interface ProgressCallback<T> {
    void onProgress(T progress);
}
