/*
 * Holds app-wide UI settings as mutable static fields: on/off flags, ARGB colours written as
 * 0xAARRGGBB, and small spacing and stroke sizes that other code reads and can override at
 * runtime.
 */
package com.lorvetec.common.biz;

public class UiTheme {

  public static boolean enabled = false;
  
  public static boolean enableAnimation = true;
  
  public static int colorBackground = 0xfff6f7f8;

  public static int colorGray = 0xff999999;

  public static int colorWhite = 0xffffffff;

  public static int colorDarkGray = 0xff666666;

  public static int colorText = 0xff333333;

  public static int colorHint = 0xff999999;

  public static int colorTransparent;

  public static int paddingSmall = 8;

  public static int marginSmall = 8;

  public static int strokeWidth = 1;

}
