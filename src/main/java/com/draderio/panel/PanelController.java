/*
 * Callbacks a panel uses to report chosen values, move to the next field, and query the field
 * index and enabled state.
 */
package com.draderio.panel;

public interface PanelController {
    boolean isEnabled();
    void setRange(int previous, int next);
    int getIndex();
    boolean onValueSelected(String fieldName, String target);
    boolean onPanelValueWithText(Panel source, String name, String target);
    boolean onPanelValue(Panel beg, String name);
    void next();
}
