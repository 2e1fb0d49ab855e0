/*
 * Dialog click handler that reaches the scope fragment and the chosen scope through a
 * MissionIdCheckTask, and on confirm saves that scope as a local area record through the
 * application's database helper.
 */
package cn.dradavo.mapzone.view.zhengqu;

import android.app.Dialog;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.view.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On confirm, the project of the chosen scope and its parent chain is downloaded from the plan, and
 * the dialog is closed. Cancel only closes the prompt.
 */
class SaveScopeClickListener extends DialogUtils.ClickHandler {
    final MissionIdCheckTask task;

    SaveScopeClickListener(MissionIdCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClickListener_try(View view, Dialog dialog) {
        dialog.dismiss();
        if (view.getId() == R.id.dialog_cancel) {
            return;
        }
        // For first group "A" and scope "B", areaName becomes "A(B)" and areaFullName becomes the
        // scheme name followed by "-B".
        String areaName = this.task.fragment.scopeNames.get(0) + "("
                + this.task.scopeItem.getName() + ")";

        String areaFullName = this.task.fragment.scopeData.getSchemeName() + "-"
                + this.task.scopeItem.getName();
        JSONObject extra = this.task.scopeItem.getExtra();
        // Nests the ancestors into extra the same way submitScope does, then wraps it in a
        // one-element array.
        this.task.fragment.appendParentScope(this.task.screenItem, extra);
        JSONArray saveJSON = new JSONArray();
        saveJSON.put(extra);
        String areaJSONStr = saveJSON.toString();
        MapzoneApplication.getInstance().getDbHelper().uploadFile(areaName, this.task.fragment.scopeData.getSchemeId(),
                this.task.fragment.scopeData.getSchemeName(), areaJSONStr, areaFullName);


        // Saving also closes the whole scope fragment, not just the prompt.
        this.task.fragment.dismiss();
    }
}
