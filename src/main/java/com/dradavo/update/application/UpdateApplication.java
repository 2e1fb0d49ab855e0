/*
 * Initialises the MapSettings singleton with the application context when the process starts, then
 * saves portrait orientation under the AppScreenOrientation key.
 */
package com.dradavo.update.application;

import android.app.Application;
import android.content.pm.ActivityInfo;

import com.calvira.dradavo.util.MapSettings;

public class UpdateApplication extends Application  {

    @Override
    public void onCreate() {
        super.onCreate();
        /*设置竖屏*/
        MapSettings.getInstance(this);
        MapSettings.getInstanceNoContext().saveInt("AppScreenOrientation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
