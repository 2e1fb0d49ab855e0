/*
 * Key/value store for one record that adds record and table ids, a getValueName lookup, its
 * AdjunctModel and JSON export.
 */
package com.calvira.dradavo.base.store;

import com.calvira.dradavo.base.model.AdjunctModel;

import org.json.JSONObject;

public interface RecordStore extends KeyValueStore {
    String getId();
	String getTableId();
    String getValueName(String fieldName);

    AdjunctModel getAdjunctModel();

	JSONObject toJson();
}
