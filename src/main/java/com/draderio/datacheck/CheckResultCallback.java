package com.draderio.datacheck;

import java.util.HashMap;
import java.util.List;

/**
 * 质检结果回调，用于外部决定如何处理质检结果，可不使用系统自带界面展示
 */
public interface CheckResultCallback {
	/**
	 * 处理质检结果
	 * @param checkRules
	 * @return 是否已处理，为true时不再打开系统自带的结果界面
	 */
	public boolean handleResults(HashMap<String, List<CheckRule>> checkRules);
}
