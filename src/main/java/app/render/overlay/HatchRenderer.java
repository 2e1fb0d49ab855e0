/*
 * Draws map features on an Android Canvas: polygons and multipolygons are filled with a repeating
 * texture of diagonal lines, and polylines are stroked twice, blue over magenta. The constructor
 * sizes one square tile and renders it once into a bitmap. It wraps that bitmap in a repeating
 * BitmapShader on fillPaint, so later fills reuse the texture without redrawing any lines.
 * drawFeature picks a branch by geometry type: multipolylines go part by part through
 * drawPolyline, and points go to a circle symbol from SymbolStyles. Every polygon draw reuses
 * outlinePath and rewinds it first, so draws on one instance must run one at a time.
 */
package app.render.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.map.geometry.GeometryUtils;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class HatchRenderer implements OverlayRenderer {

    private Paint fillPaint;
    private Path outlinePath = new Path();

    private int patternType = 0;
    private float density = SymbolStyles.getDisplayMetrics().density;
    private float spacing = 6.0f;
    private float cellSize = 100.f;
    /**
     * Number of line spacings across one tile. It is fixed in the constructor and drawCrossHatch
     * uses it as its loop bound.
     */
    private int cellCount;

    public HatchRenderer() {
        // Taken from the unscaled sizes before density is applied: (int)(100 / 6) = 16, and the
        // truncation drops the leftover 4 units.
        cellCount =  ((int)(cellSize / spacing));
        // Adjust cell size to be an exact multiple of spacing
        cellSize *= density;
        // Spacing is recomputed from the scaled size rather than scaled itself, so cellCount
        // spacings fill the tile exactly; at density 2, cellSize 200 gives spacing 12.5 instead of
        // 12.
        spacing = cellSize / cellCount;
        // Must run after the sizes are settled, because renderPattern reads cellSize and spacing;
        // patternType 0 selects the diagonal lines, drawn in yellow.
        fillPaint = createPatternPaint(patternType, Color.YELLOW);
        initPaints();
    }

    private Paint magentaPaint;
    private Paint bluePaint;

    @Override
    public void setOpacity(int opacity) {}

    @Override
    public void drawOverlay(Canvas canvas) {}

    @Override
    public void drawFeature(SpatialGeometry feature, Canvas canvas, MapViewport viewport) {
        if (feature == null) {
            return;
        }
        // Cleared first because every polygon call reuses the same Path; without this, earlier
        // outlines would be filled again.
        outlinePath.rewind();
        if (feature.getGeometryType() == GeometryType.GeometryTypePolygon) {
            PolygonGeometry polygonGeometry = (PolygonGeometry) feature;
            GeometryUtils.drawPolygon(outlinePath, null, 0.0f, polygonGeometry, null, viewport);
            // fillPaint carries only the shader, so the fill shows the tile pattern, laid out in
            // canvas coordinates rather than relative to the feature.
            canvas.drawPath(outlinePath, fillPaint);
        } else if (feature.getGeometryType() == GeometryType.GeometryTypeMultiPolygon) {
            MultiPolygonGeometry multiPolygonGeometry = (MultiPolygonGeometry) feature;
            GeometryUtils.drawMultiPolygon(outlinePath, null, 0.0f, multiPolygonGeometry, null, viewport);
            canvas.drawPath(outlinePath, fillPaint);
        } else if (feature.getGeometryType() == GeometryType.GeometryTypePolyline) {
            drawPolyline(feature, canvas, viewport);
        } else if (feature.getGeometryType() == GeometryType.GeometryTypeMultiPolyline) {
            drawMultiPolyline(feature, canvas, viewport);
        } else if (feature.getGeometryType() == GeometryType.GeometryTypePoint || feature.getGeometryType() == GeometryType.GeometryTypeMultiPoint) {
            SymbolStyles.createCircleSymbol().drawFeature(feature, canvas, viewport);
        }
    }

    /**
     * Casts without a type check, so callers must pass a MultiLinePathGeometry; each part returned
     * by getPath goes to drawPolyline, which casts it to PathGeometry.
     */
    public void drawMultiPolyline(SpatialGeometry feature, Canvas canvas, MapViewport viewport) {
        MultiLinePathGeometry multiLinePathGeometry = (MultiLinePathGeometry)feature;
        int partCount = multiLinePathGeometry.getPartCount();
        for (int i = 0; i < partCount; i++) {
            drawPolyline(multiLinePathGeometry.getPath(i), canvas, viewport);
        }
    }

    /**
     * Builds a screen-space Path from the interleaved x,y array, moving to the first vertex and
     * drawing lines to the rest, then strokes it twice.
     */
    public void drawPolyline(SpatialGeometry feature, Canvas canvas, MapViewport viewport) {
        PathGeometry pathGeometry = (PathGeometry) feature;
        Path linePath = new Path();
        linePath.rewind();
        boolean first = true;
        int pointCount = pathGeometry.getPointCount();
        double[] tempPoint = new double[2];
        // A single PointGeometry carrying the path's spatial reference is reused for every vertex,
        // so pointToScreen gets each coordinate in that reference without a new object per point.
        PointGeometry point = new PointGeometry(pathGeometry.getSpatialReference(), 0, 0);
        double[] points = pathGeometry.getPoints();
        for (int i = 0; i < pointCount; i++) {
            // points holds x,y pairs, so vertex i sits at 2i and 2i + 1; vertex 3 reads points[6]
            // and points[7].
            int index = i * 2;
            tempPoint[0] = points[index];
            tempPoint[1] = points[index + 1];

            point.setX(tempPoint[0]);
            point.setY(tempPoint[1]);
            PointF pointF = viewport.pointToScreen(point);
            if (!first) {
                linePath.lineTo(pointF.x, pointF.y);
            } else {
                linePath.moveTo(pointF.x, pointF.y);
                first = false;
            }
        }

        // Both strokes follow the same path, and the blue one, drawn second, lies on top of the
        // magenta one; swapping the calls changes which colour shows.
        canvas.drawPath(linePath, magentaPaint);
        canvas.drawPath(linePath, bluePaint);
    }

    private void initPaints() {
        // Stroke-only paints for polylines: the magenta width comes from SymbolStyles, and the
        // blue one is a fixed 0.8 pixels.
        float w = SymbolStyles.toRoundedPixels(5, 1.f);
        magentaPaint = new Paint();
        magentaPaint.setStyle(Paint.Style.STROKE);
        magentaPaint.setStrokeWidth(w);
        magentaPaint.setColor(Color.rgb(255, 0, 255));

        bluePaint = new Paint();
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(Math.abs(.8f));
        bluePaint.setColor(Color.BLUE);
    }

    /**
     * Draws the parallel lines x + y = k * spacing for k = 1 to 2 * cellCount - 1. Each pass of
     * the loop draws one line k below cellCount in the top-left half and one line k above
     * cellCount in the bottom-right half, and the last call draws k = cellCount. With cellCount 16
     * that is 31 evenly spaced lines, and because cellSize is exactly 16 spacings, the lines join
     * up across tile edges when the tile repeats.
     */
    private void drawCrossHatch(Canvas canvas, Paint paint) {
        float offset = spacing;

        for (int i = 0; i < cellCount - 1; i++) {
            canvas.drawLine(offset, 0, 0, offset, paint);
            canvas.drawLine(offset, cellSize, cellSize, offset, paint);
            offset += spacing;
        }
        canvas.drawLine(0, cellSize, cellSize, 0, paint);
    }

    private Paint createPatternPaint(int patternType, int color) {
        Paint patternPaint = new Paint();
        patternPaint.setColor(color);
        patternPaint.setStyle(Paint.Style.FILL);
        // This stroke width sets the thickness of the lines drawLine puts into the tile: half a
        // density-independent pixel, which is 1 pixel at density 2.
        patternPaint.setStrokeWidth(0.5f * density);

        Bitmap patternBitmap = renderPattern(patternPaint, patternType);

        // REPEAT on both axes tiles the bitmap over any filled area; the returned paint holds only
        // the shader, not the colour or stroke width set above.
        BitmapShader patternShader = new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Paint selPaint = new Paint();
        selPaint.setShader(patternShader);
        return selPaint;
    }

    private Bitmap renderPattern(Paint paint, int patternType) {
        // The side length is cellSize truncated to whole pixels; a new ARGB_8888 bitmap starts
        // transparent, so only the drawn lines cover a filled area.
        Bitmap patternBitmap = Bitmap.createBitmap((int)cellSize, (int)cellSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(patternBitmap);
        switch (patternType) {
            case 0:
                drawCrossHatch(canvas, paint);
                break;
            case 1:
                drawPattern1(canvas, paint);
                break;
            case 2:
                drawPattern2(canvas, paint);
                break;
            case 3:
                drawPattern3(canvas, paint);
                break;
            case 4:
                drawPattern4(canvas, paint);
                break;
            case 5:
                drawPattern5(canvas, paint);
                break;
        }
        return patternBitmap;
    }

    private void drawPattern1(Canvas canvas, Paint paint) {
    }

    private void drawPattern2(Canvas canvas, Paint paint) {
    }

    private void drawPattern3(Canvas canvas, Paint paint) {
    }

    private void drawPattern4(Canvas canvas, Paint paint) {
    }

    private void drawPattern5(Canvas canvas, Paint paint) {
    }
}
