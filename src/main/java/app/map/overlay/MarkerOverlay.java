/*
 * Marks the start and end of each coordinate pair in segments with a cross and a numbered label,
 * red for starts and blue for ends. Callers fill the list returned by getSegments; draw projects
 * each endpoint that is present to the screen and draws its cross and then its label.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.Envelope;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.render.overlay.SymbolStyles;

import app.pair.CoordinatePair;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class MarkerOverlay extends SelectableList {

    private List<CoordinatePair> segments = new ArrayList<>();

    Paint startPaint;

    Paint endPaint;

    /**
     * These sizes are static, so every constructor call rewrites them for all instances; their
     * initial values are replaced before any Paint is built.
     */
    private static float crossSize = 50;

    private static float strokeWidth = 6;

    private static float textSize = 6;

    private static float textOffset = 6;

    /**
     * All four sizes come from SymbolStyles.toPixels with the same first argument, so the marks
     * scale together; they must be set before the paints copy strokeWidth and textSize.
     */
    public MarkerOverlay() {
		/*
		 * extra spacing between symbol and text label
		 */
        textOffset = SymbolStyles.toPixels(5,
                1.0f);
		/*
		 * text label size
		 */
        textSize = SymbolStyles.toPixels(5,
                3.0f);
		/*
		 * half cross length
		 */
        crossSize = SymbolStyles.toPixels(5,
                2);
        /*
		 * symbol stroke width
		 */
        strokeWidth = SymbolStyles.toPixels(5,
                0.4f);

        endPaint = new Paint();
        endPaint.setColor(Color.BLUE);
        endPaint.setStrokeWidth(strokeWidth);
        endPaint.setTextSize(textSize);

        startPaint = new Paint();
        startPaint.setColor(Color.RED);
        startPaint.setStrokeWidth(strokeWidth);
        startPaint.setTextSize(textSize);
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, Cancelable cancel) {
        // Numbering starts at 1 and advances once per pair even when both ends are null, so the
        // third pair is always labelled s3 and e3.
        int i = 1;
        for (CoordinatePair solution : segments) {
            if (solution.getStart() != null) {
                PointF screen = mapViewport.pointToScreen(solution
                        .getStart());
                drawCross(canvas, screen, startPaint);
                drawLabel(canvas, screen, startPaint, i, true);
            }
            if (solution.getEnd() != null) {
                PointF screen = mapViewport.pointToScreen(solution
                        .getEnd());
                drawCross(canvas, screen, endPaint);
                drawLabel(canvas, screen, endPaint, i, false);
            }

            i++;
        }
    }

    public List<CoordinatePair> getSegments() {
        return segments;
    }

    /**
     * The text sits up and to the right of the point by textOffset in both directions, which keeps
     * it off the cross center.
     */
    private void drawLabel(Canvas canvas, PointF center, Paint paint,
                           int number, boolean isStart) {
        if (isStart)
            canvas.drawText("s" + number, center.x + textOffset, center.y
                    - textOffset, paint);
        else
            canvas.drawText("e" + number, center.x + textOffset, center.y
                    - textOffset, paint);
    }

    /**
     * crossSize is half the arm length: with crossSize 10 at (100,100), the vertical arm runs from
     * y 90 to 110 and the horizontal one from x 90 to 110.
     */
    private void drawCross(Canvas canvas, PointF center, Paint paint) {
        canvas.drawLine(center.x, center.y - crossSize, center.x, center.y
                + crossSize, paint);
        canvas.drawLine(center.x - crossSize, center.y, center.x + crossSize,
                center.y, paint);
    }

    @Override
    public SpatialReference getExtent() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return false;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }
}
