/*
 * Draws a fixed bitmap as a point marker at its own pixel size, mapping a feature's point through
 * the viewport to screen coordinates. The opacity and overlay methods do nothing.
 */
package app.map.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class BitmapMarker implements MarkerStyle {
	private int width=10;
	private int height=10;
	private Bitmap bitmap;
	private Rect bounds;

	public BitmapMarker(Bitmap bitmap) {
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.bitmap = bitmap;
		this.bounds = new Rect(0, 0, this.width, this.height);
	}

	@Override
	public void drawFeature(SpatialGeometry feature, Canvas canvas, MapViewport viewport) {
		// Any geometry other than PointGeometry throws ClassCastException at this cast.
		drawAt(viewport.pointToScreen((PointGeometry)feature), canvas);
	}

	@Override
	public void drawOverlay(Canvas canvas) {

	}

	@Override
	public void setOpacity(int opacity) {

	}

	public void drawAt(PointF point, Canvas canvas) {
		// The screen point becomes the bitmap's top-left corner, not its center; the source
		// rectangle covers the whole bitmap and matches the destination size, so nothing is
		// scaled.
		canvas.drawBitmap(this.bitmap, this.bounds, new Rect((int)point.x, (int)point.y, (int)point.x + this.width, (int)point.y + this.height), null);
	}
}
