/*
 * Contract for map renderers: set an opacity, draw onto a whole Canvas, or draw one
 * SpatialGeometry positioned through a MapViewport.
 */
package app.render.overlay;

import android.graphics.Canvas;

import app.dataset.geometry.SpatialGeometry;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public interface OverlayRenderer {
    public void setOpacity(int opacity);
    public void drawOverlay(Canvas canvas);
    public void drawFeature(SpatialGeometry feature, Canvas canvas, MapViewport viewport);
}
