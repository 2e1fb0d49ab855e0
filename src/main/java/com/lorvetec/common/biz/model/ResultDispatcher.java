/*
 * Passes the first result and its query to a ResultCallback, or null for both when the list is
 * empty.
 */
package com.lorvetec.common.biz.model;

import java.util.List;

public final class ResultDispatcher {
    public static void deliver(ResultCallback callback, List results){
        if(results.size()>0){
            Feature feature=(Feature)results.get(0);
            callback.onResult(feature.getQuery(),feature);
        }else{
            callback.onResult(null,null);
        }
    }
}
