/*
 * Holds one selected feature of a FeatureLayer, with its geometry reprojected into a target
 * spatial reference, and finds which vertex of a geometry a tap or a rectangle hits. The
 * constructor reprojects the geometry and stores the envelope that hitTest(Envelope) uses as a
 * quick first test; the static hitTest works on any Feature with a distance tolerance instead.
 * Both hit tests walk vertices in the same order, exterior ring before inner rings and parts by
 * index, and return the first match as a HitResult with the vertex and part index. Drawing needs a
 * symbol from setRenderer or updateRenderer first.
 */
package app.map.select.feature;

import android.graphics.Canvas;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;

import app.gis.layer.Feature;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.map.geometry.SpatialOperations;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import app.render.overlay.OverlayRenderer;
import app.render.overlay.SymbolStyles;
import app.style.line.OutlinedLineStyle;
import app.split.rule.ColumnSource;
import app.split.rule.MultiRuleSource;
import app.split.rule.RuleSet;
import app.split.rule.SingleRuleSource;
import com.draderio.layer.config.DataRow;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 要素的选择
 */
public class FeatureSelection {
    /**
     * Layer the feature belongs to. It goes into every HitResult and supplies the renderer rules
     * and the opacity.
     */
    private final FeatureLayer selectable;

    /**
     * @param layer
     * @param featureId
     * @param feature 图层中表达的要素
     */
    public FeatureSelection(FeatureLayer layer, String featureId, SpatialGeometry feature,
                            SpatialReference sr) {
        this.feature = feature;
        this.selectable = layer;
        this.id = featureId;
        SpatialReference sf = feature.getSpatialReference();
        // Reprojection happens only when the two references are different objects, because !=
        // compares identity. It runs before the envelope is taken, so the envelope ends up in sr.
        if (sf != sr) {
            SpatialReference.getTransform(sf, sr).reproject(feature);
            this.envelope = feature.toGeometryData();
        } else {
            this.envelope = feature.toGeometryData();
        }

    }

    /*
     * 判断点是否靠近要素的某个节点
     */
    public static HitResult hitTest(FeatureLayer selectable, Feature feature, PointGeometry p) {
        String id = feature.getId();
        // The kind of tolerance (geographic or projected) comes from the query point's reference.
        // Coordinates are compared as raw numbers, so p must be in the same system as the feature
        // geometry.
        SpatialReference sp = p.getSpatialReference();
        SpatialGeometry feaGeometry = feature.getGeometry();
        // A feature without geometry cannot be hit.
        if (feaGeometry == null) {
            return null;
        }

        mzGeometry geometry = (mzGeometry) feaGeometry.getGeometry();
        boolean geographic = sp.isGeographic();
        // Cases follow the geometry type codes. Any other code falls to default and yields null.
        switch (geometry.getGeometryType()) {
            case 1: // 点
                mzPoint point1 = (mzPoint) geometry;
                boolean isClose = HitResult.isNear(geographic, point1.getX(), point1.getY(),
                        p.getX(), p.getY());
                if (isClose) {
                    PointGeometry start = new PointGeometry(sp, point1.getX(), point1.getY());
                    // Single-part geometries report part index 0.
                    return new HitResult(selectable, id, start, 0);
                }
                break;
            case 3: { // 线
                mzPath ply2 = (mzPath) geometry;
                // Coordinates are stored interleaved as x, y: [10, 20, 30, 40] holds vertices (10,
                // 20) and (30, 40). Hence the loop runs length / 2 times and reads indexes i * 2
                // and i * 2 + 1.
                double[] pts2 = ply2.getPoints();
                for (int i = 0; i < pts2.length / 2; i++) {
                    // 点距离向量
                    boolean isClose1 = HitResult.isNear(geographic, p.getX(), p.getY(), pts2[i * 2],
                            pts2[i * 2 + 1]);
                    if (isClose1) {
                        PointGeometry start1 = new PointGeometry(sp, pts2[i * 2], pts2[i * 2 + 1]);
                        return new HitResult(selectable, id, start1, 0);
                    }
                }
            }
            break;
            case 5: { // 多线
                mzMultiLineString ply3 = (mzMultiLineString) geometry;
                int path = ply3.getPathCount();
                for (int h = 0; h < path; h++) {
                    mzPath ply2 = ply3.getPath(h);
                    double[] pts2 = ply2.getPoints();
                    for (int i = 0; i < pts2.length / 2; i++) {
                        // 点距离向量
                        boolean isClose1 = HitResult.isNear(geographic, p.getX(), p.getY(),
                                pts2[i * 2], pts2[i * 2 + 1]);
                        if (isClose1) {
                            PointGeometry start1 = new PointGeometry(sp, pts2[i * 2],
                                    pts2[i * 2 + 1]);
                            // The path number h is reported as the part index.
                            return new HitResult(selectable, id, start1, h);
                        }
                    }
                }

            }
            break;

            case 6: { // 面
                mzPolygon drawPolygon = (mzPolygon) geometry;
                // 外环
                mzPath drawPy = drawPolygon.getExteriorRing();
                // Exterior-ring vertices are tested first, so when vertices coincide an exterior
                // vertex wins over an inner-ring one.
                double[] points = drawPy.getPoints();
                for (int L = 0; L < points.length / 2; L++) {
                    // 判断当前地图中的鼠标点与绘制的每个点位的距离
                    boolean isClose2 = HitResult.isNear(geographic, p.getX(), p.getY(), points[L * 2],
                            points[L * 2 + 1]);
                    if (isClose2) {
                        PointGeometry start2 = new PointGeometry(sp, points[L * 2], points[L * 2 + 1]);
                        return new HitResult(selectable, id, start2, 0);
                    }
                }
                // 内环
                int drawCount = drawPolygon.getInnerRingCount();

                for (int n = 0; n < drawCount; n++) {
                    mzPath drawPy1 = drawPolygon.getInnerRing(n);
                    double[] points1 = drawPy1.getPoints();
                    for (int L = 0; L < points1.length / 2; L++) {
                        // 判断当前地图中的鼠标点与绘制的每个点位的距离
                        boolean isClose2 = HitResult.isNear(geographic, p.getX(), p.getY(), points1[L * 2],
                                points1[L * 2 + 1]);
                        if (isClose2) {
                            PointGeometry start2 = new PointGeometry(sp, points1[L * 2], points1[L * 2 + 1]);
                            // Inner-ring hits still report index 0, so which ring was hit is not
                            // recorded.
                            return new HitResult(selectable, id, start2, 0);
                        }
                    }
                }
            }
            break;
            case 7: // 多面
                mzMultiPolygon drawPolygon1 = (mzMultiPolygon) geometry;
                int polygonCount = drawPolygon1.getPolygonCount();
                for (int k = 0; k < polygonCount; k++) {
                    mzPolygon drawPolygon2 = drawPolygon1.getPolygon(k);
                    // 外环
                    mzPath drawPy = drawPolygon2.getExteriorRing();
                    double[] points = drawPy.getPoints();
                    for (int L = 0; L < points.length / 2; L++) {
                        // 判断当前地图中的鼠标点与绘制的每个点位的距离
                        boolean isClose2 = HitResult.isNear(geographic, p.getX(), p.getY(),
                                points[L * 2], points[L * 2 + 1]);
                        if (isClose2) {
                            PointGeometry start2 = new PointGeometry(sp, points[L * 2],
                                    points[L * 2 + 1]);
                            // The polygon number k is the part index for both the exterior ring
                            // and the inner rings of that polygon.
                            return new HitResult(selectable, id, start2, k);
                        }
                    }
                    // 内环
                    int drawCount = drawPolygon2.getInnerRingCount();

                    for (int n = 0; n < drawCount; n++) {
                        mzPath drawPy1 = drawPolygon2.getInnerRing(n);
                        double[] points1 = drawPy1.getPoints();
                        for (int L = 0; L < points1.length / 2; L++) {
                            // 判断当前地图中的鼠标点与绘制的每个点位的距离
                            boolean isClose2 = HitResult.isNear(geographic, p.getX(), p.getY(),
                                    points1[L * 2], points1[L * 2 + 1]);
                            if (isClose2) {
                                PointGeometry start2 = new PointGeometry(sp, points1[L * 2],
                                        points1[L * 2 + 1]);
                                return new HitResult(selectable, id, start2, k);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Reached when no vertex is within tolerance.
        return null;
    }

    /**
     * id and feature come from the constructor. renderer stays null until setRenderer or
     * updateRenderer. envelope holds the reprojected bounds used for quick rejection.
     */
    private String id;
    private SpatialGeometry feature;
    private OverlayRenderer renderer;
    private Envelope envelope;

    public String getId() {
        return id;
    }

    /**
     * 返回第一个落在范围内的节点
     *
     * @param r
     * @return
     */
    public HitResult hitTest(Envelope r) {
        // The cheap bounds test comes first; only when the envelope intersects r are the vertices
        // scanned.
        if (!r.intersects(this.envelope)) {
            return null;
        }
        mzGeometry geo = (mzGeometry) this.feature.getGeometry();
        return hitTest(geo, r);
    }

    public void draw(Canvas canvas, MapViewport sourceViewport, MapViewport viewport) {
        // Nothing is drawn until a symbol has been assigned.
        if (renderer == null) {
            return;
        }
        // Polygons and multipolygons go through drawTransformed with both the source and target
        // viewports. Other geometries are drawn directly in the target viewport.
        if (feature instanceof PolygonGeometry) {
            ((OutlinedLineStyle) renderer).drawTransformed(feature, canvas, sourceViewport, viewport);
        } else if (feature instanceof MultiPolygonGeometry) {
            ((OutlinedLineStyle) renderer).drawTransformed(feature, canvas, sourceViewport, viewport);
        } else {
            renderer.drawFeature(feature, canvas, viewport);
        }
    }

    /**
     * 获取真实对象
     *
     * @return
     */
    public SpatialGeometry getFeature() {
        return this.feature;
    }

    public void draw(OverlayRenderer overlay, Canvas canvas, MapViewport sourceViewport, MapViewport viewport) {
        // Unlike draw(Canvas, …), this chooses the path by the overlay's type instead of the
        // geometry's.
        if (overlay instanceof OutlinedLineStyle) {
            ((OutlinedLineStyle) overlay).drawTransformed(feature, canvas, sourceViewport, viewport);
        } else {
            overlay.drawFeature(feature, canvas, viewport);
        }

    }

    /**
     * 绘制符号
     *
     * @param overlay
     * @param canvas
     * @param viewport
     */
    public void draw(OverlayRenderer overlay, Canvas canvas, MapViewport viewport) {
        // Draws with the given overlay only and ignores the stored renderer.
        overlay.drawFeature(feature, canvas, viewport);
    }

    /**
     * 相交
     *
     * @param r
     * @return
     */
    public boolean intersects(Envelope r) {
        // Delegates to SpatialOperations with the full geometry rather than the cached envelope.
        return SpatialOperations.intersectsEnvelope(feature, r);
    }

    public void updateRenderer(DataRow dr) {

        // Rule-based renderers pick a symbol from the data row's values. A single-rule renderer
        // returns its one symbol whatever the row holds. Any other kind leaves the current symbol
        // in place, and the opacity step below still applies to it.
        ColumnSource renderer = selectable.getRenderer();
        OverlayRenderer overlay = null;
        if (renderer instanceof MultiRuleSource) {
            MultiRuleSource rules = (MultiRuleSource) renderer;
            overlay = rules.resolveValueType(dr);
            this.renderer = overlay;
        } else if (renderer instanceof RuleSet) {
            RuleSet rule1 = (RuleSet) renderer;
            overlay = rule1.resolveValueType(dr);
            this.renderer = overlay;
        } else if (renderer instanceof SingleRuleSource) {
            SingleRuleSource rules = (SingleRuleSource) renderer;
            this.renderer = rules.getValueType();
        }
        // Opacity is the layer's when SymbolStyles.visible is set and 0 otherwise, so the symbol
        // is kept but drawn fully transparent.
        this.renderer.setOpacity(SymbolStyles.visible ? selectable.getOpacity() : 0);
    }

    public void setRenderer(OverlayRenderer renderer) {
        this.renderer = renderer;
        // Uses the same opacity rule as updateRenderer.
        this.renderer.setOpacity(SymbolStyles.visible ? selectable.getOpacity() : 0);

    }

    /**
     * @param r
     * @return
     */
    private HitResult hitTest(mzGeometry feaGeometry, Envelope r) {
        // Same traversal as the static point hitTest, except a vertex counts when it lies inside r
        // rather than within a distance. Returned points use the feature's own reference.
        switch (feaGeometry.getGeometryType()) {
            case 1: // 点
                mzPoint point1 = (mzPoint) feaGeometry;
                boolean isClose = r.contains(point1.getX(), point1.getY());
                if (isClose) {
                    PointGeometry start = new PointGeometry(feature.getSpatialReference(),
                            point1.getX(), point1.getY());
                    return new HitResult(selectable, id, start, 0);
                }
                break;
            case 3: // 线
                mzPath ply2 = (mzPath) feaGeometry;
                double[] pts2 = ply2.getPoints();
                for (int i = 0; i < pts2.length / 2; i++) {
                    boolean isClose1 = r.contains(pts2[i * 2], pts2[i * 2 + 1]);
                    if (isClose1) {
                        PointGeometry start1 = new PointGeometry(feature.getSpatialReference(),
                                pts2[i * 2], pts2[i * 2 + 1]);
                        return new HitResult(selectable, id, start1, 0);
                    }
                }
                break;
            case 5: // 多线
                mzMultiLineString ply3 = (mzMultiLineString) feaGeometry;
                int path = ply3.getPathCount();
                for (int h = 0; h < path; h++) {
                    mzPath ply4 = ply3.getPath(h);
                    double[] pts22 = ply4.getPoints();
                    for (int i = 0; i < pts22.length / 2; i++) {
                        boolean isClose1 = r.contains(pts22[i * 2], pts22[i * 2 + 1]);
                        if (isClose1) {
                            PointGeometry start1 = new PointGeometry(feature.getSpatialReference(),
                                    pts22[i * 2], pts22[i * 2 + 1]);
                            return new HitResult(selectable, id, start1, h);
                        }
                    }
                }

                break;
            case 6: { // 面
                mzPolygon drawPolygon = (mzPolygon) feaGeometry;
                // 外环
                mzPath drawPy = drawPolygon.getExteriorRing();
                double[] points = drawPy.getPoints();
                for (int L = 0; L < points.length / 2; L++) {
                    // 判断每个点位是否在范围内
                    boolean isClose2 = r.contains(points[L * 2], points[L * 2 + 1]);
                    if (isClose2) {
                        PointGeometry start2 = new PointGeometry(feature.getSpatialReference(),
                                points[L * 2], points[L * 2 + 1]);
                        return new HitResult(selectable, id, start2, 0);
                    }
                }
                // 内环
                int drawCount = drawPolygon.getInnerRingCount();

                // Inner rings are scanned only after every exterior vertex has missed.
                for (int n = 0; n < drawCount; n++) {
                    mzPath drawPy1 = drawPolygon.getInnerRing(n);
                    double[] points1 = drawPy1.getPoints();
                    for (int L = 0; L < points1.length / 2; L++) {
                        // 判断每个点位是否在范围内
                        boolean isClose2 = r.contains(points1[L * 2], points1[L * 2 + 1]);
                        if (isClose2) {
                            PointGeometry start2 = new PointGeometry(feature.getSpatialReference(),
                                    points1[L * 2], points1[L * 2 + 1]);
                            return new HitResult(selectable, id, start2, 0);
                        }
                    }
                }
            }
            break;
            case 7: // 多面
                mzMultiPolygon drawPolygon1 = (mzMultiPolygon) feaGeometry;
                int polygonCount = drawPolygon1.getPolygonCount();
                for (int k = 0; k < polygonCount; k++) {
                    mzPolygon drawPolygon2 = drawPolygon1.getPolygon(k);
                    // 外环
                    mzPath drawPy = drawPolygon2.getExteriorRing();
                    double[] points = drawPy.getPoints();
                    for (int L = 0; L < points.length / 2; L++) {
                        // 判断每个点位是否在范围内
                        boolean isClose2 = r.contains(points[L * 2], points[L * 2 + 1]);
                        if (isClose2) {
                            PointGeometry start2 = new PointGeometry(feature.getSpatialReference(),
                                    points[L * 2], points[L * 2 + 1]);
                            return new HitResult(selectable, id, start2, k);
                        }
                    }
                    // 内环
                    int drawCount = drawPolygon2.getInnerRingCount();

                    for (int n = 0; n < drawCount; n++) {
                        mzPath drawPy1 = drawPolygon2.getInnerRing(n);
                        double[] points1 = drawPy1.getPoints();
                        for (int L = 0; L < points1.length / 2; L++) {
                            // 判断每个点位是否在范围内
                            boolean isClose2 = r.contains(points1[L * 2], points1[L * 2 + 1]);
                            if (isClose2) {
                                PointGeometry start2 = new PointGeometry(feature.getSpatialReference(),
                                        points1[L * 2], points1[L * 2 + 1]);
                                // Like the outer-ring branch, this reports polygon index k.
                                return new HitResult(selectable, id, start2, k);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Reached when no vertex of the geometry lies inside r or the geometry type is not
        // handled.
        return null;
    }

}
