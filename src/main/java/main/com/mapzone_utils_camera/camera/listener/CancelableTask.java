/*
 * Declares a task contract with one method to run the task and one to cancel it.
 */
package main.com.mapzone_utils_camera.camera.listener;

/**
 * 可取消任务接口
 */
public interface CancelableTask {
    void execute();

    void cancel();
}
