/*
 * Holds one queried feature: its JSON attributes wrapped in a JsonRecord bound to an attachment
 * model, plus an optional FormPage geometry and the LayerQuery it came from. The request classes
 * build it from the first attribute object of a response. The no-argument constructor leaves
 * attributes null, and isDetached reports that state.
 */
package com.lorvetec.common.biz.model;

import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.JsonRecord;
import com.calvira.dradavo.base.model.AdjunctModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class FeatureBase {

    private JSONObject json;
    private JsonRecord attributes;//属性
    private FormPage geometry;

    private LayerQuery query;//所属层

    public FeatureBase() {
    }

    public void setGeometry(FormPage geometry) {
        this.geometry = geometry;
        // geometry must not be null here, since getTag is called on it at once.
        Object tag=geometry.getTag();
        if(tag instanceof List){
            List list=(List) tag;
        }
    }

    public FormPage getGeometry() {
        return geometry;
    }

    public LayerQuery getQuery() {
        return query;
    }

    public String getGeometryType() {
        return geometry.getFormId();
    }

    public boolean isDetached() {
        return attributes == null;
    }

    public FeatureBase(JSONObject json, AdjunctModel adjunct) {
        this.json = json;
        // A missing shape or id key throws JSONException, which is only printed; the record is
        // still built below.
        try {
            String key = (this.json.has("SHAPE")) ? "SHAPE" : "shape";
            String SHAPE = this.json.getString(key);

            String shape = (this.json.has("MZGUID")) ? "MZGUID" : "mzguid";
            String ID = this.json.getString(shape);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        attributes = new JsonRecord(this.json);
        attributes.setAdjunctModel(adjunct);

    }

    public JsonRecord getAttributes() {
        return attributes ;
    }


    public void setQuery(LayerQuery query) {
        this.query = query;
    }
}
