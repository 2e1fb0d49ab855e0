/*
 * Callbacks for the three stages of a map edit: start, finish and cancel.
 */
package gis.map.sdk.core.base.engine.map;

/**
 * 地图编辑状态的监听
 */
public interface MapEditListener {
    void onEditStarted();

    void onEditFinished();

    void onEditCanceled();
}
