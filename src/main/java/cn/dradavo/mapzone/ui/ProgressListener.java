/*
 * Callback that receives a status message tagged with an integer id.
 */
package cn.dradavo.mapzone.ui;

public interface ProgressListener {
    void onStatusMessage(int id,String msg);
}
