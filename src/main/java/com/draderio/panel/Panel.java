/*
 * Contract each input panel implements, so PanelManager can set its title, starting value,
 * controller and mode, show it, and commit or close it.
 */
package com.draderio.panel;

import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public interface Panel {
    void setTitle(String title);
    boolean commitAndClose();
    void setValue(String value);
    void setTarget(String target);
    boolean close();
    void show(FragmentActivity activity);
    void setController(PanelController controller);
    void setMode(int mode);
    void attachTo(FrameLayout fl);
}
