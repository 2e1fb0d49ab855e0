/*
 * Turns a confirmed single tap on the map into a feature pick that is passed to a result listener.
 * shouldDraw caches the map control and registers this object for gestures, and isReady
 * unregisters it, so taps are only handled between those two calls. On a tap, the screen point
 * becomes a selection envelope. That envelope is then searched either in the draw overlay alone or
 * across the map's active feature layers. Every gesture callback returns false, so no event is
 * consumed here.
 */
package cn.dradavo.mapzone.wiget.offline;

import android.graphics.PointF;
import android.view.MotionEvent;

import gesture.detector.DragEvent;
import gesture.listener.MapControlListener;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.overlay.OverlayLayer;
import app.layer.render.HitResult;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import java.util.List;

/**
 * 查询
 */
public class FeatureSelectTool extends OverlayLayer implements MapControlListener {

    // <editor-fold defaultstate="collapsed" desc="成员变量">

    private MapControl mapControl;
    private OnResultListener2 listener;
    /**
     * When true, taps search only the draw overlay and the listener receives a null hit result.
     */
    private boolean directQuery = false;
    private DrawOverlay query;

    // </editor-fold>

    // <editor-fold desc="构造方法">
    public FeatureSelectTool(DrawOverlay drawOverly) {
        this.query = drawOverly;
    }

    public void addDrawer(OnResultListener2 listener) {
        this.listener = listener;
    }
    // </editor-fold>

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapControl mapControl) {
        // The raw view coordinates of the tap, which the map widens into a geographic search
        // envelope.
        PointF domPoint = new PointF(e.getX(), e.getY());

        Envelope hitRect = mapControl.getGeoMap().buildSelectEnvelope(domPoint);
        SpatialGeometry feature = null;
        HitResult hitResult = null;
        if (directQuery) {
            feature = query.findItem(hitRect);
        } else {
            hitResult = findHitResult(hitRect);
            // A miss on every layer ends here, and the listener is not called.
            if (hitResult == null) return false;
            feature = hitResult.getGeometry();
        }

        if (feature != null) {
            if (listener != null) {
                listener.onResult(feature, hitResult);
            }
        }

        // Returns false even after a hit, so the tap still reaches any other gesture handling.
        return false;
    }

    @Override
    public boolean shouldDraw(MapControl mapControl) {
        // The control cached here is the one findHitResult and isReady use, so both need
        // shouldDraw to have run first.
        this.mapControl = mapControl;
        mapControl.addGestureListener((MapControlListener) this);
        return super.shouldDraw(mapControl);
    }


    public void setDirectQuery(boolean directQuery) {
        this.directQuery = directQuery;
    }

    @Override
    public boolean isReady() {
        // Stops tap handling by removing the listener that shouldDraw added.
        mapControl.removeGestureListener(this);
        return true;
    }

    private HitResult findHitResult(Envelope hitRect) {
        List<Selectable> layers = mapControl.getGeoMap().getLayerList();
        MapViewport mapViewport = mapControl.getGeoMap().getViewport();
        // Layers are scanned in list order and the first hit wins: if layers 0 and 2 both contain
        // the tap, only layer 0's result is returned.
        for (int i = 0; i < layers.size(); ++i) {
            Selectable layer = layers.get(i);
            // Skips layers that are not feature layers or are inactive, and any layer whose rough
            // test against the current viewport fails.
            if (layer instanceof FeatureLayer && layer.isActive() && layer.hitTestRough(mapViewport)) {
                HitResult hitResult = ((FeatureLayer) layer).findSelection(hitRect);
                if (hitResult != null) {
                    return hitResult;
                }
            }
        }
        return null;
    }

    // <editor-fold desc="接口">
    public interface OnResultListener2 {
        /**
         * Receives the picked geometry and, outside direct-query mode, the layer hit it came from;
         * the returned boolean is ignored by the caller here.
         */
        boolean onResult(SpatialGeometry feature, HitResult hitResult);
    }
    // </editor-fold>

    @Override
    public boolean onSingleTapUp(MotionEvent event, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent e, MapControl mapControl) {
        return false;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMoveBegin(DragEvent dragEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMove(DragEvent dragEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMoveEnd(DragEvent dragEvent, MapControl mapControl) {
        return false;
    }

}
