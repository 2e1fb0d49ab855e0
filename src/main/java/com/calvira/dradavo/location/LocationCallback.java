/*
 * Receiver for location fixes, satellite counts, raw NMEA messages and provider state changes,
 * registered through a GpsListener.
 */
package com.calvira.dradavo.location;

import android.location.Location;
import android.os.Bundle;

public interface LocationCallback {
  
  void onSatelliteUpdate(int visible, int inUse);
  void onNmeaReceived(long event, String message);
  void onProviderDisabled(String provider);
  void onProviderEnabled(String provider);
  void onStatusChanged(String provider, int state, Bundle extras);
  void onLocationUpdate(Location location);
  
}
