/*
 * Handles a failed level load on the UI thread, either retrying it or showing an error.
 */
package com.lorvetec.common.dialog;

import android.view.View;

class GroupPanelLoadFailure implements Runnable {
    final GroupPanelLoadCallback callback;
    final String s;

    GroupPanelLoadFailure(GroupPanelLoadCallback callback, String s) {
        super();
        this.callback = callback;
        this.s = s;
    }

    @Override
    public void run() {
        // The spinner is hidden even for a stale result, but anything other than the current load
        // stops here.
        callback.panel.progressBar.setVisibility(View.GONE);
        if (callback.panel.currentLoad != callback) {
            return;
        }
        // While the value from incrementLoadFailures is below 3, the same level and record are
        // requested again through loadLevel, which installs a new currentLoad; at 3 or more the
        // error text is shown.
        if (callback.cell.incrementLoadFailures() >= 3) {
            callback.panel.showError(callback.cell.getTitle() + "获取字典失败：" + s);
        } else {
            callback.panel.loadLevel(callback.cell, callback.params);
        }
    }
}
