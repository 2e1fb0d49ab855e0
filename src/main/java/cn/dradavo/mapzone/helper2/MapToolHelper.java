/*
 * Static entry points behind the map screen's tool actions. A typical action checks preconditions
 * such as an open project database, a loaded tile layer, GNSS state, free space or permissions. It
 * then shows a toast or dialog, starts an activity, or sends a broadcast on
 * BaseMainActivity.broadcastAction with an intentFlag number and finishes every other activity. No
 * instance state is kept: the methods share the application's singletons (map control,
 * DataManager, MapSettings, MainPageStateBiz). The GNSS capture path runs
 * startGnssCoordinateCapture, then startGnssLocationListener, whose panel callbacks resolve
 * coordinate system codes through formatCoordinateByLayer and getLayerByName.
 */
package cn.dradavo.mapzone.helper2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.activity.CreateLayerActivity;
import cn.dradavo.mapzone.activity.DictionaryManagerActivity;
import cn.dradavo.mapzone.activity.GpsControlActivity;
import cn.dradavo.mapzone.application.AppCallback;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.ui.TextResolver;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.api.geometry.mzPoint;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.rules.model.FilterItem;
import com.draderio.screen.OrientationHelper;
import com.draderio.panel.GpsPanel;
import com.draderio.panel.PanelManager;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.location.Marker;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.SystemUtil;
import com.calvira.dradavo.view.DialogUtils;

import cn.dradavo.mapzone.helper2.CheckError;
import app.mapzone.document.MapDocumentManager;
import app.map.geo.render.GeoMapView;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.CrsCodes;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.gps.GpsManager;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;
import app.map.sdk.lib.core.tools.download.DownloadChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.java.com.mz_map_adjunct.WatermarkConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds only static members and is never instantiated here; the methods talk to each other through
 * the application singletons, not through fields of this class.
 */
public class MapToolHelper {
    /**
     * Message shown when no project database is open, or when no reference tile layer is loaded.
     * It is public and non-final, so other code can reassign it; sendFlag112Broadcast skips the
     * toast if it has been set empty.
     */
    public static String noReferenceCoordMessage = "没有参照坐标系，请先打开工程数据";

    /**
     * True only when the device's location service is switched on; startGnssCoordinateCapture uses
     * it to decide whether to prompt the user.
     */
    public static boolean isPlatformReady(Context context) {
        return OrientationHelper.isLocationEnabled(context);
    }

    /**
     * Only asks for confirmation; the actual clearing is left to CacheClearClickListener, which
     * receives the button the user pressed.
     */
    public static void confirmClearCache(Context context) {
        DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName,
                "确定清除缓存？", false, new CacheClearClickListener(context));
    }

    /**
     * Pins the GNSS correction target to the current map centre so later fixes are offset toward
     * it. The cast assumes the location manager from getGnssDevice is a GpsManager.
     */
    public static boolean startGnssAutoFix(Context context) {
        GpsManager mGpsProvider = (GpsManager) getGnssDevice();
        if (mGpsProvider != null) {
            // When distance control is on, two extra guards apply: a last known fix must exist,
            // and it must lie within the configured radius of the map centre.
            if (APPConfiguration.ShortCutLayer.isOpenDistanceRangeControlGNSSAutoFix) {
                Location lastLocation = mGpsProvider.getLastLocation();
                if (lastLocation == null) {
                    DialogUtils.getInstance().showLongToast(context, "当前无GPS信号，不能进行GNSS纠偏功能！");
                    return false;
                }
                // The radius is read from settings each time and defaults to 200 when unset. For
                // example, a fix 250 away with the default radius is rejected, while one exactly
                // 200 away passes.
                float dictance = MapSettings.getInstanceNoContext()
                        .getFloatSetting("gnss_auto_fix_distance_range_control", 200f);
                if (isOutOfRange(lastLocation, dictance)) {
                    DialogUtils.getInstance().showMessageDialog(context,
                            "当前所在位置距离当前中心点超过" + dictance + "米，不能使用GNSS纠偏功能！");
                    return false;
                }
            }
            // The target is the map centre at the moment of the call; panning the map afterwards
            // does not move it.
            mGpsProvider
                    .setCorrectionTarget(MapzoneApplication.getInstance().getMapControl().getCenterPoint());
            Toast.makeText(context, "已经启用GNSS自动修正功能！", Toast.LENGTH_LONG).show();
            return true;
        } else {
            Toast.makeText(context, "启动GNSS自动修正失败, GpsLocationProvider is null", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Wraps the fix's longitude and latitude as a WGS84 point and measures its distance to the map
     * centre. It returns true only for a strictly greater distance, so a distance equal to the
     * limit counts as in range.
     */
    private static boolean isOutOfRange(Location lastLocation, float distance) {
        mzPoint pt = new mzPoint(lastLocation.getLongitude(), lastLocation.getLatitude());
        PointGeometry loc = new PointGeometry(SpatialReference.wgs84(), pt);
        double dis = FileUtils.calculateDistance(loc, MapzoneApplication.getInstance().getMapControl().getCenterPoint());
        return dis > distance;
    }

    /**
     * Restores the default coordinate transform parameters first, even when no GNSS provider
     * exists. The offset is reset, and true returned, only if a provider is present.
     */
    public static boolean stopGnssAutoFix(Context context) {
        ProjectOpener.applyCoordinateTransforms(CoordinateParameterActivity.loadDefaultParameters());
        GpsManager mGpsProvider = (GpsManager) getGnssDevice();
        if (mGpsProvider != null) {
            mGpsProvider.resetOffset();
            Toast.makeText(context, "已经关闭GNSS自动修正。", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Enables state 9 only when three conditions hold: the map has layers and a background tile
     * layer, at least one feature layer is selectable, and some feature layer's coordinate system
     * type differs from the background's. Every other outcome shows a toast and returns false.
     */
    public static boolean checkVectorCoordinateSystem(Context context) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        // An empty layer list stops the method here with the "no map loaded" toast, before any
        // layer is inspected.
        if (!mapControl.getGeoMap().getLayerList().isEmpty()) {
            List<FeatureLayer> featureLayers = mapControl.getGeoMap().getDataFeatureLayers();
            Selectable bgLayer = mapControl.getTileLayerManager().getCurrentLayer();
            if (bgLayer == null) {
                Toast.makeText(context, "当前地图没有影像数据，无法使用此功能", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Classifies by the coordinate system name only, through getCoordinateSystemType, so
            // two systems with different names but the same family count as equal.
            String bgName = bgLayer.getSpatialReference().getName();
            int bgType = getCoordinateSystemType(bgName);
            boolean fvSelected = false;
            // Stops at the first selectable layer. An empty feature list leaves fvSelected false,
            // which leads to the "no visible vector data" toast.
            for (int i = 0; i < featureLayers.size(); i++) {
                FeatureLayer fv = featureLayers.get(i);
                if (fv.isSelectable()) {
                    fvSelected = true;
                    break;
                }
            }
            // This comparison covers every feature layer, not just the selectable ones. Example: a
            // background typed 1 and one layer named with the 西安 marker (type 3) sets coorSame to
            // false.
            boolean coorSame = true;
            for (int i = 0; i < featureLayers.size(); i++) {
                FeatureLayer fv = featureLayers.get(i);
                String name = fv.getSpatialReference().getName();
                int fvType = getCoordinateSystemType(name);
                if (bgType != fvType) {
                    coorSame = false;
                    break;
                }
            }

            if (fvSelected) {
                if (coorSame) {
                    Toast.makeText(context, "当前地图矢量数据的坐标系与打开影像的坐标系相同，无法使用此功能", Toast.LENGTH_SHORT).show();
                } else {
                    // Switches the main page into state 9 and reports success; this is the only
                    // true return of the method.
                    MainPageStateBiz.getInstance().setState(9);
                    return true;
                }
            } else {
                Toast.makeText(context, "当前地图没有可见的矢量数据，无法使用此功能", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "没有加载地图", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public static void openCoordinateParameterActivity(Context context) {
        context.startActivity(new Intent(context, CoordinateParameterActivity.class));
    }

    /**
     * Returns true as soon as any network reported by the connectivity service is in the CONNECTED
     * state. A null service or a null network array gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            Log.i("NetWorkState", "Unavailabel");
            return false;
        } else {
            NetworkInfo[] allNetworkInfo = mConnectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (int i = 0; i < allNetworkInfo.length; i++) {
                    if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.i("NetWorkState", "Availabel");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The new-task flag lets this start an activity from a non-activity context. If the location
     * settings screen cannot be resolved, the same intent is reused with its action switched to
     * the general settings screen. A failure there is only printed.
     */
    public static void openLocationSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // 无法打开定位设置时改为打开系统设置
            intent.setAction("android.settings.SETTINGS");
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void openDictionaryManagerActivity(Context context) {
        context.startActivity(new Intent(context, DictionaryManagerActivity.class));
    }

    public static void openGpsControlActivity(Context context) {
        context.startActivity(new Intent(context, GpsControlActivity.class));
    }

    /**
     * A tile layer can supply the reference coordinate system when no project database is open;
     * only when both are missing is the action refused.
     */
    public static void startCoordinateLocation(Context context) {
        if (!DataManager.getInstance().hasDbPath()) {
            MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
            if (mapControl.getTileLayerManager().getCurrentLayer() == null) {
                DialogUtils.getInstance().showLongToast(context, noReferenceCoordMessage);
                return;
            }
        }
        // Sends intentFlag 106 with a "location" extra to the main activity's broadcast action. It
        // then closes every activity except the main one so the user lands on the map.
        Bundle bundle = new Bundle();
        bundle.putString("location", "coordinatelocation");
        Intent intent = new Intent();
        intent.setAction(BaseMainActivity.broadcastAction);
        intent.putExtras(bundle);
        intent.putExtra("intentFlag", 106);
        context.sendBroadcast(intent);
        MapzoneApplication.getInstance().finishActivitiesExceptMain();
    }

    /**
     * Checks that location is enabled and that the map control has a current position fix before
     * asking the main screen, with intentFlag 103, to start navigation. The bundle key is spelled
     * "naviation" and must match what the receiver reads.
     */
    public static void startNavigationFromMap(Context context) {
        if (!SystemUtil.isLocationEnabled(context)) {
            DialogUtils.showLongToast(context, "GNSS没有打开，请开启GNSS");
            return;
        }
        if (MapzoneApplication.getInstance().getMapControl() == null
                || MapzoneApplication.getInstance().getMapControl().getMyLocationGeoPoint() == null) {
            DialogUtils.getInstance().showLongToast(context, "无法定位当前位置");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("naviation", "fromMap");
        Intent intent = new Intent(BaseMainActivity.broadcastAction);
        intent.putExtras(bundle);
        intent.putExtra("intentFlag", 103);
        context.sendBroadcast(intent);
        MapzoneApplication.getInstance().finishActivitiesExceptMain();
    }

    /**
     * The measure tool needs an open project database; without one only the reference message is
     * shown and nothing is broadcast.
     */
    public static void startMeasureTool(Context context) {
        if (!DataManager.getInstance().hasDbPath()) {
            DialogUtils.getInstance().showLongToast(context, noReferenceCoordMessage);
        } else {
            Intent intent = new Intent(BaseMainActivity.broadcastAction);
            intent.putExtra("measureTool", "measureTool");
            intent.putExtra("intentFlag", 102);
            context.sendBroadcast(intent);
            MapzoneApplication.getInstance().finishActivitiesExceptMain();
        }
    }

    /**
     * Unlike the measure tool, this sends intentFlag 111 without any precondition check.
     */
    public static void startRollingShutterTool(Context context) {
            Intent intent = new Intent(BaseMainActivity.broadcastAction);
            intent.putExtra("ROLLING_SHUTTERTool", "ROLLING_SHUTTERTool");
            intent.putExtra("intentFlag", 111);
            context.sendBroadcast(intent);
            MapzoneApplication.getInstance().finishActivitiesExceptMain();
    }

    /**
     * Flips the stored map transparency flag and saves the current map document so the change
     * persists. It returns the new value, e.g. false becomes true and true is returned.
     */
    public static boolean toggleGnssSetting(Context context) {
        boolean mapTransparent = MapSettings.getInstanceNoContext().isMapTransparent();
        mapTransparent = !mapTransparent;
        MapSettings.getInstanceNoContext().setMapTransparent(mapTransparent);
        MapDocumentManager.getInstance(context).saveCurrentMap(MapzoneApplication.getInstance().getMapControl());
        return mapTransparent;
    }


    /**
     * Permissions requested together, always with request code 112, whenever a camera launch finds
     * the camera permission missing.
     */
    public static String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Starts a plain capture with no data row, so startCameraForLayer keeps the default file name
     * and a count of 0.
     */
    public static void startCameraPhoto(Activity activity, String tableName, String layerGuid) {
        startCameraWithPermission(activity, tableName, layerGuid, null, 0);
    }

    /**
     * When the permission is missing only the request is made; the camera is not started once the
     * user grants it. The grant arrives in the activity's onRequestPermissionsResult with code
     * 112.
     */
    public static void startCameraPhotoWithRequest(Activity activity,
                                                   String tableName, String layerGuid, DataRow dataRow) {
        if (AppStartup.hasCameraPermission(activity)) {
            startCameraWithPermission(activity, tableName, layerGuid, dataRow, 0);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, 112);
        }
    }

    /**
     * takeMode is passed through untouched to the camera activity's "takemode" extra.
     */
    public static void startCameraWithPermission(Activity activity,
                                                 String tableName, String layerGuid, DataRow dataRow, int takeMode) {
        if (AppStartup.hasCameraPermission(activity)) {
            startCameraForLayer(activity, tableName, layerGuid, dataRow, takeMode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, 112);
        }
    }

    /**
     * The photo directory comes from settings for the table and layer. The name is the app name
     * unless both a data row and a non-empty layerGuid are given; in that case the layer config
     * builds the name from the row and supplies the attachment count.
     */
    private static void startCameraForLayer(Activity activity,
                                            String tableName, String layerGuid, DataRow dataRow, int takeMode) {
        String photoDir = MapSettings.getInstanceNoContext().getPhotoDir(tableName, layerGuid);
        String fileName = MapSourceConfig.appName;
        int count = 0;
        if (dataRow != null && !TextUtils.isEmpty(layerGuid)) {
            // Assumes DataManager knows layerGuid; getLayerByName on DataManager is called twice
            // here and must return a layer both times.
            LayerConfig config = DataManager.getInstance().getLayerByName(layerGuid).getLayerConfig();
            fileName = config.buildNameWithCustomValue(dataRow);
            count = DataManager.getInstance().getLayerByName(layerGuid).getLayerConfig().getAttachCount();
        }
        launchCameraIntent(activity, tableName, layerGuid, photoDir, fileName, count, takeMode);
    }

    /**
     * Builds a GNSS panel for the given row. Its callbacks turn a raw "lon-lat" string into text
     * in the coordinate system configured for each field. A logging location listener is attached
     * to the main activity at once and added to the bound LocationService each time a record is
     * saved. The activity must be a FragmentActivity, because the panel is shown through that
     * cast.
     */
    public static void startGnssLocationListener(final Activity activity, DataRow node,
                                                 final String[] coorsric, final TextResolver textResolver) {
        LocationCallback locationListener = new LocationCallback() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onLocationUpdate(Location location) {
                // Only logs the wall-clock time and the fix's longitude and latitude; the other
                // listener callbacks do nothing.
                MzLog.logDebug("时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(System.currentTimeMillis()) + " 顶部栏经纬度:" + location.getLongitude()
                        + "," + location.getLatitude());
            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onSatelliteUpdate(int let, int lon) {


            }

            @Override
            public void onNmeaReceived(long timestemp, String nmea) {
            }
        };

        // Only the main activity can hold the listener; other activities still get the panel but
        // no callback registration here.
        if (activity instanceof BaseMainActivity) {
            ((BaseMainActivity) activity).setLocationCallback(locationListener);
        }

        GpsPanel panel = PanelManager.createGpsDialog(activity, node);
        /**
         * 获取到要存入的字段的值
         */
        GpsPanel.Callback2 callback = new GpsPanel.Callback2() {

            // Converts "lon-lat" text into the target system. The split uses a look-behind so only
            // a hyphen after a digit separates the values, e.g. "-114.5--30.2" becomes "-114.5"
            // and "-30.2". Empty text, text without a hyphen, or an empty coordinate name returns
            // the input unchanged.
            @Override
            public String convertCoordinate(String key, String cen) {
                if (!TextUtils.isEmpty(cen) && cen.contains("-")) {
                    String[] values = cen.split("(?<=\\d)-");
                    double longX = FileUtils.parseDoubleSafe(values[0]);
                    double lat = FileUtils.parseDoubleSafe(values[1]);
                    String coorsricName = getCoordinateName(longX, key);
                    if (TextUtils.isEmpty(coorsricName)) {
                        return cen;
                    }
                    // The coordinate name is expected to be a numeric system code, e.g. the WGS84
                    // code from getDefaultCoordinate, and is parsed leniently.
                    int coorsric = FileUtils.parseIntSafe(coorsricName);
                    return formatProjectedCoordinate(longX, lat, coorsric);
                }
                return cen;
            }

            @Override
            public String getCoordinateName(double centerX, String key) {
                if (textResolver != null) {
                    String name = textResolver.resolveFieldName(key);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    } else {
                        return formatCoordinateByLayer(centerX, key);
                    }
                }
                return formatCoordinateByLayer(centerX, key);
            }

            @Override
            public String formatCoordinate(double cen, String key) {
                String coorsricName = getCoordinateName(cen, key);
                if (TextUtils.isEmpty(coorsricName)) {
                    return "";
                }
                int coorsric = FileUtils.parseIntSafe(coorsricName);
                return getProjectionName(coorsric);
            }

            @Override
            public boolean onRecordSaved(DataRow node, boolean conform) {
                if (textResolver != null) {
                    textResolver.checkRuleState(node, conform);
                }

                if (activity instanceof BaseMainActivity) {
                    LocationService ls = (LocationService) ((BaseMainActivity) activity).getBoundService();
                    if (ls != null) {
                        ls.addLocationListener(locationListener);
                    }
                }
                return false;
            }

            @Override
            public String[] getCoordinateSystems() {
                if (coorsric != null && coorsric.length != 0) {
                    return coorsric;
                }
                return new String[0];
            }
        };
        panel.setCallback(callback);
        // Tells the panel which layout dimension id to use before it is shown; the panel reads its
        // mode and callback at show time.
        panel.setMode(R.dimen.id_gps_fragment_layout_id);
        panel.show(((FragmentActivity) activity));
    }

    /**
     * Validates the row's layer before opening the GNSS panel. The GNSS-off dialog does not stop
     * the flow, so the checks and the panel still run while it is visible.
     */
    public static void startGnssCoordinateCapture(final Activity activity, DataRow dataRow,
                                                  String[] coorsric, TextResolver textResolver) {
        boolean gnssOpened = isPlatformReady(activity);
        if (!gnssOpened) {
            DialogUtils.getInstance().showMessageDialogOptional(activity, MapSourceConfig.appName,
                    "当前GNSS处于关闭状态，请开启。", false, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View view, Dialog dialog) {
                            dialog.dismiss();
                            if (view.getId() == R.id.dialog_cancel) {
                                return;
                            }
                            openLocationSettings(activity);
                        }
                    });
        }
        // Assumes the row's table name resolves to a layer in DataManager.
        LayerConfig config = DataManager.getInstance().getLayerByName(dataRow.getTableName()).getLayerConfig();
        String lockState = config.getDataLock();
        // A data lock value of exactly "1" blocks capture; any other value, including empty,
        // allows it.
        if (!TextUtils.isEmpty(lockState) && lockState.equals("1")) {
            DialogUtils.getInstance().showMessageDialog(activity, "属性已锁定，无法获取坐标值!");
            return;
        }
        FilterItem coordField = config.getCoordinateConfig();
        if (coordField == null) {
            DialogUtils.getInstance().showMessageDialog(activity, "请在高级设置中配置要自动获取的坐标字段!");
            return;
        }
        // A coordinate config counts as configured if any one of key, label or expression is
        // non-empty.
        if (TextUtils.isEmpty(coordField.getKey()) && TextUtils.isEmpty(coordField.getLabel())
                && TextUtils.isEmpty(coordField.getExpression())) {
            DialogUtils.getInstance().showMessageDialog(activity, "请在高级设置中配置要自动获取的坐标字段!");
            return;
        }
        startGnssLocationListener(activity, dataRow, coorsric, textResolver);
    }

    public static void openOfflineMapActivity(Context context) {
        context.startActivity(new Intent(context, OfflineMapActivity.class));
    }

    /**
     * Reprojects a WGS84 longitude and latitude into the system with the given code. Projected
     * results keep up to 2 decimals and geographic ones up to 7, both joined by "-". Example: a
     * projected x of 500123.456 formats as "500123.46".
     */
    public static String formatProjectedCoordinate(double centerX, double centerY, int coorsric) {
        SpatialReference dr = SpatialReference.fromCode(coorsric);
        PointGeometry srcCenter = new PointGeometry(SpatialReference.wgs84(), centerX, centerY);
        // The destination point only fixes the target system; transformPoint overwrites its 0,0
        // coordinates.
        PointGeometry dstCenter = new PointGeometry(dr, 0, 0);
        SpatialReference.transformPoint(srcCenter, dstCenter);
        if (dr.isProjected()) {
            DecimalFormat df = new DecimalFormat("##.##");
            return df.format(dstCenter.getX()) + "-" + df.format(dstCenter.getY());
        }
        DecimalFormat df = new DecimalFormat("##.#######");
        return df.format(dstCenter.getX()) + "-" + df.format(dstCenter.getY());
    }

    /**
     * Resolves the coordinate system code, as text, for a field of layer key. Without a relation
     * it falls back to WGS84. With the relation enabled, the configured source field is returned
     * as is. Relation "2" uses the layer's own system. Any other relation picks a zone system for
     * the given centre longitude, with the source field parsed as the zone number.
     */
    public static String formatCoordinateByLayer(double cen, String key) {
        FilterItem coordField = DataManager.getInstance().getLayerByName(key).getLayerConfig().getCoordinateConfig();
        if (coordField != null && !TextUtils.isEmpty(coordField.getRelation())) {
            if (coordField.isRelationEnabled()) {
                return coordField.getSourceField();
            }
            // If the layer cannot be found on the map, even through its parent tables, the WGS84
            // code is used instead.
            SpatialReference dr = getProjectionOfLayer(key);
            if (dr == null) {
                return getDefaultCoordinate();
            }
            String raw = coordField.getSourceField();
            if ("2".equalsIgnoreCase(coordField.getRelation())) {
                return dr.getCode() + "";
            } else {
                // A zero longitude cannot select a zone, so an empty code is returned and callers
                // treat it as "leave the value unchanged".
                if (cen == 0) {
                    return "";
                }
                // The zone number comes from the source field text, e.g. "3" becomes 3, and is
                // passed to UtmZone.forNumber; the last argument is passed as true.
                SpatialReference dst = SpatialReference.zoneFor(dr, cen,
                        UtmZone.forNumber(FileUtils.parseIntSafe(raw)), true);
                return dst.getCode() + "";
            }
        } else {
            return getDefaultCoordinate();
        }
    }

    /**
     * Looks up through getLayerByName, so a table without its own map layer inherits the system of
     * the nearest ancestor layer that has one.
     */
    private static SpatialReference getProjectionOfLayer(String key) {
        FeatureLayer layer = getLayerByName(key);
        return layer != null ? layer.getSpatialReference() : null;
    }

    /**
     * Code of WGS84 as text; used whenever no layer-specific system can be determined.
     */
    private static String getDefaultCoordinate() {
        return SpatialReference.wgs84().getCode() + "";
    }

    /**
     * Refuses to open the camera when under 10 MB of external space is free. The free space comes
     * back as a decimal string in bytes, e.g. "8388608" gives 8 MB and is refused. The extras are
     * read by the camera activity under these exact keys, so renaming a key breaks the hand-off.
     */
    public static void launchCameraIntent(final Activity activity,
                                          String tableName, String layerGuid, String photoDir,
                                          String pictureName, int count, int takeMode) {
        String length = FileUtils.getExternalAvailableSpace();
        long size = Long.parseLong(length);
        long mb = size / 1024L / 1024L;
        if (mb < 10L) {// 当内存剩余空间小于十兆时，弹提示框，返回
            DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName, "设备剩余空间不足");
            return;
        }
        String dataValue = "";
        // The custom naming value is fetched only with an open project database and a non-empty
        // layerGuid; otherwise an empty string is sent.
        if (DataManager.getInstance().hasDbPath() && !TextUtils.isEmpty(layerGuid)) {
            dataValue = DataManager.getInstance().getLayerByName(layerGuid).getLayerConfig().getAttachCustomValue();
        }
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("camera_picture_dir", photoDir);
        intent.putExtra("camera_picture_name", pictureName);
        intent.putExtra("camera_picture_name_unique", count);
        intent.putExtra("camera_picture_tableid", layerGuid);
        intent.putExtra("camera_picture_guid", tableName);
        intent.putExtra("takemode", takeMode);
        intent.putExtra(CameraParams.customNameKey, dataValue);
        activity.startActivity(intent);
    }

    /**
     * True only when a location manager exists and GpsManager reports an active offset; the offset
     * flag is read statically, not from the instance.
     */
    public static boolean isGnssCorrectionActive() {
        Marker mGpsProvider = getGnssDevice();
        if (mGpsProvider != null && GpsManager.hasOffset()) {
            return true;
        }
        return false;
    }

    /**
     * Keeps only the cached tile layers flagged editable; canDownloadImage treats these as the
     * candidates for download.
     */
    private static List<CachedTileLayer> getDownloadableTileLayers() {
        List<CachedTileLayer> readable = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().getCachedTileLayers();
        List<CachedTileLayer> editable = new ArrayList<>();
        for (CachedTileLayer tileLayer : readable) {
            if (tileLayer.isEditable()) {
                editable.add(tileLayer);
            }
        }
        return editable;
    }

    /**
     * Runs the download preconditions in a fixed order: login, download availability, exactly one
     * editable tile layer, then per-layer restrictions and finally an app callback. Only if every
     * check passes does it enter state 7 with the layer's label. Each failure shows its own
     * message or opens the login screen.
     */
    public static boolean canDownloadImage(Context context) {
        // When the configured retry count equals 2 and no login info is stored, the login screen
        // opens instead of continuing.
        if (AppConfig.getInstance().getMaxRetries() == 2 && LoginSet.userLogin.getLoginInfo() == null) {
            LoginLauncher.openLogin(context);
            return false;
        }

        if (!DownloadChecker.checkDownloadAvailable(context, true)) {
            return false;
        }

        List<CachedTileLayer> layers = getDownloadableTileLayers();

        if (layers == null || layers.isEmpty()) {
            Toast.makeText(context, "下载离线影像，需要先选择一个在线影像。", Toast.LENGTH_LONG).show();
            return false;
        } else if (layers.size() > 1) {
            Toast.makeText(context, "影像下载，每次只能下载一个影像。", Toast.LENGTH_LONG).show();
            return false;
        }
        CachedTileLayer layer = layers.get(0);
        // A non-empty attribution on the layer model marks it as not downloadable.
        if (!TextUtils.isEmpty(layer.getModel().getAttribution())) {
            DialogUtils.showMessageDialog(context, "数据底图禁止下载。");
            return false;
        }
        // Two specific layer labels are blocked outright, with an explanatory dialog.
        if (layer.getLabel().equals("TIANDITU_SAT_WGS1984")
                || layer.getLabel().equals("TIANDITU_SAT_WGS1984_LABEL")) {
            DialogUtils.showMessageDialog(context, "因天地图服务接口调用实行配额管理，并禁止大量频繁调用，天地图相关影像的下载功能暂时关闭。"
                    + "请使用在线模式或是浏览后缓存模式。带来的不便敬请谅解。");
            return false;
        }
        if (!layer.getModel().isEnabled()) {
            DialogUtils.showMessageDialog(context, "当前影像禁止下载。");
            return false;
        }
        if (layer.getLabel().contains("GEOVIS")) {
            DialogUtils.showMessageDialog(context, "星图地球影像禁止下载。");
            return false;
        }
        // If an app callback is registered and handles the tile request itself, the built-in
        // download state is not entered and false is returned.
        AppCallback callback = FragmentRouter.getInstance().getAppCallback();
        boolean handled = callback != null && callback.onTileRequest(context, layer);
        if (handled) {
            return false;
        }

        MainPageStateBiz.getInstance().setState(7, layer.getLabel());
        return true;
    }

    /**
     * Sends intentFlag 116 for the photo wall without any precondition, then closes every activity
     * except the main one.
     */
    public static void startPhotoWallTool(Context context) {
        Intent intent = new Intent(BaseMainActivity.broadcastAction);
        intent.putExtra("photowallTool", "photowallTool");
        intent.putExtra("intentFlag", 116);
        context.sendBroadcast(intent);
        MapzoneApplication.getInstance().finishActivitiesExceptMain();
    }

    /**
     * Opens the calculator app if its package is installed. Otherwise it downloads and installs
     * the package, but only when some network is connected.
     */
    public static void launchYunnanCalculator(Context context) {
        if (isPackageInstalled("com.mz_yunnanjisuan", context)) {
            launchYunnanCalculatorApp("com.mz_yunnanjisuan", context);
        } else {
            //如果没有网络
            if (!isNetworkConnected(context)) {
                Toast.makeText(context, "检查网络是否打开！", Toast.LENGTH_LONG).show();
            } else {
                downloadUpdateApk(context);
            }
        }
    }

    /**
     * The progress dialog cannot be dismissed by the user. The download task, running on a new
     * thread, updates it and dismisses it when done.
     */
    private static void downloadUpdateApk(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置水平进度条
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new ApkDownloadTask(progressDialog, context)).start();
    }

    /**
     * Streams the APK to the app's base directory in 1024-byte chunks, advancing the progress
     * dialog by bytes written, then hands the file to installApk. The streams are fields so the
     * finally block can close them whatever happens.
     */
    private static class ApkDownloadTask extends SafeTask {
        /**
         * Read once when the task is constructed; a base directory change afterwards does not
         * affect this download.
         */
        private String saveDir = MapSettings.getInstanceNoContext().getBaseDir();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        String apkFileName = "蓄积计算器1.0.1.001.apk";
        String apkUrl = "https://downloads.example/%E8%93%84%E7%A7%AF%E8%AE%A1%E7%AE%97%E5%99%A81.0.1.002.apk?e=6451491200&token=YOUR_DOWNLOAD_TOKEN";

        ProgressDialog progressDialog;

        public ApkDownloadTask(ProgressDialog progressDialog, Context activity) {
            super(activity);
            this.progressDialog = progressDialog;
        }

        @Override
        public void performTask(Context context) throws Exception{
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().get().url(apkUrl).build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                // A non-success status skips writing and installing, but the dialog is still
                // dismissed below.
                if (response.isSuccessful()) {
                    long fileSize = response.body().contentLength();
                    // The content length, cast to int, becomes the dialog's maximum so progress is
                    // shown in bytes.
                    progressDialog.setMax((int) fileSize);
                    File file = new File(saveDir, apkFileName);
                    fileOutputStream = new FileOutputStream(file);
                    inputStream = response.body().byteStream();
                    int total = 0;
                    int len;
                    byte[] bytes = new byte[1024];
                    while ((len = inputStream.read(bytes)) != -1) {
                        Thread.sleep(1);
                        fileOutputStream.write(bytes, 0, len);
                        // Flushes after every chunk, so the file on disk always holds everything
                        // written so far.
                        fileOutputStream.flush();
                        total += len;
                        progressDialog.setProgress(total);
                    }
                    MapToolHelper.installApk(file, context);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Closes both streams, whatever happened before, and clears the fields; a close
                // failure is only printed.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                        fileOutputStream = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after the finally block on both the success and the caught-exception paths.
            progressDialog.dismiss();
        }
    }

    /**
     * Exposes the file through a FileProvider content URI with a read grant so the package
     * installer can open it. The authority string must match the provider declared in the
     * manifest.
     */
    private static void installApk(File apkFile, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, "cn.dradavo.mapzone.fileprovider", apkFile),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);

    }

    /**
     * Starts the named package's main activity by explicit component; an absent or renamed
     * activity would throw ActivityNotFoundException.
     */
    private static void launchYunnanCalculatorApp(String apkName, Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName comp = new ComponentName(apkName, "com.mz_yunnanjisuan.MainActivity");
        intent.setComponent(comp);
        context.startActivity(intent);
    }

    /**
     * Scans every installed package for an exact name match. A null list gives false, and the loop
     * stops at the first hit.
     */
    public static boolean isPackageInstalled(String pkgName, Context context) {
        PackageManager packageManager = null;
        boolean result = false;
        packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                if (pkgName.equals(packName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * With an open project database this broadcasts intentFlag 112; otherwise it shows the
     * reference message unless that message has been set empty.
     */
    public static void sendFlag112Broadcast(Context context) {
        if (DataManager.getInstance().hasDbPath()) {
            Intent intent = new Intent(BaseMainActivity.broadcastAction);
            intent.putExtra("intentFlag", 112);
            context.sendBroadcast(intent);
        } else {
            if (!TextUtils.isEmpty(noReferenceCoordMessage)) {
                DialogUtils.getInstance().showLongToast(context,
                        noReferenceCoordMessage);
            }
        }
    }

    /**
     * Saves the current map document before broadcasting intentFlag 113, so the receiver sees the
     * saved state. Without a project database nothing happens.
     */
    public static void sendFlag113Broadcast(Context context) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

        if (DataManager.getInstance().hasDbPath()) {
            MapDocumentManager.getInstance(context).saveCurrentMap(mapControl);
            Intent intent = new Intent(BaseMainActivity.broadcastAction);
            intent.putExtra("intentFlag", 113);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts intentFlag 114 only with an open project database; otherwise it does nothing and
     * shows no message.
     */
    public static void sendFlag114Broadcast(Context context) {
        if (DataManager.getInstance().hasDbPath()) {
            Intent intent = new Intent(BaseMainActivity.broadcastAction);
            intent.putExtra("intentFlag", 114);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Shows a dialog for picking backup targets: root storage, removable card, and OTG when
     * present. It then runs the backups in that order on an OperationTask and reports the outcome.
     * Requires a project to be open in settings.
     */
    public static  void backupData(final Activity activity){
        if(TextUtils.isEmpty(MapSettings.getInstanceNoContext().getProject())){
            DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName, "没有打开数据");
            return;
        }
        // The card path is the first listed storage path that is neither the primary external
        // storage directory nor contains "sd" in lower case. If none qualifies it stays empty.
        final String rootPath = FileUtils.getStoragePath(activity, true);
        String sdCardPath = "";
        List<String> sdCardPathList = FileUtils.listStoragePaths(activity);
        for (int i = 0; i <sdCardPathList.size() ; i++) {
            String item = sdCardPathList.get(i);
            if(item.equals(Environment.getExternalStorageDirectory().getAbsolutePath())||item.toLowerCase().contains("sd")){
                continue;
            }
            sdCardPath = sdCardPathList.get(i);
            break;
        }


        final BackupManager backupManager = new BackupManager(rootPath, sdCardPath, activity);
        LayoutInflater inf = LayoutInflater.from(activity);
        View view = inf.inflate(R.layout.back_up_alertdialog, null);
        final CheckBox backUpRootPath = (CheckBox) view.findViewById(R.id.back_up_rootpath);
        final CheckBox backUpSDPath = (CheckBox) view.findViewById(R.id.back_up_sdpath);
        final CheckBox backUpUTGPath = (CheckBox) view.findViewById(R.id.back_up_utgpath);
        TextView lastBackUpPath = (TextView) view.findViewById(R.id.last_back_up_path);
        TextView lastBackUpTime = (TextView) view.findViewById(R.id.last_back_up_time);

        // The returned value is treated as a 14-digit timestamp laid out as yyyyMMddHHmmss; 0
        // means no previous backup and hides the time row.
        long dbtime = backupManager.getBackupSize();
        if (dbtime == 0) {
            lastBackUpTime.setVisibility(View.GONE);
        } else {
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date1 = null;
            try {
                date1 = formatter1.parse(dbtime + "");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Reuses the parsed date with a second pattern only for display.
            formatter1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            lastBackUpTime.setText("上次备份时间:" + formatter1.format(date1));
        }
        lastBackUpPath.setText("备份路径:" + backupManager.getRootDir().getPath());


        // Keeps at least one target checked. A CheckBox toggles before its click listener runs, so
        // unchecking the only checked box is seen here with the other two already off, and the box
        // is re-checked.
        ViewClickListener viewOnclickListener = new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                CheckBox checkBox = (CheckBox) v;
                // 至少保留一个备份位置被选中
                if (v.getId() == R.id.back_up_rootpath) {
                    if (!backUpSDPath.isChecked() && !backUpUTGPath.isChecked()) {
                        checkBox.setChecked(true);
                    }
                } else if (v.getId() == R.id.back_up_sdpath) {
                    if (!backUpRootPath.isChecked() && !backUpUTGPath.isChecked()) {
                        checkBox.setChecked(true);
                    }
                } else if (v.getId() == R.id.back_up_utgpath) {
                    if (!backUpRootPath.isChecked() && !backUpSDPath.isChecked()) {
                        checkBox.setChecked(true);
                    }
                }
            }
        };
        backUpRootPath.setOnClickListener(viewOnclickListener);
        backUpSDPath.setOnClickListener(viewOnclickListener);
        backUpUTGPath.setOnClickListener(viewOnclickListener);
        // Rows for a missing card or OTG directory are hidden, so their boxes stay unchecked and
        // those targets are skipped.
        if (backupManager.getSdCardDir() == null || !backupManager.getSdCardDir().exists()) {
            view.findViewById(R.id.back_up_sd).setVisibility(View.GONE);
        }
        if (backupManager.getOtgDir() == null || !backupManager.getOtgDir().exists()) {
            view.findViewById(R.id.back_up_utg).setVisibility(View.GONE);
        }
        DialogUtils.ClickHandler listener = new DialogUtils.ClickHandler() {

            @Override
            public void onClickListener_try(View v, final Dialog dialog) {
                // The listener above normally prevents this, but the confirm handler still refuses
                // to start when no target is checked.
                if (!backUpRootPath.isChecked() && !backUpSDPath.isChecked() && !backUpUTGPath.isChecked()) {
                    Toast.makeText(v.getContext(), "请选择一个备份位置", Toast.LENGTH_LONG).show();
                    return;
                }
                // The task passes doingOperate's result to resultOperate: an IOException means
                // failure; a list holds the collected check errors, and an empty list means
                // success.
                AsyncTask<Void, Void, Object> task =
                        new OperationTask(activity, R.string.loading, false,
                                new OperationCallback() {

                            @Override
                            public boolean resultOperate(Context mActivity, Object object) {
                                if (object instanceof IOException) {
                                    DialogUtils.getInstance().showMessageWithTitle(activity,
                                            MapSourceConfig.appName, "备份失败");
                                    return false;
                                }
                                List<CheckError> checkErroMessages = (List<CheckError>) object;
                                if (checkErroMessages == null
                                        || checkErroMessages.isEmpty()
                                        || checkErroMessages.size() == 0) {
                                    DialogUtils.getInstance().showMessageWithTitle(activity,
                                            MapSourceConfig.appName, "备份成功");
                                } else {
                                    // With a single error of code 400 or -400 (the absolute value
                                    // is compared), a dialog titled with the user id is shown and
                                    // the application shuts down when it is dismissed. Any other
                                    // single error, or several errors, go to
                                    // ProjectDataChecker.showErrors.
                                    if (checkErroMessages.size() == 1) {
                                        String userId = MapSettings.getInstanceNoContext().getUserId();
                                        CheckError errorMessage = checkErroMessages.get(0);
                                        String message = errorMessage.getMessage();
                                        int error = Math.abs(errorMessage.getErrorCode());
                                        if (error == 400) {
                                            DialogUtils.getInstance().showMessageDialogOptional(mActivity, userId, message, true, new DialogUtils.ClickHandler() {
                                                @Override
                                                public void onClickListener_try(View v, Dialog dialog) {
                                                    dialog.dismiss();
                                                    MapzoneApplication.getInstance().shutdown();
                                                }
                                            });

                                            return false;
                                        }
                                        ProjectDataChecker.showErrors(activity, checkErroMessages);
                                    } else {
                                        ProjectDataChecker.showErrors(activity, checkErroMessages);
                                    }
                                }
                                return false;
                            }

                            @Override
                            public void resultCancel(Context mActivity) {
                            }

                            @Override
                            public Object doingOperate() {
                                List<CheckError> checkErrorArrayList = new ArrayList<>();
                                try {
                                    if (backUpRootPath.isChecked()) {
                                        if (backupManager.manualBackup("BACKUP_TO_ROOTPATH",
                                                checkErrorArrayList) != 0) {
                                            return checkErrorArrayList;
                                        }
                                    }
                                    if (backUpSDPath.isChecked()) {
                                        if (backupManager.manualBackup("BACKUP_TO_SDPATH",
                                                checkErrorArrayList) != 0) {
                                            return checkErrorArrayList;
                                        }
                                    }
                                    if (backUpUTGPath.isChecked()) {
                                        if (backupManager.manualBackup("BACKUP_TO_OTSPATH",
                                                checkErrorArrayList) != 0) {
                                            return checkErrorArrayList;
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return e;
                                }
                                return checkErrorArrayList;
                            }
                        });
                // The dialog is dismissed before the task starts, so the selected boxes are read
                // from views that are no longer showing.
                dialog.dismiss();
                task.execute();
            }
        };
        String title = "数据备份";
        DialogUtils.getInstance().showViewDialog(activity, view, title, listener);

    }

    /**
     * Opens the camera for the map's current layer, with the same 10 MB free-space guard as
     * launchCameraIntent. layerGuid is sent under the watermark placeholder key. The table id
     * assumes MainPageStateBiz's layer name matches a data layer on the map; otherwise the chained
     * lookup fails.
     */
    public static void launchCameraIntentForGuid(Activity activity, String layerGuid) {
        if (AppStartup.hasCameraPermission(activity)) {
            String length = FileUtils.getExternalAvailableSpace();
            long size = Long.parseLong(length);
            long mb = size / 1024L / 1024L;
            // 当内存剩余空间小于十兆时，弹提示框，返回
            if (mb < 10L) {
                DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName, "设备剩余空间不足");
                return;
            }
            Intent intent = new Intent(activity, CameraActivity.class);
            int takeMode = 0;// 操作模式
            intent.putExtra("takemode", takeMode);
            intent.putExtra(WatermarkConfig.photoWmPlaceholder, layerGuid);
            intent.putExtra("camera_picture_tableid",
                    MapzoneApplication.getInstance().getMapControl().getGeoMap()
                            .findDataLayerByLabel(MainPageStateBiz.getInstance().getLayerName()).getDataset().getTableName());
            activity.startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(activity, permissions,
                    112);
        }
    }

    /**
     * The same object is cast to GpsManager by the GNSS correction methods, so the location
     * service must supply that type.
     */
    private static Marker getGnssDevice() {
        return MapzoneApplication.getInstance().getLocationService().getLocationManager();
    }

    /**
     * Marks the path as a local photo folder for the grid activity, with no table or guid
     * attached.
     */
    public static void openPhotoGrid(Context context, String photoPath) {
        Intent intent = new Intent(context, MPhotoGridActivity.class);
        intent.putExtra(CameraParams.parentPathKey, photoPath);
        intent.putExtra(CameraParams.localPhotoPathKey, true);
        context.startActivity(intent);
    }

    /**
     * Opens the grid only when a parent directory could be derived; an empty result skips the
     * launch silently.
     */
    public static void openPhotoGridForTable(Context context, String tableName, String layerGuid) {
        String photoPath = getPhotoDirectory(tableName, layerGuid);
        if (!TextUtils.isEmpty(photoPath)) {
            Intent intent = new Intent(context, MPhotoGridActivity.class);
            intent.putExtra(CameraParams.parentPathKey, photoPath);
            intent.putExtra("tableName", tableName);
            intent.putExtra("mzguid", layerGuid);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the parent of the photo directory path from settings, i.e. the folder that holds it.
     */
    private static String getPhotoDirectory(String tableName, String layerGuid) {
        String photoPath = MapSettings.getInstanceNoContext().getPhotoDir(layerGuid, tableName);
        File file = new File(photoPath);
        return file.getParent();
    }

    /**
     * Passes the stored database path and the map view's coordinate system code to the layer
     * creation screen. Without an open project database it only shows a toast.
     */
    public static void setCoordinateSystemFromLayer(Context context) {
        if (DataManager.getInstance().hasDbPath()) {
            Intent intent = new Intent(context, CreateLayerActivity.class);
            String dbPath = MapSettings.getInstanceNoContext()
                    .getStoredString("ZDBPATH");
            intent.putExtra("zdbpath", dbPath);
            intent.putExtra("coorsric", MapzoneApplication.getInstance().getMapControl()
                    .getGeoMap().getViewSpatialRef().getCode());
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "没有加载地图", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds a map layer for layerGuid and, failing that, climbs the parent chain that
     * DataManager.getTableIdByName gives until some ancestor has a map layer. Example: if table A
     * has no layer but its parent B does, B's layer is returned. An empty parent id ends the
     * search with null.
     */
    public static FeatureLayer getLayerByName(String layerGuid) {
        GeoMapView gMap = MapzoneApplication.getInstance().getGeoMap();
        FeatureLayer layer = gMap.findFeatureLayer(layerGuid);
        if (layer == null) {
            String tableName = layerGuid;
            while (layer == null) {
                String parentTable = DataManager.getInstance().getTableIdByName(tableName);
                if (TextUtils.isEmpty(parentTable)) {
                    break;
                }
                layer = gMap.findFeatureLayer(parentTable);
                if (layer == null) {
                    tableName = parentTable;
                }
            }
        }
        return layer;
    }

    public static String getProjectionName(int coorsric) {
        return CrsCodes.getCrsName(coorsric);
    }

    /**
     * Groups coordinate system names by substring, checked in order: 1 for WGS84, Mercator or
     * national 2000 names, 3 for 西安, 4 for 北京, 0 for anything else. The first match wins, so a
     * name containing both "WGS84" and "北京" is type 1.
     */
    public static int getCoordinateSystemType(String crsName) {
        int type = 0;// 其他地理坐标系
        if (crsName.contains("WGS84") || crsName.contains("墨卡托") || crsName.contains("国家2000")) {
            type = 1;
        } else if (crsName.contains("西安")) {
            type = 3;
        } else if (crsName.contains("北京")) {
            type = 4;
        }
        return type;
    }
}
