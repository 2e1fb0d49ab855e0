package com.google.zxing.client.android.j.g;

import android.hardware.Camera;
import android.util.Log;

/**
 * 打开摄像头
 */
public final class c_2 {

  private static final String a = "com.google.zxing.client.android.j.g.c";

  /**
   * 打开和请求的摄像头
   *
   * @param cameraId ID of the camera to return. Specifying a negative value indicates to
   *     return the "default" camera, which is the first back-facing camera, or camera #0
   *     if no back-facing camera is available.
   * @return 打开的摄像机的视图
   */
  public static b_2 a(int cameraId) {
    // With zero cameras, null is returned before any index lookup, so callers must handle null.
    int numCameras = Camera.getNumberOfCameras();
    if (numCameras == 0) {
      Log.w(a, "No cameras!");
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
        // Indexing values() by facing relies on a_2 ordinals matching CameraInfo constants, so
        // BACK must stay first and FRONT second.
        a_2 reportedFacing = a_2.values()[cameraInfo.facing];
        if (reportedFacing == a_2.BACK) {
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
      Log.i(a, "Opening camera #" + index);
      camera = Camera.open(index);
    } else {
      if (explicitRequest) {
        Log.w(a, "Requested camera does not exist: " + cameraId);
        camera = null;
      } else {
        // Fallback for devices with no back camera: camera #0 is opened, but index is left at
        // numCameras, so the returned b_2 carries that value as its ID, not 0.
        Log.i(a, "No camera facing " + a_2.BACK + "; returning camera #0");
        camera = Camera.open(0);
        selectedCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, selectedCameraInfo);
      }
    }

    // Covers both the missing explicit camera and a null from Camera.open.
    if (camera == null) {
      return null;
    }
    return new b_2(index,
                   camera,
                   a_2.values()[selectedCameraInfo.facing],
                   selectedCameraInfo.orientation);
  }

}
