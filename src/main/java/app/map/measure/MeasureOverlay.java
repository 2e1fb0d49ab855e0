/*
 * Works out a measurement from a shared list of map points each time the overlay is drawn. draw
 * picks a path from the measure type. drawLength adds up great-circle distances between
 * consecutive points and passes the total to drawLabel. drawArea builds a one-ring polygon in the
 * first point's spatial reference and reads its area. Both paths scale the value by 1000 or 10000
 * and format it without grouping. The list is stored as given, not copied, so the owner's later
 * edits show up on the next draw.
 */
package app.map.measure;

import android.graphics.Canvas;

import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import app.dataset.geometry.PointGeometry;
import app.map.geometry.GeometryUtils;
import app.measure.MeasureType;
import app.overlay.OverlayDrawer;
import app.style.text.TextLabelStyle;

import java.text.NumberFormat;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class MeasureOverlay implements OverlayDrawer {
    private List<PointGeometry> points;

    MeasureType measureType;

    public MeasureOverlay(List<PointGeometry> points, MeasureType type) {
        this.points = points;
        this.measureType = type;
        TextLabelStyle textLabelStyle = new TextLabelStyle();

    }

    private void drawArea(Canvas canvas, MapViewport vp) {

        mzRing ring=new mzRing();
        mzPolygon polygon = new mzPolygon();
        // An empty list returns here, before points.get(0) below is reached.
        if (points.size()<=0)
        {
            return;
        }
        for (int i=0;i<points.size();i++)
        {
            ring.addPoint(points.get(i).getX(),points.get(i).getY());
        }
        // The SRID comes from the first point only, so all points are expected to share one
        // spatial reference.
        ring.setSrid(points.get(0).getSpatialReference().getCode());
        polygon.setSrid(points.get(0).getSpatialReference().getCode());
        polygon.addRing(ring);
        double area = polygon.getArea();
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        // Dividing by 10000 turns an area of 25000 into the string "2.5". With grouping off, large
        // values print without separators.
        String sArea = nf.format(area/10000);
    }

    private void drawLength(Canvas canvas, MapViewport vp) {
        if (points.size()<=0)
        {
            return;
        }
        double length = 0;
        // Starting at 1 pairs each point with the one before it. One point gives a length of 0,
        // and three points give two segments.
        for(int i=1; i<points.size(); i++){
            PointGeometry p1 = points.get(i-1);
            PointGeometry p2 = points.get(i);
            length += distanceBetween(p2, p1);
        }

        // The label is anchored at the last point, where the line currently ends.
        drawLabel(length, points.get(points.size()-1), canvas, vp);
    }


    @Override
    public void draw(Canvas canvas, MapViewport vp) {
        // A null list draws nothing. A measure type that matches neither branch also draws
        // nothing.
        if(points==null){
            return;
        }
        if(measureType == MeasureType.MeasureLength)
        {
            drawLength(canvas, vp);
        }
        if(measureType == MeasureType.MeasureArea)
        {
            drawArea(canvas,vp);
        }
    }

    private void drawLabel(double length, PointGeometry center, Canvas canvas, MapViewport vp) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        // A length of 1500 becomes "1.5".
        String sLength = nf.format(length/1000);
    }

    private double distanceBetween(PointGeometry p1, PointGeometry p2) {
        return GeometryUtils.greatCircleDistance(GeometryUtils.copyPoint(p1),
                GeometryUtils.copyPoint(p2));
    }
}
