/*
 * Callback contract for query results: an error hook returning a boolean, and delivery of the
 * feature list.
 */
package com.lorvetec.common.biz.model;

import java.util.List;

public interface ResultListener {
    /**
     * 处理错误
     */
    boolean handleError(int code, String msg);
    void onResults(List<Feature> resultFeatures);

}
