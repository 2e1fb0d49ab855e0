/*
 * Collects a feedback message and a contact phone, then sends them in the background together with
 * a device, Wi-Fi and login report. onCreate_try builds the screen, and initView wires the views
 * and fills in the phone from the logged-in user. The text watcher strips "/" and caps the message
 * at 200 characters. On a click the code checks in this order: there must be log files or typed
 * text, the network must be up, and the phone must be filled in. Only then is FeedbackTask started
 * and the activity closed. The static LoginSet.userLogin is read at each step and may be null, so
 * each read is guarded.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FeedbackMailer;
import cn.dradavo.mapzone.helper2.UpgradeGate;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.welleren.AuthorizationManager;
import com.welleren.DeviceInfoManager;
import com.welleren.device.DeviceInfo;

import java.io.File;

public class XhFeedBackActivity extends MzTitleBarActivity {

    private EditText contentEdit, telEdit;
    private CheckBox uploadLogCheck;
    private Button uploadButton;
    private TextWatcher contentWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Calling setText here fires this watcher again, but the new text has no "/", so the
            // second pass does nothing and the loop stops.
            if (s.toString().contains("/")) {
                contentEdit.setText(s.toString().replace("/", ""));
                Toast.makeText(XhFeedBackActivity.this, "暂时不支持特殊字符！",
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For a 205-character paste the first 200 are kept; the setText call re-enters with
            // length 200, which is not over the limit, so it stops.
            if (s.length() > 200) {
                contentEdit.setText(s.toString().substring(0, 200));
                Toast.makeText(XhFeedBackActivity.this, "最多可输入200个文字",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void initView() {
        contentEdit = ((EditText) findViewById(R.id.xh_feed_back_content));
        uploadLogCheck = ((CheckBox) findViewById(R.id.xh_feed_back_upload_log_check));
        uploadButton = ((Button) findViewById(R.id.xh_feed_back_upload_btn));

        telEdit = findViewById(R.id.valuetext_tel);
        // The phone is filled in only for a logged-in user; otherwise the field is left for the
        // user to fill.
        if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
            String phone = LoginSet.userLogin.getLoginInfo().getUserTel();
            telEdit.setText(phone);
        }

        uploadButton.setOnClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // Resolves to <external storage>/<appName>/日志/, the folder whose file count
                // decides whether logs exist.
                String fpath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + MapSourceConfig.appName + "/日志/";

                // A missing log folder counts as having no logs
                File[] logFiles = new File(fpath).listFiles();
                // The submit is blocked only when there are no logs and the text is empty;
                // existing logs allow an empty message, whether or not the upload-log box is
                // ticked.
                if ((logFiles == null || logFiles.length == 0)
                        && TextUtils.isEmpty(contentEdit.getText().toString())) {
                    Toast.makeText(XhFeedBackActivity.this.context, "没有可反馈的文字以及日志", Toast.LENGTH_LONG).show();
                } else if (warnIfOffline()) {
                    // When offline, warnIfOffline has already shown a dialog, so this toast
                    // appears alongside it.
                    Toast.makeText(XhFeedBackActivity.this, "请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    // The screen closes only once the task has started, so a missing phone keeps
                    // the user on the form.
                    if (sendFeedback()) {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Returns true when FeedbackMailer reports network type 0, and shows the unavailable-network
     * dialog as a side effect.
     */
    private boolean warnIfOffline() {
        if (FeedbackMailer.getNetworkType(this) == 0) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialog(XhFeedBackActivity.this,
                    "当前网络不可用,请您稍后再试！");
            return true;
        }
        return false;
    }

    private boolean sendFeedback() {
        // The phone must be non-blank after trimming and must differ from the prompt text; its
        // format is not checked.
        if (!TextUtils.isEmpty(telEdit.getText().toString().trim()) && !telEdit.getText().toString().trim().equals("请输入手机号")) {
            new FeedbackTask(this, uploadLogCheck.isChecked(), contentEdit.getText()
                    .toString()).execute(new Integer[]{Integer.valueOf(100)});
            return true;
        } else {
            Toast.makeText(this, "请填写手机号", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    protected void onCreate_try(Bundle paramBundle) {
        super.onCreate_try(paramBundle);
        setContentView(R.layout.xh_feed_back);

        setTitle("问题反馈");
        setActionInfo("问题反馈界面");

        initView();
        contentEdit.addTextChangedListener(this.contentWatcher);
    }

    /**
     * Builds a report of labelled fields separated by "; \n": app version, the login fields (empty
     * strings when no one is logged in), OS release, model, brand, SDK level and the note. On any
     * exception it returns the note plus the exception message.
     */
    private String autoSetContent(String invalidate_note) {
        try {
            String app_version = getResources().getString(R.string.app_version);
            String android_os = Build.VERSION.RELEASE;
            String model_name = Build.MODEL;
            String model_manufacturer = Build.BRAND;
            int SDKVersion = Build.VERSION.SDK_INT;
            String userName = "";
            String userTel = "";
            String zqInfo = "";
            String zqcode = "";
            String actionData = "";
            if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                LoginInfo info = LoginSet.userLogin.getLoginInfo();
                userTel = info.getUserTel();
                userName = info.getUserName();
                zqInfo = info.getZqInfo();
                zqcode = info.getZqcode();
                actionData = info.getActionData();
            }

            String note = "app版本:" + app_version + "; \n" + "APP 账号:" + userTel + "; \n" + "姓名:"
                    + userName + "; \n" + "组织机构:" + zqInfo + "; \n" + "单位名称:" + zqcode + "; \n"
                    + "用户信息:" + actionData + "; \n" + "手机系统版本号:" + android_os + "; \n" + "手机型号:"
                    + model_name + "; \n" + "手机厂商:" + model_manufacturer + "; \n" + "Android sdk版本:"
                    + SDKVersion + "; \n" + "反馈意见:" + invalidate_note + "; \n";
            return note;
        } catch (Exception e) {
            return invalidate_note + ";\n" + e.getMessage();
        }

    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    /**
     * Runs the submit off the UI thread and reports the outcome with a toast; context is used both
     * for the Wi-Fi service and for that toast.
     */
    class FeedbackTask extends AsyncTask<Integer, Integer, Boolean> {

        private Context context;
        private boolean isUploadLog;
        private String content;

        public FeedbackTask(Context ctx, boolean u, String s) {
            context = ctx;
            isUploadLog = u;
            content = autoSetContent(s);

            // The message gets a " 用户" suffix. For a logged-in user it is getUser(). Otherwise it
            // is the saved login name, and with neither the text is used bare, e.g. "blank map"
            // with saved name "u01" gives "blank map 用户u01".
            if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                content = s + " 用户" + LoginSet.userLogin.getLoginInfo().getUser();
            } else {
                String userName = MapSettings.getInstanceNoContext().getLoginName();
                if (!TextUtils.isEmpty(userName)) {
                    content = s + " 用户" + userName;
                } else {
                    content = s;
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... values) {
            UpgradeGate upgradeGate = new UpgradeGate();
            // The shared auth store is preferred, and a new manager on this activity is built only
            // when it is absent.
            DeviceInfoManager deviceInfoManager = AuthorizationManager.getInstance().getAuthStore();
            if (deviceInfoManager == null) {
                deviceInfoManager = new DeviceInfoManager(XhFeedBackActivity.this);
            }
            DeviceInfo deviceInfo = deviceInfoManager.getDeviceInfo();
            DeviceInfo authDeviceInfo = deviceInfoManager.getFileInfo();

            // Both the live device info and the info saved in the file are attached as JSON,
            // followed by the current Wi-Fi connection info.
            String deviceInfoStr = "本机信息:" + deviceInfo.toJson().toString();
            deviceInfoStr += "\n保存信息:" + authDeviceInfo.toJson().toString();
            // 获取当前连接wifi状态
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            deviceInfoStr += "\nwifi状况:" + wifiInfo.toString();

            String userTel;
            // A logged-in user is identified by user name, zqInfo and phone joined with no
            // separator. Otherwise the phone typed in the form is used.
            if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                LoginInfo userLoginInfo = LoginSet.userLogin.getLoginInfo();
                userTel = userLoginInfo.getUserName() + userLoginInfo.getZqInfo()
                        + userLoginInfo.getUserTel();
            } else {
                userTel = telEdit.getText().toString().trim();
            }

            // The boolean from checkUpgradeAllowed is the success flag that onPostExecute turns
            // into a toast.
            Boolean boo = upgradeGate.checkUpgradeAllowed(userTel, isUploadLog,
                    context, content + "\n" + deviceInfoStr);

            return boo;
        }

        @SuppressLint("ShowToast")
        @Override
        protected void onPostExecute(Boolean v) {
            super.onPostExecute(v);

            if (v) {
                Toast.makeText(context, "您的意见已提交，感谢您的支持！", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "您的意见提交失败，请您稍后再试！", Toast.LENGTH_LONG).show();
            }

        }

    }

}
