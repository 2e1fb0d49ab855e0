/*
 * Adapts a dictionary resolution result for SwitchCellView. On success it sets the dictionary
 * directly, which also fills in missing on/off codes, then posts SetValueRunnable with the
 * originally requested text. On failure it posts ShowDictErrorRunnable. The two runnables read
 * view and text from this object.
 */
package com.lorvetec.common.formview.view;

import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.ResultCallback;

class SwitchDictCallback implements ResultCallback<CodeTree> {
    final SwitchCellView view;
    final String text;

    SwitchDictCallback(SwitchCellView v, String t) {
        view = v;
        text = t;
    }

    @Override
    public void onSuccess(CodeTree codeTree) {
        // setDictionary runs before the post so that fillDefaults has set the on/off codes by the
        // time setValue compares against them.
        view.setDictionary(codeTree);
        SetValueRunnable me = new SetValueRunnable(this);
        view.post(me);
    }

    @Override
    public void onError(String msg) {
        view.post(new ShowDictErrorRunnable(this, msg));
    }
}
