package com.lorvetec.common.form;

import java.util.List;

/**
 * Submits a request, and the result is delivered through a ResultCallback.
 */
public interface FormHandler {
	
    /**
     * 提交请求
     * @param searchId			标识
     * @param currentGeneratedId			当前关联ID
     * @param dialogCallback	结果回调
     * @param imageGeneratedIds	ID列表
     */
	boolean submit(String searchId, String currentGeneratedId, GpsCallback dialogCallback, List<String> imageGeneratedIds);

	/**
	 * Replaces the callback that receives GPS results.
	 */
	void setCallback(GpsCallback callback);
}
