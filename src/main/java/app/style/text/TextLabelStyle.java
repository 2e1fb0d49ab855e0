/*
 * Renders map labels through a pair of TextPaint objects, and its size and colour setters keep
 * both paints in step.
 */
package app.style.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextPaint;

import app.dataset.geometry.SpatialGeometry;
import app.render.overlay.SymbolStyles;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * Draws a label twice: a bold filled-and-stroked pass in the label colour (black by default) offset
 * by half the halo width, then a white pass on top.
 */
public class TextLabelStyle implements TextStyle {

	private TextPaint fillPaint;
	private TextPaint haloPaint;
	/**
	 * Used as the stroke width of fillPaint and, halved with integer division, as the offset of
	 * the first pass.
	 */
	private int haloWidth;
	private float size;
	private float scale;
	private Typeface typeface;
	private int color;

	/**
	 * Create text style object.
	 */
	public TextLabelStyle() {
		// Until setSize is called, size holds toPixels(3, 1) while both paints draw at toPixels(5,
		// 3), so getSize does not report the rendered size.
		this.size = SymbolStyles.toPixels(3, 1);
		this.scale = 1;
		this.color = Color.BLACK;
		// text fill style
		this.fillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.BLACK);
		this.haloWidth = 3;
		fillPaint.setStrokeWidth(haloWidth);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setFakeBoldText(true);

		float size_render = SymbolStyles.toPixels(5, 3);

		fillPaint.setTextSize(size_render);
		// text halo style
		this.haloPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		haloPaint.setTextSize(size_render);
		haloPaint.setColor(Color.WHITE);
		haloPaint.setStrokeWidth(0);
		haloPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		haloPaint.setFakeBoldText(false);
	}

	@Override
	public void drawOverlay(Canvas canvas) {

	}

	@Override
	public void drawFeature(SpatialGeometry fea, Canvas canvas,MapViewport mv) {
	}

	public void drawText(Canvas canvas, PointF centerPoint, String labelText) {

		// haloWidth / 2 is integer division, so with 3 the first pass moves 1 pixel left and 1
		// down.
		float pointx = centerPoint.x - (haloWidth / 2);
		float pointy = centerPoint.y + (haloWidth / 2);
		canvas.drawText(labelText, pointx, pointy, fillPaint);
		canvas.drawText(labelText, centerPoint.x, centerPoint.y, haloPaint);
	}

	@Override
	public void setOpacity(int opacity) {
	}

	public int getColor() {
		return this.color;
	}

	public Typeface getTypeface() {
		return this.typeface;
	}

	public float getScale() {
		return this.scale;
	}

	/**
	 * Only the first pass changes colour; the top pass stays white.
	 */
	public void setColor(int color) {
		this.color = color;
		fillPaint.setColor(color);
	}

	/**
	 * scale keeps the raw argument and size keeps the pixel value. Both paints change together so
	 * the two passes stay the same size.
	 */
	public void setSize(float size) {
		this.scale = size;
		this.size = SymbolStyles.toPixels(3, size);
		fillPaint.setTextSize(this.size);
		haloPaint.setTextSize(this.size);
	}

	@Override
	public float getSize() {
		return this.size;

	}
}
