/*
 * Shows measured map points as circle markers with their X and Y values, in a way chosen by an
 * integer mode. Callers add points with addPoint and pick a mode with setMode; reset goes back to
 * mode 0, which draws nothing, and empties the list. Mode 2 lasts for one draw: that draw drops
 * the last point and switches to mode 3, which labels every remaining point.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.map.symbol.MarkerSymbol;
import app.style.text.TextLabelStyle;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class MeasureOverlay extends SelectableList {

    private MarkerSymbol symbol;

    /**
     * 0 draws nothing; 1 marks all points and labels all but the last; 2 drops the last point once
     * and then becomes 3; 3 marks and labels every point. Any other value draws nothing.
     */
    private int mode;

    private final TextLabelStyle textPainter;
    private final DecimalFormat formatter;
    private float symbolRatio = 0.2f;
    private float symbolSize = 2;

    private ArrayList<PointGeometry> points;
    private int color = Color.argb(255, 255, 0, 0);

    public MeasureOverlay(MapControl mapControl) {

        int color1 = Color.argb(255, 0, 255, 0);
        points = new ArrayList<>();
        symbol = new MarkerSymbol("circle", symbolSize, symbolRatio, color, true, color);

        textPainter = new TextLabelStyle();
        // A pattern with no required integer digit and up to six decimals: 116.3912345678 prints
        // as 116.391235, and 0.5 as .5.
        formatter = new DecimalFormat(".######");

    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, Cancelable cancel) {
        if (points.size() == 0)
            return;

        PointGeometry point = null;
        PointF screen = null;
        // With one point only its marker is drawn; with more, the last point gets no coordinate
        // label.
        if (mode == 1) {
            if (points.size() == 1) {
                point = points.get(0);
                symbol.drawFeature(point, canvas, mapViewport);
            } else {
                for (int i = 0; i < points.size(); i++) {
                    point = points.get(i);
                    symbol.drawFeature(point, canvas, mapViewport);
                    if (i != points.size() - 1) {
                        screen = mapViewport.pointToScreen(point);
                        textPainter.setSize(10);
                        int color = Color.RED;
                        textPainter.setColor(color);
                        double x = point.getX();
                        double y = point.getY();
                        textPainter.drawText(canvas, screen, "  X:" + formatter.format(x) + " Y:" + formatter.format(y));
                    }
                }
            }

        } else if (mode == 2) {

            // This branch changes state inside draw, so the removal happens on the first draw
            // after setMode(2) and not again; a further draw sees mode 3.
            if (points.size() > 0) {
                points.remove(points.size() - 1);

                if (points.size() > 0) {
                    for (int i = 0; i < points.size(); i++) {
                        point = points.get(i);
                        symbol.drawFeature(point, canvas, mapViewport);
                        screen = mapViewport.pointToScreen(point);
                        textPainter.setSize(10);
                        textPainter.setColor(Color.RED);
                        double lng = point.getX();
                        double lat = point.getY();
                        textPainter.drawText(canvas, screen, "  X:" + formatter.format(lng) + " Y:" + formatter.format(lat));
                    }
                }

            }
            mode = 3;
        } else if (mode == 3) {
            if (points.size() > 0) {
                for (int i = 0; i < points.size(); i++) {
                    point = points.get(i);
                    symbol.drawFeature(point, canvas, mapViewport);
                    screen = mapViewport.pointToScreen(point);
                    textPainter.setSize(10);
                    textPainter.setColor(Color.RED);
                    double x = point.getX();
                    double y = point.getY();
                    textPainter.drawText(canvas, screen, "  X:" + formatter.format(x) + " Y:" + formatter.format(y));
                }
            }
        }
    }

    public void reset() {
        mode = 0;
        if (points != null)
            points.clear();
    }

    /**
     * Recreates the list if it is null, so adding works in any state; points keep insertion order
     * and duplicates are allowed.
     */
    public void addPoint(PointGeometry centroid) {
        if (points == null)
            points = new ArrayList<>();
        points.add(centroid);
    }

    public void setMode(int mode) {
        this.mode = mode;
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
