/*
 * Shows an app-update prompt, runs the download with live progress and passes the finished file to
 * the installer. onCreate reads the intent. An error-type intent only logs its message and closes;
 * any other type shows the update panel. Pressing confirm starts the download through
 * UpdateManager with messageHandler as the callback, and progress messages are posted to the UI
 * thread into updateProgress, which shows the progress panel and starts installation at 100%. A
 * forced update hides cancel and keeps the activity open through restarts and activity results.
 */
package com.dradavo.update.grauscaleupdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavo.update.R;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.AppInstaller;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.ScreenAdapter;

import java.util.ArrayList;

public class DialogActivity extends Activity implements View.OnClickListener {
    private LinearLayout dialogLayout;
    private LinearLayout progressLayout;
    private Button sureButton;
    private LinearLayout progressContent;
    private LinearLayout updateDialogLayout;
    private String dialogType;
    private String message;
    private ProgressBar progressBar;
    private TextView downloadNumText;
    private TextView downloadInfoText;
    /**
     * Read from the intent for download-type dialogs. When true, the cancel button is hidden and
     * neither onRestart nor onActivityResult closes the activity.
     */
    private boolean forceUpdate = false;
    /**
     * Set by onActivityResult. Once true, onRestart no longer finishes the activity.
     */
    private boolean returnedFromSettings = false;
    /**
     * Taken from the obj of the first progress message whose field is still empty, then given to
     * AppInstaller as what to install.
     */
    private String downloadUrl;
    private String appVersion;
    private String updateContent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        returnedFromSettings = true;
        com.dradavo.update.bean.UpdateManager.getInstance().handleRequestCode(this, requestCode);
        if (!forceUpdate) {
            finish();
        }
        Log.e("onActivityResult", "onActivityResult: ");
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.dialog_cancel) {
            finish();
        } else if (i == R.id.dialog_sure) {
            if (!forceUpdate) {
                updateDialogLayout.setVisibility(View.INVISIBLE);
            }
            registerMessageHandler(messageHandler);
            setSureEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenAdapter.adapt(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_dialog);

        // Must run before initViews, which branches on dialogType and reads the version, text and
        // force flag filled here.
        loadIntentData();
        initViews();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.KEYCODE_BACK) {
            //back键的处理
        }
        return true;
    }

    @Override
    protected void onRestart() {
        Log.e("onRestart", "onRestart: ");
        super.onRestart();
        // Coming back to the activity with no activity result in between closes an optional update
        // dialog. A forced dialog, or one that has already received a result, stays open.
        if (!returnedFromSettings && !forceUpdate) {
            finish();
        }
    }

    private void initViews() {
        dialogLayout = findViewById(R.id.dialog_ll);
        progressLayout = findViewById(R.id.progess_ll);
        progressContent = findViewById(R.id.progess_content);
        updateDialogLayout = findViewById(R.id.update_dialog_ll);

        sureButton = findViewById(R.id.dialog_sure);

        FrameLayout fl_dialogactivity = findViewById(R.id.fl_dialogactivity);

        if (dialogType.equals(UpdateConstants.TYPE_ERROR)) {
            installApk();
        } else {
            showUpdateDialog();
        }
    }

    /**
     * 更新的对话框
     */
    @SuppressLint("ResourceAsColor")
    private void showUpdateDialog() {
        // Only the update panel is shown, sized to the full display in pixels, e.g. 1080 by 2340
        // on such a screen.
        dialogLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.INVISIBLE);
        updateDialogLayout.setVisibility(View.VISIBLE);

        WindowManager windowManager = getWindowManager();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        updateDialogLayout.setLayoutParams(layoutParams1);


        TextView dialog_app_name = findViewById(R.id.dialog_app_name);
        TextView dialog_app_version = findViewById(R.id.dialog_app_version);
        TextView dialog_update_content = findViewById(R.id.dialog_update_content);
        dialog_app_name.setText("应用：" + MapSettings.getInstanceNoContext().getUserId());
        dialog_app_version.setText("版本：" + appVersion);

        // updateContent is parsed as HTML, so tags in the update text render as formatting.
        dialog_update_content.setText(Html.fromHtml(updateContent));
        // A forced update removes the cancel button, leaving confirm as the only button wired to
        // this listener.
        if (forceUpdate) {
            findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
            sureButton.setOnClickListener(this);
        } else {
            findViewById(R.id.dialog_cancel).setOnClickListener(this);
            sureButton.setOnClickListener(this);
        }
    }

    /**
     * 显示下载完之后的对话框
     */
    private void showDownloadComplete() {
        // Called from messageHandler, whose thread is not fixed here, so all view changes are
        // posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void run() {
                updateDialogLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.INVISIBLE);
                dialogLayout.setVisibility(View.VISIBLE);

                TextView titleTv = findViewById(R.id.dialog_title_tv);
                TextView messageTv = findViewById(R.id.dialog_message_tv);
                // The dialog_cancel2 button of the completion panel only closes the activity.
                Button sureBt = DialogActivity.this.findViewById(R.id.dialog_cancel2);
                messageTv.setText(message);
                titleTv.setText(MapSettings.getInstanceNoContext().getUserId());
                sureBt.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Hides both panels, logs the error message from the intent and closes the activity. It runs
     * for error-type intents.
     */
    private void installApk() {
        runOnUiThread(new Runnable() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void run() {
                updateDialogLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.INVISIBLE);
                MzLog.logDebug(message);
                finish();
            }
        });
    }

    /**
     * 加载数据
     */
    private String loadIntentData() {
        // Download-type intents supply the version, the update text and the force flag; error-type
        // intents supply only message. The returned message is null for download-type intents, and
        // onCreate ignores it.
        Intent intent = getIntent();
        // A missing type extra leaves dialogType null, and the equals call below throws
        // NullPointerException.
        dialogType = intent.getStringExtra(UpdateConstants.INTENT_TYPE_KEY);
        if (dialogType.equals(UpdateConstants.TYPE_DOWNLOAD)) {
            // The Location list extra must be present with at least one element, or get(0) throws.
            ArrayList<Location> paramList = intent.getParcelableArrayListExtra("Location");
            Location location = paramList.get(0);
            appVersion = intent.getStringExtra(UpdateConstants.EXTRA_NEW_VERSION);
            updateContent = intent.getStringExtra(UpdateConstants.EXTRA_UPDATE_INFO);
            forceUpdate = intent.getBooleanExtra(UpdateConstants.EXTRA_FORCE_UPDATE, false);
        } else if (dialogType.equals(UpdateConstants.TYPE_ERROR)) {
            message = intent.getStringExtra(UpdateConstants.TYPE_MESSAGE);
        }
        return message;
    }

    /**
     * 显示进度对话框
     */
    @SuppressLint("ResourceAsColor")
    private void showProgressDialog() {
        WindowManager windowManager = getWindowManager();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        defaultDisplay.getMetrics(displayMetrics);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        layoutParams.gravity = Gravity.CENTER;


        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setLayoutParams(layoutParams);

        // The content keeps its layout width unless 260 dp exceeds the screen. At density 3.0 that
        // is 780 px, so on a 720 px wide screen the content becomes 720 - 100 = 620 px, centred.
        float progressminWidth = displayMetrics.density * 260;
        if (progressminWidth > displayMetrics.widthPixels) {
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(displayMetrics.widthPixels - 100, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER;
            progressContent.setLayoutParams(layoutParams2);
        }
        // The progress views are looked up only here, so progressBar stays null until this panel
        // has been shown once; updateProgress checks for that.
        progressBar = findViewById(R.id.progessbar);
        downloadNumText = findViewById(R.id.download_num);
        downloadInfoText = findViewById(R.id.downloadinfo);

        downloadInfoText.setText("正在下载 " + MapSettings.getInstanceNoContext().getUserId() + "_" + appVersion + ".apk");
    }

    /**
     * 处理进度条等消息
     */
    public ResultCallback<Message> messageHandler = new ResultCallback<Message>() {
        @Override
        protected void onResult(int code, String errorMsg, Message message) throws Exception {
            if (message.what == 1) {
                findViewById(R.id.progess_ll).setVisibility(View.INVISIBLE);
                String content = (String) message.obj;
                DialogActivity.this.message = content;
                DialogActivity.this.showDownloadComplete();
            } else if (message.what == 2) {
                final int progress = message.arg1;
                //                一般只设置一次
                if (TextUtils.isEmpty(DialogActivity.this.downloadUrl)) {
                    DialogActivity.this.downloadUrl = (String) message.obj;
                }
                // Progress changes touch views, so the update is posted to the UI thread with the
                // percentage copied into a final local.
                DialogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogActivity.this.updateProgress(progress);

                    }
                });
            }
        }
    };

    /**
     * Each call starts the download through UpdateManager's api, reporting to the given callback.
     */
    public void registerMessageHandler(ResultCallback<Message> messageResultCallback) {
        UpdateManager.getInstance().api.downloadSoftware(messageResultCallback);
    }

    /**
     * 更新进度
     *
     * @param progress 进度值
     */
    @SuppressLint("ResourceAsColor")
    public void updateProgress(int progress) {
        try {
            // The progress panel is built on the first progress update, and again whenever it has
            // been hidden (after 100% or after a completion message).
            if (progressLayout.getVisibility() == View.GONE || progressLayout.getVisibility() == View.INVISIBLE) {
                showProgressDialog();
            }
            // Values above 100 are clamped, so a report of 120 counts as finished and starts
            // installation below.
            if (progress > 100) {
                progress = 100;
            }
            if (progressBar != null) {
                progressBar.setProgress(progress);
                downloadNumText.setText("完成后自动安装:" + progress + "%");
            }
            // At 100 the panel is hidden, confirm is re-enabled and downloadUrl goes to
            // AppInstaller with request code 653.
            if (progress == 100) {
                downloadNumText.setText("完成后自动安装:100%");
                Log.e("uploadSoftwareInfo", "progress == 100 ");
                progressLayout.setVisibility(View.INVISIBLE);
                setSureEnabled(true);
                AppInstaller.installApkForResult(this, downloadUrl, 653);
            }
        } catch (Exception e) {
            // Any exception in the view updates or the install call is logged, and that update is
            // dropped. The next progress message tries again.
            Log.e("setProcess", "setProcess: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Switches confirm between the enabled colour with clicks and focus accepted, and grey with
     * both refused. The view's enabled state is not changed.
     */
    private void setSureEnabled(boolean enableSure) {
        int color;
        if (enableSure) {
            color = Color.rgb(3, 169, 244);
            sureButton.setTextColor(color);
            sureButton.setClickable(true);
            sureButton.setFocusable(true);
        } else {
            color = Color.GRAY;
            sureButton.setTextColor(color);
            sureButton.setClickable(false);
            sureButton.setFocusable(false);
        }
    }
}
