package com.google.zxing.client.android.j.g;

import android.hardware.Camera;

/**
 * A simple encapsulation of an open {@link Camera} that also stores a camera's ID and details about
 * the camera's features.
 */
public final class b_2 {

  /**
   * Camera ID as passed in; only toString reads it, since no getter exposes it.
   */
  private final int a;
  /**
   * The Camera is held here, not opened or released by this class; callers get it from a().
   */
  private final Camera b;
  private final a_2 c;
  /**
   * Orientation value copied from Camera.CameraInfo when the camera was opened.
   */
  private final int d;

  //一个打开的摄像头
  public b_2(int cameraId, Camera camera, a_2 facing, int orientation) {
    this.a = cameraId;
    this.b = camera;
    this.c = facing;
    this.d = orientation;
  }
  //获得camera
  public Camera a() {
    return b;
  }
  //获得facing
  public a_2 b() {
    return c;
  }
  //获得orientation
  public int c() {
    return d;
  }

  @Override
  public String toString() {
    return "Camera #" + a + " : " + c + ',' + d;
  }

}
