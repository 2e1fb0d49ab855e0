/*
 * Turns map gestures into selection and measuring actions. A confirmed tap runs the hit tests
 * chosen by toolFlags. In single-select mode a tap that hits nothing sends the point to
 * PointCheckClient, whose asynchronous answer returns through callback and is applied on the UI
 * thread. A press, drag and release feed the MeasureListener and, on release, query hits inside
 * the envelope spanned by the press and the last drag position. Map panning is off from onDown
 * until onMoveEnd. shouldDraw attaches the tool to the map control and isReady detaches it, so
 * gestures arrive only between those calls.
 */
package app.map.measure;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.edit.api.EditCommand;
import app.layer.render.SelectMode;
import app.layer.render.Selectable;
import app.layer.render.SelectableList;
import gesture.listener.MapControlListener;
import gesture.detector.DragEvent;
import app.map.geo.render.GeoMapView;
import app.map.geo.render.RenderListener;
import app.layer.render.HitResult;
import app.map.tile.CachedTileLayer;
import app.overlay.OverlayLayer;

import com.calvira.dradavo.listener.SafeCallback;

import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MeasureTool extends OverlayLayer implements EditCommand, MapControlListener {

    /**
     * While this is null, onDown, onMove and onMoveEnd do nothing, and the map stays movable.
     */
    private MeasureListener listener;
    /**
     * Screen coordinates of the press and the latest drag focus. The envelope query needs both.
     */
    private PointF startPoint;
    private PointF endPoint;
    // bit mask of the hit tests run on a tap: 1 = selectFeature, 2 = selectTile
    private int toolFlags = 3;
    private SelectMode selectMode = SelectMode.SelectOne;
    private boolean finished = false;
    private MapControl mapControl;
    private Context context;
    private PointCheckClient featureQuery;
    /**
     * Holds the token of the latest tap. Each tap replaces it with a fresh UUID.
     */
    private String pickToken = "";
    SafeCallback<String[]> callback = new SafeCallback<String[]>() {
        @Override
        protected void handle(boolean success, String[] messages) throws Exception {
            // results that belong to an earlier tap are dropped
            if (!pickToken.equals(featureQuery.getLayerId())) {
                return;
            }
            // context must be an Activity; any other Context fails this cast.
            final Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success, messages become the filter for the check layer.
                    if(success){
                        CachedTileLayer layer = featureQuery.findCheckLayer(mapControl);
                        mapControl.getGeoMap().applyFilter(layer, messages);
                    }
                    else {
                        // Any exception from the toast is swallowed, for instance one caused by an
                        // empty messages array, so the undo below still runs.
                        try {
                            Toast.makeText(activity, messages[0], Toast.LENGTH_LONG).show();
                        }
                        catch (Exception ignore){}
                        // The map is redrawn only when undo reports that something was undone.
                        if(mapControl.undo()){
                            mapControl.getGeoMap().submitRender();
                        }
                    }
                }
            });
        }
    };

    public MeasureTool(Context context, MapControl mapControl) {
        this.mapControl = mapControl;
        this.context = context;
        featureQuery = new PointCheckClient(callback);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapControl mapView) {
        // The token is replaced before any query starts, so a callback from an older tap fails the
        // comparison in handle.
        pickToken = UUID.randomUUID().toString();
        PointF p = new PointF(e.getX(), e.getY());
        GeoMapView geoMapView = mapView.getGeoMap();
        HitResult hitResult = null;
        if (selectMode == SelectMode.SelectOne)
        {
            // With the default value 3, 3 & 1 = 1 and 3 & 2 = 2, so both tests run. Feature hits
            // come first, and tiles are tried only when nothing was hit.
            if ((toolFlags & 1) > 0) {
                hitResult = geoMapView.hitTestSelect(p, selectMode);
            }
            if (hitResult == null
                    && (toolFlags & 2) > 0) {
                hitResult = geoMapView.selectTile(p, selectMode);
            }
            // A tap that hits nothing clears the selection, ends the display of the last edit
            // result and redraws if there was one.
            if (hitResult == null) {
                geoMapView.clearSelection();
                if(mapView.undo()){
                    geoMapView.submitRender();
                }
            }
            // Only a tap with no feature or tile hit goes to the asynchronous point check, tagged
            // with this tap's token.
            if (hitResult == null) {
                this.featureQuery.checkPoint(mapView, p, pickToken);
            }
        } else {
            // In the other modes a hit adds its id to the SelectableList layer found by the hit
            // layer's label, then the map is redrawn and render end is fired. Unlike
            // single-select, a miss does not clear the selection or start a point check.
            if ((toolFlags & 1) > 0) {
                hitResult = geoMapView.hitTestAt(p);
                if (hitResult != null) {
                    if(hitResult.getLayer()!=null){
                        Selectable item = geoMapView.findLayerByLabel(hitResult.getLayer().getLabel());
                        if(item instanceof SelectableList){
                            ((SelectableList)item).addItem(hitResult.getId());
                        }
                    }
                    geoMapView.submitRender();
                    geoMapView.fireRenderEnd();
                }
            }
            if (hitResult == null
                    && (toolFlags & 2) > 0) {
                hitResult = geoMapView.selectTile(p, selectMode);
            }
            if (hitResult == null) {
                if(mapView.undo()){
                    geoMapView.submitRender();
                }
            }
        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    /**
     * Both screen points go through the viewport into map coordinates. include grows the box
     * around each one, so drag direction does not matter: a start of (100,50) and an end of
     * (20,80) give the same box.
     */
    private Envelope buildMeasureGeometry(PointF start, PointF end) {
        PointGeometry min = mapControl.getGeoMap().getViewport().screenToPoint(start);
        PointGeometry max = mapControl.getGeoMap().getViewport().screenToPoint(end);
        Envelope bbox = new Envelope(mapControl.getGeoMap().getViewSpatialRef());
        bbox.include(min.getX(), min.getY());
        bbox.include(max.getX(), max.getY());
        return bbox;
    }

    @Override
    public boolean onDown(MotionEvent e, MapControl mapView) {
        if (listener != null) {
            // Panning is turned off so dragging moves the measuring point instead of the map.
            // onMoveEnd turns it back on.
            mapView.setMoveable(!true);
            listener.addPoint(new PointF(e.getX(), e.getY()));
            startPoint = new PointF(e.getX(), e.getY());
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl mapView) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapControl mapView) {
        // A long press pans the map to the pressed point and consumes the event.
        mapControl.panMap(new PointF(e.getX(), e.getY()));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl mapView) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event, MapControl mapView) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapControl mapView) {
        return false;
    }

    @Override
    public boolean onMoveEnd(DragEvent dragEvent, MapControl mapControl) {
        if (listener != null) {
            if (!finished) {
                // A press without a drag leaves endPoint null, so no envelope query runs. Both
                // points are then cleared so the next press starts fresh.
                if (startPoint != null && endPoint != null) {
                    mapControl.getGeoMap().queryHitsInEnvelope(buildMeasureGeometry(startPoint, endPoint), selectMode);
                }
                startPoint = null;
                endPoint = null;
            }
            listener.reset();
            mapControl.setMoveable(!false);
        }
        return false;
    }

    @Override
    public boolean onMoveBegin(DragEvent dragEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMove(DragEvent dragEvent, MapControl mapControl) {
        if (listener != null) {
            // Every mode except SelectNew drops the current selection on each drag step.
            if (selectMode != SelectMode.SelectNew) {
                mapControl.getGeoMap().clearSelection();
            }
            // The drag focus becomes the new end point, both for the listener and for the envelope
            // built on release.
            endPoint = new PointF(dragEvent.getFocus().x, dragEvent.getFocus().y);
            listener.movePoint(endPoint);
        }
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent event, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean shouldDraw(MapControl mapControl) {
        // Each call adds this tool as a gesture listener again. context must also implement
        // RenderListener, or this cast fails.
        this.mapControl = mapControl;
        this.mapControl.addGestureListener(this);
        mapControl.getGeoMap().registerRenderListener((RenderListener)this.context);
        super.shouldDraw(mapControl);
        return true;
    }

    @Override
    public boolean isReady() {
        // Stops receiving gestures when another tool takes over; shouldDraw registers it again.
        mapControl.removeGestureListener(this);
        return true;
    }

    public void setSelectMode(SelectMode selectMode) {
        this.selectMode = selectMode;
    }

    public void setListener(MeasureListener listener) {
        this.listener = listener;
    }

    public interface MeasureListener {

        void reset();

        void addPoint(PointF point);

        void movePoint(PointF end);
    }
}
