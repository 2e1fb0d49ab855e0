/*
 * Links GPS fixes from the shared GpsManager and touch gestures on a MapControl to point sketching
 * by SketchListeners. Touch events are changed to map points and sent to every registered
 * listener. A started sketch follows each new fix until the user moves it. Each fix is shifted by
 * the offsets in MapSettings and projected from WGS84 into the map's view reference. Ending a
 * sketch opens a popup where a coordinate is typed in by hand.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mz_map_controlas.R;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.util.MapSettings;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gps.GpsManager;
import ui.popup.PopupHelper;
import app.sketch.edit.SketchCallback;
import app.sketch.edit.SketchListener;
import app.sketch.edit.SketchTool;
import gesture.listener.MapControlListener;
import gesture.detector.DragEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * GPS定位作业矢量编辑认可
 */
public class GpsOverlayController implements MapControlListener,SketchCallback ,LocationCallback {
    /**
     * Source of the context, the view spatial reference for projections, and the centre returned
     * by getGeometry.
     */
    private MapControl mapControl;
	/**
	 * Last fix received, or null until the first one arrives; getGpsPoint reads it, so callers
	 * check it first.
	 */
	private Location lastLocation;
    /**
     * Used as a set: each listener is stored as its own key and value, so a listener is held at
     * most once.
     */
    private Map<SketchListener, SketchListener> listeners = new HashMap<SketchListener, SketchListener>();
	/**
	 * Only onSingleTapConfirmed and onMoveBegin read this; when it is false they return false
	 * without notifying any listener.
	 */
	private boolean touchEnabled = true;

    private Context context;

    public GpsOverlayController(MapControl control) {
        mapControl = control;
        context = mapControl.getContext();
        locationManager = GpsManager.getInstance(context);
        // Updates start when the object is built; the manager is shared (LocationService stops
        // it), and this listener leaves it while the map is off the screen.
        locationManager.startGpsUpdates();
        // Registers right away, because the attach callback below fires only on a later attach to
        // a window.
        locationManager.addListener(this);
        mapControl.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                locationManager.addListener(GpsOverlayController.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // While the map is detached, fixes still update no state here; lastLocation is
                // refreshed again only after the next attach.
                locationManager.removeListener(GpsOverlayController.this);
            }
        });
    }

    @Override
    public void onSketchMove(SketchListener sketchListener) {
        // Stops GPS following so later fixes no longer overwrite the point the user has just
        // dragged.
        followLocation = false;
    }

    @Override
    public boolean onDown(MotionEvent e, MapControl control) {
        // Each listener gets onUpdated with the map point under the finger; the point is the same
        // for all of them. Returns false in every case.
        Iterator iter = listeners.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<SketchListener, SketchListener> entry = (Map.Entry) iter.next();

            PointGeometry point = control.screenToGeo(e.getX(), e.getY());
            entry.getValue().onUpdated(point);
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapControl control) {
        // Sends the tapped map point to every listener as a deselection.
        if (!touchEnabled) return false;

        Iterator iter = listeners.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<SketchListener, SketchListener> entry = (Map.Entry) iter.next();

            PointGeometry point = control.screenToGeo(e.getX(), e.getY());
            entry.getValue().onDeselected(point);
        }
        return false;
    }

    @Override
    public void addListener(SketchListener sketchListener) {
        // A repeated add is ignored, so the listener is notified once per event.
        if (listeners.containsKey(sketchListener)) return;

        listeners.put(sketchListener, sketchListener);
    }

    @Override
	public boolean onMoveBegin(DragEvent e, MapControl control) {
		if (!touchEnabled)
            return false;

		Iterator iter = listeners.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<SketchListener, SketchListener> entry = (Map.Entry) iter.next();

			// Unlike the tap handlers, this passes the raw screen focus point, not a map point.
			PointF point = e.getFocus();
			entry.getValue().onTouch(point);
		}
		return false;
	}

	@Override
	public PointGeometry getGeometry() {
		// The sketch geometry offered here is the current map centre, not the GPS position.
		return mapControl.getCenterPoint();
	}

    /**
     * This and the other gesture callbacks down to onMove do nothing and return false.
     */
    @Override
    public boolean onShowPress(MotionEvent e, MapControl control) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapControl control) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl control) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl control) {
        return false;
    }

    @Override
    public boolean onMoveEnd(DragEvent e, MapControl control) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapControl control) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapControl control) {
        return false;
    }

    @Override
    public boolean onMove(DragEvent e, MapControl control) {
        return false;
    }

    // GPS定位与矢量编辑功能
    GpsManager locationManager;
    /**
     * Listener set by onSketchStart, which receives each new GPS point while followLocation is
     * true.
     */
    SketchListener trackedPoint;
    /**
     * True from onSketchStart until onSketchMove; it gates pushing fixes to trackedPoint.
     */
    boolean followLocation = false;

    /**
     * Needs lastLocation to be non-null. onLocationUpdate sets it just before the call, and
     * onSelected checks it first.
     */
    private PointGeometry getGpsPoint() {
        double[] point = new double[2];
        final String GPS_OFFSET_LNG = "GPSOFFSET_LNG";
        final String GPS_OFFSET_LAT = "GPSOFFSET_LAT";
        String tempStrX =  MapSettings.getInstanceNoContext().getStringOrDefault(GPS_OFFSET_LNG,"0");
        String tempStrY=  MapSettings.getInstanceNoContext().getStringOrDefault(GPS_OFFSET_LAT,"0");
        // The raw fix is used only when both stored offsets are exactly "0". Any other text, such
        // as "0.0", goes through parseDouble and is added. A value that is not a number throws
        // NumberFormatException.
        if(tempStrX.equalsIgnoreCase("0") && tempStrY.equalsIgnoreCase("0") ) {
            point[0] = lastLocation.getLongitude();
            point[1] = lastLocation.getLatitude();
        } else {
            // Offsets are added in degrees before projection; for example, a longitude offset of
            // "0.001" moves a fix at 116.0 to 116.001.
            point[0] = lastLocation.getLongitude() +Double.parseDouble(tempStrX);
            point[1] = lastLocation.getLatitude()+Double.parseDouble(tempStrY);
        }

        // transformCoordinates writes the projected values back into the same array, which the
        // next line reads.
        SpatialReference.getTransform(SpatialReference.wgs84(), mapControl.getGeoMap().getViewSpatialRef()).transformCoordinates(point);
        return new PointGeometry(mapControl.getGeoMap().getViewSpatialRef(), point[0], point[1]);
    }

    @Override
    public boolean isFinished() { return lastLocation != null; }

    @Override
    public void onSketchStart(SketchListener sketchListener) {
        // Starts following: each later fix is sent to this listener until the user moves the
        // sketch.
        followLocation = true;
        trackedPoint = sketchListener;
    }

    @Override
    public void onLocationUpdate(Location location) {
        if (location == null) return;

        // Keeps a copy, so changes the caller makes to its Location later do not reach
        // lastLocation.
        lastLocation = new Location(location);

        if (trackedPoint == null) return;
        // Fixes are passed to the tracked listener through onRemoved, and only while following is
        // on.
        if (this.followLocation) trackedPoint.onRemoved(getGpsPoint());
    }

    @Override
    public void onSketchEnd(final SketchListener sketchListener) {
        // Opens a popup for typing a point by hand. The confirm and locate-and-guide views are
        // hidden, and only the xy_confirm_b button is shown.
        PopupHelper window = new PopupHelper(this.context);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        final View lanlontView = inflater.inflate(R.layout.pw_xy_input, null);
        window.setContentView(lanlontView);
        window.showAtLocation(new View(context), Gravity.CENTER, 0, 0);

        // 获取X坐标输入框
        final EditText xCoordinateText = (EditText) lanlontView.findViewById(R.id.xy_degrees_x_coordinate);
        final EditText yCoordinateText = (EditText) lanlontView.findViewById(R.id.xy_degrees_y_coordinate);
        lanlontView.findViewById(R.id.xy_confirme).setVisibility(View.GONE);
        lanlontView.findViewById(R.id.xy_locate_and_guide).setVisibility(View.GONE);


        Button positioningBut = (Button) lanlontView.findViewById(R.id.xy_confirm_b);
        positioningBut.setVisibility(View.VISIBLE);

        positioningBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String xString = xCoordinateText.getText().toString();
                // An empty field shows a toast and leaves the popup open, so the user can correct
                // it.
                if (xString.length() == 0) {
                    Toast.makeText(context,R.string.error_x_plane_coor_length_degree, Toast.LENGTH_LONG).show();
                    return;
                }
                String yString = yCoordinateText.getText().toString();
                if (yString.length() == 0) {
                    Toast.makeText(context,R.string.error_y_plane_coor_length_degree, Toast.LENGTH_LONG).show();
                    return;
                }

                double[] point = new double[2];
                // Input is read as WGS84 longitude (x) and latitude (y); non-numeric text throws
                // NumberFormatException.
                point[0] = Double.parseDouble(xString);
                point[1] = Double.parseDouble(yString);

                SpatialReference.getTransform(SpatialReference.wgs84(), mapControl.getGeoMap().getViewSpatialRef()).transformCoordinates(point);
                sketchListener.onCreated(new PointGeometry(mapControl.getGeoMap().getViewSpatialRef(), point[0], point[1]));

                // Dismissing here also runs the dismiss listener below, which turns snapping off.
                window.dismiss();
            }
        });

        // Runs on every dismissal, whether after confirming or not, so snapping is always turned
        // off for a SketchTool.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 关闭吸附功能
                if (sketchListener instanceof SketchTool) {
                    ((SketchTool) sketchListener).setSnapEnabled(false);
                }
            }
        });
    }

    @Override
    public void onSketchCancel(SketchListener sketchListener) {
        // Only removes the listener from the touch set; trackedPoint and followLocation keep their
        // values.
        if (listeners.containsKey(sketchListener)) listeners.remove(sketchListener);
    }

    @Override
    public void onSelected(SketchListener sketchListener) {
        // With no fix yet, a toast asks the user to try again later and the listener is not
        // called.
        if (lastLocation == null) {
            Toast.makeText(context, "没有接收到GPS信号，请您稍后再试!", Toast.LENGTH_LONG ).show();
            return;
        }

        // Hands the current offset, projected GPS point to the listener as its selection.
        sketchListener.onSelected(getGpsPoint());
    }

    /**
     * This and the remaining location callbacks do nothing.
     */
    @Override
    public void onSatelliteUpdate(int visible, int used) {

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmeaSentence) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
