/*
 * Callbacks a GPS panel uses to report a confirmed coordinate and its closing.
 */
package com.lorvetec.common.dialog;

/**
 * gps坐标确认后的回调。
 */
public interface GpsPanelListener {
    boolean onCoordinatesConfirmed(double x, double y, double h);

    boolean onCancel();

    void onBeforeConfirm();
}
