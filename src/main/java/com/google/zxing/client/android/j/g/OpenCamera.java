package com.google.zxing.client.android.j.g;

import android.hardware.Camera;

/**
 * A simple encapsulation of an open {@link Camera} that also stores a camera's ID and details about
 * the camera's features.
 */
public final class OpenCamera {

  /**
   * Camera ID as passed in; only toString reads it, since no getter exposes it.
   */
  private final int index;
  /**
   * The Camera is held here, not opened or released by this class; callers get it from getCamera().
   */
  private final Camera camera;
  private final CameraFacing facing;
  /**
   * Orientation value copied from Camera.CameraInfo when the camera was opened.
   */
  private final int orientation;

  //一个打开的摄像头
  public OpenCamera(int cameraId, Camera camera, CameraFacing facing, int orientation) {
    this.index = cameraId;
    this.camera = camera;
    this.facing = facing;
    this.orientation = orientation;
  }
  //获得camera
  public Camera getCamera() {
    return camera;
  }
  //获得facing
  public CameraFacing getFacing() {
    return facing;
  }
  //获得orientation
  public int getOrientation() {
    return orientation;
  }

  @Override
  public String toString() {
    return "Camera #" + index + " : " + facing + ',' + orientation;
  }

}
