/*
 * releaseListener takes a DatePanel listener and performs no action on it.
 */
package com.lorvetec.common.dialog;

public final class PanelUtils {

    public static void releaseListener(DatePanel.DateSelectListener listener) {
    }
}
