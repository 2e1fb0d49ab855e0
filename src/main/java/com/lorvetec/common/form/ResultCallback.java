/*
 * Extends GpsCallback with one method that delivers GPS data.
 */
package com.lorvetec.common.form;

import com.lorvetec.common.dialog.AutoGpsPanel;

public interface ResultCallback extends GpsCallback {
	
    /**
     * 返回GPS信息
     * @param data GPS数据
     */
    void onResult(AutoGpsPanel.GpsData data);
}
