/*
 * Callback for the project encryption check. handle posts a SafeTask to the activity's UI thread,
 * so the follow-up always runs there. That task either starts ProjectOpener's open task with the
 * stored path and flags, or shows the failure text in a dialog.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.content.Context;

import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.view.DialogUtils;

/**
 * 工程加密校验的回调：通过后在界面线程启动打开任务，否则提示原因
 */
class ReopenProjectTask extends SafeCallback<String> {
    /**
     * These fields are captured at construction and passed unchanged to startOpenTask.
     */
    private final ProjectOpener opener;
    private final Context context;
    private final String xmlPath;
    private final boolean isUpgradeZdb;
    private final boolean isOpenNewProject;

    ReopenProjectTask(ProjectOpener opener, Context context, String xmlPath, boolean isUpgradeZdb, boolean isOpenNewProject) {
        this.opener = opener;
        this.context = context;
        this.xmlPath = xmlPath;
        this.isUpgradeZdb = isUpgradeZdb;
        this.isOpenNewProject = isOpenNewProject;
    }

    @Override
    protected void handle(final boolean success, final String result) throws Exception {
        // The context given at construction must be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new SafeTask(activity) {
            @Override
            public void performTask(Context context) throws Exception {
                if (success) {
                    ProjectOpener.startOpenTask(opener, context, xmlPath, isUpgradeZdb, isOpenNewProject);
                } else {
                    // On failure, result carries the message shown to the user.
                    DialogUtils.showMessageDialog(context, result);
                }
            }
        });
    }
}
