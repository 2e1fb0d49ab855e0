/*
 * Draws a red line between a start point and an end point on the map and turns a stored target
 * direction into a compass bearing text. Construction registers the point pair with the shared
 * NavigationStore when both are set. Each draw projects both points to screen space, and when the
 * "mTargetDirection" setting holds a value other than 1000 it steps 90 pixels from the start point
 * in that direction. It maps that spot back to map coordinates and passes it to
 * updateDirectionText. That method writes the angle and a text form to the "MATCHINGANGLE" and
 * "MATCHINGDIRECTION" settings.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.render.overlay.PolylineRenderer;
import app.render.overlay.SymbolStyles;
import app.style.text.TextLabelStyle;
import app.track.NavigationStore;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import java.util.ArrayList;

public class DirectionOverlay extends SelectableList {
    private int lineLength = 20;
    boolean visible4 = true;
    private final Paint greenPaint;
    private final Paint redPaint;

    private PointGeometry startPoint, endPoint;
    private ArrayList<PointGeometry> points;
    private PolylineRenderer lineRenderer;
    /**
     * Static, so all instances share it, and each draw replaces it.
     */
    public static float targetDirection = 1000;
    private TextLabelStyle zoomHelper;
    private NavigationStore geodesy;

    /**
     * Both points may be null; draw then does nothing, and only a non-null pair is sent to
     * NavigationStore.
     */
    public DirectionOverlay(PointGeometry startPoint, PointGeometry endPoint, long targetSession) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        points = new ArrayList<PointGeometry>();
        points.add(startPoint);
        points.add(endPoint);
        zoomHelper = new TextLabelStyle();
        lineRenderer = SymbolStyles.createAreaHighlight();
        geodesy = NavigationStore.getInstance();
        if (startPoint != null && endPoint != null) {
            geodesy.insertNavigation(startPoint, endPoint);
        }

        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(4.0f);
        greenPaint.setAntiAlias(true);
        Math.toRadians(135);


        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(4.0f);
        redPaint.setAntiAlias(true);
    }

    /**
     * Compound assignment casts back to int, so 20 scaled by 0.33 becomes 6, not 6.6.
     */
    public void onZoom(float scale) {
        lineLength *= scale;
        zoomHelper.setSize(8f);
    }

    public void hide() {
        this.visible4 = false;
        geodesy = null;

    }

    /**
     * Keeps the points list in step: index 0 is the start point and index 1 the end point.
     */
    public void setStartPoint(PointGeometry startPoint) {
        this.startPoint = startPoint;
        points.set(0, startPoint);
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport, Cancelable token) {
        if (!visible4) {
            return;
        }
        PointGeometry startPoint = this.startPoint;
        if (startPoint == null || endPoint == null) {
            return;
        }

        PointF screen1 = viewport.pointToScreen(startPoint);
        PointF screen2 = viewport.pointToScreen(endPoint);
        canvas.drawLine(screen1.x, screen1.y, screen2.x, screen2.y, redPaint);
        lineRenderer.drawEndpoints(screen1, screen2, canvas);
        PointF screen = viewport.pointToScreen(this.startPoint);
        // The stored setting overwrites the static default of 1000 on every draw; an unset
        // setting yields 1000, the no-direction marker.
        targetDirection = MapSettings.getInstanceNoContext().getFloatSetting("mTargetDirection", 1000f);
        // 1000 marks "no direction available"
        if (targetDirection != 1000) {
            // Turns a bearing measured from north into a screen angle from the positive x axis; a
            // bearing of 0 becomes -90, which offsetPoint turns into a point straight up on
            // screen.
            targetDirection = targetDirection - 90;
            PointF offset = offsetPoint(screen, targetDirection, 90);
            PointGeometry target = viewport.screenToPoint(offset);
            updateDirectionText(this.startPoint, target);
        }
    }


    /**
     * Screen y grows downward, so larger angles turn clockwise; for example angle 0 and distance
     * 90 give (x+90, y), and -90 gives (x, y-90).
     */
    public PointF offsetPoint(PointF screen, float angle, float distance) {
        float radians = (float) (angle / 360.0f * 2.0f * Math.PI);
        double dy = distance * Math.sin(radians);
        double dx = distance * Math.cos(radians);
        float sx = screen.x + (float) dx;
        float sy = screen.y + (float) dy;
        return new PointF(sx, sy);
    }

    private void updateDirectionText(PointGeometry origin, PointGeometry target) {
        MzLog.logDebug("");
        if (origin == null || target == null) {
            return;
        }
        // Both points go into the same zone, chosen from the target's x, so the differences below
        // are in one planar system.
        SpatialReference projection = SpatialReference.zoneFor(target.getSpatialReference(), target.getX(), UtmZone.ZoneType3, false);
        PointGeometry utm1 = new PointGeometry(projection, 0, 0);
        SpatialReference.transformPoint(target, utm1);
        PointGeometry utm2 = new PointGeometry(projection, 0, 0);
        SpatialReference.transformPoint(origin, utm2);

        double y2 = utm2.getY();
        double y = utm1.getY();
        double deltaX = 0 - utm2.getX();
        // sume is target x minus origin x, and yOne below is target y minus origin y.
        double sume = utm1.getX() + deltaX;
        double deltaY = 0 - y2;
        double yOne = y + deltaY;
        // angle of the origin-to-target vector in projected coordinates, in degrees
        double value;
        if (sume != 0) {
            // Adding 1 (that is, 180 degrees) for a negative x difference moves atan into the left
            // half-plane; adding 2 (360 degrees) is undone by the modulo. For dx=-1, dy=1: atan
            // gives -0.25, plus 1 is 0.75, which is 135 degrees.
            if (sume < 0) {
                value = 1.0d;
            } else {
                value = 2.0d;
            }
            value = (Math.atan(yOne / sume) / 3.141592653589793d) + value;
            value = ((value * 180.0d) + 360.0d) % 360.0d;
        } else {
            // A vertical vector gives 90 or 270, and a zero-length vector gives 0.
            value = yOne > 0 ? 90 : yOne < 0 ? 270 : 0;
        }
        MapSettings.getInstanceNoContext().saveString("MATCHINGANGLE", "" + (int) value);
        // Changes the counter-clockwise angle from east into a clockwise bearing from north: 135
        // becomes 315, and 45 stays 45.
        value = ((90.0d - value) + 360.0) % 360.0;
        StringBuffer str = new StringBuffer();
        // Each branch writes a quadrant label and then the angle measured from the north or south
        // axis; a bearing of exactly 0 falls to the last branch and is written as 360.
        if (value > 0 && value <= 90) {
            str.append("北偏东");
            str.append(value);
        } else if (value > 90 && value <= 180) {
            str.append("南偏东");
            str.append(180 - value);
        } else if (value > 180 && value <= 270) {
            str.append("南偏西");
            str.append(value - 180);
        } else {
            str.append("北偏西");
            str.append(360 - value);

        }
        // keep one decimal place
        int index = str.lastIndexOf(".");
        if (index == -1) {
            index = str.length();
        } else {
            // Keeps one digit after the point by cutting, not rounding, so 44.99 becomes "44.9".
            index += 2;
        }
        String val = str.substring(0, index) + "度";
        MapSettings.getInstanceNoContext().saveString("MATCHINGDIRECTION", val);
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
