/*
 * Does the background half of loading parts. It builds parts from the session geometry and hands
 * them, with the session's listener, to the vertex edit tool. It then points the shared page state
 * at the tool's touch handler and posts PartsLoadCallback to the activity's UI thread.
 */
package cn.dradavo.mapzone.parts;

import android.app.Activity;

import cn.dradavo.mapzone.container.MainPageStateBiz;

import com.calvira.dradavo.listener.SafeCallback;

import app.dataset.geometry.SpatialGeometry;

class PartsLoadTask implements Runnable {
    final PartsManager manager;
    final Activity activity;
    final SafeCallback callback;

    PartsLoadTask(PartsManager manager, Activity activity, SafeCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        SpatialGeometry geometry = manager.session.getGeometry();
        manager.parts = manager.buildParts(geometry);
        manager.mapView.setParts(manager.parts);
        manager.mapView.setListener(manager.session.getListener());
        MainPageStateBiz mb = MainPageStateBiz.getInstance();
        mb.setTouchHandler(manager.mapView.getTouchHandler());
        mb.setState(99);
        // Listeners and the callback hear of the load only after the parts and the touch handler
        // are in place.
        activity.runOnUiThread(new PartsLoadCallback(this));
    }
}
