/*
 * Adds nothing to RecordStore; JsonRecord and MapRecord implement it.
 */
package com.lorvetec.common.model;

import com.calvira.dradavo.base.store.RecordStore;

public interface RecordModel extends RecordStore {

}
