package com.lorvetec.common.form;

import com.lorvetec.common.dialog.AutoGpsPanel;

/**
 * Receives each GPS fix while a location lookup runs.
 */
public interface GpsResultListener {

    void onResult(AutoGpsPanel.GpsData data);
}
