/*
 * Contract for an activity-bound component that takes a context and a payload, handles key events,
 * exposes a GpsListener and can be released.
 */
package com.calvira.dradavo.location;

import android.content.Context;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

public interface ActivityListener {

  void release();
  void applyPayload(Object payload);
  void setPayload(Object payload);
  boolean handleKeyEvent(FragmentActivity activity, KeyEvent event);
  GpsListener getGpsListener();
  void attachContext(Context context);

}
