/*
 * Draws polylines as two stacked strokes: a wider border stroke first, then a narrower core stroke
 * on top. Both widths are in rounded pixels derived from millimetre sizes through
 * SymbolStyles.toRoundedPixels. drawFeature sends single-part and multi-part lines to
 * drawPolyline, which projects each vertex to screen space through the MapViewport. Each setter
 * stores its value and then rebuilds the two shared Paint objects through updatePaints. The
 * display metrics in SymbolStyles must be set before construction or before a call to setWidth.
 */
package app.symbol.line;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.render.overlay.SymbolStyles;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class SimpleLineSymbol implements LineSymbol{
	/**
	 * Paints the core stroke, which is drawn second so that it sits over the border.
	 */
	private Paint fillPaint = new Paint();
	/**
	 * Paints the border stroke, which is drawn first. It is wider by the border width, so it shows
	 * on both sides of the core.
	 */
	private Paint outlinePaint = new Paint();
	/**
	 * The logical width in millimetres as given. innerWidth and outerWidth hold the rounded pixel
	 * strokes derived from it.
	 */
	private float width;
	private float outerWidth;
	private float innerWidth;
	private int lineColor;
	/**
	 * The border width in millimetres, added to width to size the outer stroke.
	 */
	private float outlineExtra;
	private int outlineColor;
	/**
	 * Applied to both paints after their colours are set, so it overrides the alpha channel of
	 * each colour.
	 */
	private int alpha = 255;
	@Override
	public void drawFeature(SpatialGeometry geo, Canvas canvas, MapViewport mapViewport) {
		// Geometry types other than polyline and multi-polyline draw nothing.
		if (geo.getGeometryType() == GeometryType.GeometryTypePolyline ){
			drawPolyline(geo, canvas, mapViewport);
		}else if(geo.getGeometryType() == GeometryType.GeometryTypeMultiPolyline) {
			drawMultiPolyline(geo, canvas, mapViewport);
		}
}
	public SimpleLineSymbol(float defaultWidth, int defaultColor, boolean addBorder, float defaultBorderWidth, int defaultBorderColor)
	{
        this.width = defaultWidth;
        // Example at 160 dpi with a width of 0.3 and a border of 0.3: the inner stroke is 1.89 +
        // 0.5, which gives 2 px, and the outer stroke is 0.6 mm, which is 3.78 + 0.5 and gives 4
        // px.
        this.innerWidth = SymbolStyles.toRoundedPixels(5, defaultWidth);
        this .lineColor = defaultColor;
        this. outerWidth =
            SymbolStyles.toRoundedPixels(5, defaultWidth + defaultBorderWidth);
        this. outlineExtra = defaultBorderWidth;
        this. outlineColor = defaultBorderColor;
        updatePaints();
	}

	/// <summary>
    /// Refresh paints' properties
    /// </summary>
    ///
    private void updatePaints()
    {
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(outerWidth);
        outlinePaint.setColor(outlineColor);
        // setAlpha must come after setColor, because setColor also replaces the alpha.
        outlinePaint.setAlpha(alpha);

        fillPaint.setStyle(Paint.Style.STROKE);
        // abs turns a negative rounded width (toRoundedPixels returns -1 or less for negative
        // input) into a positive stroke width.
        fillPaint.setStrokeWidth(Math.abs(innerWidth));
        fillPaint.setColor(lineColor);
        fillPaint.setAlpha(alpha);
    }

	
	@Override
    public void drawOverlay(Canvas canvas)
    {
        // Draws a preview swatch: the whole canvas is filled white, then the line is drawn
        // horizontally through the vertical middle using the same two strokes as on the map.
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        Path r = new Path();
        
        r.moveTo(0, 0);
        r.lineTo(canvas.getWidth(), 0);
        r.lineTo(canvas.getWidth(), canvas.getHeight());
        r.lineTo(0, canvas.getHeight()); 
        r.close();
        canvas.drawPath(r, p);
        Path path = new Path();
        path.moveTo(0, canvas.getHeight()/2);
        path.lineTo(canvas.getWidth(), canvas.getHeight()/2);
        canvas.drawPath(path, outlinePaint);
        canvas.drawPath(path, fillPaint);
    }
	
	public void drawMultiPolyline(SpatialGeometry geo, Canvas canvas, MapViewport mapViewport) {
		MultiLinePathGeometry polyline = (MultiLinePathGeometry)geo;
		// Each part becomes its own path, so separate parts are never joined by a connecting
		// segment.
		for (int i = 0; i < polyline.getPartCount(); i++) {
			SpatialGeometry path = polyline.getPath(i);
			drawPolyline(path, canvas, mapViewport);
		}
	}
	
	public void drawPolyline(SpatialGeometry geo, Canvas canvas, MapViewport mapViewport) {
		PathGeometry polyline = (PathGeometry)geo;
		Path path = new Path();
		path.rewind();
		int pointCount = polyline.getPointCount();
		boolean startPath = false;
		PointF p = new PointF();
		// Coordinates are stored flat as x,y pairs, so vertex i sits at indexes 2i and 2i+1. The
		// array must hold at least 2*pointCount values.
		double[] points = polyline.getPoints();
		// One PointGeometry is reused to project every vertex rather than allocating a new one per
		// point.
		PointGeometry pointg = new PointGeometry(polyline.getSpatialReference(), 0, 0);
		for (int i = 0; i < pointCount; i++) {
			int idx = i * 2;
			pointg.setX(points[idx]);
			pointg.setY(points[idx+1]);
			p = mapViewport.pointToScreen(pointg);
			// The first vertex starts the path with moveTo and each later vertex extends it. With
			// zero points the path stays empty and nothing is drawn.
			if (startPath) {
				path.lineTo(p.x, p.y);
			} else {
				startPath = true;
				path.moveTo(p.x, p.y);
			}
		}
		// The border must be drawn before the core; in the reverse order the wider border would
		// cover the core.
		canvas.drawPath(path, outlinePaint);
		canvas.drawPath(path, fillPaint);
	}
	
	
	public void drawPath(ArrayList<PointGeometry> points, Canvas canvas, MapViewport mapViewport) {
		Path path = new Path();
		path.rewind();
		boolean startPath = false;
		PointF p = new PointF();
		// Holding the list's lock prevents any other code that synchronizes on the same list from
		// changing it during the loop.
		synchronized (points) {
			for (int i = 0; i < points.size(); i++) {
				p = mapViewport.pointToScreen(points.get(i));
				if (startPath) {
					path.lineTo(p.x, p.y);
				} else {
					startPath = true;
					path.moveTo(p.x, p.y);
				}
			}
		}
		canvas.drawPath(path, outlinePaint);
		canvas.drawPath(path, fillPaint);
	}

	
	/**
	 * Takes a pixel value directly, not millimetres, and leaves width and outerWidth unchanged. A
	 * later call to setWidth recomputes this value from millimetres.
	 */
	public void setInnerWidth(float innerWidth)
	{
	    this.innerWidth = innerWidth;
	    updatePaints();
	}

	public void setOutlineColor(int OutlineColor)
	{
	    this.outlineColor = OutlineColor;
	    updatePaints();
	}

	public float getOutlineExtra()
	{
	    return  outlineExtra;
	}
	/// <summary>
	/// Line color
	/// </summary> 
	/// <remarks>
	/// Use Color.rgb(int,int,int) set  default style
	/// </remarks>
	public void setLineColor(int lineColor)
	{
	     this. lineColor = lineColor;
	    updatePaints();
	}

	public int getLineColor()
	{
	    return lineColor;
	}

	/// <summary>
	/// Line width in logical units
	/// </summary>
	
	public float getWidth()
	{
	    return this.width;
	}

	
	/**
	 * Recomputes both pixel strokes from the new millimetre width while keeping the current border
	 * width.
	 */
	public void setWidth(float width)
	{
		this.width = width;
	    this.innerWidth = SymbolStyles.toRoundedPixels(5, width);
	    this.outerWidth = SymbolStyles.toRoundedPixels(5, width + outlineExtra);
	    updatePaints();
	}

	

	/// <summary>
	/// Outline color
	/// </summary> 
	
	public int getOutlineColor()
	{
	    return  outlineColor;
	}

	
	public void setOutlineExtra(float outlineExtra)
	{
	    this.outlineExtra = outlineExtra;
	    // The outer width covers width plus border, as in the constructor.
	    this.outerWidth = SymbolStyles.toRoundedPixels(5, width + outlineExtra);
	    updatePaints();
	}

	

	@Override
	public void setOpacity(int opacity) {
		// Stored as a Paint alpha in the range 0..255 and applied to both strokes.
		this.alpha = opacity;
		updatePaints();
	}

}
