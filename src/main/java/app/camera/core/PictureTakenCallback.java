/*
 * Receives the JPEG bytes from Camera.takePicture and tells the controller's listener a capture
 * happened. It stores the bytes on the controller and stops the preview. It then hands decoding to
 * a DecodeTask on AsyncTask's thread pool, so bitmap work never runs on the camera callback
 * thread.
 */
package app.camera.core;

import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.concurrent.Executor;

class PictureTakenCallback implements Camera.PictureCallback {

    final CameraController.PhotoCallback callback;

    final CameraController controller;

    PictureTakenCallback(CameraController controller, CameraController.PhotoCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (controller.listener != null) {
            controller.listener.onCapture();
        }

        controller.pictureData = data;
        controller.stopPreview();       // 停止预览数据

        // 后台进行线程解码
        Executor threadPoolExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
        threadPoolExecutor.execute(new DecodeTask(this, data));
    }

}
