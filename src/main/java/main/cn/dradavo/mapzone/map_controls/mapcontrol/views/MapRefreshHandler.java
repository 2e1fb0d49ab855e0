/*
 * Handler given to the map by MapControl: a message with what == 1 logs and calls reloadGeoMap,
 * and every other code is ignored. The no-argument Handler constructor binds it to the Looper of
 * the thread that creates it.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.os.Handler;
import android.os.Message;

import app.log.Logger;

public class MapRefreshHandler extends Handler {
    private final MapControl mapControl;

    public MapRefreshHandler(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Logger.logMessage("", "Refresh Track InvalidateMapControlHandler-handleMessage.");
                // reloadGeoMap itself refreshes only when the map's render state is 0.
                mapControl.reloadGeoMap();
                break;
            default:
                break;
        }
    }
}
