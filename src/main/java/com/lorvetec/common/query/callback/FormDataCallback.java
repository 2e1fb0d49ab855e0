/*
 * Supplies a RecordModel by handing it to the given ResultCallback.
 */
package com.lorvetec.common.query.callback;

import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.RecordModel;

public interface FormDataCallback {
	void deliver(ResultCallback<RecordModel> callback);
}
