/*
 * Carries a fetchLatestVersion result to the UI. The result may arrive on an OkHttp worker thread,
 * so onResult wraps it, with the owning manager, activity and toast flag, in an UpdateResultTask
 * posted to the activity's UI thread.
 */
package com.dradavo.update.bean;

import android.app.Activity;

import com.calvira.dradavo.listener.ResultCallback;

class UpdateCallback extends ResultCallback<AppVersionInfo> {

    final UpdateManager manager;
    final Activity activity;
    final boolean showToast;

    UpdateCallback(UpdateManager manager, Activity activity, boolean showToast) {
        this.manager = manager;
        this.activity = activity;
        this.showToast = showToast;
    }

    @Override
    protected void onResult(int code, String message, AppVersionInfo data) throws Exception {
        activity.runOnUiThread(new UpdateResultTask(this, data, code, message));
    }

}
