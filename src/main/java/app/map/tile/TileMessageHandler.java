/*
 * Turns message codes posted from tile work into map updates on the handler's thread: one
 * schedules a redraw of the map control, the other refreshes the whole geo map. Any other code is
 * ignored.
 */
package app.map.tile;

import android.os.Handler;
import android.os.Message;

import app.log.Logger;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class TileMessageHandler extends Handler {
    private final MapControl mapControl;

    public TileMessageHandler(MapControl mapControl){
        this.mapControl = mapControl;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Code 4097 is the one LoadTask.loadTiles posts when its request number has been
            // superseded.
            case 4097: {
                // 图像加载完毕，发起重绘请求
                Logger.logMessage("", "Refresh Track MzTileNotificationHandler-handleMessage.");
                mapControl.scheduleDraw();
            }
            break;

            // Unlike 4097, this refreshes the whole geo map rather than only scheduling a draw.
            case 4099: {
                mapControl.getGeoMap().refresh(true);
            }
            break;

            default:
                break;
        }
    }
}
