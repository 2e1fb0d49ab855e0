/*
 * Draws each coordinate pair as a red start dot, a blue end dot and a green line between them.
 * getPointPairs returns the live list itself, so callers edit the pairs directly and the next draw
 * shows the change.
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
import app.pair.CoordinatePair;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 配准同名点图层：画出每对点的起点、终点和连线。标定面板直接增删点对列表。
 */
public class RegistrationOverlay extends SelectableList {

	private final List<CoordinatePair> pointPairs = new ArrayList<>();
	private final Paint startPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint endPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RegistrationOverlay() {
		super();
		startPaint.setColor(Color.RED);
		endPaint.setColor(Color.BLUE);
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(3f);
	}

	public List<CoordinatePair> getPointPairs() {
		return pointPairs;
	}

	@Override
	public void draw(Canvas canvas, MapViewport viewport, Cancelable token) {
		// Walks a copy of the list, so edits made through getPointPairs during the loop do not
		// change this pass.
		for (CoordinatePair pair : new ArrayList<>(pointPairs)) {
			// Either end may be null. The line needs both ends, while a dot is drawn for each end
			// that exists.
			PointF start = pair.getStartPoint() == null ? null : viewport.pointToScreen(pair.getStartPoint());
			PointF end = pair.getEndPoint() == null ? null : viewport.pointToScreen(pair.getEndPoint());
			if (start != null && end != null) {
				// The line is drawn first so that the dots are painted over its ends.
				canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
			}
			if (start != null) {
				canvas.drawCircle(start.x, start.y, 10f, startPaint);
			}
			if (end != null) {
				canvas.drawCircle(end.x, end.y, 10f, endPaint);
			}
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
