/*
 * A process-wide holder for whether GPS averaging is on, false by default, so each new GpsPanel
 * opens in the mode last chosen.
 */
package com.draderio.panel;

public class GpsSettings {
    private static GpsSettings instance;
    private boolean enabled = false;

    private GpsSettings(){}
    public static GpsSettings getInstance(){
        if(instance == null){
            synchronized(GpsSettings.class) {
                instance = new GpsSettings();
            }
        }
        return instance;

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
