/*
 * Runs on the UI thread once parts are built: tells the manager's listeners first, then reports
 * success with the built parts to the callback, if one was given.
 */
package cn.dradavo.mapzone.parts;

import com.calvira.dradavo.listener.SafeCallback;

class PartsLoadCallback implements Runnable {
    final PartsLoadTask task;

    PartsLoadCallback(PartsLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.notifyPartsLoaded();
        SafeCallback safeCallback = task.callback;
        if (safeCallback != null) {
            safeCallback.dispatch(true, task.manager.parts);
        }
    }
}
