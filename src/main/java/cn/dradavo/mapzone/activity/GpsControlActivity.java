/*
 * Shows the GNSS satellite page by placing the SatelliteFragment instance in its container at
 * creation. On each resume it registers that fragment for GPS, but only while location services
 * are enabled.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.SatelliteFragment;

import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.base.MzTitleBarActivity;

/***
 *
 * <p>
 * GNSS 卫星信息界面
 * </p>
 */

public class GpsControlActivity extends MzTitleBarActivity {


  public boolean isGpsEnabled(Context context) {
    return OrientationHelper.isLocationEnabled(context);
  }

  // 卫星fragment
  private SatelliteFragment satelliteFragment;

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setContentView(R.layout.activity_gps_control);
    setTitle("GNSS");
    setActionInfo("GNSS界面初始化");
    // 卫星界面
    satelliteFragment = SatelliteFragment.getInstance();
    replaceFragment(R.id.fragment_satellite, satelliteFragment);
  }

  @Override
  protected void onResume_try() throws Exception {
    super.onResume_try();
    // 判断是否打开GPS
    if (isGpsEnabled(context)) {
      // Checked on every resume, so location turned on while the page was in the background is
      // picked up on return.
      satelliteFragment.registerGps();
    }
  }

  @Override
  protected boolean keycodeBack() {
    return false;
  }
}
