/*
 * Callback that receives status text together with an integer type.
 */
package cn.dradavo.mapzone.ui;

public interface StatusListener {
    void onStatusUpdate(int type,String text);
}
