/*
 * Static helpers used at start-up and from settings screens: permission, camera, service and
 * network checks; the login start-up flow; QR code dispatch; GPS datum parameter import; layer
 * display names; and a day-count utility. autoLogin picks the user login from the static
 * userName/password pair or from encrypted settings, starts an update check, restores the tile
 * login, and then calls startLogin, which calls startTileLogin at its end. The static state and
 * the LoginSet.userLogin and LoginSet.tileLogin objects are shared across these calls.
 * handleQrCode routes a scanned string by the text before its first '-', and sends parameter codes
 * to handleGpsCode, which decodes, stores and registers a coordinate transform.
 */
package cn.dradavo.mapzone.helper2;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AuthorizationActivity_new;
import cn.dradavo.mapzone.activity.MoreSettingsActivity;
import cn.dradavo.mapzone.activity.WebCodeActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.dradavo.update.grauscaleupdate.UpdateManager;
import com.lorvetec.api.foundation.mzEncryptUtil;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.ItemListView;
import com.tornelor.TransferCallback;

import app.geo.projection.DatumTransform;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStartup {
    static {
        new SimpleDateFormat(" hh:mm:ss");
    }

    /**
     * Gates autoLogin so its body runs only once: the first call sets it to false, and later calls
     * return at once.
     */
    public static boolean loginChecked = true;
    /**
     * When both this and password are non-null before autoLogin runs, they take the place of any
     * encrypted login stored in settings.
     */
    public static String userName = null;
    public static String password = null;


    /**
     * @Description:判断服务是否运行
     */
    public static boolean isServiceRunning(Context context,
                                           String serviceClassName) {
        // Matches the exact fully qualified class name of each running service; asking for
        // Integer.MAX_VALUE entries requests the whole list.
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        if (services.size() <= 0) {
            return false;
        }
        boolean isRunning = false;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).service.getClassName().equals(serviceClassName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * On versions before Android M, permissions are granted at install time, so only M and later
     * check at runtime, and older versions always return true.
     */
    public static boolean hasPermission(String permission, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the parameter-type field of a GPS code to a DatumTransform constant; any value other
     * than "1" to "4" gives null.
     */
    private static DatumTransform toEllipsoid(String ellipsoid) {
        DatumTransform dt;
        switch (ellipsoid) {
            case "1":
                dt = DatumTransform.EllipsoidTrans5;
                break;
            case "2":
                dt = DatumTransform.EllipsoidTrans4;
                break;
            case "3":
                dt = DatumTransform.EllipsoidTrans7;
                break;
            case "4":
                dt = DatumTransform.EllipsoidTrans3;
                break;
            default:
                // 未知
                dt = null;
        }
        return dt;
    }

    /**
     * Gives the display label for a parameter type; "1" and "4" both give "五参数", the only label
     * handleGpsCode accepts. An unknown type returns null, and the equals call in handleGpsCode
     * then throws, which ends in the failure dialog.
     */
    private static String toParamLabel(String paramType) {
        switch (paramType) {
            case "1":
                return "五参数";
            case "2":
                return "四参数";
            case "3":
                return "七参数";
            case "4":
                return "五参数";
            default:
                // 未知
                return null;
        }
    }

    /**
     * 判断相机是否可用
     */
    public static boolean hasCameraPermission(Context context) {
        // Android M 及以上通过运行时权限判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later only the runtime CAMERA permission is checked; the camera is not
            // opened.
            return AppStartup.hasPermission(Manifest.permission.CAMERA, context);
        } else {
            // Before M there is no runtime check, so a cached success flag short-circuits. Only
            // success is cached, so a failed probe is retried on the next call.
            if (MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(
                    "camera_permission", false)) {
                return true;
            }
            try {
                // 打开相机，若相机被占用会抛出异常
                Camera camera = Camera.open();
                Camera.Parameters mparame = camera.getParameters();
                camera.setParameters(mparame);
                camera.release();
                MapSettings.getInstanceNoContext().saveBoolean("camera_permission", true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns false, after opening the login screen, only when the configuration requires login
     * and no user login info is set; otherwise it returns true.
     */
    public static boolean checkLoginVerification(Context context) {
        if (APPConfiguration.MainPager.isLoginVerification) {
            if (LoginSet.userLogin.getLoginInfo() == null) {
                LoginLauncher.openLoginActivity(context, false);
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a two- or four-digit datum code from a QR code into an EPSG code string. An unknown
     * code gives "", which matches no pair in handleGpsCode and leads to the second failure
     * dialog.
     */
    private static String codeToSrid(String code) {
        String epsg;
        switch (code) {
            case "54":
                // 北京54
                epsg = "4214";
                break;
            case "80":
                // 国家80
                epsg = "4610";
                break;
            case "84":
                // WGS84
                epsg = "4326";
                break;
            case "2000":
                // 国家2000
                epsg = "4490";
                break;
            default:
                epsg = "";
                break;
        }
        return epsg;
    }

    /**
     * 自动登陆
     */
    public static void autoLogin(final Context context) {
        // Clearing the flag first means a second call, even one made during this run, does
        // nothing.
        if (loginChecked) {
            loginChecked = false;

            LoginInfo loginInfo = new LoginInfo();
            // Explicitly supplied credentials win; the stored encrypted login is read only when
            // either value is missing.
            if (userName != null && password != null) {
                loginInfo.setToken("");
                loginInfo.setUser(AppStartup.userName);
                loginInfo.setUserName(AppStartup.userName);
                loginInfo.setPwd(AppStartup.password);
                loginInfo.setToken("xxx");

                LoginSet.userLogin.setLoginInfo(loginInfo);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userName", AppStartup.userName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UpdateManager.getInstance().setRunMode(jsonObject.toString());
                UpdateManager.getInstance().verifyUpdate(new ResultCallback<String>() {
                    @Override
                    protected void onResult(int code, String message, String result) throws Exception {

                    }
                });
            } else {
                // Restores the login saved encrypted under the user login key. Its action data
                // becomes the update run mode; when no login can be restored, the update check
                // still runs with a null callback.
                if (loginInfo.decryptLoginInfo(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON)) {
                    LoginSet.userLogin.setLoginInfo(loginInfo);
                    UpdateManager.getInstance().setRunMode(loginInfo.getActionData());
                    UpdateManager.getInstance().verifyUpdate(new ResultCallback<String>() {
                        @Override
                        protected void onResult(int code, String message, String result) throws Exception {

                        }
                    });
                } else {
                    UpdateManager.getInstance().verifyUpdate(null);
                }

            }
            // The tile login is restored on its own, whether or not a user login was found.
            LoginInfo tileLoginInfo = new LoginInfo();
            if (tileLoginInfo.decryptLoginInfo(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON)) {
                LoginSet.tileLogin.setLoginInfo(tileLoginInfo);
            }
            // Stops here when login is required but missing, because checkLoginVerification has
            // already opened the login screen.
            if (!checkLoginVerification(context)) {
                return;
            }
            startLogin(context, new LoginResultListener() {
                @Override
                public void onLoginResult(int iResultCode, String strMessage) {
                    // A wrong or expired password clears the saved encrypted login and the
                    // in-memory login, so the next start does not reuse them; the check that
                    // follows then opens the login screen.
                    if (iResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD || iResultCode == LoginCAS.LOGIN_ERROR_UPDATE_PASSWORD) {
                        MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                        LoginSet.userLogin.setLoginInfo(null);

                        AppStartup.checkLoginVerification(MapzoneApplication.getInstance());
                    }
                    // Online layers are refreshed and every registered listener receives the
                    // result, whatever the result code.
                    OnlineLayerLoader.getInstance().requestRefresh();
                    for (LoginResultListener delegate : ToolManager.getInstance().getLoginListeners()) {
                        delegate.onLoginResult(iResultCode, strMessage);
                    }
                }
            });
        }
    }

    /**
     * 处理二维码
     */
    public static void handleQrCode(String code, Context context, TransferCallback transferCallback) {
        try {
            // The type is the text before the first '-'; for example "mzprojectparams-1-…" goes to
            // handleGpsCode with the whole string.
            String[] codeSplit = code.split("-");
            String codeType = codeSplit[0];
            // The transfer helper works against the base data directory, and its callback receives
            // the transfer results.
            ItemListView dataTransfer = new ItemListView(transferCallback, MapSettings.getInstanceNoContext().getBaseDir());
            switch (codeType) {
                case "mztransformdownload":
                    // 下载
                    dataTransfer.download(context, code);
                    break;
                case "mztransformupload":
                    // 上传
                    if (!TextUtils.isEmpty(MapSettings.getInstance(context).getProject())) {
                        File file = new File(MapSettings.getInstance(context).getXmlPath());
                        File[] files = file.getParentFile().listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String stringName) {
                                // A name with no dot gives lastIndexOf -1, so the whole name is
                                // compared; the match ignores case, so "ZDB" is accepted.
                                String suffix = stringName.substring(stringName.lastIndexOf(".") + 1);
                                if (suffix.toLowerCase().equals("zdb")) {
                                    return true;
                                }
                                return false;
                            }
                        });
                        // Only the first matching file is uploaded, and listFiles does not
                        // guarantee any order when several match.
                        if (files != null && files.length != 0) {
                            dataTransfer.upload(context, code, files[0].getAbsolutePath(), DeviceInfo.UPLOAD_TYPE);
                        } else {
                            DialogUtils.getInstance().showMessageDialog(context, "没有找到zdb文件");
                        }
                    } else {
                        DialogUtils.getInstance().showMessageDialog(context, "当前没有打开数据");
                    }
                    break;
                case "mzprojectparams":
                    handleGpsCode(code, context);
                    break;
                case "serialparams":
                    // 激活码
                    MoreSettingsActivity moreSettingsActivity = (MoreSettingsActivity) context;
                    // Expects four more '-' separated fields after the type; fewer fields throw,
                    // and the catch falls back to WebCodeActivity.
                    String authorization = codeSplit[1];
                    String activationCode = codeSplit[2];
                    String mzId = codeSplit[3];
                    String userType = codeSplit[4];
                    // The product id must equal the mapzone_id resource and the user type must be
                    // "1" before the activation screen is opened.
                    if (!mzId.equals(context.getResources().getString(R.string.mapzone_id))) {
                        DialogUtils.getInstance().showMessageDialog(moreSettingsActivity, "产品编号不匹配");
                    } else if (!userType.equals("1")) {
                        DialogUtils.getInstance().showMessageDialog(moreSettingsActivity, "该激活码不是移动端激活码");
                    } else if (mzId.equals(context.getResources().getString(R.string.mapzone_id)) && userType.equals("1")) {
                        File image = new File(MapSettings.getInstanceNoContext().getBaseDir());
                        File[] files = image.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String stringName) {
                                String suffix = stringName.substring(stringName.lastIndexOf(".") + 1);
                                if (suffix.equals("uid")) {
                                    return true;
                                }
                                return false;
                            }
                        });
                        // Only the activation code is passed on, under the same key value as
                        // ACTIVATION_CODE_KEY.
                        Intent intent = new Intent(moreSettingsActivity, AuthorizationActivity_new.class);
                        intent.putExtra("ACTIVATIONCODE", activationCode);
                        moreSettingsActivity.startActivity(intent);
                    }
                    break;
                default:
                    // Any unrecognised prefix is handed, unchanged, to the web code screen under
                    // DEFAULT_CODE_KEY.
                    Intent webCodeactivity = new Intent(context, WebCodeActivity.class);
                    webCodeactivity.putExtra(DEFAULT_CODE_KEY, code);
                    context.startActivity(webCodeactivity);
                    break;
            }
        } catch (Exception e) {
            // Any failure in parsing or handling also falls back to the web code screen with the
            // raw string.
            Intent webCodeactivity = new Intent(context, WebCodeActivity.class);
            webCodeactivity.putExtra(DEFAULT_CODE_KEY, code);
            context.startActivity(webCodeactivity);
        }
    }

    /**
     * Intent extra keys; ACTIVATION_CODE_KEY has the same value as the literal used when starting
     * the authorization screen.
     */
    public static String ACTIVATION_CODE_KEY = "ACTIVATIONCODE";
    public static String DEFAULT_CODE_KEY = "DEFAULT_CODE";

    /**
     * 判断网络是否存在
     *
     * @return 有网络则返回true否则false
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only mobile and Wi-Fi networks are considered; a connection on either one counts as
        // available.
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
            return true;
        }
        return false;
    }

    public static String getLayerName(String layerName) {

        // Returns "" when DataManager has no layer with this name. When the map control is null,
        // getDisplayNameWithMap returns null.
        TableDefinition tableDefinition = DataManager.getInstance().findLayer(layerName);
        MapControl Map = MapzoneApplication.getInstance().getMapControl();
        if (tableDefinition == null) {
            return "";
        }
        return getDisplayNameWithMap(tableDefinition, Map);
    }

    /**
     * 处理GPS参数二维码
     */
    public static void handleGpsCode(String gpsCode, Context context) {
        try {
            // Field layout: type, key, measurer, source datum code, target datum code, parameter
            // type, integer seed, Base64 payload. Only key "1" is handled, and any other key does
            // nothing.
            final String[] gpsCodeSplit = gpsCode.split("-");
            final String codeType = gpsCodeSplit[0];
            final String key = gpsCodeSplit[1];
            GPSCoordinateParameterBean bean = new GPSCoordinateParameterBean(GPSCoordinateParameterBean.ParameterSourceType.ParameterFromScanQRCode);
            switch (key) {
                case "1":
                    final String measurePeople = gpsCodeSplit[2];
                    final String sourSrc = codeToSrid(gpsCodeSplit[3]);
                    final String tarSrc = codeToSrid(gpsCodeSplit[4]);
                    toEllipsoid(gpsCodeSplit[5]);
                    String payload;
                    String seedKey;
                    seedKey = gpsCodeSplit[6];
                    payload = gpsCodeSplit[7];

                    // The payload is Base64-decoded and then decrypted with the seed parsed from
                    // the previous field; a non-numeric seed throws into the failure dialog.
                    byte[] input = Base64.decode(payload, Base64.DEFAULT);
                    byte[] output = mzEncryptUtil.decrypt(input, input.length, Integer.parseInt(seedKey));

                    // Each 8 bytes become one little-endian double, so 40 bytes give 5 parameters.
                    // A length that is not a multiple of 8 makes the last read run past the array,
                    // and the catch shows the failure dialog.
                    double[] params = new double[output.length / 8];
                    for (int i = 0, j = 0; i < output.length; i += 8) {
                        params[j++] = readDoubleLE(output, i);
                    }
                    String paramType = toParamLabel(gpsCodeSplit[5]);
                    // Only the five-parameter type is accepted; any other type shows the parameter
                    // error dialog and stops.
                    if (!paramType.equals("五参数")) {
                        DialogUtils.getInstance().showMessageResDialog(context, R.string.code_gps_parameter_error);
                        break;
                    }
                    // For these pairs every parameter is negated and source and target are
                    // swapped. For example, a code for 4326→4610 is stored as 4610→4326, so the
                    // stored bean is always in one of the directions listed in the next branch.
                    if ((sourSrc.equals("4326") && tarSrc.equals("4610"))
                            || (sourSrc.equals("4610") && tarSrc.equals("4214"))
                            || (sourSrc.equals("4490") && tarSrc.equals("4214"))
                            || (sourSrc.equals("4490") && tarSrc.equals("4610"))
                            || (sourSrc.equals("4326") && tarSrc.equals("4214"))
                    ) {
                        for (int i = 0; i < params.length; i++) {
                            params[i] = -params[i];
                        }
                        //反过来
                        bean.setData(tarSrc, sourSrc,
                                sridToLabel(tarSrc), sridToLabel(sourSrc),
                                toParamLabel(gpsCodeSplit[5]), params, measurePeople);
                    } else if ((sourSrc.equals("4610") && tarSrc.equals("4326"))
                            || (sourSrc.equals("4214") && tarSrc.equals("4610"))
                            || (sourSrc.equals("4214") && tarSrc.equals("4490"))
                            || (sourSrc.equals("4610") && tarSrc.equals("4490"))
                            || (sourSrc.equals("4214") && tarSrc.equals("4326"))) {
                        //正方向

                        bean.setData(sourSrc, tarSrc,
                                sridToLabel(sourSrc), sridToLabel(tarSrc),
                                toParamLabel(gpsCodeSplit[5]), params, measurePeople);
                    } else {
                        // Any pair not listed, including one with an unknown datum code that maps
                        // to "", is rejected without saving anything.
                        DialogUtils.getInstance().showMessageResDialog(context, R.string.code_gps_parameter_failure2);
                        break;
                    }
                    // This setting holds a colon-separated list of bean field names. A name is
                    // appended only when no bean is already stored under it and it is not already
                    // in the list, so a re-scan does not duplicate it.
                    String stringOrDefault = MapSettings.getInstanceNoContext().getStringOrDefault("GPSCANSHUSETTINGNAME", "");
                    if (TextUtils.isEmpty(stringOrDefault)) {
                        MapSettings.getInstanceNoContext().saveString("GPSCANSHUSETTINGNAME", bean.getFieldName());
                    } else {
                        if (TextUtils.isEmpty(MapSettings.getInstanceNoContext().getStoredString(bean.getFieldName()))) {
                            boolean isExist = false;
                            String[] strings = stringOrDefault.split(":");
                            for (int i = 0; i < strings.length; i++) {
                                if (strings[i].equals(bean.getFieldName())) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist) {
                                MapSettings.getInstanceNoContext().saveString("GPSCANSHUSETTINGNAME", stringOrDefault + ":" + bean.getFieldName());
                            }
                        }
                    }
                    // The bean's string form is saved under its field name, replacing any earlier
                    // bean with the same name.
                    MapSettings.getInstanceNoContext().saveString(bean.getFieldName(), bean.toString());
                    //设置坐标系
                    MapSettings mapSettings = MapSettings.getInstanceNoContext();
                    if (!TextUtils.isEmpty(sourSrc) && !TextUtils.isEmpty(tarSrc)) {
                        boolean isAdd = false;
                        String sourceStringEPSG = Integer.parseInt(bean.getSourceSrid()) + "";
                        String targetStringEPSG = Integer.parseInt(bean.getTargetSrid()) + "";
                        // Only the first three parameters, dx, dy and dz, are passed to the
                        // transform registration.
                        double dx = bean.getDx();
                        double dy = bean.getDy();
                        double dz = bean.getDz();
                        // For the two pairs whose target is 4326, the transform is registered from
                        // 4326 to the source with negated shifts. The other three pairs are
                        // registered from source to target with the shifts as stored.
                        if (sourceStringEPSG.equals("4610") && targetStringEPSG.equals("4326")) {
                            SpatialReference.registerTransform(SpatialReference.fromCode(
                                    Integer.parseInt(targetStringEPSG)), SpatialReference
                                            .fromCode(Integer.parseInt(sourceStringEPSG)),
                                    DatumTransform.EllipsoidTrans3, new double[]{-dx, -dy, -dz});
                            // Records which stored bean supplies the parameters for this datum
                            // pair.
                            mapSettings.saveString("80参数", bean.getFieldName());
                            isAdd = true;
                        } else if (sourceStringEPSG.equals("4214") && targetStringEPSG.equals("4610")) {
                            SpatialReference.registerTransform(SpatialReference.fromCode(
                                    Integer.parseInt(sourceStringEPSG)), SpatialReference
                                            .fromCode(Integer.parseInt(targetStringEPSG)),
                                    DatumTransform.EllipsoidTrans3, new double[]{dx, dy, dz});
                            mapSettings.saveString("54-80参数", bean.getFieldName());
                            isAdd = true;
                        } else if (sourceStringEPSG.equals("4214") && targetStringEPSG.equals("4490")) {
                            SpatialReference.registerTransform(SpatialReference.fromCode(
                                    Integer.parseInt(sourceStringEPSG)), SpatialReference
                                            .fromCode(Integer.parseInt(targetStringEPSG)),
                                    DatumTransform.EllipsoidTrans3, new double[]{dx, dy, dz});
                            mapSettings.saveString("54-2000参数", bean.getFieldName());
                            isAdd = true;
                        } else if (sourceStringEPSG.equals("4610") && targetStringEPSG.equals("4490")) {
                            SpatialReference.registerTransform(SpatialReference.fromCode(
                                    Integer.parseInt(sourceStringEPSG)), SpatialReference
                                            .fromCode(Integer.parseInt(targetStringEPSG)),
                                    DatumTransform.EllipsoidTrans3, new double[]{dx, dy, dz});
                            mapSettings.saveString("80-2000参数", bean.getFieldName());
                            isAdd = true;
                        } else if (sourceStringEPSG.equals("4214") && targetStringEPSG.equals("4326")) {
                            SpatialReference.registerTransform(SpatialReference.fromCode(
                                    Integer.parseInt(targetStringEPSG)), SpatialReference
                                            .fromCode(Integer.parseInt(sourceStringEPSG)),
                                    DatumTransform.EllipsoidTrans3, new double[]{-dx, -dy, -dz});

                            mapSettings.saveString("54参数", bean.getFieldName());
                            isAdd = true;
                        }


                        // On success the map is asked to re-render so the new transform takes
                        // effect. If no pair matched, the generic failure dialog is shown.
                        if (isAdd) {
                            DialogUtils.getInstance().showMessageResDialog(context, R.string.code_gps_parameter_suc);
                            MapzoneApplication.getInstance().getGeoMap().submitRender();
                        } else {
                            DialogUtils.getInstance().showMessageResDialog(context, R.string.code_gps_parameter_failure);
                        }
                    }


                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            // Any exception while parsing, decoding or decrypting is logged and shown as the
            // generic failure dialog.
            Log.i("123", e.toString());
            DialogUtils.getInstance().showMessageResDialog(context, R.string.code_gps_parameter_failure);
        }
    }

    /**
     * Gives the label stored in the bean for each EPSG code; an unknown code gives "".
     */
    private static String sridToLabel(String sridCode) {
        String label;
        switch (sridCode) {
            case "4214":
                label = "54参数";
                break;
            case "4490":
                label = "2000参数";
                break;
            case "4610":
                label = "80参数";
                break;
            case "4326":
                label = "WGS84";
                break;
            default:
                label = "";
                break;
        }
        return label;
    }

    /**
     * Builds the 64-bit pattern with the byte at offset as the least significant byte, and masks
     * each byte with 0xFF to stop sign extension. For example, 00 00 00 00 00 00 F0 3F gives
     * 0x3FF0000000000000, which is 1.0. Needs offset + 7 to be within the array.
     */
    public static double readDoubleLE(byte[] data, int offset) {
        long b1 = data[offset + 0] & 0xFF;
        long b2 = data[offset + 1] & 0xFF;
        long b3 = data[offset + 2] & 0xFF;
        long b4 = data[offset + 3] & 0xFF;
        long b5 = data[offset + 4] & 0xFF;
        long b6 = data[offset + 5] & 0xFF;
        long b7 = data[offset + 6] & 0xFF;
        long b8 = data[offset + 7] & 0xFF;

        return Double.longBitsToDouble(
                (b8 << 56) | (b7 << 48) | (b6 << 40) | (b5 << 32) |
                        (b4 << 24) | (b3 << 16) | (b2 << 8) | b1);
    }

    /**
     * 根据两个日期获得相差的天数
     *
     * @param authorizationcheck  开始日期，格式yyyyMMdd
     * @param nowDetele 结束日期，格式yyyyMMdd
     * @return 相差的天数
     */
    public static int daysBetween(String authorizationcheck, String nowDetele)
            throws ParseException {

        // The millisecond difference is divided by this day length and truncated toward zero. Two
        // dates ten days apart give 10, and the result is negative when the end date is before the
        // start date.
        long millisecondMoth = 24 * 60 * 60 * 1000;
        // 定义SimpleDateFormat对象，样式为yyyyMMdd
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // 定义两个日历
        Calendar fromTimeCal = Calendar.getInstance();
        Calendar toTimeCal = Calendar.getInstance();
        // 调用df对象对指定字符串的日期进行解析
        Date fromTime = df.parse(authorizationcheck);
        Date endTime = df.parse(nowDetele);
        // 通过指定的毫秒数设置日历的时间为指定的毫秒数。
        fromTimeCal.setTimeInMillis(fromTime.getTime());
        toTimeCal.setTimeInMillis(endTime.getTime());
        // 得到两个日期相差的天数
        String time = String.valueOf((toTimeCal.getTimeInMillis() - fromTimeCal
                .getTimeInMillis()) / millisecondMoth);
        int diff = Integer.parseInt(time);
        return diff;
    }

    /**
     * Returns "" for a null table and null when the map control is not yet available; otherwise it
     * uses the map's layer label.
     */
    public static String getDisplayName(TableDefinition tableDefinition) {
        MapControl Map = MapzoneApplication.getInstance().getMapControl();
        if (tableDefinition == null) {
            return "";
        }
        if (Map != null) {
            return getDisplayNameWithMap(tableDefinition, Map);
        }
        return null;
    }

    public static String getDisplayNameWithMap(TableDefinition tableDefinition, MapControl Map) {

        if (tableDefinition == null || Map == null) {
            return null;
        }
        // Prefers the label of the map layer found by the table's name, and falls back to the
        // table's toString when the map has no such layer.
        FeatureLayer layer = Map.getGeoMap().findDataLayerByLabel(tableDefinition.getName());
        if (layer != null) {
            return layer.getLabel();
        }
        return tableDefinition.toString();
    }

    public static void startLogin(final Context context, final LoginResultListener listener){
        // Login is initialised first, even when there is no user login info; the tile login at the
        // end runs in every case.
        LoginLauncher.getInstance().initLogin(context);
        if (LoginSet.userLogin.getLoginInfo() != null){
            String beputyId = context.getResources().getString(R.string.secondary_mapzone_id);
            LoginSet.userLogin.setBeputyId(beputyId);
            LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();

            // Mode 0 logs in asynchronously and reports to the listener, and a missing network is
            // reported as LOGIN_ERROR right away. Mode 1 opens the plan selection screen. Any
            // other mode does no user login.
            switch (APPConfiguration.MainPager.startMode){
                case 0:
                    if (isNetworkAvailable(context)) {
                        LoginSet.userLogin.getPublicKey(loginInfo.getUser(), loginInfo.getPwd(),
                                listener);
                    } else {
                        listener.onLoginResult(LoginCAS.LOGIN_ERROR, "没有网络");
                    }
                    break;
                case 1:
                    if (isNetworkAvailable(context)) {
                        // The task shows a progress message while running the blocking login call.
                        // On a true result it opens the plan selection screen; when offline, that
                        // screen opens without logging in and the listener is never called.
                        OperationTask operationTask = new OperationTask(context, "登录中……", new OperationCallback() {
                            @Override
                            public Object doingOperate() {
                                LoginLauncher.getInstance().initLogin(context);
                                String beputyId = context.getResources().getString(R.string.secondary_mapzone_id);
                                LoginSet.userLogin.setBeputyId(beputyId);
                                LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                                return LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), listener);
                            }

                            @Override
                            public boolean resultOperate(Context context, Object object) {
                                if ((boolean) object) {
                                    context.startActivity(new Intent(context, MapSourceConfig.activityClasses.get("START_SELECTPLAN")));
                                }
                                return false;
                            }

                            @Override
                            public void resultCancel(Context context) {

                            }
                        });
                        operationTask.execute();
                    }else{
                        context.startActivity(new Intent(context, MapSourceConfig.activityClasses.get("START_SELECTPLAN")));
                    }
                    break;
            }

        }
        startTileLogin(context);
    }

    /**
     * Runs only when a tile login is stored and a network is available. A result of -1 clears the
     * saved encrypted tile login so it is not retried on the next start.
     */
    public static void startTileLogin(Context context){
        if (LoginSet.tileLogin.getLoginInfo() != null) {
            String mzidString = TransferManager.getMapzoneId(context);
            // The tile login is initialised with the device id and the product id before the login
            // info is read.
            LoginSet.tileLogin.init(DeviceInfo.getDeviceId(),"1001",1001,1001, mzidString);
            String beputyId = context.getResources().getString(R.string.secondary_mapzone_id);
            LoginSet.tileLogin.setBeputyId(beputyId);
            LoginInfo loginInfo = LoginSet.tileLogin.getLoginInfo();
            if (isNetworkAvailable(context)) {
                LoginSet.tileLogin.getPublicKey(loginInfo.getUser(), loginInfo.getPwd(), new LoginResultListener() {
                    @Override
                    public void onLoginResult(int iResultCode, String strMessage) {
                        if(-1 == iResultCode){
                            MapSettings.getInstanceNoContext().saveString(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON,"");
                            LoginSet.tileLogin.setLoginInfo(null);
                        }
                    }
                });
            }
        }
    }

    //判断后台定位权限 没有权限则弹出开启权限框
    public static boolean requestBackgroundLocation(Activity activity) {
        //判断当前版本号
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            //检查是否已有后台定位权限
            int permission = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            //判断是否有这个权限
            if (permission != PackageManager.PERMISSION_GRANTED) {
                //没有这个权限 开始申请 动态申请权限的弹框
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity, R.style.SplashErrorDialogTheme);
                normalDialog.setTitle(MapSourceConfig.appName);
                normalDialog.setCancelable(true);

                normalDialog.setMessage(Html.fromHtml("程序在轨迹记录时，需要申请更高级别的权限以确保正常获取坐标。" +
                        "<br><p>请在点击“<font size=5 color=\"blue\">授权</font>”按钮后弹出的授权窗口里，选择“<font size=5 color=\"blue\">始终允许</font>”" +
                        "进行授权。<br><p>请注意：使用其它选项后，将不能正常使用轨迹功能，如需要再次开启权限，需要使用手动授权到应用设置里进行操作。"));
                // The negative button opens this app's system details page in a new task, kept out
                // of history and recents, so the user can grant the permission by hand.
                normalDialog.setNegativeButton("手动授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //打开应用设置界面进行手动授权
                        dialogInterface.dismiss();

                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(intent);
                    }
                });
                normalDialog.setPositiveButton("授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //允许请求权限
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 10000);
                        dialogInterface.dismiss();
                    }
                });
                // 显示
                normalDialog.create().show();
                //没有权限
                return false;
            } else {
                //已经有权限
                return true;
            }
        }
        return true;
    }


}
