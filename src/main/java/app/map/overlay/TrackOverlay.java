/*
 * Draws the track currently held by TrackPointRecorder as a magenta path and keeps it current. On
 * construction, and on each location update while the track is shown, loadTrack copies the
 * recorder's points, shifts the copies by the GPS offset if one is set, and asks the map to
 * reload. clearTrack hides and empties the overlay, and after that location updates are ignored.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gps.GpsManager;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.symbol.line.SimpleLineSymbol;
import app.render.overlay.SymbolStyles;
import app.track.TrackPointRecorder;

import com.calvira.dradavo.location.LocationCallback;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 正在记录的轨迹
 *
 */
public class TrackOverlay extends SelectableList implements
        LocationCallback {


    private ArrayList<PointGeometry> trackPoints = new ArrayList<>();

    private SimpleLineSymbol renderer;

    private float lineWidth = 1;
    private int color = Color.argb(255, 255, 0, 255);
    /**
     * Once clearTrack sets this to false, nothing in this class sets it back, so the overlay stops
     * drawing and reloading for good.
     */
    private boolean trackShown = true;

    private TrackPointRecorder geoData;

    private MapControl mapControl;

    public TrackOverlay(Context context, MapControl mapControl) {
        mapControl.getGeoMap().getGpsManager().addLocationCallback(this);
        this.renderer = (SimpleLineSymbol) SymbolStyles.createMagentaLineSymbol();
        this.renderer.setWidth(lineWidth);
        this.renderer.setOutlineColor(color);
        this.geoData = TrackPointRecorder.getInstance();
        this.mapControl = mapControl;
        loadTrack();
    }

    /**
     * Because the list is rebuilt from the recorder on every call, the offset is applied to fresh
     * copies each time and never added twice; a null or empty recorder list keeps the previous
     * track and skips the reload.
     */
    private void loadTrack() {
        ArrayList<PointGeometry> points = geoData.getLocations();
        if (points == null || points.size() == 0) {
            return;
        }
        copyTrack(points);
        offsetTrack();
        mapControl.reloadGeoMap();
    }

    /**
     * Each point is converted to WGS84, moved by the offset there, then converted back into its
     * own spatial reference, so the offsets act as WGS84 longitude and latitude deltas whatever
     * projection the track uses.
     */
    private void offsetTrack() {
        if (trackPoints == null || trackPoints.size() == 0) {
            return;
        }
        if (!GpsManager.hasOffset()) {
            return;
        }

        for (PointGeometry p : trackPoints) {
            PointGeometry wgsPoint = new PointGeometry(SpatialReference.wgs84(),
                    0, 0);
            SpatialReference.transformPoint(p, wgsPoint); //转成wgs84坐标
            wgsPoint.setX(wgsPoint.getX() + GpsManager.offsetLng);
            wgsPoint.setY(wgsPoint.getY() + GpsManager.offsetLat);
            PointGeometry pro = new PointGeometry(p.getSpatialReference(), 0, 0);
            SpatialReference.transformPoint(wgsPoint, pro); //再转回正常坐标系

            p.setX(pro.getX());
            p.setY(pro.getY());
        }
    }

    /**
     * Draws from trackPoints, which each load replaces with a new list instead of clearing it.
     */
    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, Cancelable cancel) {
        if (trackShown)
            renderer.drawPath(trackPoints, canvas, mapViewport);
    }

    public void setColor(int color) {
        this.color = color;
        renderer.setOutlineColor(this.color);
    }

    /**
     * Empties only the overlay's copied list; the recorder's own list is not touched here.
     */
    public void clearTrack() {
        trackShown = false;
        trackPoints.clear();
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
        renderer.setWidth(lineWidth);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    public void onCountEvent(int count) {

    }

    public void onIntEvent(int int1) {

    }

    /**
     * Every fix reloads and re-offsets the whole track, so the cost grows with the track's length.
     */
    @Override
    public void onLocationUpdate(Location location) {
        if (!trackShown) {
            return;
        }
        loadTrack();
    }

    /**
     * 把轨迹数据拷贝一份到绘制图层中
     *
     * @param itemLocList 原地图中的轨迹点数据
     */
    private void copyTrack(ArrayList<PointGeometry> itemLocList) {
        trackPoints = new ArrayList<>();
        for (int index = 0; index < itemLocList.size(); index++) {
            PointGeometry point = itemLocList.get(index).clone();
            trackPoints.add(point);
        }
    }


    @Override
    public void onSatelliteUpdate(int total, int used) {

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmeaSentence) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public SpatialReference getExtent() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return true;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }
}
