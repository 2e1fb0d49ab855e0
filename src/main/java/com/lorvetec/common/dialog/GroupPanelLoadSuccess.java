/*
 * Applies a finished level load on the UI thread if it is still the current one.
 */
package com.lorvetec.common.dialog;

import android.view.View;

import com.lorvetec.common.cache.CodeTree;

class GroupPanelLoadSuccess implements Runnable {
    final GroupPanelLoadCallback callback;
    final CodeTree result;

    GroupPanelLoadSuccess(GroupPanelLoadCallback callback, CodeTree result) {
        super();
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.panel.progressBar.setVisibility(View.GONE);
        if (callback.panel.currentLoad != callback) {
            return;
        }
        // A success resets the failure count that GroupPanelLoadFailure uses to decide on retries.
        callback.cell.setLoadFailures(0);
        // An empty tree is still bound after the error is shown, while a non-empty one is sorted
        // first.
        if (result.isEmpty()) {
            callback.panel.showError("未获取到 " + callback.cell.getTitle() + " 相关的字典项");
        } else {
            result.sortNodes();
        }

        callback.panel.bindTree(result);
    }
}
