/*
 * Carries one level request's panel, cell and record, so the outcome can be checked against
 * currentLoad and retried. Both outcomes are posted to the panel's RecyclerView and so run on that
 * view's UI thread, whichever thread the resolver calls from.
 */
package com.lorvetec.common.dialog;

import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.ListCell;
import com.lorvetec.common.model.RecordModel;

class GroupPanelLoadCallback implements ResultCallback<CodeTree> {
    final GroupPanel panel;
    final ListCell cell;
    final RecordModel params;

    GroupPanelLoadCallback(GroupPanel panel, ListCell cell, RecordModel params) {
        super();
        this.panel = panel;
        this.cell = cell;
        this.params = params;
    }

    @Override
    public void onSuccess(CodeTree result) {
        panel.recyclerView.post(new GroupPanelLoadSuccess(this, result));
    }

    @Override
    public void onError(String s) {
        panel.recyclerView.post(new GroupPanelLoadFailure(this, s));
    }
}
