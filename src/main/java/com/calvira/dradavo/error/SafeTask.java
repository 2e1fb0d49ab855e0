/*
 * Wraps performTask so that run() reports exceptions through ErrorAwareBase, while runTask lets
 * them propagate to the caller.
 */
package com.calvira.dradavo.error;

import android.content.Context;

/**
 * 运行时捕获异常并进行错误处理的任务实体
 *
 */
public abstract class SafeTask extends ErrorAwareBase implements Runnable {
	private Context context;

	public SafeTask(Context context) {
		this.context = context;
	}

	/**
	 * Exceptions propagate from here; run() instead routes them to onError and defErrorHandle.
	 */
	public void runTask() throws Exception {
		performTask(context);
	}

	public void setContext(Context context){
		this.context = context;
	}

	@Override
	@Deprecated
	public final void run() {
		try {
			runTask();
		} catch (Exception e) {
			e.printStackTrace();
			if (!onError(e, context, null)) {
				defErrorHandle(e, context, null);
			}
		}
	}

	public void performTask(Context context) throws Exception {

	}
}
