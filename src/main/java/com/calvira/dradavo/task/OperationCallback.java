package com.calvira.dradavo.task;

import android.content.Context;

/**
 * 实现 callback 接口,完成消息处理,并使用 OperationTask 类启动功能.
 *
 */
public interface OperationCallback {

  /**
   * Actual operation to be done in an asynchronous manner
   * @return the result of the async operation
   */
  Object doingOperate() throws Exception;

  /**
   * Processes the result of the operation, this is executed on the UI Thread
   * @param context the context instance
   * @param result Result object that was returned from doingOperate()
   */
  boolean resultOperate(Context context, Object result) throws Exception;

  /**
   * When the user has dismissed the dialog this method is called to notify the callback
   * that the operation started has been canceled
   * @param context the context instance
   */
  void resultCancel(Context context) throws Exception;

}
