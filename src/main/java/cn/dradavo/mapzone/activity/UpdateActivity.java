/*
 * Lets the user check for a newer app version. On start it passes both configured mapzone ids to
 * UpdateManager.requestUpdate. The menu item runs an explicit check through UpdateHelper and shows
 * a blocking progress dialog until the callback returns. That callback's result is moved to the UI
 * thread, and showUpdateResult maps it to a forced update alert, an optional upgrade dialog, or a
 * message.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dradavo.mapzone.R;

import com.dradavo.update.bean.AppVersionInfo;
import com.dradavo.update.bean.UpdateHelper;
import com.dradavo.update.bean.UpdateManager;
import com.lorvetec.common.view.BlockingProgressDialog;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.AppInstaller;
import com.calvira.dradavo.view.DialogUtils;

/**
 * 更新检测
 */
public class UpdateActivity extends MzTitleBarActivity {

    private void checkForUpdate() {
        final BlockingProgressDialog progressDialog = new BlockingProgressDialog(UpdateActivity.this, "获取新版本……");
        progressDialog.show();

        UpdateHelper.fetchLatestVersion(UpdateActivity.this,
                getResources().getString(R.string.mapzone_id),
                getResources().getString(R.string.secondary_mapzone_id),
                new ResultCallback<AppVersionInfo>() {

                    @Override
                    protected void onResult(final int status, final String msg, final AppVersionInfo result) throws Exception {
                        // Dismissing the progress dialog and showing the result both touch views,
                        // so they are posted with runOnUiThread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                showUpdateResult(status, msg, result);
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        super.onActivityResult_try(requestCode, resultCode, data);

        // Every request code is forwarded to UpdateManager, whatever request it came from.
        UpdateManager.getInstance().handleRequestCode(this, requestCode);
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        setTitle("更新");
        setContentView(R.layout.activity_update);

        addTextMenuItem("获取新版本", new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                checkForUpdate();
            }
        });
    }

    @Override
    protected void onStart_try() throws Exception {
        super.onStart_try();

        String url = getResources().getString(R.string.mapzone_id);
        String url2 = getResources().getString(R.string.secondary_mapzone_id);

        UpdateManager.getInstance().requestUpdate(this, url, url2, true);
    }

    private void showUpdateResult(int status, String msg, AppVersionInfo result) {
        if (status >= 0) { // 获取版本信息成功
            long versionCode = AppInstaller.getAppVersionCode(UpdateActivity.this);
            // For example, installed 10, latest 12 and force 11 shows the forced alert; with force
            // 10 the test 10 > 10 fails and the optional dialog appears. A latest code equal to
            // the installed one counts as up to date.
            if (versionCode < result.getVersionCode()) { // 有新版本
                if (result.getForceVersionCode() > versionCode) { // 当前版本必须更新
                    UpdateHelper.showUpdateAlert(UpdateActivity.this, result);
                } else {
                    UpdateHelper.showUpgradeDialog(UpdateActivity.this, result);
                }
            } else { // 当前已经是最新的版本
                DialogUtils.showMessageDialog(UpdateActivity.this, "当前已经是最新版本。");
            }
        } else {
            // Status -5 with that directory-missing message is reported as no new version rather
            // than as a failure. Every other negative status shows the message text.
            if (status == -5 && msg.contains("指定目录不存在")) { // 没有新版本
                DialogUtils.showMessageDialog(UpdateActivity.this, "未发现新版本。");
            } else {
                DialogUtils.showMessageDialog(UpdateActivity.this, "检查更新失败：" + msg);
            }
        }
    }
}
