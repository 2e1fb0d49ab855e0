/*
 * Declares how forms are found by id and registered as DictSource, and how a cell's CodeTree
 * dictionary for a record is resolved and handed to a ResultCallback.
 */
package com.lorvetec.common.excel.listener;

import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dictionary.DictSource;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

public interface FieldResolver {

	DictSource findForm(String formId);

	boolean addForm(DictSource form);

	boolean resolve(FormCell formCell, RecordModel data, ResultCallback<CodeTree> callback);
}
