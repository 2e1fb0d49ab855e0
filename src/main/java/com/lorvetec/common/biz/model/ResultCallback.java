/*
 * Extends ResultListener with a single-result callback taking the feature and its query.
 */
package com.lorvetec.common.biz.model;

@Deprecated
public interface ResultCallback extends ResultListener {
    void onResult(LayerQuery query,FeatureBase featureBase);
}
