/*
 * Contract shared by FieldCalcSource, FixedValueSource, GeoLocationSource, PresetValueSource and
 * SpatialIntersectSource: a JSON form, a display label and an emptiness test.
 */
package com.draderio.rules.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface ValueSource {

    JSONObject toJson() throws JSONException;

    String getTypeName();

    boolean isEmpty();

}
