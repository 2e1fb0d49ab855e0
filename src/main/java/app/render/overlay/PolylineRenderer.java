/*
 * Draws paths given as lists of PointGeometry onto an Android Canvas, with markers at the vertices
 * and at the first and last points. Each list method converts every point from its own spatial
 * reference into the viewport's coordinate system. It then maps the packed x,y array to screen
 * floats and draws lines and markers from those floats. The constructor stores the colours, width
 * and fill flag, then calls initPaints, which configures the four paints once; later drawing only
 * adds antialiasing and a dash effect.
 */
package app.render.overlay;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.map.measure.PathUtils;
import app.map.symbol.MarkerSymbol;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import java.util.ArrayList;
import java.util.List;

public class PolylineRenderer implements OverlayRenderer {

    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private float strokeWidth;
    private int strokeColor;
    private boolean filled;
    private int fillColor;
    /**
     * Copies of the stroke and fill settings, used only for the dashed first-to-last segment and
     * kept separate so the dash effect never reaches strokePaint or fillPaint.
     */
    Paint dashStrokePaint = new Paint();
    Paint dashFillPaint = new Paint();

    /**
     * Marker symbols from SymbolStyles for the interior vertices, the first point and the last
     * point; each instance creates its own three.
     */
    private MarkerSymbol vertexMarkers = SymbolStyles.createOpaqueWhitePointSymbol();
    private MarkerSymbol startMarker = SymbolStyles.createOpaqueGreenPointSymbol();
    private MarkerSymbol endMarker = SymbolStyles.createOpaqueBluePointSymbol();

    @Override
    public void setOpacity(int opacity) {

    }

    @Override
    public void drawOverlay(Canvas canvas) {

    }

    /**
     * The fields are assigned before initPaints because it reads all four; calling it first would
     * configure the paints with zero width and colour 0.
     */
    public PolylineRenderer(float strokeWidth, int strokeColor, boolean filled, int fillColor) {
        this.strokeWidth = strokeWidth;
        this.filled = filled;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        initPaints();
    }

    private void initPaints() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);

        dashStrokePaint.setStyle(Paint.Style.STROKE);
        dashStrokePaint.setStrokeWidth(strokeWidth);
        dashStrokePaint.setColor(strokeColor);
        if (filled) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            dashFillPaint.setStyle(Paint.Style.FILL);
            dashFillPaint.setColor(fillColor);
        } else {
            fillPaint.setStyle(Paint.Style.STROKE);
            dashFillPaint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    public void drawFeature(SpatialGeometry feature, Canvas canvas, MapViewport viewport) {

    }

    /**
     * Returns at once on an empty list, because the markers below read screenPoints[0] and the
     * last pair. One point gets only markers, two or more also get the line, and three or more
     * also get a dashed segment from the first point to the last.
     */
    public void drawPolyline(List<PointGeometry> pathGeometry, Canvas canvas, MapViewport viewport, boolean drawVertexPoints) {
        int pointCount = pathGeometry.size();
        if (pointCount == 0) {
            return;
        }

        double[] tempPoint = new double[2];
        double[] points = new double[pointCount * 2];
        for (int i = 0; i < pointCount; i++) {
            tempPoint[0] = pathGeometry.get(i).getX();
            tempPoint[1] = pathGeometry.get(i).getY();
            viewport.getCoordSystem();
            // Each point is transformed from its own spatial reference, so a list may mix
            // references; tempPoint is overwritten in place and copied out before the next point.
            SpatialReference.transformInPlace(pathGeometry.get(i).getSpatialReference(), viewport.getCoordSystem(), tempPoint);
            // Packs x,y pairs, so point i lands at 2i and 2i + 1.
            int index = i * 2;
            points[index] = tempPoint[0];
            points[index + 1] = tempPoint[1];
        }
        float[] screenPoints = viewport.mapToScreen(points);

        if (pointCount > 1) {
            Path linePath = PathUtils.buildPath(screenPoints, false);
            canvas.drawPath(linePath, strokePaint);
            // The stroke is drawn first, then fillPaint over the same path, which fills the region
            // when filled is true and traces a hairline otherwise.
            canvas.drawPath(linePath, fillPaint);
            if (pointCount > 2) {
                // Dashed closing segment from the first to the last point
                DashPathEffect pe = new DashPathEffect(new float[]{1,2,4,8}, 1);
                // These setters change the shared dash paints, so antialiasing and the dash effect
                // persist into every later call.
                dashFillPaint.setAntiAlias(true);
                dashFillPaint.setPathEffect(pe);

                dashStrokePaint.setAntiAlias(true);
                dashStrokePaint.setPathEffect(pe);
                // screenPoints.length - 2 and - 1 index the last point's x and y; with 3 points
                // these are floats 4 and 5.
                canvas.drawLine(screenPoints[0], screenPoints[1], screenPoints[screenPoints.length - 2], screenPoints[screenPoints.length - 1], dashStrokePaint);
                canvas.drawLine(screenPoints[0], screenPoints[1], screenPoints[screenPoints.length - 2], screenPoints[screenPoints.length - 1], dashFillPaint);
            }
        }
        if (drawVertexPoints) {
            vertexMarkers.drawPoints(canvas, screenPoints);
        }
        int count = screenPoints.length;
        float[] pt = new float[]{screenPoints[count - 2], screenPoints[count - 1]};
        // The end marker is drawn before the start marker, so when the two coincide, as with a
        // single point, the start marker ends up on top.
        endMarker.drawPoints(canvas, pt);
        pt = new float[]{screenPoints[0], screenPoints[1]};
        startMarker.drawPoints(canvas, pt);
    }

    /**
     * Like drawPolyline, but it strokes the line without fillPaint or the dashed segment, keeps
     * the end points out of the vertex markers, and marks the vertices listed in indices with
     * circle symbols.
     */
    public void drawIndexedPolyline(List<PointGeometry> pathGeometry, Canvas canvas, MapViewport viewport, boolean drawVertexPoints) {
        int pointCount = pathGeometry.size();
        if (pointCount == 0) {
            return;
        }

        double[] tempPoint = new double[2];
        double[] points = new double[pointCount * 2];
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < pointCount; i++) {
            PointGeometry pt = pathGeometry.get(i);
            tempPoint[0] = pt.getX();
            tempPoint[1] = pt.getY();
            SpatialReference.transformInPlace(pt.getSpatialReference(), viewport.getCoordSystem(), tempPoint);
            int index = i * 2;
            points[index] = tempPoint[0];
            points[index + 1] = tempPoint[1];
        }
        float[] screenPoints = viewport.mapToScreen(points);

        if (pointCount > 1) {
            Path linePath = PathUtils.buildPath(screenPoints, false);
            canvas.drawPath(linePath, strokePaint);
        }
        if (drawVertexPoints) {
            // With more than two points, the range passed to drawPointsRange runs from float 2 to
            // length - 3, leaving out the first and last x,y pairs, which get the start and end
            // markers; with 4 points that is floats 2 to 5.
            if (screenPoints.length > 4) {
                vertexMarkers.drawPointsRange(canvas, screenPoints, 2, screenPoints.length - 2 - 1);
            } else {
                vertexMarkers.drawPoints(canvas, screenPoints);
            }
        }
        int indexCount = indices.size();
        if (indexCount > 0) {
            // Gathers the screen x,y of each listed vertex into a packed array; index 3 copies
            // screenPoints[6] and screenPoints[7].
            float[] indexPoints = new float[indexCount * 2];
            for (int i = 0; i < indexCount; i++) {
                int ptIndex = indices.get(i);
                indexPoints[i * 2] = screenPoints[ptIndex * 2];
                indexPoints[i * 2 + 1] = screenPoints[ptIndex * 2 + 1];
            }
            SymbolStyles.createCirclePointSymbol().drawPoints(canvas, indexPoints);
        }
        int count = screenPoints.length;
        float[] pt = new float[]{screenPoints[count - 2], screenPoints[count - 1]};
        endMarker.drawPoints(canvas, pt);
        pt = new float[]{screenPoints[0], screenPoints[1]};
        startMarker.drawPoints(canvas, pt);
    }

    /**
     * Same conversion and markers as drawPolyline, but it builds the path with the flag true and
     * draws no dashed segment.
     */
    public void drawPolygonOutline(List<PointGeometry> pathGeometry, Canvas canvas, MapViewport viewport, boolean drawVertexPoints) {
        int pointCount = pathGeometry.size();
        if (pointCount == 0) {
            return;
        }

        double[] tempPoint = new double[2];
        double[] points = new double[pointCount * 2];
        for (int i = 0; i < pointCount; i++) {
            tempPoint[0] = pathGeometry.get(i).getX();
            tempPoint[1] = pathGeometry.get(i).getY();
            viewport.getCoordSystem();
            SpatialReference.transformInPlace(pathGeometry.get(i).getSpatialReference(), viewport.getCoordSystem(), tempPoint);
            int index = i * 2;
            points[index] = tempPoint[0];
            points[index + 1] = tempPoint[1];
        }
        float[] screenPoints = viewport.mapToScreen(points);

        if (pointCount > 1) {
            Path linePath = PathUtils.buildPath(screenPoints, true);
            canvas.drawPath(linePath, strokePaint);
            canvas.drawPath(linePath, fillPaint);
        }
        if (drawVertexPoints) {
            vertexMarkers.drawPoints(canvas, screenPoints);
        }
        int count = screenPoints.length;
        float[] pt = new float[]{screenPoints[count - 2], screenPoints[count - 1]};
        endMarker.drawPoints(canvas, pt);
        pt = new float[]{screenPoints[0], screenPoints[1]};
        startMarker.drawPoints(canvas, pt);
    }

    /**
     * Takes points already in screen coordinates, so nothing is transformed; here the end marker
     * is drawn last and lands on top when the two coincide.
     */
    public void drawEndpoints(PointF start, PointF end, Canvas canvas) {
        startMarker.drawPointAt(canvas, start);
        endMarker.drawPointAt(canvas, end);
    }

    /**
     * Converts the points like the other list methods but draws only the vertex markers, for every
     * point including the first and last.
     */
    public void drawVertices(List<PointGeometry> pathGeometry, Canvas canvas, MapViewport viewport) {
        int pointCount = pathGeometry.size();
        if (pointCount == 0) {
            return;
        }

        double[] tempPoint = new double[2];
        double[] points = new double[pointCount * 2];
        for (int i = 0; i < pointCount; i++) {
            tempPoint[0] = pathGeometry.get(i).getX();
            tempPoint[1] = pathGeometry.get(i).getY();
            viewport.getCoordSystem();
            SpatialReference.transformInPlace(pathGeometry.get(i).getSpatialReference(), viewport.getCoordSystem(), tempPoint);
            int index = i * 2;
            points[index] = tempPoint[0];
            points[index + 1] = tempPoint[1];
        }
        float[] screenPoints = viewport.mapToScreen(points);
        vertexMarkers.drawPoints(canvas, screenPoints);
    }
}
