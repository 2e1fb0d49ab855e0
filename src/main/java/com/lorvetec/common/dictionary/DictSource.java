/*
 * Contract for a named dictionary source: canHandle reports whether it holds a cell's dictionary,
 * and query hands the tree or an error to the callback.
 */
package com.lorvetec.common.dictionary;

import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

public interface DictSource {

    boolean canHandle(FormCell field, RecordModel cursor);

    void setName(String name);

    String getName();

    void query(FormCell field, RecordModel parentData, ResultCallback<CodeTree> callback);

}
