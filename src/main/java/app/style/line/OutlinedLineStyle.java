/*
 * Draws polygon and multipolygon geometries as a stroked outline with an optional fill, and can
 * paint a whole-canvas sample of the same style. The constructor and setters store values and call
 * updatePaints, which rewrites the two shared Paint objects. The draw methods build paths into
 * reusable Path fields and paint the fill before the outline.
 */
package app.style.line;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.map.geometry.GeometryUtils;
import app.render.overlay.SymbolStyles;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class OutlinedLineStyle implements StrokeStyle {
	private boolean fillEnabled =true ;
	private int color;
	private int fillColor;
	/**
	 * Opacity from 0 to 255, applied to the fill only; the outline keeps the alpha carried in
	 * color.
	 */
	private int alpha;
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint();
    private float width;
    /**
     * Pixel width derived from width through SymbolStyles.toRoundedPixels, and recomputed whenever
     * width changes.
     */
    private float strokeWidth;
    
    /**
     * Reused by every draw call and cleared with rewind before each geometry is added.
     */
    private Path fillPath;
    private Path strokePath;
    
	/**
	 * Construct line style.
	 * 
	 * @param width
	 *            stroke width
	 * @param color
	 *            line color
	 * @param fillEnabled
	 *            whether polygons are filled
	 * @param fill
	 *            polygon fill color (alpha will be ignored)
	 */
	public OutlinedLineStyle(float width, int color, boolean fillEnabled, int fill) {
		this.alpha = 255;

        this.fillPath = new Path();
        this.strokePath = new Path();
        
        this.width = width;
        this.strokeWidth = SymbolStyles.toRoundedPixels(5, width);
		this.fillEnabled = fillEnabled;
		this.color = color;
		this.fillColor = fill;
		updatePaints();
	}

	
	
	/**
	 * @return fill color (alpha will be ignored)
	 */
	public int getFillColor() {
		return fillColor;
	}

	/**
	 * @param fill
	 *            new fill color (alpha will be ignored)
	 */
	public void setFillColor(int fill) {
		this.fillColor = fill;
		updatePaints();
	}

	/**
	 * @return stroke width
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * @param width
	 *            new stroke width
	 */
	public void setWidth(float width) {
		this.width = width;
		this.strokeWidth =  SymbolStyles.toRoundedPixels(5, width);
		updatePaints();
	}

	@Override
	public void setOpacity(int opacity) {
		this.alpha = opacity;
		updatePaints();
	}

	/**
	 * Update stroke and fill paints from the current values.
	 */
	private void updatePaints() {
		// stroke paint
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(color);
		strokePaint.setStrokeJoin(Join.ROUND);
		// fill paint (if any)
		if (fillEnabled) {
			fillPaint.setStyle(Style.FILL);
			fillPaint.setColor(fillColor);
			// setColor replaces the paint's alpha with the colour's own, so setAlpha must come
			// after it for the opacity to take effect.
			fillPaint.setAlpha(alpha);
			fillPaint.setStrokeMiter(1.7f);
		}else {
			// When fill is off only the style changes; colour and alpha keep earlier values, and
			// the draw methods skip the fill path anyway.
			fillPaint.setStyle(Style.STROKE);
		}
	}

	public boolean isFillEnabled() {
		return fillEnabled;
	}
	
	/**
	 * Calls updatePaints, so the fill paint's style, color and alpha follow the new flag.
	 */
	public void setFillEnabled(boolean flag) {
		 fillEnabled = flag;
		 updatePaints();
	}
	/**
	 * Uses fresh paints. It paints white first, then the fill colour fully opaque when fill is on
	 * or fully transparent when off, ignoring alpha, then the outline through strokePaint. The
	 * rectangle spans the whole canvas, so the stroke is centred on the canvas edges.
	 */
	@Override
	public void drawOverlay(Canvas canvas) {
		 Paint p = new Paint();
		 Paint f = new Paint();
		 f.setStyle(Style.FILL);
		 f.setColor(fillColor);
		 
		 if(fillEnabled) {
			 f.setAlpha(255);
		 }else {
			 f.setAlpha(0);
		 }
		 
		 
		 f.setStrokeMiter(1.7f);
		 
		 
		 p.setStyle( Style.FILL);
		 p.setColor(Color.WHITE);
		 
		 Path path = new Path();
		 path.moveTo(0, 0);
		 path.lineTo(canvas.getWidth(), 0);
		 path.lineTo(canvas.getWidth(), canvas.getHeight());
		 path.lineTo(0, canvas.getHeight());
		 path.close();
		 
		 canvas.drawPath(path, p);
		 canvas.drawPath(path, f);
		 canvas.drawPath(path, strokePaint);

	}

	/**
	 * Returns at once for null. Geometries other than PolygonGeometry and MultiPolygonGeometry
	 * leave both paths empty. null is passed as the source viewport and mv as the target.
	 */
	@Override
	public void drawFeature(SpatialGeometry fea, Canvas canvas,MapViewport mv) {
		
		if(fea == null) {
			return ;
		}
		

        fillPath.rewind();
        strokePath.rewind();
		
		if(fea instanceof PolygonGeometry) {
			PolygonGeometry pg = (PolygonGeometry) fea;
			GeometryUtils.drawPolygon(fillPath, strokePath, strokeWidth, pg,null,mv);
		}else if(fea instanceof MultiPolygonGeometry) {
			MultiPolygonGeometry pg = (MultiPolygonGeometry) fea;
			GeometryUtils.drawMultiPolygon(fillPath, strokePath, strokeWidth, pg,null,mv);
		}
		if (fillEnabled) {
			// Alpha is reapplied before every fill draw.
			fillPaint.setAlpha(alpha);
			canvas.drawPath(fillPath, fillPaint);
		}
		canvas.drawPath(strokePath, strokePaint);
	}
	
	
	public void drawTransformed(SpatialGeometry fea, Canvas canvas,MapViewport sourceTransformation, MapViewport targetTransformation) {
	
		if(fea == null) {
			return ;
		}
		

        fillPath.rewind();
        strokePath.rewind();
		
		if(fea instanceof PolygonGeometry) {
			PolygonGeometry pg = (PolygonGeometry) fea;
			GeometryUtils.drawPolygon(fillPath, strokePath, strokeWidth, pg,sourceTransformation,targetTransformation);
		}else if(fea instanceof MultiPolygonGeometry) {
			MultiPolygonGeometry pg = (MultiPolygonGeometry) fea;
			GeometryUtils.drawMultiPolygon(fillPath, strokePath, strokeWidth, pg,sourceTransformation,targetTransformation);
		}
		if (fillEnabled) {
			fillPaint.setAlpha(alpha);
			canvas.drawPath(fillPath, fillPaint);
		}
		canvas.drawPath(strokePath, strokePaint);
	}
	
	

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		updatePaints();
	}
}
