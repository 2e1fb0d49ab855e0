/*
 * Concrete feature type with no behaviour of its own; both constructors only delegate to
 * FeatureBase.
 */
package com.lorvetec.common.biz.model;

import com.calvira.dradavo.base.model.AdjunctModel;

import org.json.JSONObject;

public class Feature extends FeatureBase {
    public Feature() {
    }

    public Feature(JSONObject json, AdjunctModel adjunct) {
        super(json, adjunct);
    }
}
