/*
 * Handles the download confirmation dialog. Any click closes the dialog. Unless cancel was
 * pressed, it builds the chosen scope's JSON with its parent chain and hands it to the activity to
 * finish with the selected scheme and scope.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.view.View;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.view.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class DownloadConfirmListener extends DialogUtils.ClickHandler {
    final MissionExistenceTask missionTask;

    DownloadConfirmListener(MissionExistenceTask missionExistenceTask) {
        this.missionTask = missionExistenceTask;
    }

    @Override
    public void onClickListener_try(View t, Dialog dialog) {
        dialog.dismiss();

        // Cancel stops here, so the activity is finished only on confirmation.
        if (t.getId() == R.id.dialog_cancel) {
            return;
        }

        String currentSchemeStr = missionTask.listener.fragment.schemeNames.get(0) + "(" + missionTask.item.getName()
                + ")";
        String schemeNameStr = missionTask.listener.fragment.schemeName + "-" + missionTask.item.getName();

        JSONObject object = missionTask.item.getExtra();
        // Each ancestor's extra JSON is nested under parentScope before the object is wrapped in a
        // one-element array.
        missionTask.listener.fragment.addParentScope(missionTask.node, object);
        JSONArray arr = new JSONArray();
        arr.put(object);
        String scopeJson = arr.toString();
        missionTask.listener.fragment.activity.finishWithScheme(currentSchemeStr, scopeJson, missionTask.listener.fragment.schemeCode, missionTask.listener.fragment.schemeName, schemeNameStr);
    }
}
