package com.calvira.dradavo.handler;

import android.content.Context;

import java.util.List;

/**
 * 处理客户端特定的请求
 *
 */
public interface ActionHandler {

	/**
	 * 是否能够处理指定请求
	 */
	public boolean canExecute(Context context, String action,
			List<Object> paramList);

	/**
	 * 执行请求命令
	 */
	public void execute(Context context, String action, List<Object> paramList);
}
