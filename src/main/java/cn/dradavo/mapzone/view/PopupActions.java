/*
 * Contract: attach with or without an activity, dismiss, refresh, and report height.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;

public interface PopupActions {
  void attach(Activity activity);

  void attach();

  void dismiss();

  void refresh();

  int getHeight();
}
