/*
 * Draws a stroked rectangle that follows a drag and acts as a MeasureTool listener: addPoint fixes
 * the anchor, movePoint stretches the rectangle to the current point, and reset clears both. The
 * rectangle is normalized, so it stays valid whichever direction the drag goes.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import app.map.measure.MeasureTool;
import cn.dradavo.mapzone.R;

/**
 * 矩形选择框自定义view
 * 
 */
public class SelectionRectView extends View implements MeasureTool.MeasureListener {
	private RectF selectionRect;
	private Paint paint;
	private PointF startPoint ;


	public SelectionRectView(Context context) {
		super(context);
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.gps_blue));
		paint.setStrokeWidth(getResources().getDimension(R.dimen.magnifier_linesize_out));
		paint.setStyle(Paint.Style.STROKE);
		
		 selectionRect = new RectF(0, 0 , 0 , 0);
	}
	@Override
	public void addPoint(PointF p) {
		setStartPoint(p);
		
	}
	public void resetSelection(){ 
		startPoint = null;
		selectionRect = new RectF(0, 0 , 0 , 0);
		invalidate();
	}

	/**
	 * Returns the live rectangle, which later drags update in place; resetSelection replaces it
	 * with a new object, so callers must fetch it again after a reset.
	 */
	public RectF getShowRectF(){
		return selectionRect;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
         canvas.drawRect(selectionRect,  paint);
	}

	public void setEndPoint(PointF p){
		// Without an anchor only a redraw happens. Corners are sorted per axis: start (100,200)
		// and end (40,50) give left 40, top 50, right 100 and bottom 200.
		if (startPoint != null && p != null){
			 float left = Math.min(startPoint.x, p.x);
			 float right = Math.max(startPoint.x, p.x);
			 float top = Math.min(startPoint.y, p.y);
			 float bottom = Math.max(startPoint.y, p.y);
			 selectionRect.set(left, top, right, bottom);
			 
		}
		invalidate();
	}

	public void setStartPoint(PointF p) {
	     startPoint = p;	
	}
	@Override
	public void reset() {
		resetSelection();
	}

	@Override
	public void movePoint(PointF p) {
		setEndPoint(  p);
	}

	public void setSelectTool(MeasureTool measureTool) {
		
	}

}
