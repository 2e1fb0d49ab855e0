/*
 * Launch screen that holds startup until runtime permissions are granted, then prepares folders,
 * configuration and update checks before it opens the main activity. onCreate_try adds a
 * record-number label above the navigation bar, reads login extras from the launching intent and
 * calls checkPermissions. Once all permissions are held, plus all-files access on Android 11 and
 * later, initAppConfig runs update setup, prepareWorkspace, three configuration steps that can
 * each stop startup, the data-package download and session tracking. It then triggers the delayed
 * handler, which starts the configured main activity and finishes this one. If a permission is
 * refused, a dialog lists the refused ones, and checks run again on cancel and on restart.
 */
package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfigReflection;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.APPReleaseFileConfig;
import cn.dradavo.mapzone.config.APPSettingsReflection;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.PermissionDetailDialogFragment;
import cn.dradavo.mapzone.fragment.PermissionRequestDialogFragment;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.dradavo.update.grauscaleupdate.UpdateManager;
import com.draderio.popup.InputHistoryManager;
import com.draderio.screen.OrientationHelper;
import com.velreria.update2.UpdatePackageDownloader;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.common.EnvironmentStore;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.track.TrackManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.welleren.DeviceInfoManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class StartActivity extends MzTryActivity {

  /**
   * Every message handled here, whatever it holds, opens the activity registered under
   * "START_MAINACTIVITY" and closes this screen; enterMainDelayed is what triggers it.
   */
  SafeHandler mainHandler = new SafeHandler(this) {

    @Override
    public void handleMessageTry(Message msg) throws Exception {
      Intent intent = new Intent(StartActivity.this, MapSourceConfig.activityClasses.get("START_MAINACTIVITY"));
      startActivity(intent);
      finish();
    }
  };
  /**
   * Assigned in onCreate_try before first use, then shared by the first check, the request dialog,
   * the dialog's cancel path and onRestart_try.
   */
  public String[] permissions;

  /**
   * Runtime permissions are checked first; only when all are held does Android 11 and later also
   * require all-files storage access. A gap at either step shows the request dialog instead of
   * continuing.
   */
  private void checkPermissions(String[] permissions) {
    if (hasAllPermissions(permissions)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Android 11 需要 "所有文件访问" 权限
        if (!Environment.isExternalStorageManager()) {
          showPermissionRequest();
          return;
        }
      }
      initAppConfig();
    } else {
      showPermissionRequest();
    }
  }

  /**
   * Confirm opens this app's system settings page in a new task so the user can grant permissions
   * by hand, and coming back to this activity runs onRestart_try, which checks again. Cancel
   * re-checks at once, which shows the request dialog again if anything is still missing.
   */
  private PermissionDetailDialogFragment.OnDialogActionListener permissionCallback = new PermissionDetailDialogFragment.OnDialogActionListener() {

    @Override
    public void onConfirm() {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // A "package:" URI with this package name selects this app's own details page.
      String packageStr = "package:" + getPackageName();
      intent.setData(Uri.parse(packageStr));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      startActivity(intent);
    }

    @Override
    public void onCancel() {
      checkPermissions(permissions);
    }
  };

  private void showPermissionDetail(String permissionText) {
    PermissionDetailDialogFragment permissionDetailDialogFragment = new PermissionDetailDialogFragment();
    permissionDetailDialogFragment.setPermissionText(permissionText);
    permissionDetailDialogFragment.setListener(permissionCallback);
    permissionDetailDialogFragment.show(getSupportFragmentManager(), "ShowPermissionDetailFragment");
  }

  /**
   * 在底部虚拟按键上方显示备案号
   */
  private void addVirtualBarSpacer() {
    // The label is added directly to the window's decor view, on top of the content layout, and
    // anchored to the bottom centre.
    FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
    TextView beian = new TextView(context);
    beian.setText(getResources().getString(R.string.bei_an_hao));
    beian.setTextSize(12);
    beian.setTextColor(getResources().getColor(com.draderio.R.color.white));
    beian.setGravity(Gravity.BOTTOM | Gravity.CENTER);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
    // The bottom margin is the navigation bar height plus 10 pixels, e.g. a 126-pixel bar gives a
    // 136-pixel margin, which keeps the text just above the bar.
    int virtualBarHeigh = getVirtualBarHeight();
    virtualBarHeigh += 10;
    Log.i("virturelBarHeigh", virtualBarHeigh + "");
    layoutParams.setMargins(0, 0, 0, virtualBarHeigh);
    decorView.addView(beian, layoutParams);
  }

  /**
   * Update setup and folder preparation run even if a later configuration step fails. Each of the
   * three steps below returns false on failure and stops startup there, so this screen stays open
   * without moving on.
   */
  private void initAppConfig() {
    // 初始化升级检查
    initUpdateChecker();

    prepareWorkspace();

    // 反射配置静态变量
    APPConfigReflection appConfigReflection = new APPConfigReflection(this);
    if (!appConfigReflection.reflectionConfig()) return;

    // 反射资源文件中的配置静态变量
    APPReleaseFileConfig appReleaseFileConfig = new APPReleaseFileConfig(this);
    if (!appReleaseFileConfig.releaseConfig()) return;

    // 反射设置中的配置静态变量
    APPSettingsReflection appSettingsReflection = new APPSettingsReflection(this);
    if (!appSettingsReflection.reflectionConfig()) return;

    // Read only after the three configuration steps above have run.
    LoginSet.isTileLoginInvalid = APPConfiguration.ShortCutLayer.tileLoginInvalid;

    checkDataUpgrade();

    /* 记录会话开始时间 */
    TrackManager.recordSessionStart();

    /* 记录启动程序事件 */
    TrackManager.recordAppLaunch();

    // Returns false here, so startup continues unless a subclass overrides it to stop before
    // navigation.
    if (shouldSkipAppFlow()) {
      return;
    }
    enterMainDelayed();

  }

  /**
   * 读取透传给 MapZone 的外部登录信息。
   */
  private void readLaunchExtras() {
    Intent intent = getIntent();
    // Extras are read only when the intent's flags equal exactly 0x7605; any other flag value,
    // including extra bits set on top of it, skips them.
    if (intent != null && intent.getFlags() == 0x7605) {
      Bundle b = intent.getExtras();
      if (b != null) {
        // Because of the explicit null default, a missing key leaves the field null.
        AppStartup.userName = b.getString("appLoginNameKey", null);
        MzLog.logDebug("外部登录用户:" + AppStartup.userName);
        AppStartup.password = b.getString("appLoginPassWordKey", null);
      }
    }
  }

  /**
   * 获取设备编号，不足20位时用x补齐，用于版本升级检测
   */
  private String getDeviceCode() {
    // Uses the generated uid and falls back to the device id when the uid is empty. It then
    // right-pads with "x" to 20 characters, e.g. a 15-character code gains five "x". Codes of 20
    // or more characters, and null or empty codes, are returned unchanged.
    DeviceInfoManager deviceInfoManager = new DeviceInfoManager(this);
    deviceInfoManager.initUid();
    String code = deviceInfoManager.getUid();
    if (code == null || TextUtils.isEmpty(code)) {
      code = deviceInfoManager.getDeviceInfo().getDeviceId();
    }
    if (!TextUtils.isEmpty(code) && code.length() < 20) {
      int oddNum = 20 - code.length();
      StringBuffer sb = new StringBuffer();
      sb.append(code);
      for (int i = 0; i < oddNum; i++) {
        sb.append("x");
      }
      code = sb.toString();
    }
    return code;
  }

  private void enterMainDelayed() {
    // The main activity opens 500 ms after this call.
    int delayMillis = 500;
    mainHandler.postDelayed(null, delayMillis);
  }

  private void showPermissionRequest() {
    PermissionRequestDialogFragment permissionRequestDialogFragment = new PermissionRequestDialogFragment();
    permissionRequestDialogFragment.setActivity(this);
    permissionRequestDialogFragment.setPermissions(permissions);
    // 10000 is the request code that onRequestPermissionsResult checks for.
    permissionRequestDialogFragment.setRequestCode(10000);
    permissionRequestDialogFragment.show(getSupportFragmentManager(), "ShowPermissionFragment");
  }

  /**
   * 初始化升级插件
   */
  private void initUpdateChecker() {
    // The padded device code identifies this device to the update manager.
    String deviceId = getDeviceCode();

    UpdateManager updateManager = UpdateManager.getInstance();
    // Both app ids come from string resources; the auth info is set on the update bean's manager
    // before the grayscale manager is initialised with the same ids.
    com.dradavo.update.bean.UpdateManager.getInstance().setAuthInfo(getResources().getString(R.string.mapzone_id), getResources().getString(R.string.secondary_mapzone_id));
    updateManager.init(getApplicationContext(), getResources().getString(R.string.mapzone_id), getResources().getString(R.string.secondary_mapzone_id), deviceId, "",
                       getResources().getString(R.string.app_version_code));

    // The update check runs only after the location service reports back, whatever status code it
    // gives.
    updateManager.startLocationService(new ResultCallback<String>() {

      @Override
      protected void onResult(int statusCode, String topic, String data) throws Exception {
        updateManager.checkUpdate(null);
      }
    });

  }

  private void checkDataUpgrade() {
    // The package id is the main id, joined with "-" to the secondary id when that is not empty,
    // e.g. "abc" and "xyz" give "abc-xyz".
    if (APPConfiguration.ProjectConfig.isAllowAutoDownloadDataConfigUpgrade) {
      String secondId = getResources().getString(R.string.secondary_mapzone_id);
      String id = getResources().getString(R.string.mapzone_id);
      if (!TextUtils.isEmpty(secondId)) {
        id += "-" + secondId;
      }

      UpdatePackageDownloader downloader = new UpdatePackageDownloader(id, MapSettings.getInstanceNoContext().getBaseDir(), MapzoneApplication.getInstance());
      downloader.start();
    }
  }

  /**
   * 获取虚拟按键的高度
   *
   * @return 屏幕真实高度与可用高度之差，获取失败时为0
   */
  public int getVirtualBarHeight() {
    // Compares the full physical height from getRealMetrics, called through reflection, with the
    // usable height the display reports. Any exception leaves the result at 0. E.g. 2400 real and
    // 2274 usable gives 126.
    int vh = 0;
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    try {
      @SuppressWarnings("rawtypes")
      Class c = Class.forName("android.view.Display");
      @SuppressWarnings("unchecked")
      Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
      method.invoke(display, dm);
      vh = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return vh;
  }

  /**
   * Creates the folders the app writes to, starts the logger, copies bundled assets into place and
   * points MapSettings at the image, offline, temp and root paths. Folders that already exist are
   * kept. The spatial reference file, the gdal folder and version.html are rebuilt on every run,
   * but the backup database is copied only when it is missing.
   */
  public void prepareWorkspace() {
    MapSettings mapSettings = MapSettings.getInstanceNoContext();
    mapSettings.initDirectories();
    // the presets are read from the config folder of the named root (the store's first load ran before it was named)
    EnvironmentStore.getInstance().loadAsync();
    File rootFolder = new File(mapSettings.getRootFolderName());
    if (!rootFolder.exists()) {
      rootFolder.mkdirs();
    }
    File userFolder = new File(mapSettings.getUserDir());
    if (!userFolder.exists()) {
      userFolder.mkdirs();
    }
    File backupFolder = new File(mapSettings.getUserDir());
    if (!backupFolder.exists()) {
      backupFolder.mkdirs();
    }

    // 手工录入历史目录
    String historyDir = mapSettings.getHistoryDir();
    File historyFolder = new File(historyDir);
    if (!historyFolder.exists()) {
      historyFolder.mkdirs();
    }
    String historyFormDir = historyDir + "表单历史录入";
    File historyFolder_form = new File(historyFormDir);
    // The history manager gets the path before the folder is checked; the folder is created right
    // below.
    InputHistoryManager.getInstance().setHistoryDir(historyFormDir);
    if (!historyFolder_form.exists()) {
      historyFolder_form.mkdirs();
    }
    String logDir = mapSettings.getLogDir();
    File logFolder = new File(logDir);
    if (!logFolder.exists()) {
      logFolder.mkdirs();
    }

    // 日志目录初始化
    initLogger(this);

    File attachFolder = new File(mapSettings.getAttachmentDir());
    if (!attachFolder.exists()) {
      attachFolder.mkdirs();
    }
    File formFolder = new File(mapSettings.getFormDir());
    if (!formFolder.exists()) {
      formFolder.mkdirs();
    }

    File imageFolder = new File(mapSettings.getImageDir());

    if (!imageFolder.exists()) {
      imageFolder.mkdirs(); // 影像照片
    }

    // Videos are stored under the image folder.
    mapSettings.setVideoRoot(mapSettings.getImageDir());

    // SD卡已挂载时，在SD卡根目录创建离线影像目录
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

      File sdcardDir = Environment.getExternalStorageDirectory();
      File sdCardBsf_external = new File(sdcardDir, "MAPZONE影像");
      if (!sdCardBsf_external.exists()) {
        sdCardBsf_external.mkdir();
      }
      mapSettings.setOfflineRoot(sdCardBsf_external.getAbsolutePath());
    }

    File todoFolder = new File(mapSettings.getOfflineMapDir());
    if (!todoFolder.exists()) {
      todoFolder.mkdirs(); // 离线地图
    }

    // Both paths end in "/" so that file names can be appended directly.
    String BaseDir = FileUtils.getStoragePath(this, true);
    mapSettings.setTempDir(BaseDir + "/影像/");
    mapSettings.setRootPath(BaseDir + "/MAPZONE影像/");

    String sr = mapSettings.getSpatialReferenceConfigPath();
    File file_Spatialreference = new File(sr);
    // The file is deleted and rewritten from assets on each start, so it always matches the
    // bundled copy.
    if (file_Spatialreference.exists()) {
      file_Spatialreference.delete();
    }
    try {
      file_Spatialreference.createNewFile();
      int count = -1;
      byte[] data = new byte[1024];
      InputStream in = new BufferedInputStream(getAssets().open("spatialreference.cfg"));
      FileOutputStream out = new FileOutputStream(file_Spatialreference, false);
      // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
      while ((count = in.read(data, 0, 1024)) != -1) {
        out.write(data, 0, count);
      }
      out.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // 初始化gdal文件夹
    File gdalDir = new File(mapSettings.getGdalDataDir());
    // The whole gdal folder is cleared first. Each file below is opened in append mode, so without
    // this clearing a run would add to content left by the previous run.
    if (gdalDir.exists()) {
      FileUtils.deleteFolder(gdalDir.getAbsolutePath());
    }
    gdalDir.mkdirs();

    AssetManager assets = getAssets();
    try {

      // 遍历 assets/gdal_data 下的文件
      String[] files = assets.list("gdal_data");
      for (String file : files) {
        // getGdalDataDir is joined to the file name without a separator, so it must already end
        // with one.
        File gdalFie = new File(mapSettings.getGdalDataDir() + file);
        gdalFie.createNewFile();
        int count = -1;
        byte[] data = new byte[1024];
        InputStream in = new BufferedInputStream(getAssets().open("gdal_data/" + file));
        FileOutputStream out = new FileOutputStream(gdalFie, true); // 续写文件
        while ((count = in.read(data, 0, 1024)) != -1) {
          out.write(data, 0, count);
        }
        out.close();
        in.close();
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

    // 将备份容灾数据库拷贝到基础目录
    String DBName = "data_backup.zdb";
    File BackupDBPath = new File(mapSettings.getBaseDir() + "/" + DBName);
    // Copied only when absent, so an existing backup database is not overwritten by these steps.
    if (!BackupDBPath.exists()) {
      try {
        BackupDBPath.createNewFile();
        int count = -1;
        byte[] data = new byte[1024];
        InputStream in = new BufferedInputStream(getAssets().open(DBName));
        FileOutputStream out = new FileOutputStream(BackupDBPath, true); // 续写文件
        while ((count = in.read(data, 0, 1024)) != -1) {
          out.write(data, 0, count);
        }
        out.close();
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }


    String mapzone = mapSettings.getBaseDir() + "/更新说明";
    File mapzoneFile = new File(mapzone);
    if (!mapzoneFile.exists()) {
      mapzoneFile.mkdirs();
    }
    // 将版本更新说明拷贝到更新说明目录
    String htmlName = "version.html";
    if (mapzoneFile.exists()) {
      try {
        // Loaded as a classpath resource under /assets rather than through the AssetManager used
        // above.
        InputStream inputStream = getClass().getResourceAsStream("/assets/version.html");
        byte[] data = new byte[1024];
        InputStream in = new BufferedInputStream(inputStream);
        String mapzoneHtmlPath = MapSettings.getInstanceNoContext().getBaseDir() + "/更新说明" + "/" + htmlName;
        File file = new File(mapzoneHtmlPath);
        // Removed first because the output stream below appends.
        if (file.exists()) {
          file.delete();
        }
        file.createNewFile();
        FileOutputStream out = new FileOutputStream(file, true); // 续写文件
        int count;
        while ((count = in.read(data, 0, 1024)) != -1) {
          out.write(data, 0, count);
        }
        out.close();
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }


    File deviceFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rootPath_device_info1/rootPath_device_info1");
    if (!deviceFile.exists()) {
      deviceFile.mkdirs();
    }

  }

  protected boolean shouldSkipAppFlow() {
    return false;
  }

  @Override
  public void lockInitScreenOrientation() {
    // Stores the orientation in effect at launch under "AppScreenOrientation" and applies it
    // through OrientationHelper.
    int current = getResources().getConfiguration().orientation;
    OrientationHelper.setOrientation(current);
    MapSettings.getInstanceNoContext().saveInt("AppScreenOrientation", current);
  }

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    addVirtualBarSpacer();
    // The same four permissions are checked, requested and described, and permissionDescription
    // has a label for each of them.
    permissions = new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_PHONE_STATE
    };
    // Login extras are read before the permission check, so they are set even if startup stops at
    // a dialog.
    readLaunchExtras();
    checkPermissions(permissions);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only results for request code 10000 are handled; an empty grantResults array counts as all
    // granted because the loop never clears the flag.
    if (requestCode == 10000) {
      boolean flag = true;
      for (int i : grantResults) {
        if (i != PackageManager.PERMISSION_GRANTED) {
          flag = false;
          break;
        }
      }

      if (flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // Android 11 需要 "所有文件访问" 权限
          if (!Environment.isExternalStorageManager()) {
            showPermissionRequest();
            return;
          }
        }
        initAppConfig();
      } else {
        // 显示申请失败的权限名
        String permissionText = describeDenied(permissions, grantResults);
        showPermissionDetail(permissionText);
      }
    }
  }

  /**
   * Each restart, including the return from the settings page, checks permissions again and runs
   * initAppConfig once everything is held.
   */
  @Override
  protected void onRestart_try() {
    checkPermissions(permissions);
  }

  private boolean hasAllPermissions(String[] permissions) {
    for (String p : permissions) {
      if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private String describeDenied(String[] permissions, int[] grantResults) {
    StringBuilder deniedList = new StringBuilder();
    // Walks the two arrays in step by index; each denied permission adds its label and a newline,
    // e.g. denied location and phone state give two lines.
    for (int i = 0; i < permissions.length; i++) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        String permissionName = permissionDescription(permissions[i]);
        deniedList.append(permissionName).append("\n");
      }
    }
    return deniedList.toString();
  }

  private String permissionDescription(String permission) {
    switch (permission) {
      case Manifest.permission.READ_EXTERNAL_STORAGE:
        return "[存储读权限]";
      case Manifest.permission.WRITE_EXTERNAL_STORAGE:
        return "[存储写权限]";
      case Manifest.permission.ACCESS_FINE_LOCATION:
        return "[应用访问精确(如GPS)性的定位]";
      case Manifest.permission.READ_PHONE_STATE:
        return "[读取电话状态]";
    }
    // Permissions not listed above get an empty label.
    return "";
  }

  /**
   * 已有写存储权限时启动运行日志
   */
  public static void initLogger(Context context) {
    // An early return when logging is already running means repeated calls do not configure or
    // start it twice.
    if (MzLog.isRunning()) {
      return;
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      MapSettings mapSettings = MapSettings.getInstanceNoContext();
      String logDir = mapSettings.getLogDir();
      MzLog.configure(logDir, 947912704L, 500, 20971520, "MZRunLog", logDir);
      MzLog.start();
      MzLog.printDevice(context);
    }
  }

}
