/*
 * Shows a navigation arrow bitmap on the map with its bottom centre on a target point. The
 * constructor loads the bitmap once, scaling it down from the "nav" drawable, and hands it to a
 * BitmapMarker for drawing. setTarget moves the arrow; hide clears the target and stops all later
 * drawing.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.mz_map_controlas.R;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.map.geo.render.GeoMapView;
import app.map.symbol.BitmapMarker;
import app.render.overlay.SymbolStyles;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class NavArrowOverlay extends SelectableList {
	private PointGeometry target;
	private Bitmap arrowBitmap;
	private float maxWidth = 2.0f;
	private float maxHeight = 3.0f;
	private boolean arrowShown = true;

	private BitmapMarker arrowRenderer;

	public NavArrowOverlay(Context context, GeoMapView view) {
		super();
		// loadBitmap also stores arrowBitmap, which draw needs for the anchor offset, so it must
		// run before any draw.
		arrowRenderer = new BitmapMarker(loadBitmap(context));
	}

	public void setTarget(PointGeometry target) {
		this.target = target;
	}

	public void hide() {
		// Hidden for good: no method here sets arrowShown back to true, so setTarget alone will not
		// show the arrow again.
		this.target = null;
		this.arrowShown = false;
	}

	@Override
	public void draw(Canvas canvas, MapViewport viewport, Cancelable token) {
		if (!arrowShown) {
			return;
		}
		PointGeometry target = this.target;
		if (target == null) {
			return;
		}
		PointF screen = viewport.pointToScreen(target);
		// anchor the arrow's bottom centre on the target point
		float dx = arrowBitmap.getWidth() / 2;
		float dy = arrowBitmap.getHeight();
		screen.set(screen.x - dx, screen.y - dy);
		arrowRenderer.drawAt(screen, canvas);
	}

	/**
	 * The first decode only reads the image size into outWidth and outHeight, and the second
	 * decode does the real scaled load.
	 */
	private Bitmap loadBitmap(Context context) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nav, option);
		float dstWidth = SymbolStyles.toRoundedPixels(5, maxWidth);
		float dstHeight = SymbolStyles.toRoundedPixels(5, maxHeight);
		int scale = 1;
		// pick the largest power-of-two sample size that keeps the image above the target size
		if (option.outWidth > dstWidth || option.outHeight > dstHeight) {
			final int rImageWidth = option.outWidth / 2;
			final int rImageHeight = option.outHeight / 2;
			// The loop stops once either halved side, divided by scale, no longer exceeds its
			// target. For a 400x600 image with targets 50 and 75 it gives scale 4 and a 100x150
			// bitmap.
			while ((rImageWidth / scale > dstWidth) && (rImageHeight / scale > dstHeight)) {
				scale *= 2;
			}
		}
		option.inSampleSize = scale;
		option.inJustDecodeBounds = false;
		arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nav, option);
		return arrowBitmap;
	}

	@Override
	public boolean matchesView() {
		return false;
	}

	@Override
	public SpatialReference getExtent() {
		return null;
	}

	@Override
	public Envelope getGeometry() {
		return null;
	}
}
