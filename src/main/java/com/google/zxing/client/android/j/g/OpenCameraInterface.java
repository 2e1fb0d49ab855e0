package com.google.zxing.client.android.j.g;

import android.hardware.Camera;
import android.util.Log;

/**
 * 打开摄像头
 */
public final class OpenCameraInterface {

  private static final String TAG = "com.google.zxing.client.android.j.g.c";

  /**
   * 打开和请求的摄像头
   *
   * @param cameraId ID of the camera to return. Specifying a negative value indicates to
   *     return the "default" camera, which is the first back-facing camera, or camera #0
   *     if no back-facing camera is available.
   * @return 打开的摄像机的视图
   */
  public static OpenCamera open(int cameraId) {
    // With zero cameras, null is returned before any index lookup, so callers must handle null.
    int numCameras = Camera.getNumberOfCameras();
    if (numCameras == 0) {
      Log.w(TAG, "No cameras!");
      return null;
    }

    // A negative ID means "pick the first back-facing camera"; 0 and above is an explicit request.
    boolean explicitRequest = cameraId >= 0;

    Camera.CameraInfo selectedCameraInfo = null;
    int index;
    if (explicitRequest) {
      index = cameraId;
      // An out-of-range explicit ID leaves selectedCameraInfo null, and index stays at or above
      // numCameras, which the later branch treats as "does not exist".
      if (index < numCameras) {
        selectedCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, selectedCameraInfo);
      }
    } else {
      index = 0;
      while (index < numCameras) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, cameraInfo);
        // Indexing values() by facing relies on CameraFacing ordinals matching CameraInfo constants, so
        // BACK must stay first and FRONT second.
        CameraFacing reportedFacing = CameraFacing.values()[cameraInfo.facing];
        if (reportedFacing == CameraFacing.BACK) {
          selectedCameraInfo = cameraInfo;
          break;
        }
        index++;
      }
    }

    Camera camera;
    // index is below numCameras only when an explicit ID was valid or a back camera was found, so
    // selectedCameraInfo is set on this path.
    if (index < numCameras) {
      Log.i(TAG, "Opening camera #" + index);
      camera = Camera.open(index);
    } else {
      if (explicitRequest) {
        Log.w(TAG, "Requested camera does not exist: " + cameraId);
        camera = null;
      } else {
        // Fallback for devices with no back camera: camera #0 is opened, but index is left at
        // numCameras, so the returned OpenCamera carries that value as its ID, not 0.
        Log.i(TAG, "No camera facing " + CameraFacing.BACK + "; returning camera #0");
        camera = Camera.open(0);
        selectedCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, selectedCameraInfo);
      }
    }

    // Covers both the missing explicit camera and a null from Camera.open.
    if (camera == null) {
      return null;
    }
    return new OpenCamera(index,
                   camera,
                   CameraFacing.values()[selectedCameraInfo.facing],
                   selectedCameraInfo.orientation);
  }

}
