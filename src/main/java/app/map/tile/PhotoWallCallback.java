/*
 * Declares hooks a photo-wall overlay can call: whether querying is disabled, resume and pause
 * notices, drawing a list of photo items with the current one, and the icon size and resource ids
 * it uses.
 */
package app.map.tile;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;

import app.map.overlay.PhotoWallOverlay;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public interface PhotoWallCallback {
    public boolean isQueryDisabled();

    public void onResume();

    public void onPause();

    public boolean drawPhotos(Canvas canvas, MapViewport mapState, ArrayList<PhotoWallOverlay.PhotoItem> pts,
            PhotoWallOverlay.PhotoItem currentPhoto);

    public Point getIconSize();

    public int getMapIconRes();

    public int getOrthoIconRes();

    public int getDirectionIconRes();
}
