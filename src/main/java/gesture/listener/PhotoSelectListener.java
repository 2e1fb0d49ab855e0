/*
 * Callback that receives a list of PhotoWallOverlay photo items and an int position.
 */
package gesture.listener;

import app.map.overlay.PhotoWallOverlay;

import java.util.List;

public interface PhotoSelectListener {
    void onPhotosSelected(List<PhotoWallOverlay.PhotoItem> items,int pos);
}
