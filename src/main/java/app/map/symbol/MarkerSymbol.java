/*
 * Draws point and multipoint features as a circle, square, triangle or tinted icon at their screen
 * positions, with an optional two-ring halo. Sizes from the constructor and setters are converted
 * to pixels through SymbolStyles, then written into the shared Paint objects by updatePaints,
 * which every drawing method reads. Setters for shape, fill, stroke, size and halo rebuild the
 * paints at once; setOpacity, setShapeName and setLabelVisible only store their value. drawFeature
 * dispatches by geometry type and then by shape name, and drawOverlay reuses the same shape choice
 * on a white canvas.
 */
package app.map.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.dataset.geometry.GeometryType;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.PointGeometry;
import app.render.overlay.LayerRenderer;
import app.render.overlay.SymbolStyles;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class MarkerSymbol implements LayerRenderer {
	protected Paint strokePaint = new Paint();
	protected Paint fillPaint = new Paint();
	protected Paint bitmapPaint = new Paint();
	/**
	 * size and strokeWidth hold pixel values; baseSize and strokeRatio keep the raw inputs they
	 * were converted from, which the getters return.
	 */
	protected float size = 10.0F;
	protected float baseSize = 2.0F;
	protected float strokeRatio = 0.4F;
	protected float strokeWidth = 10.0F;
	/**
	 * init resets all six halo and outer values, so these initializers never survive construction.
	 */
	private float haloRadius = 25.0F;
	private float haloSize = 3.0F;
	private float haloStrokeWidth = 1.0F;
	private float haloRatio = 0.3F;
	private float outerStrokeWidth = 2.5F;
	private float outerRatio = 0.4F;
	protected Paint haloPaint = new Paint();
	protected Paint outerPaint = new Paint();
	private boolean labelVisible = false;
	private boolean hasFill;
	/**
	 * Set by setIcon; while null, the SVG shape falls back to drawCircle.
	 */
	private Bitmap bitmap;
	private String iconName;
	private String shapeName;
	/**
	 * fillAlpha reaches only the square's fill; circle, triangle and SVG fills and the icon disc
	 * take strokeAlpha instead.
	 */
	private int fillAlpha;
	private int strokeAlpha;
	protected int strokeColor;
	private int fillColor;

	/**
	 * Uses full opacity, 255, as the fill alpha.
	 */
	public MarkerSymbol(String shapeName, float baseSize, float strokeRatio, int strokeColor, boolean hasFill, int fillColor) {
		this(shapeName, baseSize, strokeRatio, strokeColor, hasFill, fillColor, 255);
	}

	/**
	 * iconName and both alphas are set before init, which then overwrites fillAlpha with the given
	 * value and builds the paints.
	 */
	public MarkerSymbol(String shapeName, float baseSize, float strokeRatio, int strokeColor, boolean hasFill, int fillColor, int fillAlpha) {
		this.iconName = "";
		this.fillAlpha = 255;
		this.strokeAlpha = 255;
		init(shapeName, baseSize, strokeRatio, strokeColor, hasFill, fillColor, fillAlpha);
	}

	private void init(String shapeName, float sizeSp, float strokeRatioSp,
                      int strokeColor, boolean hasFill, int fillColor, int opacity) {
		this.strokeRatio = strokeRatioSp;
		this.shapeName = shapeName;
		this.baseSize = sizeSp;
		// The raw size and stroke ratio are kept as given, while size and strokeWidth receive
		// their converted pixel values.
		this.size = SymbolStyles.toRoundedPixels(5, sizeSp);
		this.strokeRatio = strokeRatioSp;
		this.strokeWidth = SymbolStyles.toRoundedPixels(5, strokeRatioSp);
		this.haloSize = 3.0F;
		this.haloRadius = SymbolStyles.toRoundedPixels(5, this.haloSize);
		this.haloRatio = 0.3F;
		this.haloStrokeWidth = SymbolStyles.toRoundedPixels(5, this.haloRatio);
		this.outerRatio = 0.4F;
		this.outerStrokeWidth = SymbolStyles.toRoundedPixels(5, this.outerRatio);
		this.strokeColor = strokeColor;
		this.hasFill = hasFill;
		this.fillColor = fillColor;
		this.fillAlpha = opacity;
		updatePaints();
	}

	/**
	 * Each call first makes fillPaint transparent, so a symbol without fill still runs its fill
	 * passes but they draw nothing. shapeName must not be null, since switching on a null String
	 * throws NullPointerException.
	 */
	private void updatePaints() {
		this.strokePaint.setTypeface(Typeface.DEFAULT);
		// unknown shape names are set up as a circle, as the drawing code draws them
		int shapeIndex = 0;
		this.fillPaint.setColor(Color.TRANSPARENT);
		switch (this.shapeName) {
			case "circle":shapeIndex=0;break;
			case "square":shapeIndex=1;break;
			case "triangle":shapeIndex=2;break;
			case "SVG":shapeIndex=3;break;
		}
		switch (shapeIndex) {
			case 0:
				this.strokePaint.setStyle(Paint.Style.STROKE);
				this.strokePaint.setColor(this.strokeColor);
				this.strokePaint.setStrokeWidth(this.strokeWidth);
				this.strokePaint.setAlpha(this.strokeAlpha);
				if (this.hasFill) {
					this.fillPaint.setStyle(Paint.Style.FILL);
					this.fillPaint.setColor(this.fillColor);
					this.fillPaint.setAlpha(this.strokeAlpha);
				}
				break;
			case 1:
				this.strokePaint.setStyle(Paint.Style.STROKE);
				this.strokePaint.setColor(this.strokeColor);
				this.strokePaint.setStrokeWidth(this.strokeWidth);
				this.strokePaint.setAlpha(this.strokeAlpha);
				if (this.hasFill) {
					this.fillPaint.setStyle(Paint.Style.FILL);
					this.fillPaint.setColor(this.fillColor);
					this.fillPaint.setAlpha(this.fillAlpha);
				}
				break;
			case 2:
				this.strokePaint.setStyle(Paint.Style.STROKE);
				this.strokePaint.setColor(this.strokeColor);
				this.strokePaint.setStrokeWidth(this.strokeWidth);
				this.strokePaint.setAlpha(this.strokeAlpha);
				if (this.hasFill) {
					this.fillPaint.setStyle(Paint.Style.FILL);
					this.fillPaint.setColor(this.fillColor);
					this.fillPaint.setAlpha(this.strokeAlpha);
				}
				break;
			case 3:
				// For SVG, bitmapPaint fills the disc behind the icon, and strokePaint supplies
				// alpha for the bitmap and the outline of the circle used when no icon is set.
				this.bitmapPaint.setColor(this.fillColor);
				this.bitmapPaint.setStyle(Paint.Style.FILL);
				this.bitmapPaint.setAlpha(this.strokeAlpha);
				this.strokePaint.setColor(this.strokeColor);
				this.strokePaint.setStyle(Paint.Style.STROKE);
				this.strokePaint.setStrokeWidth(this.strokeWidth);
				this.strokePaint.setAlpha(this.strokeAlpha);
				if (this.hasFill) {
					this.fillPaint.setStyle(Paint.Style.FILL);
					this.fillPaint.setColor(this.fillColor);
					this.fillPaint.setAlpha(this.strokeAlpha);
				}
				break;
		}
		// The halo color set here is replaced on every drawHalo call; only its style and stroke
		// width carry over.
		this.haloPaint.setStyle(Paint.Style.STROKE);
		this.haloPaint.setColor(Color.YELLOW);
		this.haloPaint.setStrokeWidth(this.haloStrokeWidth);
		this.outerPaint.setStyle(Paint.Style.STROKE);
		this.outerPaint.setColor(Color.WHITE);
		this.outerPaint.setStrokeWidth(this.outerStrokeWidth);
		this.haloPaint.setAntiAlias(true);
		this.outerPaint.setAntiAlias(true);
		this.fillPaint.setAntiAlias(true);
		this.strokePaint.setAntiAlias(true);
		this.bitmapPaint.setAntiAlias(true);
	}

	/**
	 * Only the radius follows haloSize; haloStrokeWidth keeps the value init gave it.
	 */
	public void setHaloSize(float haloSize) {
		this.haloSize = haloSize;
		this.haloRadius = SymbolStyles.toRoundedPixels(5, this.haloSize);
		updatePaints();
	}

	public int getFillColor() {
		return this.fillColor;
	}

	public String getShapeName() {
		return this.shapeName;
	}

	public float getBaseSize() {
		return this.baseSize;
	}

	public String getIconName() {
		return this.iconName;
	}

	public boolean isLabelVisible() {
		return this.labelVisible;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		updatePaints();
	}

	public void setShape(String shapeName) {
		this.shapeName = shapeName;
		updatePaints();
	}

	public void setBaseSize(float sizeSp) {
		this.baseSize = sizeSp;
		this.size = SymbolStyles.toRoundedPixels(5, sizeSp);
		updatePaints();
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		updatePaints();
	}

	/**
	 * Names outside the four known ones draw a circle. The halo is drawn after the shape, so it
	 * sits on top of it.
	 */
	private void drawPointFeature(SpatialGeometry item, Canvas targetCanvas, MapViewport viewport) {
		PointGeometry pointGeometry = (PointGeometry) item;
		PointF screenPoint = new PointF();
		screenPoint = viewport.pointToScreen(pointGeometry);
		int shapeIndex = 0;
		switch (this.shapeName) {
			case "circle":
				shapeIndex = 0;
				break;
			case "square":
				shapeIndex = 1;
				break;
			case "triangle":
				shapeIndex = 2;
				break;
			case "SVG":
				shapeIndex = 3;
				break;
		}
		switch (shapeIndex) {
			case 1:
				// drawSquare takes a half side, so the filled square spans size pixels; the
				// triangle takes the full size as its side.
				drawSquare(targetCanvas, screenPoint.x, screenPoint.y, this.size / 2.0F);
				break;
			case 2:
				drawTriangle(targetCanvas, screenPoint.x, screenPoint.y, this.size);
				break;
			case 3:
				if (this.bitmap != null) {
					drawBitmapMarker(targetCanvas, screenPoint.x, screenPoint.y);
				} else {
					drawCircle(targetCanvas, screenPoint.x, screenPoint.y);
				}
				break;
			case 0:
			default:
				drawCircle(targetCanvas, screenPoint.x, screenPoint.y);
				break;
		}
		if (isLabelVisible()) {
			drawHalo(targetCanvas, screenPoint.x, screenPoint.y);
		}
	}

	public float getStrokeRatio() {
		return this.strokeRatio;
	}

	/**
	 * Each point goes through drawPointFeature, so each one also gets its own halo when labels are
	 * visible.
	 */
	private void drawMultiPoint(SpatialGeometry item, Canvas targetCanvas, MapViewport viewport) {
		MultiPointGeometry mpt = (MultiPointGeometry) item;
		int pointCount = mpt.getPointCount();
		for (int i = 0; i < pointCount; i++) {
			drawPointFeature(mpt.getPoint(i), targetCanvas, viewport);
		}
	}

	/**
	 * Both paths are triangles side wide and side tall with the apex up, centred on the point. The
	 * stroke path grows side by half the stroke width: with side 20 and strokeWidth 4 the fill
	 * spans centerX±10 and the outline centerX±11, so the outline is pushed one pixel outward.
	 */
	private void drawTriangle(Canvas canvas, float centerX, float centerY, float side) {
		Path fillPath = new Path();
		fillPath.moveTo(centerX - side / 2.0F, centerY + side / 2.0F);
		fillPath.lineTo(centerX + side / 2.0F, centerY + side / 2.0F);
		fillPath.lineTo(centerX, centerY - side / 2.0F);
		fillPath.close();
		canvas.drawPath(fillPath, this.fillPaint);
		side += this.strokeWidth / 2.0F;
		Path strokePath = new Path();
		strokePath.moveTo(centerX - side / 2.0F, centerY + side / 2.0F);
		strokePath.lineTo(centerX + side / 2.0F, centerY + side / 2.0F);
		strokePath.lineTo(centerX, centerY - side / 2.0F);
		strokePath.close();
		canvas.drawPath(strokePath, this.strokePaint);
	}

	/**
	 * Unlike setShape, the paints are not rebuilt, so they keep the previous shape's settings
	 * until another rebuilding setter runs.
	 */
	public void setShapeName(String shapeName) {
		this.shapeName = shapeName;
	}

	/**
	 * Only stored; the paints take the new alpha on the next updatePaints run, which any
	 * rebuilding setter triggers.
	 */
	@Override
	public void setOpacity(int opacity) {
		this.strokeAlpha = opacity;
	}

	private void drawBitmapMarker(Canvas canvas, float centerX, float centerY) {
		// The disc radius is 1.3 times half the bitmap width, with integer halving: a 40-pixel
		// icon gets a 26-pixel radius. Both axes use the width, which centers the icon because
		// setIcon builds square bitmaps.
		canvas.drawCircle(centerX, centerY, 1.3F * (this.bitmap.getWidth() / 2), this.bitmapPaint);
		canvas.drawBitmap(this.bitmap, centerX - this.bitmap.getWidth() / 2, centerY - this.bitmap.getWidth() / 2, this.strokePaint);
	}

	public int getStrokeColor() {
		return this.strokeColor;
	}

	public void setStrokeRatio(float strokeRatio) {
		this.strokeRatio = strokeRatio;
		this.strokeWidth = SymbolStyles.toRoundedPixels(5, strokeRatio);
		updatePaints();
	}

	@Override
	public void drawFeature(SpatialGeometry item, Canvas targetCanvas, MapViewport viewport) {
		// Geometry types other than point and multipoint are skipped without drawing.
		if (item.getGeometryType() == GeometryType.GeometryTypePoint) {
			drawPointFeature(item, targetCanvas, viewport);
		} else if (item.getGeometryType() == GeometryType.GeometryTypeMultiPoint) {
			drawMultiPoint(item, targetCanvas, viewport);
		}
	}

	/**
	 * Draws two rings in haloPaint, one in the stroke color at 1.2 times haloRadius and one in
	 * white at 1.35 times, so haloPaint is left white. With a haloRadius of 20 the rings sit at
	 * radii 24 and 27.
	 */
	protected void drawHalo(Canvas targetCanvas, float screenX, float screenY) {
		this.haloPaint.setColor(this.strokeColor);
		targetCanvas.drawCircle(screenX, screenY, 1.2F * this.haloRadius, this.haloPaint);
		this.haloPaint.setColor(Color.WHITE);
		targetCanvas.drawCircle(screenX, screenY, 1.35F * this.haloRadius, this.haloPaint);
	}

	/**
	 * The outline square is pushed out by half the stroke width so its inner edge meets the fill
	 * edge: with halfSide 10 and strokeWidth 4 the outline is centred at ±12 and covers 10 to 14.
	 */
	private void drawSquare(Canvas targetCanvas, float centerX, float centerY, float halfSide) {
		targetCanvas.drawRect(centerX - halfSide, centerY - halfSide, centerX + halfSide, centerY + halfSide, this.fillPaint);
		float strokeRadius = halfSide + this.strokeWidth / 2.0F;
		targetCanvas.drawRect(centerX - strokeRadius, centerY - strokeRadius, centerX + strokeRadius, centerY + strokeRadius, this.strokePaint);
	}

	/**
	 * The ring radius puts the stroke's inner edge on the fill edge, and the fill is drawn second.
	 * With size 20 and strokeWidth 4 the ring covers radius 10 to 14 and the fill radius 0 to 10.
	 * Subclasses override this to change the round marker used for circles, fallback shapes and
	 * point arrays.
	 */
	protected void drawCircle(Canvas targetCanvas, float centerX, float centerY) {
		targetCanvas.drawCircle(centerX, centerY, this.strokeWidth / 2.0F + this.size / 2.0F, this.strokePaint);
		targetCanvas.drawCircle(centerX, centerY, this.size / 2.0F, this.fillPaint);
	}

	/**
	 * points holds x,y pairs; an odd length makes the last pair read past the end and throw
	 * ArrayIndexOutOfBoundsException. Every pair draws as a round marker, whatever the shape name.
	 */
	public void drawPoints(Canvas targetCanvas, float[] points) {
		for (int i = 0; i < points.length; i += 2) {
			drawCircle(targetCanvas, points[i], points[i + 1]);
		}
	}

	/**
	 * endIndex is inclusive and must index an x value: start 0 and end 4 draw the pairs at 0, 2
	 * and 4.
	 */
	public void drawPointsRange(Canvas targetCanvas, float[] points, int startIndex, int endIndex) {
		for (int i = startIndex; i <= endIndex; i += 2) {
			drawCircle(targetCanvas, points[i], points[i + 1]);
		}
	}

	@Override
	public void drawOverlay(Canvas targetCanvas) {
		Paint whitePaint = new Paint();
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setColor(Color.WHITE);
		Path fullPath = new Path();
		fullPath.moveTo(0.0F, 0.0F);
		fullPath.lineTo(targetCanvas.getWidth(), 0.0F);
		fullPath.lineTo(targetCanvas.getWidth(), targetCanvas.getHeight());
		fullPath.lineTo(0.0F, targetCanvas.getHeight());
		fullPath.close();
		targetCanvas.drawPath(fullPath, whitePaint);
		int shapeIndex = 0;
		switch (this.shapeName) {
			case "circle":
				shapeIndex = 0;
				break;
			case "square":
				shapeIndex = 1;
				break;
			case "triangle":
				shapeIndex = 2;
				break;
			case "SVG":
				shapeIndex = 3;
				break;
		}
		switch (shapeIndex) {
			case 1:
				drawSquare(targetCanvas, targetCanvas.getWidth() / 2, targetCanvas.getHeight() / 2, this.size / 2.0F);
				break;
			case 2:
				drawTriangle(targetCanvas, targetCanvas.getWidth() / 2, targetCanvas.getHeight() / 2, this.size);
				break;
			case 3:
				if (this.bitmap != null) {
					drawBitmapMarker(targetCanvas, targetCanvas.getWidth() / 2, targetCanvas.getHeight() / 2);
				} else {
					drawCircle(targetCanvas, targetCanvas.getWidth() / 2, targetCanvas.getHeight() / 2);
				}
				break;
			case 0:
			default:
				drawCircle(targetCanvas, targetCanvas.getWidth() / 2, targetCanvas.getHeight() / 2);
				break;
		}
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
	}

	/**
	 * Draws only the stroke ring, with no fill and whatever the shape name.
	 */
	public void drawPointAt(Canvas targetCanvas, PointF point) {
		targetCanvas.drawCircle(point.x, point.y, this.strokeWidth / 2.0F + this.size / 2.0F, this.strokePaint);
	}

	/**
	 * Looks up a drawable by name in the app package, tints it with strokeColor in SRC_IN mode so
	 * its opaque pixels take that color, and renders it into a new square bitmap of twice size per
	 * side; size 20 gives 40 by 40. The bitmap is built once, so later size or color changes do
	 * not redraw it. An unknown name gives resource id 0, for which getDrawable throws
	 * Resources.NotFoundException.
	 */
	public void setIcon(Context targetContext, String drawableResourceName) {
		this.iconName = drawableResourceName;
		int resourceId = targetContext.getResources().getIdentifier(drawableResourceName, "drawable", targetContext.getPackageName());
		Drawable drawable = ContextCompat.getDrawable(targetContext, resourceId);
		// Before Lollipop the drawable is wrapped and mutated so the color filter does not alter
		// other users of the same resource.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			drawable = DrawableCompat.wrap(drawable).mutate();
		}
		this.bitmap = Bitmap.createBitmap((int)this.size * 2, (int)this.size * 2, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(this.bitmap);
		drawable.setColorFilter(this.strokeColor, PorterDuff.Mode.SRC_IN);
		drawable.setBounds(0, 0, (int)this.size * 2, (int)this.size * 2);
		drawable.draw(bitmapCanvas);
	}
}
