package com.google.zxing.client.android.j.g;

/**
 * 摄像头照相方向
 */
public enum CameraFacing {

  // Important: ordinals must match constants in CameraInfo
  /** 后置摄像头. */
  BACK,
  /** 前置摄像头. */
  FRONT
}
