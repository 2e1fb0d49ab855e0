/*
 * Builds a measurement text from a live list of sketch points and draws it on the map canvas, next
 * to the last point. getText picks a length, area or area-plus-perimeter message from the measure
 * type and the point count, and SketchTool computes the numbers. draw converts the last point to
 * screen coordinates through the viewport and writes the text there in red, skipping the draw when
 * the text is empty.
 */
package app.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.text.DecimalFormat;
import java.util.List;

import app.dataset.geometry.PointGeometry;
import app.measure.MeasureType;
import app.overlay.OverlayDrawer;
import app.render.overlay.SymbolStyles;
import app.sketch.edit.SketchTool;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 在草图最后一点旁显示量测结果（长度，米；面积，平方米）
 */
public class MeasureLabel implements OverlayDrawer {

    /**
     * The list reference is stored as given, so points added to the sketch later change the next
     * getText and draw.
     */
    private final List<PointGeometry> points;
    private final MeasureType measureType;
    private final Paint paint = new Paint();
    /**
     * Two fixed decimals, so 1234.5 is shown as 1234.50.
     */
    private final DecimalFormat format = new DecimalFormat("0.00");

    public MeasureLabel(List<PointGeometry> points, MeasureType measureType) {
        this.points = points;
        this.measureType = measureType;
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setTextSize(SymbolStyles.toPixels(5, 3.0f));
    }

    /**
     * @return 量测结果文字，点数不够时返回空串
     */
    public String getText() {
        // One point gives no length and a missing type has no rule, so both cases yield the empty
        // string, which draw treats as nothing to show.
        if (points.size() < 2 || measureType == null) {
            return "";
        }
        switch (measureType) {
            case MeasureLength:
                return "长度:" + format.format(SketchTool.measureLength(points, false)) + "米";
            case MeasureArea:
                return points.size() < 3 ? "" : "面积:" + format.format(SketchTool.measureArea(points)) + "平方米";
            case MeasureAreaAndLength:
                // With two points there is no area yet, so the combined mode falls back to the
                // plain length text.
                if (points.size() < 3) {
                    return "长度:" + format.format(SketchTool.measureLength(points, false)) + "米";
                }
                // The second argument to measureLength differs from the length case, so the
                // perimeter figure can differ from the open length of the same points.
                return "面积:" + format.format(SketchTool.measureArea(points)) + "平方米 周长:"
                        + format.format(SketchTool.measureLength(points, true)) + "米";
            default:
                return "";
        }
    }

    @Override
    public void draw(Canvas mapCanvas, MapViewport mapViewport) {
        String text = getText();
        if (text.length() == 0) {
            return;
        }
        // The label is anchored at the most recently added point, offset 10 px right and 10 px up.
        PointF screen = mapViewport.pointToScreen(points.get(points.size() - 1));
        mapCanvas.drawText(text, screen.x + 10, screen.y - 10, paint);
    }
}
