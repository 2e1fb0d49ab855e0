/*
 * Source of GPS status that registers and unregisters LocationCallback listeners.
 */
package com.calvira.dradavo.location;

import android.location.GpsStatus;

public interface GpsListener {

  GpsStatus getStatus();
  void addLocationListener(LocationCallback listener);
  void removeLocationListener(LocationCallback listener);

}
