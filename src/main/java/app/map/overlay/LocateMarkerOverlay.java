/*
 * Draws red dots for added points and, only in state 1, draws the current locate point with a
 * yellow ring around it. setState and setPoint together decide where a new point goes. In state 3
 * the point joins the added list; in any other state it replaces the single locate point.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.Envelope;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 坐标定位的标记点。状态1：定位/闪烁，当前点以醒目样式画出；状态2：闪烁结束，只留下添加的点；
 * 状态3：当前点作为添加的点保留在地图上。
 */
public class LocateMarkerOverlay extends SelectableList {

	private int state;
	private PointGeometry locatePoint;
	private final List<PointGeometry> addedPoints = new ArrayList<>();
	private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LocateMarkerOverlay() {
		super();
		flashPaint.setColor(Color.YELLOW);
		flashPaint.setStyle(Paint.Style.STROKE);
		flashPaint.setStrokeWidth(6f);
		pointPaint.setColor(Color.RED);
	}

	public void setState(int state) {
		this.state = state;
		// Entering state 2 drops the locate point, so only the added points stay on the map.
		if (state == 2) {
			locatePoint = null;
		}
	}

	public void setPoint(PointGeometry point) {
		if (state == 3) {
			// In state 3 the locate point is also cleared, so the new point is drawn only as an
			// added point.
			addedPoints.add(point);
			locatePoint = null;
		} else {
			locatePoint = point;
		}
	}

	public void clearPoints() {
		addedPoints.clear();
		locatePoint = null;
	}

	@Override
	public void draw(Canvas canvas, MapViewport viewport, Cancelable token) {
		// Walks a copy of the list, so setPoint calls made while the loop runs do not change what
		// this pass visits.
		for (PointGeometry point : new ArrayList<>(addedPoints)) {
			PointF p = viewport.pointToScreen(point);
			canvas.drawCircle(p.x, p.y, 10f, pointPaint);
		}
		// The field is read once into a local, so the null check and the drawing use the same
		// point even if setPoint or clearPoints runs meanwhile.
		PointGeometry point = locatePoint;
		if (state == 1 && point != null) {
			PointF p = viewport.pointToScreen(point);
			canvas.drawCircle(p.x, p.y, 10f, pointPaint);
			// The ring is drawn after the dot so that it sits on top of it.
			canvas.drawCircle(p.x, p.y, 24f, flashPaint);
		}
	}

	@Override
	public boolean matchesView() {
		return false;
	}

	@Override
	public SpatialReference getExtent() {
		return null;
	}

	@Override
	public Envelope getGeometry() {
		return null;
	}
}
