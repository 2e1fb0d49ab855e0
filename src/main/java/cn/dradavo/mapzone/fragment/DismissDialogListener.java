/*
 * Dialog click handler that only closes the dialog it is attached to; the MissionExistenceTask
 * passed to the constructor is not kept.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.view.View;

import com.calvira.dradavo.view.DialogUtils;

class DismissDialogListener extends DialogUtils.ClickHandler {
    DismissDialogListener(MissionExistenceTask missionExistenceTask) {
    }

    @Override
    public void onClickListener_try(View t, Dialog dialog) {

        dialog.dismiss();
    }
}
