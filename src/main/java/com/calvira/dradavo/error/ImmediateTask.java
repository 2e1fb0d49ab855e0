/*
 * Runs performTask once inside the constructor, reports any exception through ErrorAwareBase, then
 * drops the context.
 */
package com.calvira.dradavo.error;

import android.content.Context;

/**
 * 运行时捕获异常并进行错误处理的任务实体，在创建时立即运行
 *
 */
public abstract class ImmediateTask extends ErrorAwareBase implements Runnable {
	private Context context;

	/**
	 * Subclass field initializers and constructor bodies have not run yet when performTask is
	 * called here.
	 */
	public ImmediateTask(Context context) {
		this.context = context;
		run();
	}

	@Override
	public final void run() {
		try {
			performTask(context);
		} catch (Exception e) {
			e.printStackTrace();
			if (!onError(e, context, null)) {
				defErrorHandle(e, context, null);
			}
		}
		context = null;
	}

	public abstract void performTask(Context context) throws Exception;
}
