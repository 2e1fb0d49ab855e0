/*
 * Receives the service's reply to an addLabel request and passes its status to
 * CreateDataClassResultRunnable on the UI thread, keeping the controller and the new class id for
 * that step.
 */
package com.lorvetec.common.biz;

import android.app.Activity;

import com.calvira.dradavo.listener.ResultCallback;

class CreateDataClassCallback extends ResultCallback<Boolean> {

  final DynamicFormController controller;

  final String dataClassId;

  CreateDataClassCallback(DynamicFormController controller, String dataClassId) {
    this.controller = controller;
    this.dataClassId = dataClassId;
  }

  @Override
  protected void onResult(final int status, final String message, Boolean result)
      throws Exception {
    Activity activity = (Activity) controller.getContext();
    activity.runOnUiThread(new CreateDataClassResultRunnable(this, status));
  }
}
