/*
 * Callback that receives the new boolean state after a toggle.
 */
package cn.dradavo.mapzone.ui;

public interface ToggleListener {
    void onStateChanged(boolean b);
}
