/*
 * Maps between screen pixels and map coordinates for a view of given size, from a centre point and
 * a resolution in map units per pixel. Zoom and pan change only the centre and resolution. Scale
 * is derived from resolution, dpi and latitude, and clampScale keeps it at or below scaleLimit.
 * Bounds, snapshots and viewport-to-viewport rectangles are built on the same conversions.
 * Transforms go through originPoint, a shared scratch point in the viewport's coordinate system.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.graphics.PointF;
import android.graphics.Rect;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gis.layer.QueryParams;

/**
 * 地图视口
 */
public class MapViewport {
    /**
     * Only zoomOutAt synchronizes on this; other methods change the same fields without taking it.
     */
    public Object lock = new Object();;

    private final PointGeometry getLeftTopPoint() {
        // Extents use viewWidth/2, not halfWidth, so a view offset from the full constructor is
        // ignored here.
        return new PointGeometry(this.coordSystem, (float )(centerX - viewWidth / 2 * resolution), (float )(centerY - viewHeight / 2 * resolution));

    }

    private final PointGeometry getRightBottomPoint() {
        return new PointGeometry(this.coordSystem, (float )(centerX + viewWidth / 2 * resolution), (float )(centerY + viewHeight / 2 * resolution));
    }

    private volatile double centerX = 0, centerY = 0;
    private double viewWidth = 400, viewHeight = 400;
    /**
     * Screen position of the map centre; it equals half the view size unless the full constructor
     * added a view offset.
     */
    private double halfWidth = viewWidth / 2, halfHeight = viewHeight / 2;
    /**
     * Map units per screen pixel; zoomIn halves it and zoomOut doubles it.
     */
    private double resolution = 1;

    private float dpi = 300;

    /**
     * Largest scale denominator that clampScale allows.
     */
    private long scaleLimit = 200000000;

    private SpatialReference coordSystem;
    /**
     * Scratch point reused by pointToScreen and setCenterPoint; it is rebuilt whenever the
     * coordinate system changes.
     */
    private PointGeometry originPoint;

    public final void setViewSize(double width, double height) {
        viewWidth = width;
        viewHeight = height;
        // Resets the halves to exactly half the size, which drops any offset set by the full
        // constructor.
        halfWidth = viewWidth / 2;
        halfHeight = viewHeight / 2;
    }

    public PointGeometry getCenterPoint() {
        return new PointGeometry(coordSystem, centerX, centerY);
    }

    public SpatialReference getCoordSystem() {
        return coordSystem;
    }

    public void setCoordSystem(SpatialReference coordSystem) {
        this.coordSystem = coordSystem;
        originPoint = new PointGeometry(coordSystem, 0, 0);
    }

    public final double getCenterX() {
        return centerX;
    }

    public final double getCenterY() {
        return centerY;
    }

    public final void setCenter(double cx, double cy) {
        centerX = cx;
        centerY = cy;
    }

    public double getScale() {
        // 0.0254：每英寸的米数
        return getGroundResolution() * (dpi / 0.0254);
    }

    public double getGroundResolution() {
        if (coordSystem == null) return 0;
        if (coordSystem.isGeographic()) {
            double[] lonLat = new double[]{centerX, centerY};
            // 当前纬度上每度对应的地面距离（米）
            return resolution * (Math.cos(lonLat[1] * Math.PI / 180) * 2 * Math.PI * 6378137 / 360);
        }
        if (coordSystem.isMercator()) {
            double[] lonLat = new double[2];
            SpatialReference.mercatorToLonLat(centerX, centerY, lonLat);
            // Mercator units are scaled down by the cosine of the centre latitude to get ground
            // metres.
            return resolution * Math.cos(lonLat[1] * Math.PI / 180);
        }
        return resolution;
    }

    public double getResolution() {
        return resolution;
    }

    /**
     * 按比例尺设置地图分辨率
     */
    public final void setResolution(double scale) {
        if (coordSystem == null) return;
        // Inverse of getScale. Scale 131,480 at 300 dpi gives about 11.13 m/px, which on a
        // geographic system at latitude 0 becomes about 0.0001 deg/px.
        double groundResolution = scale / (dpi / 0.0254);
        if (coordSystem.isGeographic()) {
            double[] lonLat = new double[]{centerX, centerY};
            this.resolution = groundResolution / (Math.cos(lonLat[1] * Math.PI / 180) * 2 * Math.PI * 6378137 / 360);
        } else if (coordSystem.isMercator()) {
            double[] lonLat = new double[2];
            SpatialReference.mercatorToLonLat(centerX, centerY, lonLat);
            this.resolution = groundResolution / Math.cos(lonLat[1] * Math.PI / 180);
        } else this.resolution = groundResolution;

        // If the scale is above scaleLimit, clampScale calls back with scaleLimit - 1, which lands
        // just under the limit.
        clampScale();
    }

    public PointF getCenterOffset() {
        return new PointF((float) halfWidth, (float) halfHeight);
    }

    public double getHalfWidth() {
        return halfWidth;
    }

    public double getHalfHeight() {
        return halfHeight;
    }

    private Rect viewBounds = new Rect();
    /**
     * Returns the same Rect object on every call, overwritten each time.
     */
    public Rect getViewBounds() {
        viewBounds.left = 0;
        viewBounds.top = 0;
        viewBounds.right = (int) (halfWidth * 2);
        viewBounds.bottom = (int) (halfHeight * 2);
        return viewBounds;
    }

    public Envelope getMapBounds() {
        PointGeometry leftTop = getLeftTopPoint();
        PointGeometry rightBottom = getRightBottomPoint();
        // Y values are ordered with min and max because screen y grows downward while map y grows
        // upward.
        return new Envelope(coordSystem, leftTop.getX(), rightBottom.getX(), Math.min(leftTop.getY(), rightBottom.getY()), Math.max(leftTop.getY(), rightBottom.getY()));
    }

    public Rect getScreenRect() {
        // Width and height are the view size; the corner is shifted by any view offset the
        // constructor stored in the halves.
        int left = (int) (halfWidth - viewWidth / 2);
        int top = (int) (halfHeight - viewHeight / 2);
        return new Rect(left, top, left + (int) viewWidth, top + (int) viewHeight);
    }

    public void clampScale() {
        if (scaleLimit < getScale()) setResolution(scaleLimit - 1);
    }

    /**
     * 放大一倍
     */
    public final void zoomIn() {
        resolution /= 2;
        // Zooming changes the scale, so each zoom ends with clampScale.
        clampScale();
    }

    /**
     * 缩小一倍
     */
    public final void zoomOut() {
        resolution *= 2;
        clampScale();
    }

    public void zoomBy(double factor) {
        resolution *= factor;
        clampScale();
    }

    public final void zoomOutAt(PointF screenPoint) {
        // Centres on the geo point under screenPoint, halves the resolution, then pans by the
        // point's distance from the centre offset. Tracing pan shows that point stays at
        // screenPoint.
        synchronized (this.lock) {
            // 将屏幕坐标转换为地理坐标并设为中心
            setCenterPoint(screenToPoint(screenPoint));
            // 分辨率减半
            resolution /= 2.0;
            PointF center = getCenterOffset();
            // 平移屏幕坐标系
            pan(screenPoint.x - center.x, screenPoint.y - center.y);
        }
    }

    public void pan(float screenDX, float screenDY) {
        // Moving content right by dx pixels moves the centre left by dx × resolution; y has the
        // opposite sign because screen y points down.
        centerX -= screenDX * resolution;
        centerY += screenDY * resolution;
    }

    @Override
    public String toString() {
            return "X:" + centerX + ",Y:" + centerY +",分辨率：" + resolution;
    }

    /**
     * 视口转换矩形
     */
    public Rect getOffsetRect(MapViewport target) {
        // Ratio of the target's resolution to this one: a target at 2 units/px seen from this
        // viewport at 1 unit/px turns its 400×400 view into an 800×800 rect here.
        double scale = target.getResolution() / resolution;
        int srcWidth = (int) (target.getHalfWidth() * 2 * scale);
        int srcHeight = (int) (target.getHalfHeight() * 2 * scale);
        // Target's top-left screen corner, mapped to map coordinates and then onto this viewport's
        // screen.
        PointF leftTop = pointToScreen(target.screenToMap(0, 0));
        mapRect.left = (int) leftTop.x;
        mapRect.top = (int) leftTop.y;
        mapRect.right = (int) leftTop.x + srcWidth;
        mapRect.bottom = (int) leftTop.y + srcHeight;
        return mapRect;
    }

    /**
     * Reused output of getOffsetRect, overwritten on each call.
     */
    private Rect mapRect = new Rect();

    public QueryParams toSnapshot() {
        Envelope extent = getVisibleBounds();
        // The QueryParams gets two empty strings, the visible extent and the ground resolution.
        return new QueryParams("", "", extent, getGroundResolution());
    }

    public Envelope getVisibleBounds() {
        // A 5-pixel margin beyond each screen edge. The corners are then clamped to the coordinate
        // system's extents.
        PointF pt1 = new PointF(-5, -5);
        PointF pt2 = new PointF((float) viewWidth + 5, (float) viewHeight + 5);

        PointGeometry leftTop = screenToPoint(pt1);
        PointGeometry rightBottom = screenToPoint(pt2);
        double minX = Math.max(leftTop.getX(), coordSystem.getMinX());
        double maxX = Math.min(rightBottom.getX(), coordSystem.getMaxX());
        double minY = Math.max(rightBottom.getY(), coordSystem.getMinY());
        double maxY = Math.min(leftTop.getY(), coordSystem.getMaxY());

        return new Envelope(coordSystem, minX, maxX, minY, maxY);
    }

    public final float[] mapToScreen(double[] points) {
        float[] pts = new float[points.length];
        for (int i = 0; i < pts.length / 2; i++) {
            // Coordinates come in as x,y pairs and are rounded by adding 0.5 before truncation.
            // For centre (1000,2000), resolution 2, halves 200 and point (1100,2100): x = 200 + 50
            // = 250 and y = 200 - 50 = 150.
            pts[i * 2] = (float) (halfWidth + (long) (0.5 + (points[i * 2] - centerX) / resolution));
            pts[i * 2 + 1] = (float) (halfHeight - (long) (0.5 + (points[i * 2 + 1] - centerY) / resolution));
        }

        return pts;
    }

    public final PointGeometry screenToMap(float screenX, float screenY) {
        double mapX = centerX + (screenX - halfWidth) * resolution;
        double mapY = centerY - (screenY - halfHeight) * resolution;

        return new PointGeometry(coordSystem, mapX, mapY);
    }

    /**
     * 将地理坐标转换为屏幕坐标
     */
    public final PointF pointToScreen(PointGeometry point) {
        // A point in another system is transformed into originPoint; otherwise its coordinates are
        // copied there, so both paths read originPoint.
        if (!point.getSpatialReference().equals(coordSystem)) SpatialReference.transformPoint(point, originPoint);
        else{
            originPoint.setX(point.getX());
            originPoint.setY(point.getY());
        };
        return new PointF((float) (halfWidth + (long) ((originPoint.getX() - centerX) / resolution - 0.5)),
                (float) (halfHeight - (long) (0.5 + (originPoint.getY() - centerY) / resolution)));
    }

    public final PointGeometry screenToPoint(PointF point) {
        double x = centerX + (point.x - halfWidth) * resolution;
        double y = centerY - (point.y - halfHeight) * resolution;

        return new PointGeometry(coordSystem, x, y);
    }

    /**
     * 更新中心位置
     */
    public void setCenterPoint(PointGeometry point) {
        // Converts the point into originPoint, which is in this viewport's coordinate system,
        // before taking its coordinates as the centre.
        SpatialReference.transformPoint(point, originPoint);
        setCenter(originPoint.getX(), originPoint.getY());
    }

    public MapViewport() {}

    public MapViewport(SpatialReference coordSystem, double viewWidth, double viewHeight,
                       double resolution, PointF viewOffset, int dpi) {
        this.viewWidth = viewWidth; this.viewHeight = viewHeight;
        // The view offset moves where the map centre is drawn, and it reaches every conversion
        // that uses halfWidth and halfHeight.
        this.halfWidth = this.viewWidth / 2 + viewOffset.x;
        this.halfHeight = this.viewHeight / 2 + viewOffset.y;
        this.coordSystem = coordSystem;
        this.originPoint = new PointGeometry(coordSystem, 0, 0);
        // The given dpi is stored before setResolution reads it, so the resolution comes from the
        // scale at that dpi.
        this.dpi = dpi;
        // The resolution argument is treated as a scale denominator. It goes through setResolution
        // and clampScale, and coordSystem must already be set or it is ignored.
        setResolution(resolution);
    }

    public void copyTo(MapViewport target) {
        target.coordSystem = coordSystem;
        // The scratch point is cloned so the two viewports never write to a shared one;
        // coordSystem itself is shared. The lock and scaleLimit are not copied.
        target.originPoint = originPoint.clone();
        target.centerX = centerX;
        target.centerY = centerY;
        target.viewWidth = viewWidth;
        target.viewHeight = viewHeight;
        target.halfWidth = halfWidth;
        target.halfHeight = halfHeight;
        target.resolution = resolution;
        target.dpi = dpi;
    }

    @Override
    public MapViewport clone() {
        MapViewport viewport = new MapViewport();

        viewport.coordSystem = coordSystem;
        // Like copyTo, the clone gets its own scratch point and its own lock. Its scaleLimit stays
        // at the default.
        viewport.originPoint = originPoint.clone();
        viewport.centerX = centerX;
        viewport.centerY = centerY;
        viewport.viewWidth = viewWidth;
        viewport.viewHeight = viewHeight;
        viewport.halfWidth = halfWidth;
        viewport.halfHeight = halfHeight;
        viewport.resolution = resolution;
        viewport.dpi = dpi;

        return viewport;
    }

    public void setDpi(float dpi) {
        // Changes getScale and the scales that setResolution turns into resolutions; the stored
        // resolution itself is not recomputed.
        this.dpi = dpi;
    }
}
