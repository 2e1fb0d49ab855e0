/*
 * Preference whose click shows a confirmation dialog, titled with the app name, that asks whether
 * to restore the default settings. Confirming stores a DEFAULT flag of true in the map settings
 * and asks the application to finish the activities other than the main one.
 */
package cn.dradavo.mapzone.view;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

public class DefaultSettingDialogPreference extends Preference implements Preference.OnPreferenceClickListener {

    private Context context;

    /**
     * The given context also shows the reset dialog.
     */
    protected DefaultSettingDialogPreference(Context context) {
        super(context);
        this.context = context;
    }

    private void showResetDialog() {
        DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName, "确定恢复默认设置？", false,
                new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        // The dialog closes for either button; only a tap on a view other than the
                        // cancel button goes on to the reset.
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        MapSettings.getInstanceNoContext().saveBoolean("DEFAULT", true);
                        MapzoneApplication.getInstance().finishActivitiesExceptMain();
                    }
                });
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        showResetDialog();
        // Returning false reports the click as not handled.
        return false;
    }

}
