/*
 * Adds a cross to the round marker. Two lines, each reaching size pixels either side of the
 * center, are drawn first; the inherited stroke ring and fill are then drawn over them.
 */
package app.map.symbol;

import android.graphics.Canvas;

public class CrossMarker extends MarkerSymbol {

	public CrossMarker(String shapeName, float baseSize, float strokeRatio, int strokeColor, boolean hasFill, int fillColor) {
		super(shapeName, baseSize, strokeRatio, strokeColor, hasFill, fillColor);
	}

	@Override
	protected void drawCircle(Canvas canvas, float centerX, float centerY) {
		canvas.drawLine(centerX - this.size, centerY, centerX + this.size, centerY, this.strokePaint);
		canvas.drawLine(centerX, centerY - this.size, centerX, centerY + this.size, this.strokePaint);
		super.drawCircle(canvas, centerX, centerY);
	}
}
