/*
 * Shows the device's current license state and lets the user activate a license with a phone
 * number and an activation code. The code can be typed, taken from the launching intent, or filled
 * in by scanning a QR code. onCreate_try reads the current AuthRecord and the intent code before
 * initView renders the status text, locates the .uid file and wires the buttons. Activation builds
 * a LicenseRequest for AuthorizationManager. Because the activity is registered as an observer,
 * success callbacks replace authInfo and post message 1, so messageHandler re-renders the status.
 * A more-menu offers re-verification and mailing the device and stored license info.
 */
package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.FeedbackMailer;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.dradavo.update.bean.UpdateManager;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.welleren.AuthorizationManager;
import com.welleren.AuthorizationObserver;
import com.welleren.AuthRecord;
import com.welleren.LicenseRequest;
import cn.dradavo.mapzoneloginmodule.DESedeUtil;
import com.welleren.device.DeviceInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yangxixi.zxinglib.CaptureActivity;

/**
 * Observer callbacks never write to views. They only swap authInfo and hand the redraw to
 * messageHandler, so the status is always rebuilt from whatever record was stored last.
 */
public class AuthorizationActivity_new extends MzTitleBarActivity implements AuthorizationObserver {
    private TextView authResultView;
    private TextView deviceIdView;
    private EditText phoneInput;
    private EditText authCodeInput;
    public TextView activationHelpView;
    /**
     * Null means no license record is known, and both status renderers show the "no license file"
     * text for it. It is set once in onCreate_try and replaced by onSuccess and onSuccessAt.
     */
    private AuthRecord authInfo;
    /**
     * Optional activation code passed in the launch intent. It must be read before initView, which
     * copies it into the code field when it is non-empty.
     */
    private String intentAuthCode;
    /**
     * Tapping the activation-code help text opens the contact dialog that getRealScreenHeight
     * builds. refreshMenu attaches this listener.
     */
    ViewClickListener helpClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            AuthorizationActivity_new.this.getRealScreenHeight();
        }
    };


    /**
     * Requires authInfo and intentAuthCode to be assigned already, so onCreate_try calls it after
     * reading both. It renders the license status and also stores the found .uid file for later
     * activation.
     */
    private void initView() {
        authResultView = findViewById(R.id.authorization_result);
        phoneInput = findViewById(R.id.telepone_code);
        authCodeInput = findViewById(R.id.zuthorization_code);
        if (!TextUtils.isEmpty(intentAuthCode))
            authCodeInput.setText(intentAuthCode);

        EditText deviceNameInput = findViewById(R.id.devicename);
        deviceIdView = findViewById(R.id.deviceid);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing makes an out-of-range field throw ParseException instead of rolling over;
        // a month value of 13, for instance, does not become the next year. The catch blocks below
        // depend on that.
        formatter.setLenient(false);
        if (authInfo == null) {
            authResultView.setText("无授权文件");
        } else {
            // A record counts as valid only when getMaxUsers is positive and getCode, turned into
            // a string by concatenation, equals the mapzone_id resource. getExpiryDays then picks
            // the label: 1 means permanent, 2 means time-limited, and any other value means the
            // full version.
            if (authInfo.getMaxUsers() > 0 && getResources().getString(R.string.mapzone_id).equals(authInfo.getCode() + "")) {

                if (authInfo.getExpiryDays() == 1) {
                    authResultView.setText("永久许可");
                } else if (authInfo.getExpiryDays() == 2) {
                    String enddate = authInfo.getExpiryDate();
                    String fingerstring = authInfo.getFingerprint();

                    Date enddata = null;
                    Date fingerprint = null;
                    try {
                        enddata = formatter.parse(enddate);
                        // Both strings use the yyyyMMdd pattern. The expiry-date value is printed
                        // before the range separator and the fingerprint value after it, each
                        // reformatted with Chinese year, month and day markers.
                        fingerprint = formatter.parse(fingerstring);

                        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日");
                        authResultView.setText("限时授权有效期:\n" + formatter2.format(enddata) + "到" + formatter2.format(fingerprint));
                    } catch (ParseException e) {
                        // If either string fails strict parsing, a plain time-limited label is
                        // shown instead of the date range.
                        authResultView.setText("限时许可");
                        e.printStackTrace();
                    }

                } else {
                    authResultView.setText("正式版");
                }

            } else if (authInfo.getMaxUsers() == 0) {
                authResultView.setText("授权文件不匹配");
            } else {
                if (authInfo.getMaxUsers() == -1) {
                    formatter.format(new Date());

                    String enddate = authInfo.getExpiryDate();
                    String fingerstring = authInfo.getFingerprint();

                    Date enddata = null;
                    Date fingerprint = null;
                    try {
                        enddata = formatter.parse(enddate);
                        fingerprint = formatter.parse(fingerstring);

                        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日");
                        authResultView.setText("授权文件已过期  \n有效期:" + formatter2.format(enddata) + "到" + formatter2.format(fingerprint));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (authInfo.getMaxUsers() == -2) {
                    authResultView.setText("本地时间被篡改");
                } else if (authInfo.getMaxUsers() == -3) {
                    authResultView.setText("本地时间文件被篡改");
                } else if (authInfo.getMaxUsers() == -4) {
                    authResultView.setText("UID文件不匹配");
                } else {
                    authResultView.setText("授权文件无效");
                }
            }
        }


        // Shows the storage base directory. The .uid and .lic files are looked up in this same
        // directory.
        TextView tv = findViewById(R.id.storagepath);
        tv.setText(MapSettings.getInstanceNoContext().getBaseDir());

        deviceNameInput.setText(android.os.Build.MODEL);

        // Scans the base directory for files whose text after the last dot is exactly "uid". A
        // name without a dot is compared whole. If several match, the last one in listing order
        // wins.
        File sd = new File(MapSettings.getInstanceNoContext().getBaseDir());
        File[] list = sd.listFiles();
        // The single-element array lets the anonymous click listener below capture the file while
        // it is still filled in here.
        final File[] uidFiles = new File[1];
        for (int i = 0; i < list.length; i++) {
            if (list[i].getName().substring(list[i].getName().lastIndexOf(".") + 1).equals("uid")) {
                uidFiles[0] = list[i];
            }
        }
        // Strips the prefix and the extension to show the bare device id; for example, a file
        // named UUID_ab12.uid displays ab12.
        String text = uidFiles[0].getName().replace("UUID_", "").replace(".uid", "");
        deviceIdView.setText(text);
        activationHelpView = findViewById(R.id.activation_code_help);
        Button activateButton = findViewById(R.id.activate_dialog);
        // Activation receives the array rather than the file, so it reads the same .uid entry that
        // this scan selected.
        activateButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                activate(uidFiles);
            }
        });
        ImageButton qr_code= findViewById(R.id.qr_code);
        qr_code.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                // With camera permission, the scanner opens under request code 0, which
                // onActivityResult_try handles. Without it, permissions are requested under code
                // 112 and the scanner is not opened on this tap.
                if (AppStartup.hasCameraPermission(AuthorizationActivity_new.this)) {
                    Intent openCameraIntent = new Intent(AuthorizationActivity_new.this, CaptureActivity.class);                    //定义Intent对象跳转到扫描二维码界面
                    startActivityForResult(openCameraIntent, 0);                           //启动扫描二维码界面
                }
                else {
                    ActivityCompat.requestPermissions(AuthorizationActivity_new.this, MapToolHelper.permissions,
                            112);
                }
            }
        });

    }

    /**
     * The icon and title lists are filled in parallel by addMenuItems, so index i of one matches
     * index i of the other. The more icon is added only when at least one title exists.
     */
    private void setupMoreMenu() {

        final ArrayList<Integer> icons = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();

        addMenuItems(icons, titles);
        if (titles.isEmpty()) {
            return;
        }
        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                showMoreMenu(v, icons, titles);
            }
        });
    }

    private View.OnClickListener getHelpClickListener() {
        return helpClickListener;
    }

    /**
     * Before API 23, CALL_PHONE is granted at install time, so the flag stays true. On newer
     * systems a missing permission leads to a request with code 112 instead of a call.
     */
    private ViewClickListener callClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {


            boolean isHasPermission = true;

            //判断是否是6.0系统
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                //检测是否有拨号权限
                isHasPermission = AppStartup.hasPermission(Manifest.permission.CALL_PHONE, AuthorizationActivity_new.this);
            }

            if (isHasPermission) {
                DialogUtils.getInstance().showMessageDialogOptional(AuthorizationActivity_new.this, MapSourceConfig.appName, "是否确定拨打客服热线",false,new DialogUtils.ClickHandler() {

                    @Override
                    @SuppressLint("MissingPermission")
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Uri data = Uri.parse("tel:" + getResources().getString(R.string.authorization_tel));
                        intent.setData(data);
                        startActivity(intent);
                    }
                });

            } else {
                ActivityCompat.requestPermissions(AuthorizationActivity_new.this, new String[]{
                                Manifest.permission.CALL_PHONE},
                        112);
            }

        }
    };

    /**
     * Wires the contact view inside the help dialog. The phone text is underlined and starts the
     * call flow when tapped. The web-address text gets auto-linking for every link kind, and
     * LinkMovementMethod makes those links respond to taps.
     */
    public void handleContactWay(View contentView) {
        TextView tel = contentView.findViewById(R.id.tv_tel_auth);
        TextView web_address = contentView.findViewById(R.id.tv_web_address_auth);
        tel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tel.setOnClickListener(callClickListener);
        web_address.setAutoLinkMask(Linkify.ALL);
        web_address.setLinkTextColor(getResources().getColor(R.color.gps_blue));
        // Translucent highlight shown while a link in the address text is pressed.
        web_address.setHighlightColor(Color.parseColor("#330F88EB"));
        web_address.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Inflates the contact layout with no parent, so it stands on its own. handleContactWay must
     * run before the view goes into the titled dialog, so that the links and the call listener are
     * already attached.
     */
    public void getRealScreenHeight() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_diolog_activation_code, null);
        handleContactWay(contentView);
        //给通讯方式设置点击事件
        DialogUtils.getInstance().showViewDialogWithTitle(this, MapSourceConfig.appName, contentView);

    }

    /**
     * Depends on activationHelpView, which initView assigns, so it must be called after initView.
     */
    public void refreshMenu() {
        activationHelpView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        activationHelpView.setOnClickListener(getHelpClickListener());
    }

    @Override
    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        // Every request code is first passed to UpdateManager, and only code 0, the QR scanner, is
        // handled here.
        super.onActivityResult_try(requestCode, resultCode, data);
        // 关于更新
        UpdateManager.getInstance().handleRequestCode(this, requestCode);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    try {
                        // The expected payload has hyphen-separated fields: type, serial,
                        // activation code, product code, platform. For example,
                        // serialparams-S1-ABC-<product id>-1 puts ABC into the code field. Fields
                        // are positional, so a hyphen inside any value shifts the ones after it.
                        String result = data.getStringExtra("codedContent");
                        String strAry[] = result.split("-");
                        String decodeType = strAry[0];

                        String serial;
                        String activeCode;
                        String appCode;
                        String platform;
                        // Only the serialparams type is accepted. Any other first field shows a
                        // parse-failure dialog and leaves the code field unchanged.
                        switch (decodeType) {
                            case "serialparams":
                                serial = strAry[1];
                                activeCode = strAry[2];
                                appCode = strAry[3];
                                platform = strAry[4];
                                break;
                            default:
                                DialogUtils.getInstance().showMessageDialog(this,
                                        "二维码解析失败");
                                return;
                        }

                        // The product code must equal the mapzone_id resource, and the platform
                        // must be "1", which the message identifies as a mobile activation code.
                        // Either mismatch stops before the field is filled.
                        if (!appCode.equals(getResources().getString(R.string.mapzone_id))) {
                            DialogUtils.getInstance().
                                    showMessageDialog(this, "产品编号不匹配");
                            return;
                        }
                        if (!platform.equals("1")) {
                            DialogUtils.getInstance().
                                    showMessageDialog(this, "该激活码不是移动端激活码");
                            return;
                        }

                        if ((appCode.equals(getResources().getString(R.string.mapzone_id)) && platform.equals("1"))) {
                            authCodeInput.setText(activeCode);
                        }


                    } catch (Exception e) {
                        DialogUtils.getInstance().
                                showMessageDialog(this, "二维码解析失败");
                    }
                }
                break;
        }

    }

    /**
     * The order of steps matters. authInfo and intentAuthCode are needed by initView, and the
     * listener registration lets later authorization results update this screen. refreshMenu needs
     * the view that initView finds.
     */
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.mapzoneauthorization_new);
        setActionInfo("软件授权界面初始化");
        setTitle("软件授权");
        authInfo = AuthorizationManager.getInstance().getCurrentModule();
        intentAuthCode = getIntent().getStringExtra(AppStartup.ACTIVATION_CODE_KEY);
        AuthorizationManager.getInstance().addListener(this);
        initView();
        refreshMenu();

        setupMoreMenu();

    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onStop_try() throws Exception {
        super.onStop_try();

    }

    /**
     * matches() requires the whole string to fit. That means an optional leading 0, then 13, 14,
     * 15, 17, 18 or 19, then nine more digits. So 13800000000 passes, 013800000000 passes, and
     * 12800000000 fails. The case flag has no effect on digits.
     */
    public boolean isValidPhone(String phone) {
        String regEx = "0?(13|14|15|18|17|19)[0-9]{9}";
        Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    /**
     * Checks run in order: a non-empty code (shown as a toast), a non-empty phone, then a valid
     * phone. Each failure returns before any file access.
     */
    private void activate(final File[] uidFiles) {
        // The code is captured when the button is tapped, while the phone number is read again
        // when the dialog is confirmed. Edits made to the phone field while the dialog is open are
        // therefore sent.
        final String authCode = authCodeInput.getText().toString();
        if (TextUtils.isEmpty(authCode)) {
            Toast.makeText(AuthorizationActivity_new.this, "请输入激活码", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            DialogUtils.getInstance().showMessageDialog(context, "手机号未填写");
            return;
        }

        if (!isValidPhone(phoneInput.getText().toString())) {
            DialogUtils.getInstance().showMessageDialog(context, "手机号填写不正确");
            return;
        }

        File sd = new File(MapSettings.getInstanceNoContext().getBaseDir());
        // Looks only for files whose extension is exactly "lic". Finding any of them changes the
        // confirmation wording to warn that a license file already exists.
        File[] lislist = sd.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                if (filename.substring(filename.lastIndexOf(".") + 1).equals("lic")) {
                    return true;
                } else {
                    return false;
                }

            }
        });

        if (lislist.length > 0) {
            // Both branches build the same request from the .uid path, phone, fixed "1001" value,
            // product id, code and app name. They differ only in the prompt text. Results return
            // through this activity's observer callbacks.
            DialogUtils.getInstance().showMessageDialogOptional(AuthorizationActivity_new.this, MapSourceConfig.appName, "当前已存在授权文件，是否继续激活？",false,new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View v, Dialog dialog) {
                    dialog.dismiss();
                    if (v.getId() == R.id.dialog_cancel) {
                        return;
                    }
                    LicenseRequest request = new LicenseRequest(AuthorizationActivity_new.this, uidFiles[0].getAbsolutePath(),
                            phoneInput.getText().toString(),
                            "1001",
                            getResources().getString(R.string.mapzone_id),
                            authCode,
                            getResources().getString(R.string.app_name));

                    AuthorizationManager.getInstance().authorizeWithCallback(AuthorizationActivity_new.this, request);
                }
            });
        } else {
            DialogUtils.getInstance().showMessageDialogOptional(AuthorizationActivity_new.this, MapSourceConfig.appName, "是否确认激活？",false,new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View v, Dialog dialog) {
                    dialog.dismiss();
                    if (v.getId() == R.id.dialog_cancel) {
                        return;
                    }

                    LicenseRequest request = new LicenseRequest(AuthorizationActivity_new.this, uidFiles[0].getAbsolutePath(),
                            phoneInput.getText().toString(),
                            "1001",
                            getResources().getString(R.string.mapzone_id),
                            authCode,
                            getResources().getString(R.string.app_name));

                    AuthorizationManager.getInstance().authorizeWithCallback(AuthorizationActivity_new.this, request);
                }
            });
        }
    }

    /**
     * Message 1 redraws the status from authInfo with the same value-to-text mapping as initView.
     * The time-limited case also calls addMessage. Other message codes are ignored.
     */
    public SafeHandler messageHandler = new SafeHandler(this) {

        @Override
        public void handleMessageTry(Message msg) throws Exception {

            switch (msg.what) {
                case 1:
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    formatter.setLenient(false);

                    if (authInfo == null) {
                        authResultView.setText("无授权文件");
                    } else {
                        if (authInfo.getMaxUsers() > 0 && getResources().getString(R.string.mapzone_id).equals(authInfo.getCode() + "")) {
                            if (authInfo.getExpiryDays() == 1) {
                                authResultView.setText("永久许可");
                            } else if (authInfo.getExpiryDays() == 2) {
                                addMessage("限时授权有效期");
                                String enddate = authInfo.getExpiryDate();
                                String fingerstring = authInfo.getFingerprint();

                                Date enddata = null;
                                Date fingerprint = null;
                                try {
                                    enddata = formatter.parse(enddate);
                                    fingerprint = formatter.parse(fingerstring);

                                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日");
                                    authResultView.setText("限时授权有效期:\n" + formatter2.format(enddata) + "到" + formatter2.format(fingerprint));
                                } catch (ParseException e) {
                                    authResultView.setText("限时许可");
                                    e.printStackTrace();
                                }

                            } else {
                                authResultView.setText("正式版");
                            }

                        } else if (authInfo.getMaxUsers() == 0) {
                            authResultView.setText("授权文件不匹配");
                        } else {
                            if (authInfo.getMaxUsers() == -1) {
                                formatter.format(new Date());

                                String enddate = authInfo.getExpiryDate();
                                String fingerstring = authInfo.getFingerprint();

                                Date enddata = null;
                                Date fingerprint = null;
                                try {
                                    enddata = formatter.parse(enddate);
                                    fingerprint = formatter.parse(fingerstring);

                                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日");
                                    authResultView.setText("授权文件已过期  \n有效期:" + formatter2.format(enddata) + "到" + formatter2.format(fingerprint));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else if (authInfo.getMaxUsers() == -2) {
                                authResultView.setText("本地时间被篡改");
                            } else if (authInfo.getMaxUsers() == -3) {
                                authResultView.setText("本地时间文件被篡改");
                            } else if (authInfo.getMaxUsers() == -4) {
                                authResultView.setText("UID文件不匹配");
                            } else {
                                authResultView.setText("授权文件无效");
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Both success callbacks store the new record first, so the handler reads it when message 1 is
     * processed. A fresh Message is created each time rather than reused.
     */
    @Override
    public void onSuccessAt(AuthRecord authRecord, long time) {
        this.authInfo = authRecord;
        Message msg = new Message();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onSuccess(AuthRecord authRecord) {
        this.authInfo = authRecord;
        Message msg = new Message();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }

    /**
     * The order matters. showMoreMenu maps click position 0 to verification and position 1 to
     * sending, and the verify entry exists only when the configuration flag enables it.
     */
    private void addMenuItems(final ArrayList<Integer> icons, final ArrayList<String> titles) {

        if (APPConfiguration.MoreSettings.isShowMoreVerifyAuthorization) {
            icons.add(R.drawable.ic_verify_authorization_normal);
            titles.add("验证授权");
        }

        icons.add(R.drawable.ic_data_upload_normal);
        titles.add("发送授权信息");

    }

    private void showMoreMenu(final View v, ArrayList<Integer> icons, ArrayList<String> titles) {

        new BasePopup(AuthorizationActivity_new.this, v, icons, titles, false, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0://验证授权

                        // Starts a new verification against the base directory. Any resulting
                        // record arrives through the observer callbacks.
                        AuthorizationManager.getInstance().startAuthorization(AuthorizationActivity_new.this, MapSettings.getInstanceNoContext().getBaseDir());
                        break;
                    case 1://发送授权信息
                        // A network type of 0 is treated as no connection, and only a dialog is
                        // shown.
                        int netWorkType = FeedbackMailer.getNetworkType(AuthorizationActivity_new.this);

                        if (netWorkType == 0) {//网络不可用时
                            DialogUtils.getInstance().showMessageDialog(AuthorizationActivity_new.this, "当前网络不可用,请您稍后再试！");
                        } else {
                            final View view1 = LayoutInflater.from(context)
                                    .inflate(R.layout.dialog_authorization_layout, null);
                            final EditText input = (EditText) view1.findViewById(R.id.editText);

                            // Prefills the report with app name, version, the logged-in user name
                            // when login info exists, and a problem-description prompt. The cursor
                            // is placed at the end so the user types after it.
                            String name = "软件名:" + getResources().getString(R.string.app_name);
                            String version = name + "\n软件版本:" + getResources().getString(R.string.app_version);
                            if (LoginSet.userLogin.getLoginInfo() != null) {
                                version = version + "\n用户名:" + LoginSet.userLogin.getLoginInfo().getUserName();
                            }
                            version = version + "\n问题说明:";
                            input.setText(version);
                            input.setSelection(input.getText().length());
                            // The positive slot holds the cancel label with no listener, so it
                            // only closes the dialog. The negative slot holds the confirm label
                            // and starts the send.
                            new AlertDialog.Builder(AuthorizationActivity_new.this).setTitle("问题说明").setView(view1).setPositiveButton("取消", null).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                    dialogInterface.dismiss();

                                    new OperationTask(context, "请稍后", false, new OperationCallback() {

                                        @Override
                                        public Object doingOperate() {

                                            // Gathers the live device info and the info saved in
                                            // the auth store. Each is converted to JSON and passed
                                            // through DESedeUtil.get3DesString before being put in
                                            // the mail body, followed by the current Wi-Fi
                                            // connection details.
                                            DeviceInfo deviceInfo = AuthorizationManager.getInstance().getAuthStore().getDeviceInfo();
                                            DeviceInfo deviceInfo2 = AuthorizationManager.getInstance().getAuthStore().getFileInfo();
                                            FeedbackMailer send = new FeedbackMailer();
                                            String version = "本机信息:" + DESedeUtil.get3DesString(deviceInfo.toJson().toString());
                                            version = version + "\n保存信息:" + DESedeUtil.get3DesString(deviceInfo2.toJson().toString());
                                            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                                            version = version + "\nwifi状况:"+wifiManager.getConnectionInfo().toString();
                                            // The problem-description label is appended again
                                            // before the user's text. That text already begins
                                            // with the prefilled header from the dialog.
                                            boolean isSendSuccess = send.sendFeedbackMail(false, version + "\n问题说明:"
                                                    + input.getText().toString());
                                            return isSendSuccess;
                                        }

                                        @Override
                                        public boolean resultOperate(Context context,
                                                                     Object arg1) {

                                            // Casts the argument to boolean, matching the Boolean
                                            // that doingOperate returns, and reports success or
                                            // failure with a long toast.
                                            boolean isSendSuccess = (boolean) arg1;
                                            if (isSendSuccess) {
                                                Toast.makeText(context, "授权验证信息发送成功", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(context, "授权验证信息发送失败", Toast.LENGTH_LONG).show();
                                            }

                                            return false;
                                        }

                                        @Override
                                        public void resultCancel(Context context) {

                                        }
                                    }).execute();
                                }
                            }).setCancelable(true).create().show();
                        }

                        break;
                    default:
                        break;
                }

            }
        });

    }

}
