/*
 * Snaps a touch point on the map to nearby feature geometry while the user draws, by vertex only
 * or by tracing along a feature's edge. findSnap is the entry point: it runs layer searches
 * through the map control, then hands matching edge and vertex hits to traceRoute. traceRoute
 * loads the feature's geometry from its dataset and passes it through traceGeometry to
 * traceSegments, which picks the vertices between the two hits. The chosen mode is shared state
 * read by every search, and drawSnapMarker draws the square marker with the one shared Paint.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPolygon;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import app.render.overlay.SymbolStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnapHandler {
	private MapControl mapControl;

	/**
	 * Read by every search method; SnapNone makes all of them return false without searching.
	 */
	private SnapMode mode;

	/**
	 * Built once in the constructor as a green, anti-aliased stroke of width 6 and reused for each
	 * marker drawn.
	 */
	private Paint paint = null;

	public SnapHandler(MapControl mapControl) {
		// New handlers start in edge-tracing mode until setMode is called.
		this.mode = SnapMode.SnapRoute;
		this.mapControl = mapControl;

		paint = new Paint();
		paint.setAntiAlias(true);// 去除锯齿
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(6);
		paint.setStyle(Style.STROKE);// 设置空心
	}

	public enum SnapMode {
		/**
		 * 不捕捉
		 */
		SnapNone(1),

		/**
		 * 捕捉节点
		 */
		SnapVertex(2),

		/**
		 * 捕捉沿边
		 */
		SnapRoute(3);

		/**
		 * The code argument is not stored; fromCode keeps its own mapping from codes to constants.
		 */
		private SnapMode(int value) {
		}

		/**
		 * Any code other than 1, 2 or 3, such as 0 or 4, falls through the switch and yields
		 * SnapNone.
		 */
		public static SnapMode fromCode(int code) {
			SnapMode mode = SnapMode.SnapNone;
			switch (code) {
			case 1:
				mode = SnapMode.SnapNone;
				break;
			case 2:
				mode = SnapMode.SnapVertex;
				break;
			case 3:
				mode = SnapMode.SnapRoute;
				break;
			}
			return mode;
		}
	}

	public void setMode(SnapMode mode) {
		this.mode = mode;
	}

	/**
	 * 查找最接近的节点
	 */
	public boolean findVertexSnaps(PointF point, List<HitResult> hits) {
		if (this.mode == SnapMode.SnapNone) {
			return false;
		}

		// The search fills the caller's list, so the result reflects whatever the list held
		// beforehand; findSnap always passes a fresh list.
		mapControl.getGeoMap().searchLayersAtPoint(point, hits);

		return hits.size() > 0;
	}

	/**
	 * 查找最近的沿边点
	 */
	private boolean findEdgeSnaps(PointGeometry point, List<HitResult> hits) {
		if (this.mode == SnapMode.SnapNone) {
			return false;
		}

		mapControl.getGeoMap().searchLayersByGeometry(point, hits);

		return hits.size() > 0;
	}

	/**
	 * snaps is cleared first, so on false it is left empty, and on true it holds either one vertex
	 * point or the traced run of edge vertices.
	 */
	public boolean findSnap(PointGeometry pointInLayer, List<PointGeometry> points, PointF pointInMap,
			List<PointGeometry> snaps) {
		
		snaps.clear();

		if (this.mode == SnapMode.SnapNone) {
			return false;
		}
		// Vertex mode takes the first hit from the screen-point search and never traces an edge.
		if (mode == SnapMode.SnapVertex) {
			List<HitResult> hitsVertex = new ArrayList<HitResult>();
			if (this.findVertexSnaps(pointInMap, hitsVertex) == true) {
				snaps.add(hitsVertex.get(0).getPoint());
				return true;
			}
			return false;
		}

		// Edge search runs only when a layer-space point is given; with null, route mode behaves
		// like vertex mode.
		List<HitResult> hitsEdge = new ArrayList<HitResult>();
		boolean matchEdge = false;
		if (pointInLayer != null) {
			matchEdge = this.findEdgeSnaps(pointInLayer, hitsEdge);
		}

		List<HitResult> hitsVertex = new ArrayList<HitResult>();
		boolean matchVertex = this.findVertexSnaps(pointInMap, hitsVertex);

		if (matchEdge == false) {
			if (matchVertex == true) {
				snaps.add(hitsVertex.get(0).getPoint());
				return true;
			}
			return false;
		}

		// An edge hit with no vertex hit gives no snap at all, because tracing needs a vertex to
		// end on.
		if (matchVertex == false) {
			return false;
		}

		// Only the first edge/vertex pair that matches is traced; if tracing fails, the first
		// vertex hit is used, so this branch always returns true.
		for (HitResult hitEdge : hitsEdge) {
			for (HitResult hitVertex : hitsVertex) {
				if (hitEdge.matches(hitVertex)) {
					boolean find = traceRoute(points, hitEdge, hitVertex, snaps);
					if (find == false) {
						snaps.add(hitsVertex.get(0).getPoint());
						find = true;
					}
					return find;
				}
			}
		}

		// Edge and vertex hits exist but lie on no common feature, so the first vertex hit is
		// used.
		snaps.add(hitsVertex.get(0).getPoint());
		return true;

	}

	/**
	 * 在geoMap中按照hitVertex作为捕捉结果返回最近的沿边捕捉点
	 * 
	 * @param points    已经绘制在地图上的点
	 * @param hitEdge   geomap中查询到的沿边点
	 * @param hitVertex geomap中查询到的顶点
	 * @param snaps     沿边跟踪得到的点
	 * @return true 表示hitedge/hitVertex在同一个图形上，并且沿边的两个节点至少有一个没有绘制到points中
	 */
	public static boolean traceRoute(List<PointGeometry> points, HitResult hitEdge, HitResult hitVertex,
			List<PointGeometry> snaps) {
		// Both hits must come from the same layer object and carry equal ids, meaning the same
		// feature.
		if (hitEdge.getLayer() != hitVertex.getLayer() || hitEdge.getId().equals(hitVertex.getId()) == false) {
			return false;
		}

		SpatialGeometry geometry2 = null;
		if (hitEdge.getLayer() instanceof FeatureLayer) {
			FeatureLayer layer = (FeatureLayer) hitEdge.getLayer();
			TableDefinition table = layer.getDataset();
			// Builds a filter of the form uidField=id, for example "FID=12" for a field FID and id
			// 12, and keeps only the first returned row.
			String query = table.getUidField();
			query += "=";
			query += hitEdge.getId();
			DataRowSet rowset = ((FeatureLayer) hitEdge.getLayer()).getDataset().queryWhere("*", query);
			if (rowset.getRowCount() > 0) {
				geometry2 = (SpatialGeometry) rowset.getRow(0).getValueObject();
			}
		}

		if (geometry2 == null) {
			return false;
		}

		// Tracing works on the inner geometry object, not on the SpatialGeometry wrapper.
		return traceGeometry(points, hitEdge, hitVertex, (mzGeometry) geometry2.getGeometry(), snaps);
	}

	private static boolean traceGeometry(List<PointGeometry> points, HitResult hitEdge, HitResult hitVertex,
			mzGeometry geometry, List<PointGeometry> snaps) {
		snaps.clear();

		// For multi-part geometries this index picks the part; an index outside the part range
		// ends in false.
		int index = hitEdge.getIndex();

		int geometryType = geometry.getGeometryType();

		// Each case is chosen by the cast it makes: a single path, a polygon, a multi-line string
		// or a multi-polygon; any other type returns false.
		switch (geometryType) {
		case 3:
			mzPath path = (mzPath) geometry;
			double[] xys = path.getPoints();
			if (xys == null) {
				break;
			}

			// Both hit points are moved into the geometry's own reference so that isNear compares
			// them against raw vertex coordinates.
			SpatialReference sr = SpatialReference.fromCode(geometry.getSrid());
			PointGeometry pointEdge = new PointGeometry(sr, 0, 0);
			PointGeometry pointVertex = new PointGeometry(sr, 0, 0);
			SpatialReference.transformPoint(hitEdge.getPoint(), pointEdge);
			SpatialReference.transformPoint(hitVertex.getPoint(), pointVertex);

			return traceSegments(geometryType, sr, xys, points, pointEdge, pointVertex, snaps);

		case 6:
			mzPolygon polygon = (mzPolygon) geometry;

			xys = polygon.getExteriorRing().getPoints();
			if (xys == null) {
				break;
			}

			sr = SpatialReference.fromCode(geometry.getSrid());
			pointEdge = new PointGeometry(sr, 0, 0);
			pointVertex = new PointGeometry(sr, 0, 0);
			SpatialReference.transformPoint(hitEdge.getPoint(), pointEdge);
			SpatialReference.transformPoint(hitVertex.getPoint(), pointVertex);

			if (traceSegments(geometryType, sr, xys, points, pointEdge, pointVertex, snaps)) {
				return true;
			}

			// Inner rings are tried only after the exterior ring fails, and snaps is cleared
			// before each try so a failed ring leaves nothing behind.
			for (int i = 0, ni = polygon.getInnerRingCount(); i < ni; ++i) {
				snaps.clear();

				xys = polygon.getInnerRing(i).getPoints();
				if (xys == null) {
					continue;
				}

				if (traceSegments(geometryType, sr, xys, points, pointEdge, pointVertex, snaps)) {
					return true;
				}
			}

			break;

		case 5: {
			mzMultiLineString multi = (mzMultiLineString) geometry;
			int pathCount = multi.getPathCount();
			xys = null;
			if (0 <= index && index < pathCount) {
				xys = multi.getPath(index).getPoints();
			}

			if (xys == null) {
				break;
			}

			sr = SpatialReference.fromCode(geometry.getSrid());
			pointEdge = new PointGeometry(sr, 0, 0);
			pointVertex = new PointGeometry(sr, 0, 0);
			SpatialReference.transformPoint(hitEdge.getPoint(), pointEdge);
			SpatialReference.transformPoint(hitVertex.getPoint(), pointVertex);

			return traceSegments(geometryType, sr, xys, points, pointEdge, pointVertex, snaps);
		}

		case 7: {
			mzMultiPolygon multi = (mzMultiPolygon) geometry;
			int polygonCount = multi.getPolygonCount();
			xys = null;
			if (0 <= index && index < polygonCount) {
				// Only the exterior ring of the indexed polygon is traced; its holes are not
				// searched.
				xys = multi.getPolygon(index).getExteriorRing().getPoints();
			}

			if (xys == null) {
				break;
			}

			sr = SpatialReference.fromCode(geometry.getSrid());
			pointEdge = new PointGeometry(sr, 0, 0);
			pointVertex = new PointGeometry(sr, 0, 0);
			SpatialReference.transformPoint(hitEdge.getPoint(), pointEdge);
			SpatialReference.transformPoint(hitVertex.getPoint(), pointVertex);

			return traceSegments(geometryType, sr, xys, points, pointEdge, pointVertex, snaps);
		}
		}

		return false;
	}

	/**
	 * 如果pointVertex对应的点在前point中，则不跟踪
	 * 
	 * @return 返回true表示已经跟踪成功， 返回false表示没有跟踪成功
	 */
	private static boolean traceSegments(int geometryType, SpatialReference sr, double[] xys,
			List<PointGeometry> points, PointGeometry pointEdge, PointGeometry pointVertex, List<PointGeometry> snaps) {
		// xys holds interleaved x,y pairs, so vertex i is at 2*i and 2*i+1.
		int size = xys.length / 2;
		// Geographic references change how isNear measures closeness.
		boolean localize = sr.isGeographic();

		int iEdge = -1;
		int iVertex = -1;
		// Finds the first vertex near each hit point and stops once both are found, so with
		// duplicate vertices only the earliest counts.
		for (int i = 0; i < size; ++i) {
			if (iEdge >= 0 && iVertex >= 0) {
				break;
			}

			if (iEdge == -1) {
				if (HitResult.isNear(localize, pointEdge.getX(), pointEdge.getY(), xys[2 * i],
						xys[2 * i + 1])) {
					iEdge = i;
				}
			}

			if (iVertex == -1) {
				if (HitResult.isNear(localize, pointVertex.getX(), pointVertex.getY(), xys[2 * i],
						xys[2 * i + 1])) {
					iVertex = i;
				}
			}
		}

		if (iEdge == -1 || iVertex == -1) {
			return false;
		}

		// On a line, an edge and vertex hit on the same vertex leave nothing to trace.
		if ((geometryType == 3 || geometryType == 5) && iEdge == iVertex) {
			return false;
		}

		int iStart = Math.min(iEdge, iVertex);
		int iEnd = Math.max(iEdge, iVertex);
		// True when the edge vertex has the larger index; the list is then reversed so it always
		// runs from the edge vertex to the vertex hit.
		boolean edgeIsStart = iStart != iEdge;

		if ((geometryType == 3 || geometryType == 5) && iEdge == iVertex) {
			if (iStart > 0) {
				iEnd = iStart - 1;
			} else if (iStart == 0) {
				iEnd = size - 1;
			}
		}

		List<PointGeometry> listStart2End = new ArrayList<PointGeometry>();
		for (int i = iStart; i <= iEnd; ++i) {
			listStart2End.add(new PointGeometry(sr, xys[2 * i], xys[2 * i + 1]));
		}
		if (edgeIsStart) {
			Collections.reverse(listStart2End);
		}

		// 线只沿一个方向跟踪，面的环则比较两个方向
		if (geometryType == 3 || geometryType == 5) {
			// The first element is the edge vertex itself, which is already drawn, so it is
			// dropped.
			if (listStart2End.size() > 0) {
				listStart2End.remove(0);
			}
			// If the first new point would land on the second-to-last drawn point, the trace would
			// double back over the last segment, so it is refused.
			if (points.size() >= 2) {
				PointGeometry point0 = points.get(points.size() - 2);
				PointGeometry snap0 = new PointGeometry(sr, 0, 0);

				SpatialReference.transformPoint(point0, snap0);
				if (HitResult.isNear(localize, snap0.getX(), snap0.getY(), listStart2End.get(0).getX(),
						listStart2End.get(0).getY())) {
					return false;
				}
			}

			snaps.addAll(listStart2End);
			return true;
		}

		// The other way round the ring, from iEnd to the last vertex and then wrapping from 1,
		// skipping index 0, which a closed ring repeats as its last vertex. Example: 5 stored
		// vertices, edge 1, vertex 3 give the lists [1,2,3] and [3,4,1].
		List<PointGeometry> listEnd2Start = new ArrayList<PointGeometry>();
		for (int i = iEnd; i < size; ++i) {
			listEnd2Start.add(new PointGeometry(sr, xys[2 * i], xys[2 * i + 1]));
		}
		for (int i = 1; i <= iStart; ++i) {
			listEnd2Start.add(new PointGeometry(sr, xys[2 * i], xys[2 * i + 1]));
		}

		// Lengths are taken before the first element is removed, so they include the step away
		// from the edge vertex.
		double length1 = pathLength(listStart2End);
		double length2 = pathLength(listEnd2Start);

		// Reversing here makes this list start at the edge vertex too; in the example [3,4,1]
		// becomes [1,4,3], and after removal the two choices are [2,3] and [4,3].
		if (edgeIsStart == false) {
			Collections.reverse(listEnd2Start);
		}

		if (listStart2End.size() > 0) {
			listStart2End.remove(0);
		}
		if (listEnd2Start.size() > 0) {
			listEnd2Start.remove(0);
		}

		if (listStart2End.size() == 0 && listEnd2Start.size() == 0) {
			return false;
		}

		// A direction whose first point goes back to the second-to-last drawn point is discarded,
		// as in the line case.
		if (listStart2End.size() > 0 && points.size() >= 2) {
			PointGeometry point0 = points.get(points.size() - 2);
			PointGeometry snap0 = new PointGeometry(sr, 0, 0);

			SpatialReference.transformPoint(point0, snap0);
			if (HitResult.isNear(localize, snap0.getX(), snap0.getY(), listStart2End.get(0).getX(),
					listStart2End.get(0).getY())) {
				listStart2End.clear();
			}
		}

		if (listEnd2Start.size() > 0 && points.size() >= 2) {
			PointGeometry point0 = points.get(points.size() - 2);
			PointGeometry snap0 = new PointGeometry(sr, 0, 0);

			SpatialReference.transformPoint(point0, snap0);
			if (HitResult.isNear(localize, snap0.getX(), snap0.getY(), listEnd2Start.get(0).getX(),
					listEnd2Start.get(0).getY())) {
				listEnd2Start.clear();
			}
		}

		if (listStart2End.size() == 0 && listEnd2Start.size() > 0) {
			snaps.addAll(listEnd2Start);
			return true;
		}
		if (listEnd2Start.size() == 0 && listStart2End.size() > 0) {
			snaps.addAll(listStart2End);
			return true;
		}

		// With both directions still open, the shorter path is taken; on equal lengths the
		// wrap-around direction wins.
		snaps.addAll((length1 < length2) ? listStart2End : listEnd2Start);

		return true;
	}

	/**
	 * Sums segment lengths. Example: segments of 3 and 4 give 3+4=7. It is only used to compare
	 * two paths.
	 */
	private static double pathLength(List<PointGeometry> points) {
		double length = 0.0;

		// Uses planar distance on the raw coordinates, so for geographic references the sum is in
		// degrees; a list of zero or one point gives 0.
		for (int i = 1; i < points.size(); ++i) {
			length += Math.hypot(points.get(i - 1).getX() - points.get(i).getX(),
					points.get(i - 1).getY() - points.get(i).getY());
		}

		return length;
	}

	public void drawSnapMarker(PointF pointInMap, Canvas canvas, MapViewport viewport) {
		final int base = 5;
		float scale = 1.2f;
		// Half the side of the square marker, from a base size of 5 scaled by 1.2 and converted to
		// pixels.
		float length = SymbolStyles.toPixels(base, scale);
		PointF leftTop = new PointF(pointInMap.x - length, pointInMap.y - length);
		PointF rightBottom = new PointF(pointInMap.x + length, pointInMap.y + length);
		// Draws only the outline, centred on the screen point, using the shared stroke paint.
		canvas.drawRect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y, this.paint);
	}
}
