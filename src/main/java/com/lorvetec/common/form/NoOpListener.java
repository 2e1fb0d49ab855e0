/*
 * Implements FormHandler without side effects: it ignores the callback, and every submit reports
 * success.
 */
package com.lorvetec.common.form;

import java.util.List;

public class NoOpListener implements FormHandler {
    @Override
    public void setCallback(GpsCallback callback) {

    }

    @Override
    public boolean submit(String layerName, String  format, GpsCallback callback, List<String> files) {
    return true;
    }

}
