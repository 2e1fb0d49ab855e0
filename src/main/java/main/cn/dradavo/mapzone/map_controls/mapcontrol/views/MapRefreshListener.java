/*
 * Redraw callback that MapControl implements by scheduling a frame and hands to its GeoMapView
 * through setRefreshListener.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

public interface MapRefreshListener {
    public void refresh();
}
