/*
 * On the UI thread, status 0 stores the new class id in the controller's record and reloads the
 * class list, which then selects it; any other status shows a failure dialog.
 */
package com.lorvetec.common.biz;

import com.calvira.dradavo.view.DialogUtils;

class CreateDataClassResultRunnable implements Runnable {

  final CreateDataClassCallback callback;

  final int status;

  CreateDataClassResultRunnable(CreateDataClassCallback callback, int status) {
    this.callback = callback;
    this.status = status;
  }

  @Override
  public void run() {
    if (status == 0) {
      callback.controller.dataBean.setValue(DynamicFormController.dataClassIdKey,
          callback.dataClassId);
      callback.controller.loadDataClasses();
    } else {
      DialogUtils.showMessageDialog(callback.controller.getContext(), "新建数据分类失败。");
    }
  }
}
