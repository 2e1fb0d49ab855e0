package app.layer.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.Selectable;
import app.map.geo.render.Cancelable;
import app.render.overlay.SymbolStyles;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 显示草图采集点的图层
 */
public class SketchPointLayer extends Selectable {

    private List<PointGeometry> points = new ArrayList<>();
    private boolean active = true;
    private final Paint paint = new Paint();

    public SketchPointLayer() {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPoints(List<PointGeometry> points) {
        this.points = points;
    }

    public List<PointGeometry> getPoints() {
        return points;
    }

    @Override
    public SpatialReference getExtent() {
        return points.isEmpty() ? null : points.get(0).getSpatialReference();
    }

    @Override
    public boolean matchesView() {
        return true;
    }

    @Override
    public void setActive(boolean b) {
        active = b;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, Cancelable cancelable) {
        float radius = SymbolStyles.toPixels(5, 1.0f);
        for (PointGeometry point : points) {
            PointF screen = mapViewport.pointToScreen(point);
            canvas.drawCircle(screen.x, screen.y, radius, paint);
        }
    }

    @Override
    public Envelope getGeometry() {
        if (points.isEmpty()) {
            return null;
        }
        Envelope envelope = new Envelope(points.get(0).getSpatialReference());
        for (PointGeometry point : points) {
            envelope.include(point.getX(), point.getY());
        }
        return envelope;
    }
}
