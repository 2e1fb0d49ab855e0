/*
 * Shows live positioning text in a bar at the top of the main map screen. It can show a projected
 * or lon/lat readout, the GNSS position, altitude, speed, accuracy and satellite counts, plus a
 * separate line for the map-centre coordinate. Display settings are read from a
 * semicolon-separated stored string at construction, edited through a settings dialog and a
 * style-picker dialog that share one click listener, and written back by saveSettings. GpsManager
 * callbacks feed onLocationUpdate and onSatelliteUpdate, which rebuild the text through
 * updateLocationText, while refresh recomputes the centre line. attach(Activity) registers the
 * location listener, a location-settings observer and a connectivity receiver, dismiss removes
 * them, and the attached flag keeps each from running twice.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.GpsControlActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.gpsstatus.GpsStatusImageView;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.wiget.CoordinateSystemDialog;

import com.draderio.screen.OrientationHelper;
import com.velreria.NetworkUtils;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.location.Marker;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.NumberParser;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gps.GpsManager;
import app.layer.render.FeatureLayer;
import app.map.geo.render.GeoMapView;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 主界面坐标显示
 */
public class CoordinateTopView extends LinearLayout implements PopupActions, LocationCallback {

  /**
   * 是否允许打开坐标显示设置
   */
  public static boolean settingEnabled = true;
  private RelativeLayout gpsOpenLayout;
  private TextView coordinateText;
  private TextView screenCenterText;
  public View rootView;
  /**
   * GPS坐标格式
   */
  private int gpsStyle = 1;
  /**
   * 投影坐标格式
   */
  private int shadowStyle = 1;
  /**
   * 地图中心点坐标格式
   */
  private int centerPointStyle = 1;
  /**
   * GPS坐标显示格式
   */
  private int gpsCoordStyle = 1;
  /**
   * 投影坐标显示格式
   */
  private int shadowCoordStyle = 1;
  /**
   * 地图中心点坐标显示格式
   */
  private int centerCoordStyle = 1;
  /**
   * 当前选择格式的坐标类型
   */
  private String coordinateMode = "GNSS";
  /**
   * 是否显示GPS信息
   */
  private boolean showGps = false;
  /**
   * 是否显示投影信息
   */
  private boolean showShadow = true;
  /**
   * 是否显示海拔
   */
  private boolean showAltitude = false;
  /**
   * 是否显示精度
   */
  private boolean showLongitude = false;
  /**
   * 是否显示中心点
   */
  private boolean showCenter = false;
  /**
   * 是否显示卫星
   */
  private boolean showSatellite = false;
  /**
   * 是否显示速度
   */
  private boolean showSpeed = false;
  /**
   * 投影坐标显示方式(1 投影坐标, 2/3 经纬度)
   */
  private int shadowStyleMode = 1;
  /**
   * gps坐标格式是否手工改变过
   */
  private boolean gpsStyleChanged = false;
  /**
   * 投影坐标格式是否手工改变过
   */
  private boolean shadowStyleChanged = false;
  /**
   * 海拔是否手工改变过
   */
  private boolean altitudeToggled = false;
  /**
   * 精度是否手工改变过
   */
  private boolean longitudeToggled = false;
  /**
   * 卫星是否手工改变过
   */
  private boolean satelliteToggled = false;
  /**
   * 速度是否手工改变过
   */
  private boolean speedToggled = false;
  /**
   * 地图中心点坐标格式是否手工改变过
   */
  private boolean centerStyleChanged = false;
  /**
   * Labels for the three selectable formats; style value 1 maps to the first, 2 to the second and
   * 3 to the third, both in the picker rows and in the settings dialog.
   */
  private String degreeFormat = "DD.DDDDDDD°";
  private String degreeMinuteFormat = "DD°MM.MMMMM′";
  private String degreeMinuteSecondFormat = "DD°MM′SS.SSSS″";
  /**
   * onProviderEnabled compares the bar's current text against this exact string, so both places
   * must keep using this field rather than a literal.
   */
  private String noLocationText = "未开启定位，请打开GNSS";
  /**
   * Cleared by the first non-null location in onLocationUpdate, so the signal indicator is raised
   * from there at most once.
   */
  private boolean firstFix = true;

  /**
   * Casts the view's context to BaseMainActivity, so this listener only works when the view is
   * inflated inside that activity.
   */
  public ViewClickListener menuClickListener = new ViewClickListener() {
    @Override
    public void onClick_try(View v) throws Exception {
      ((BaseMainActivity) getContext()).showMorePop(v);
    }
  };
  /**
   * Registered in registerListeners on the location-providers setting. No Handler is given, so
   * onChange is not posted to the main thread; showLocationDisabled therefore sets its text
   * through runOnUiThread. The message is shown only when GPS is off and network location is also
   * unusable.
   */
  private final ContentObserver gpsSwitchObserver = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // 检查 GPS 状态并采取相应的操作
      if (!isGpsEnabled(getContext())) {
        if (!isNetworkLocationAvailable(getContext())) {
          showLocationDisabled();
        }
      }
    }
  };
  /**
   * Runs the same double check as the observer above, but on every connectivity broadcast, so
   * losing the network while GPS is off also switches the bar to the no-location message.
   */
  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!isGpsEnabled(getContext())) {
        if (!isNetworkLocationAvailable(getContext())) {
          showLocationDisabled();
        }
      }
    }
  };

  public CoordinateTopView(Context context) {
    this(context, null);
  }

  public CoordinateTopView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The context is cast to BaseMainActivity and kept as hostActivity for UI-thread posting and
   * window access. Settings are loaded before initView, and the display metrics are captured
   * afterwards; updateLocationText uses their width to choose between its two text layouts.
   */
  public CoordinateTopView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.hostActivity = (BaseMainActivity) context;
    loadSettings();
    initView();
    screenMetrics = new DisplayMetrics();
    hostActivity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
  }

  private AlertDialog styleDialog;
  private BaseMainActivity hostActivity;

  /**
   * 显示坐标样式选择对话框
   */
  private void showStyleDialog() {
    View select = View.inflate(getContext(), R.layout.coordinatestyleselect, null);

    styleDialog = new AlertDialog.Builder(getContext()).setTitle(MapSourceConfig.appName).setView(select).create();
    styleDialog.show();
    RelativeLayout style1 = (RelativeLayout) select.findViewById(R.id.coordinatestyle1);
    RelativeLayout style2 = (RelativeLayout) select.findViewById(R.id.coordinatestyle2);
    RelativeLayout style3 = (RelativeLayout) select.findViewById(R.id.coordinatestyle3);
    style1Radio = (RadioButton) select.findViewById(R.id.style1);
    style2Radio = (RadioButton) select.findViewById(R.id.style2);
    style3Radio = (RadioButton) select.findViewById(R.id.style3);
    if (coordinateMode.equals("GNSS")) {
      if (gpsStyle == 1) {
        style1Radio.setChecked(true);
      }
      else if (gpsStyle == 2) {
        style2Radio.setChecked(true);
      }
      else if (gpsStyle == 3) {
        style3Radio.setChecked(true);
      }
    }
    else if (coordinateMode.equals("CURRENTPROJECT")) {
      if (shadowStyle == 1) {
        style1Radio.setChecked(true);
      }
      else if (shadowStyle == 2) {
        style2Radio.setChecked(true);
      }
      else if (shadowStyle == 3) {
        style3Radio.setChecked(true);
      }
    }
    else if (coordinateMode.equals("CENTERPOINT")) {
      if (centerPointStyle == 1) {
        style1Radio.setChecked(true);
      }
      else if (centerPointStyle == 2) {
        style2Radio.setChecked(true);
      }
      else if (centerPointStyle == 3) {
        style3Radio.setChecked(true);
      }
    }
    style1.setOnClickListener(clickListener);
    style2.setOnClickListener(clickListener);
    style3.setOnClickListener(clickListener);

  }

  private TextView autoFixText;
  private TextView statisticsText;

  /**
   * Parses the stored string as "key:value" pairs joined by ";". For example,
   * "selectGPS:2;isshowgps:true" sets gpsStyle to 2 and showGps to true. Unknown keys are ignored.
   * An entry without a colon, or a non-numeric value passed to parseInt, throws out of this method
   * and therefore out of the constructor.
   */
  private void loadSettings() {
    String settingsString = MapSettings.getInstanceNoContext().getStoredString("TOPCOORDINATESETTING");
    if (!TextUtils.isEmpty(settingsString)) {
      String[] params = settingsString.split(";");
      for (int i = 0; i < params.length; i++) {
        String[] temp = params[i].split(":");
        String key = temp[0];
        String value = temp[1];
        if (key.equals("selectGPS")) {
          gpsStyle = NumberParser.parseInteger(value);
        }
        else if (key.equals("selectShadow")) {
          shadowStyle = Integer.parseInt(value);
        }
        else if (key.equals("selectCenterPoint")) {
          centerPointStyle = Integer.parseInt(value);
        }
        else if (key.equals("gpsCoordinateStyle")) {
          gpsCoordStyle = Integer.parseInt(value);
        }
        else if (key.equals("shadowCoordinateStyle")) {
          shadowCoordStyle = Integer.parseInt(value);
        }
        else if (key.equals("centerPointCoordinateStyle")) {
          centerCoordStyle = Integer.parseInt(value);
        }
        else if (key.equals("isshowgps")) {
          showGps = Boolean.parseBoolean(value);
        }
        else if (key.equals("isshowtouying")) {
          showShadow = Boolean.parseBoolean(value);
        }
        else if (key.equals("isshowgaocheng")) {
          showAltitude = Boolean.parseBoolean(value);
        }
        else if (key.equals("isshowjingdu")) {
          showLongitude = Boolean.parseBoolean(value);
        }
        else if (key.equals("isshowcenter")) {
          showCenter = Boolean.parseBoolean(value);
        }
        else if (key.equals("isshowsatellite")) {
          showSatellite = Boolean.parseBoolean(value);
        }
        else if (key.equals("isshowsudu")) {
          showSpeed = Boolean.parseBoolean(value);
        }
        else if (key.equals("shadowstyle")) {
          shadowStyleMode = Integer.parseInt(value);
        }
      }
    }
    // A stored code of 0 means no saved system. shadowSystem and centerSystem then stay null, and
    // showSettingDialog, updateLocationText and getAndSetScreenCenter fill them from the map's
    // spatial references.
    int tuyingSRSCode = MapSettings.getInstanceNoContext().getIntSetting("TOPCOORDINATSHADOWSYSTEM", 0);
    if (tuyingSRSCode != 0) {
      shadowSystem = SpatialReference.fromCode(tuyingSRSCode);
    }
    int centerPointSRSCode = MapSettings.getInstanceNoContext().getIntSetting("TOPCOORDINATCENTERSYSTEM", 0);
    if (centerPointSRSCode != 0) {
      centerSystem = SpatialReference.fromCode(centerPointSRSCode);
    }
  }

  /**
   * Uses the default locale's symbols. Its output is only concatenated into the altitude text and
   * never parsed back.
   */
  private DecimalFormat altitudeFormat = new DecimalFormat("#.000");
  /**
   * US symbols force '.' as the decimal separator. Later steps depend on that: Double.parseDouble
   * and formatCoordinate's split on "\\." read these strings back.
   */
  private DecimalFormat coordFormat = new DecimalFormat("#.0000000", DecimalFormatSymbols.getInstance(Locale.US));

  /**
   * Inflates the layout into this view and wires the top texts and the GPS button to the shared
   * clickListener. The statistics button is shown, and given its listener, only when
   * APPConfiguration asks for it.
   */
  private void initView() {
    rootView = View.inflate(getContext(), R.layout.view_maincoordinatetop, this);
    gpsStatusImage = (GpsStatusImageView) rootView.findViewById(R.id.gpsImage);
    gpsOpenLayout = (RelativeLayout) rootView.findViewById(R.id.ib_opengps);
    coordinateText = (TextView) rootView.findViewById(R.id.coordinatesetting);
    screenCenterText = (TextView) rootView.findViewById(R.id.screencenter);
    autoFixText = (TextView) rootView.findViewById(R.id.alreadyautofix);
    statisticsText = (TextView) rootView.findViewById(R.id.fl_Statistics_main_activity);
    coordinateText.setOnClickListener(clickListener);
    screenCenterText.setOnClickListener(clickListener);
    gpsOpenLayout.setOnClickListener(clickListener);
    rootView.findViewById(R.id.fl_menu_main_activity).setOnClickListener(menuClickListener);
    MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
    if (APPConfiguration.MainPager.isShowStatisticsButton) {
      statisticsText.setVisibility(View.VISIBLE);
      if (APPConfiguration.MainPager.statisticsButtonListener != null) {
        statisticsText.setOnClickListener(APPConfiguration.MainPager.statisticsButtonListener);
      }
    }
    else {
      statisticsText.setVisibility(View.GONE);
    }
  }

  private RadioButton style1Radio;
  private RadioButton style2Radio;
  private RadioButton style3Radio;
  /**
   * 点击事件处理
   */
  private ViewClickListener clickListener = new ViewClickListener() {
    @Override
    public void onClick_try(View v) throws Exception {
      switch (v.getId()) {
        // Reachable only from the style picker, which is opened from the settings dialog, so
        // styleDialog and the three style labels are already bound. Each mode writes both its
        // selection field and its display-format field, which keeps the two in step.
        case R.id.coordinatestyle1:
          style1Radio.setChecked(true);
          style2Radio.setChecked(false);
          style3Radio.setChecked(false);
          if (coordinateMode.equals("GNSS")) {
            gpsStyle = 1;
            gpsCoordStyle = 1;
            gpsStyleText.setText(degreeFormat);
            gpsStyleChanged = true;
          }
          else if (coordinateMode.equals("CURRENTPROJECT")) {
            shadowStyle = 1;
            shadowCoordStyle = 1;
            shadowStyleText.setText(degreeFormat);
            shadowStyleChanged = true;
          }
          else if (coordinateMode.equals("CENTERPOINT")) {
            centerPointStyle = 1;
            centerCoordStyle = 1;
            centerStyleText.setText(degreeFormat);
            centerStyleChanged = true;
            // Shows a sample centre line in the chosen format at once, before any real centre
            // coordinate is computed.
            screenCenterText.setText("中  心 : 000.0000000,00.0000000");
          }
          styleDialog.dismiss();
          break;
        case R.id.coordinatestyle2:
          style2Radio.setChecked(true);
          style1Radio.setChecked(false);
          style3Radio.setChecked(false);
          if (coordinateMode.equals("GNSS")) {
            gpsStyle = 2;
            gpsCoordStyle = 2;
            gpsStyleText.setText(degreeMinuteFormat);
            gpsStyleChanged = true;
          }
          else if (coordinateMode.equals("CURRENTPROJECT")) {
            shadowStyle = 2;
            shadowCoordStyle = 2;
            shadowStyleText.setText(degreeMinuteFormat);
            shadowStyleChanged = true;
          }
          else if (coordinateMode.equals("CENTERPOINT")) {
            centerPointStyle = 2;
            centerCoordStyle = 2;
            centerStyleText.setText(degreeMinuteFormat);
            centerStyleChanged = true;
            screenCenterText.setText("中  心 : 000°00.00000′,00°00.00000′");
          }
          styleDialog.dismiss();
          break;
        case R.id.coordinatestyle3:
          style3Radio.setChecked(true);
          style2Radio.setChecked(false);
          style1Radio.setChecked(false);
          if (coordinateMode.equals("GNSS")) {
            gpsStyle = 3;
            gpsCoordStyle = 3;
            gpsStyleText.setText(degreeMinuteSecondFormat);
            gpsStyleChanged = true;
          }
          else if (coordinateMode.equals("CURRENTPROJECT")) {
            shadowStyle = 3;
            shadowCoordStyle = 3;
            shadowStyleText.setText(degreeMinuteSecondFormat);
            shadowStyleChanged = true;
          }
          else if (coordinateMode.equals("CENTERPOINT")) {
            centerPointStyle = 3;
            centerCoordStyle = 3;
            centerStyleText.setText(degreeMinuteSecondFormat);
            centerStyleChanged = true;
            screenCenterText.setText("中  心 : 000°00′00.0000″,00°00′00.0000″");
          }
          styleDialog.dismiss();
          break;
        // The label and the arrow icon of each readout both open the same picker. They first
        // record which readout the picker will change.
        case R.id.gpsstyleib:
        case R.id.showsettinggpsmageview:
          coordinateMode = "GNSS";
          showStyleDialog();
          break;
        case R.id.shadowstyleib:
        case R.id.showsettingshadowimageview:
          coordinateMode = "CURRENTPROJECT";
          showStyleDialog();
          break;
        case R.id.centerpointstyleib:
        case R.id.showsettingcenterpointimageview:
          coordinateMode = "CENTERPOINT";
          showStyleDialog();
          break;
        case R.id.coordinatesetting:
        case R.id.screencenter:
          showSettingDialog();
          break;
        // 选择是否显示GPS坐标
        case R.id.showsettinggpscheckbox:
          gpsStyleChanged = true;
          gpsShowCheck.setChecked(!gpsShowCheck.isChecked());
          if (gpsShowCheck.isChecked()) {
            showGps = true;
          }
          else {
            showGps = false;
          }
          break;
        case R.id.shadowcheckbox:
          // 选择是否显示投影坐标
          shadowStyleChanged = true;
          shadowCheck.setChecked(!shadowCheck.isChecked());
          if (shadowCheck.isChecked()) {
            showShadow = true;
          }
          else {
            showShadow = false;
          }
          break;
        // Unlike the other rows, this one sets no *Changed flag and shows or hides the centre line
        // immediately, without waiting for saveSettings.
        case R.id.centerpointcheckbox:
          // 选择是否显示屏幕中心
          centerPointCheck.setChecked(!centerPointCheck.isChecked());
          if (centerPointCheck.isChecked()) {
            showCenter = true;
            screenCenterText.setText("中  心 : 000.0000000,00.0000000");
            screenCenterText.setVisibility(View.VISIBLE);
          }
          else {
            showCenter = false;
            screenCenterText.setVisibility(View.GONE);
          }
          break;
        // Four rows share one case and are told apart by id. Each sets its *Toggled flag, so
        // updateLocationText shows a zero sample for that item until saveSettings clears the flag.
        // The "jingdu" row drives the accuracy line, which prints location.getAccuracy().
        case R.id.gaocheng:
        case R.id.jingdu:
        case R.id.satellite:
        case R.id.sudu:
          if (v.getId() == R.id.gaocheng) {
            // 选择是否显示海拔
            altitudeToggled = true;
            altitudeCheck.setChecked(!altitudeCheck.isChecked());
            if (altitudeCheck.isChecked()) {
              showAltitude = true;
            }
            else {
              showAltitude = false;
            }
          }
          else if (v.getId() == R.id.jingdu) {
            // 选择是否显示精度
            longitudeToggled = true;
            longitudeCheck.setChecked(!longitudeCheck.isChecked());
            if (longitudeCheck.isChecked()) {
              showLongitude = true;
            }
            else {
              showLongitude = false;
            }
          }
          else if (v.getId() == R.id.satellite) {
            // 选择是否显示卫星
            satelliteToggled = true;
            satelliteCheck.setChecked(!satelliteCheck.isChecked());
            showSatellite = satelliteCheck.isChecked();
          }
          else if (v.getId() == R.id.sudu) {
            // 选择是否显示速度
            speedToggled = true;
            speedCheck.setChecked(!speedCheck.isChecked());
            showSpeed = speedCheck.isChecked();

          }
          break;
        // With location services on, this opens the GPS control screen. Otherwise it sends the
        // user to the system location settings.
        case R.id.ib_opengps:
          if (isLocationEnabled(getContext())) {
            openActivity(GpsControlActivity.class);
          }
          else {
            openLocationSettings(getContext());
          }
          break;
        // Picks the system for the projection readout and derives shadowStyleMode. A
        // non-geographic system gives mode 1, which transforms into it. A lon/lat system gives
        // mode 2, with its row greyed and locked. A geographic system that is not lon/lat gives
        // mode 3. The blocks run in order, so a later match overwrites an earlier mode.
        case R.id.coordinatecontent:
        case R.id.showsettingtouyingmageview:
          CoordinateSystemDialog coordinateSystemDialog = new CoordinateSystemDialog(getContext());
          coordinateSystemDialog.showDialog();
          coordinateSystemDialog.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {
            @Override
            public void onSelected(SpatialReference spatialRef) {
              shadowContent.setText(spatialRef.getName());
              shadowSystem = spatialRef;
              shadowIsGeographic = shadowSystem.isGeographic();
              /* 地理坐标系不支持投影坐标格式选择 */
              shadowIsLocked = shadowSystem.isLonLat();
              if (!shadowIsGeographic) {
                shadowLayout.setVisibility(View.VISIBLE);
                shadowStyleMode = 1;
                shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                shadowStyleRow.setVisibility(View.INVISIBLE);
              }
              if (shadowIsLocked) {
                shadowLayout.setVisibility(View.VISIBLE);
                shadowCheck.setClickable(false);
                shadowLayout.setClickable(false);
                shadowLayout.setBackgroundColor(Color.GRAY);
                shadowStyleMode = 2;
                shadowStyleRow.setVisibility(View.INVISIBLE);
              }
              if (shadowIsGeographic && !shadowIsLocked) {
                shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                shadowLayout.setVisibility(View.VISIBLE);
                shadowStyleLayout.setVisibility(View.VISIBLE);
                shadowStyleMode = 3;
                shadowStyleRow.setVisibility(View.VISIBLE);
              }
            }
          });
          break;
        // A non-geographic centre system hides the format row and stores -1 in centerCoordStyle.
        // saveSettings turns -1 back into 1. The geographic test is written into
        // shadowIsGeographic, so that field reflects the centre system until it is next
        // recomputed.
        case R.id.centercoordinatecontent:
        case R.id.showsettingcentermageview:
          CoordinateSystemDialog cscoordinateSystemDialog = new CoordinateSystemDialog(getContext());
          cscoordinateSystemDialog.showDialog();
          cscoordinateSystemDialog.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {
            @Override
            public void onSelected(SpatialReference SpatialReference) {
              centerContent.setText(SpatialReference.getName());
              centerSystem = SpatialReference;
              shadowIsGeographic = centerSystem.isGeographic();
              /* 只有地理坐标系可选择中心点坐标格式 */
              if (shadowIsGeographic) {
                centerStyleRow.setVisibility(View.VISIBLE);

              }
              else {
                centerStyleRow.setVisibility(View.INVISIBLE);
                centerCoordStyle = -1;
              }
            }
          });
          break;
        // After confirmation, the map document's spatial reference is applied to both the
        // projection readout and the centre line. The same mode rules as the two pickers above are
        // used.
        case R.id.showsettingprojectmaptv:
          androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
          builder.setTitle("提示");
          builder.setMessage("是否将投影与中心点的坐标系设置为当前工程文档的坐标系");
          builder.setNegativeButton("取消", null);
          builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              SpatialReference spatialReference = MapzoneApplication.getInstance().getGeoMap().getSpatialRef();
              shadowContent.setText(spatialReference.getName());
              shadowSystem = spatialReference;
              shadowIsGeographic = shadowSystem.isGeographic();
              /* 地理坐标系不支持投影坐标格式选择 */
              shadowIsLocked = shadowSystem.isLonLat();
              if (!shadowIsGeographic) {
                shadowLayout.setVisibility(View.VISIBLE);
                shadowStyleMode = 1;
                shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                shadowStyleRow.setVisibility(View.INVISIBLE);
              }
              if (shadowIsLocked) {
                shadowLayout.setVisibility(View.VISIBLE);
                shadowCheck.setClickable(false);
                shadowLayout.setClickable(false);
                shadowLayout.setBackgroundColor(Color.GRAY);
                shadowStyleMode = 2;
                shadowStyleRow.setVisibility(View.INVISIBLE);
              }
              if (shadowIsGeographic && !shadowIsLocked) {
                shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                shadowLayout.setVisibility(View.VISIBLE);
                shadowStyleLayout.setVisibility(View.VISIBLE);
                shadowStyleMode = 3;
                shadowStyleRow.setVisibility(View.VISIBLE);
              }

              // 中心点坐标系
              centerContent.setText(spatialReference.getName());
              centerSystem = spatialReference;
              shadowIsGeographic = centerSystem.isGeographic();
              if (shadowIsGeographic) {
                centerStyleRow.setVisibility(View.VISIBLE);

              }
              else {
                centerStyleRow.setVisibility(View.INVISIBLE);
                centerCoordStyle = -1;
              }

            }
          });
          builder.create().show();
          break;
      }
    }
  };
  private boolean shadowIsGeographic;
  private boolean shadowIsLocked;
  private ForcedTextView shadowContent;
  private SpatialReference shadowSystem;
  private LinearLayout shadowLayout;
  private LinearLayout shadowStyleLayout;
  private LinearLayout shadowStyleRow;
  private CheckBox gpsShowCheck;
  private CheckBox shadowCheck;
  private CheckBox altitudeCheck;
  private CheckBox longitudeCheck;
  private CheckBox centerPointCheck;
  private CheckBox satelliteCheck;
  private CheckBox speedCheck;
  private ForcedTextView centerContent;
  private SpatialReference centerSystem;
  private LinearLayout centerStyleRow;

  /**
   * 坐标显示设置
   */
  private void showSettingDialog() {
    if (!settingEnabled) {
      return;
    }
    View setting = View.inflate(getContext(), R.layout.coordinatesetting, null);
    LinearLayout gpsShow = (LinearLayout) setting.findViewById(R.id.showsettinggpscheckbox);

    shadowStyleRow = (LinearLayout) setting.findViewById(R.id.showsettingtycoorstyle);
    centerStyleRow = (LinearLayout) setting.findViewById(R.id.showsettingcpcoorstyle);
    shadowLayout = (LinearLayout) setting.findViewById(R.id.shadowcoordinatell);
    LinearLayout centerShow = (LinearLayout) setting.findViewById(R.id.currentscreencenter);
    LinearLayout altitudeShow = (LinearLayout) setting.findViewById(R.id.gaocheng);
    LinearLayout longitudeShow = (LinearLayout) setting.findViewById(R.id.jingdu);
    LinearLayout satelliteShow = (LinearLayout) setting.findViewById(R.id.satellite);
    LinearLayout speedShow = (LinearLayout) setting.findViewById(R.id.sudu);
    shadowContent = (ForcedTextView) setting.findViewById(R.id.coordinatecontent);
    centerContent = (ForcedTextView) setting.findViewById(R.id.centercoordinatecontent);
    ImageView shadowImage = (ImageView) setting.findViewById(R.id.showsettingshadowimageview);
    ImageView centerImage = (ImageView) setting.findViewById(R.id.showsettingcenterpointimageview);
    TextView projectCoordinatText = (TextView) setting.findViewById(R.id.showsettingprojectmaptv);

    projectCoordinatText.setOnClickListener(clickListener);
    // The "current project system" shortcut row is shown only when the map document has a spatial
    // reference.
    SpatialReference projectCoordinate = MapzoneApplication.getInstance().getGeoMap().getSpatialRef();
    if (projectCoordinate != null) {
      projectCoordinatText.setVisibility(View.VISIBLE);
      projectCoordinatText.setText("当前工程坐标系: \n" + projectCoordinate.getName());
    }
    else {
      projectCoordinatText.setVisibility(View.GONE);
    }

    gpsShow.setOnClickListener(clickListener);
    shadowLayout.setOnClickListener(clickListener);
    centerShow.setOnClickListener(clickListener);
    altitudeShow.setOnClickListener(clickListener);
    longitudeShow.setOnClickListener(clickListener);
    satelliteShow.setOnClickListener(clickListener);
    speedShow.setOnClickListener(clickListener);
    shadowContent.setOnClickListener(clickListener);
    centerContent.setOnClickListener(clickListener);
    shadowImage.setOnClickListener(clickListener);
    centerImage.setOnClickListener(clickListener);

    gpsShowCheck = (CheckBox) setting.findViewById(R.id.isshowgps);
    shadowCheck = (CheckBox) setting.findViewById(R.id.isshowtouying);
    shadowStyleLayout = (LinearLayout) setting.findViewById(R.id.shadowstylell);
    LinearLayout centerPointPosition = (LinearLayout) setting.findViewById(R.id.centerpointstylell);
    MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
    shadowContent.setVisibility(View.VISIBLE);
    // Fills a missing shadowSystem from the map's view reference and then from the first layer's
    // reference. The first layer is cast to FeatureLayer, so any other layer type throws here.
    // centerSystem defaults to shadowSystem. If nothing is found, the labels stay empty and
    // shadowIsGeographic keeps its earlier value.
    if (shadowSystem == null) {
      shadowSystem = mapControl.getGeoMap().getViewSpatialRef();
      if (shadowSystem == null) {
        if (mapControl.getGeoMap().getLayerList() != null && !mapControl.getGeoMap().getLayerList().isEmpty()) {
          shadowSystem = ((FeatureLayer) mapControl.getGeoMap().getLayerList().get(0)).getSpatialReference();
          shadowContent.setText(shadowSystem.getName());
          if (centerSystem == null) {
            centerSystem = shadowSystem;
          }
          centerContent.setText(centerSystem.getName());
          shadowIsGeographic = shadowSystem.isGeographic();
        }
      }
      else {
        if (centerSystem == null) {
          centerSystem = shadowSystem;
        }
        shadowContent.setVisibility(View.VISIBLE);
        shadowContent.setText(shadowSystem.getName());
        centerContent.setText(centerSystem.getName());
        shadowIsGeographic = shadowSystem.isGeographic();
        /* 地理坐标系不支持投影坐标格式选择 */
        shadowIsLocked = shadowSystem.isLonLat();
      }
    }
    else {
      if (centerSystem == null) {
        centerSystem = shadowSystem;
      }
      shadowContent.setText(shadowSystem.getName());
      centerContent.setText(centerSystem.getName());
      shadowIsGeographic = shadowSystem.isGeographic();
      /* 地理坐标系不支持投影坐标格式选择 */
      shadowIsLocked = shadowSystem.isLonLat();
    }
    // Derives shadowStyleMode with the same three rules as the system picker. In the first block
    // only, the background and the style-row visibility are left as the layout inflates them.
    if (!shadowIsGeographic) {
      shadowLayout.setVisibility(View.VISIBLE);
      shadowStyleMode = 1;
    }
    if (shadowIsLocked) {
      shadowLayout.setVisibility(View.VISIBLE);
      shadowCheck.setClickable(false);
      shadowLayout.setClickable(false);
      shadowLayout.setBackgroundColor(Color.GRAY);
      shadowStyleMode = 2;
      shadowStyleRow.setVisibility(View.INVISIBLE);
    }
    if (shadowIsGeographic && !shadowIsLocked) {
      shadowLayout.setVisibility(View.VISIBLE);
      shadowStyleLayout.setVisibility(View.VISIBLE);
      shadowStyleMode = 3;
      shadowStyleRow.setVisibility(View.VISIBLE);
    }
    // The centre format row is only offered for a geographic centre system. A projected one forces
    // centerCoordStyle to -1, meaning decimal output.
    if (centerSystem != null) {
      if (centerSystem.isGeographic()) {
        centerStyleRow.setVisibility(View.VISIBLE);
      }
      else {
        centerStyleRow.setVisibility(View.INVISIBLE);
        centerCoordStyle = -1;
      }
    }
    altitudeCheck = (CheckBox) setting.findViewById(R.id.isshowgaocheng);
    longitudeCheck = (CheckBox) setting.findViewById(R.id.isshowjingdu);
    satelliteCheck = (CheckBox) setting.findViewById(R.id.isshowsatellite);
    speedCheck = (CheckBox) setting.findViewById(R.id.isshowsudu);
    centerPointCheck = (CheckBox) setting.findViewById(R.id.isshowcenter);
    LinearLayout centerpointcheckboxLayout = (LinearLayout) setting.findViewById(R.id.centerpointcheckbox);
    centerpointcheckboxLayout.setOnClickListener(clickListener);
    // Only true values are pushed into the check boxes. False values rely on the unchecked state
    // of the freshly inflated layout.
    if (showGps) {
      gpsShowCheck.setChecked(true);
    }
    if (showAltitude) {
      altitudeCheck.setChecked(true);
    }
    if (showLongitude) {
      longitudeCheck.setChecked(true);
    }
    if (showCenter) {
      centerPointCheck.setChecked(true);
    }
    if (showSatellite) {
      satelliteCheck.setChecked(true);

    }
    if (showSpeed) {
      speedCheck.setChecked(true);
    }
    gpsStyleText = (TextView) setting.findViewById(R.id.gpsstyleib);
    ImageView gpsImage = (ImageView) setting.findViewById(R.id.showsettinggpsmageview);
    shadowStyleText = (TextView) setting.findViewById(R.id.shadowstyleib);
    ImageView tyImage = (ImageView) setting.findViewById(R.id.showsettingtouyingmageview);
    gpsStyleText.setOnClickListener(clickListener);
    gpsImage.setOnClickListener(clickListener);
    if (gpsStyle == 1) {
      gpsStyleText.setText(degreeFormat);
    }
    else if (gpsStyle == 2) {
      gpsStyleText.setText(degreeMinuteFormat);
    }
    else if (gpsStyle == 3) {
      gpsStyleText.setText(degreeMinuteSecondFormat);
    }
    if (shadowStyle == 1) {
      shadowStyleText.setText(degreeFormat);
    }
    else if (shadowStyle == 2) {
      shadowStyleText.setText(degreeMinuteFormat);
    }
    else if (shadowStyle == 3) {
      shadowStyleText.setText(degreeMinuteSecondFormat);
    }
    shadowStyleText.setOnClickListener(clickListener);
    tyImage.setOnClickListener(clickListener);
    centerStyleText = (TextView) setting.findViewById(R.id.centerpointstyleib);
    ImageView centerPointImage = (ImageView) setting.findViewById(R.id.showsettingcentermageview);
    centerPointImage.setOnClickListener(clickListener);
    centerStyleText.setOnClickListener(clickListener);
    if (centerPointStyle == 1) {
      centerStyleText.setText(degreeFormat);
    }
    else if (centerPointStyle == 2) {
      centerStyleText.setText(degreeMinuteFormat);
    }
    else if (centerPointStyle == 3) {
      centerStyleText.setText(degreeMinuteSecondFormat);
    }
    DialogUtils.ClickHandler positiveButtonHandler = new DialogUtils.ClickHandler() {
      @Override
      public void onClickListener_try(View view, Dialog dialog) {
        saveSettings();
      }
    };
    // The button wired to saveSettings sits in the negative slot with the confirm label. The
    // positive slot carries the cancel label and no listener, so it only closes the dialog.
    settingDialog = new AlertDialog.Builder(getContext()).setTitle("实时信息显示设置").setView(setting).setCancelable(true).setPositiveButton("取消", null).setNegativeButton("确定", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        saveSettings();
      }
    }).create();
    settingDialog.show();
  }

  private DisplayMetrics screenMetrics;
  private LocationService boundService;
  public AlertDialog settingDialog;

  /**
   * If neither the GNSS box nor the projection box is checked, showGps is forced on. All sample
   * flags are then cleared, so live values return on the next update. When the centre box is
   * checked, the centre line is recomputed in the chosen format before the dialog is closed and
   * the settings are stored.
   */
  private void saveSettings() {
    if (gpsShowCheck.isChecked() || shadowCheck.isChecked()) {
    }
    else {
      showGps = true;
    }
    gpsStyleChanged = false;
    shadowStyleChanged = false;
    altitudeToggled = false;
    longitudeToggled = false;
    satelliteToggled = false;
    speedToggled = false;
    centerStyleChanged = false;
    if (centerPointCheck.isChecked()) {
      showCenter = true;
      screenCenterText.setVisibility(View.VISIBLE);
      String[] screenCenterArray = getAndSetScreenCenter();
      // A null centre means there is no map control, the map centre is not finite, or a spatial
      // reference is missing, so there is nothing to format.
      if (screenCenterArray == null) {
        return;
      }
      if (screenCenterArray.length == 2) {
        String longitude = screenCenterArray[0];
        String latitude = screenCenterArray[1];
        if (showCenter) {
          // -1, set when the centre system is projected, is treated as the decimal style so that
          // one branch below always runs.
          if (centerCoordStyle == -1) {
            centerCoordStyle = 1;
          }
          if (centerCoordStyle == 1) {
            if (centerStyleChanged) {
              latitude = "000.0000000";
              longitude = "00.0000000";
            }
            else {
              DecimalFormat df = new DecimalFormat(".#######");
              latitude = df.format(Double.parseDouble(latitude));
              longitude = df.format(Double.parseDouble(longitude));
            }
          }
          else if (centerCoordStyle == 2) {
            if (centerStyleChanged) {
              latitude = "000°00.00000′";
              longitude = "00°00.00000′";
            }
            else {
              latitude = formatCoordinate(latitude, 2);
              longitude = formatCoordinate(longitude, 2);
            }
          }
          else if (centerCoordStyle == 3) {
            if (centerStyleChanged) {
              latitude = "000°00′00.0000″";
              longitude = "00°00′00.0000″";
            }
            else {
              latitude = formatCoordinate(latitude, 3);
              longitude = formatCoordinate(longitude, 3);
            }
          }
        }
        // Projected centres are cut to two decimals. For example, "500123.456789" becomes
        // "500123.46". Geographic centres keep the format chosen above.
        if (!centerSystem.isGeographic()) {
          DecimalFormat df = new DecimalFormat(".##");
          latitude = df.format(Double.parseDouble(latitude));
          longitude = df.format(Double.parseDouble(longitude));
        }
        screenCenterText.setText("中  心 : " + longitude + "," + latitude);
        screenCenterText.setVisibility(View.VISIBLE);
      }
    }
    else {
      showCenter = false;
      screenCenterText.setVisibility(View.GONE);
    }
    settingDialog.dismiss();
    // Writes the same "key:value;" layout that loadSettings parses, with shadowStyleMode stored
    // under the key "shadowstyle". For example, the string starts with
    // "selectGPS:1;selectShadow:1;..." for default styles.
    MapSettings.getInstanceNoContext().saveString("TOPCOORDINATESETTING", "selectGPS:" + gpsStyle + ";selectShadow:" + shadowStyle + ";selectCenterPoint:" + centerPointStyle + ";gpsCoordinateStyle:" + gpsCoordStyle + ";shadowCoordinateStyle:" + shadowCoordStyle + ";centerPointCoordinateStyle:" + centerCoordStyle + ";isshowgps:" + showGps + ";isshowgaocheng:" + showAltitude + ";isshowjingdu:" + showLongitude + ";isshowcenter:" + showCenter + ";isshowsatellite:" + showSatellite + ";isshowsudu:" + showSpeed + ";shadowstyle:" + shadowStyleMode);
    // Only the numeric codes are stored. loadSettings rebuilds the references with
    // SpatialReference.fromCode and treats 0 as none.
    if (shadowSystem != null) {
      MapSettings.getInstanceNoContext().saveInt("TOPCOORDINATSHADOWSYSTEM", shadowSystem.getCode());
    }
    if (centerSystem != null) {
      MapSettings.getInstanceNoContext().saveInt("TOPCOORDINATCENTERSYSTEM", centerSystem.getCode());
    }
  }

  private TextView gpsStyleText;
  private TextView shadowStyleText;
  private TextView centerStyleText;

  /**
   * Can be called from the observer and the receiver. The text change is posted to the UI thread,
   * and the signal indicator is set to zero strength.
   */
  public void showLocationDisabled() {
    if (coordinateText != null) {
      hostActivity.runOnUiThread(new SafeTask(hostActivity) {
        @Override
        public void performTask(Context activity) throws Exception {
          coordinateText.setText(noLocationText);
        }
      });
    }
    if (gpsStatusImage != null) {
      gpsStatusImage.setSignalStrength(0);
    }
    this.invalidate();
  }

  /**
   * Tries the location-source settings screen first and falls back to the general settings screen
   * if no activity handles it. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start either
   * one. Failures are only printed.
   */
  public void openLocationSettings(Context context) {
    Intent gpsIntent = new Intent();
    gpsIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
    gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(gpsIntent);
      return;
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();
      gpsIntent.setAction("android.settings.SETTINGS");
      try {
        context.startActivity(gpsIntent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 将10进制经纬度字串转换为以度、分(、秒)组合的经纬度字串
   *
   * @param style 2 度 分, 3 度 分 秒, 其他返回空串
   */
  public static String formatCoordinate(String value, int style) {
    if (style == 2) {
      DecimalFormat f2 = new DecimalFormat(".#####");
      return value.split("\\.")[0] + "°" + f2.format(Double.parseDouble("0." + value.split("\\.")[1]) * 60) + "′";
    }
    else if (style == 3) {
      String d = value.split("\\.")[0];
      String m = "" + Double.parseDouble("0." + value.split("\\.")[1]) * 60;
      DecimalFormat f = new DecimalFormat(".####");
      String s = f.format(Double.parseDouble("0." + m.split("\\.")[1]) * 60);
      return d + "°" + m.split("\\.")[0] + "′" + s + "″";
    }
    return "";
  }

  /**
   * 判断网络
   */
  private boolean isNetworkLocationAvailable(Context context) {
    // 是否开启了网络定位
    boolean startByNetwork = MapSettings.getInstanceNoContext().getBooleanSetting("startlocationbynetwork");
    boolean result = false;
    if (startByNetwork) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (gprs != null && gprs.isConnected()) {
        result = true;
      }
      if (wifi != null && wifi.isConnected()) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Written by updateSatellites and read by updateLocationText to print "(fixed/total)". A null
   * list means no satellite update has arrived yet, and the satellite item is then left out.
   */
  private int fixedSatelliteCount;
  private List<GpsSatellite> satellites;
  private GpsStatusImageView gpsStatusImage;
  /**
   * Replaced on every location update. The UI-thread task at the end of updateLocationText reads
   * the field when it runs, so it shows the newest text.
   */
  private StringBuilder infoText = new StringBuilder();

  private String[] screenCenter;

  /**
   * Set only when attach(Activity) has registered everything, so dismiss unregisters only what was
   * registered and a repeated attach is ignored.
   */
  private boolean attached = false;

  /**
   * Both registrations are undone in dismiss through hostActivity, so the context passed here is
   * expected to be that same activity.
   */
  private void registerListeners(Context context) {
    context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, gpsSwitchObserver);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(networkReceiver, intentFilter);
  }

  private boolean isGpsEnabled(Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public boolean isLocationEnabled(Context context) {
    return OrientationHelper.isLocationEnabled(context);
  }

  public void openActivity(Class<?> clz) {
    Intent intent = new Intent(getContext(), clz);
    getContext().startActivity(intent);
  }

  private LocationService getBoundService() {
    return boundService;
  }

  // 通过反射获取包含虚拟按键的屏幕实际高度
  private int getHasVirtualKey() {
    Display display = hostActivity.getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    int height = 0;
    try {
      Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, metrics);
      height = metrics.heightPixels;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return height;
  }

  /**
   * Reads the "qemu.hw.mainkeys" system property through the hidden SystemProperties class. Any
   * Throwable, or an SDK below KitKat, yields null.
   */
  private String getNavBarOverride() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        Method getMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
        getMethod.setAccessible(true);
        return (String) getMethod.invoke(null, "qemu.hw.mainkeys");
      } catch (Throwable e) {
      }
    }
    return null;
  }

  /**
   * Full height minus the app display height. For example, 2340 real pixels and 2210 usable give
   * 130. If the reflective call fails, the result is negative.
   */
  public int getNavigationBarHeight() {
    return getHasVirtualKey() - getNoHasVirtualKey();
  }

  public int getNoHasVirtualKey() {
    return hostActivity.getWindowManager().getDefaultDisplay().getHeight();
  }

  /**
   * 从地图中心点获得坐标后, 将坐标进行转换, 获取屏幕中心坐标, 赋值给全局变量
   */
  private String[] getAndSetScreenCenter() {
    MapControl tempMapControl = MapzoneApplication.getInstance().getMapControl();
    if (tempMapControl == null) {
      return null;
    }
    DecimalFormat df = new DecimalFormat("#####.############", DecimalFormatSymbols.getInstance(Locale.US));
    PointGeometry geoMapCenter = tempMapControl.getGeoMap().getCenterGeometry();
    String x = df.format(geoMapCenter.getX());
    String y = df.format(geoMapCenter.getY());
    // These checks compare against DecimalFormat output for infinity and NaN with US symbols.
    // In that case there is no usable centre to transform.
    if (y.equals("∞") || y.equals("NAN") || x.equals("∞") || x.equals("NAN")) {
      return null;
    }
    String[] screencenter = new String[]{x, y};
    if (centerSystem == null) {
      centerSystem = tempMapControl.getGeoMap().getViewSpatialRef();
    }
    // The point is rebuilt from the formatted strings, so the 12-decimal rounding is applied
    // before the transform.
    PointGeometry p1 = new PointGeometry(geoMapCenter.getSpatialReference(), Double.parseDouble(screencenter[0]), Double.parseDouble(screencenter[1]));
    PointGeometry p2 = new PointGeometry(centerSystem, 0, 0);
    if (centerSystem != null && geoMapCenter.getSpatialReference() != null) {

      SpatialReference.transformPoint(p1, p2);

      screencenter = new String[]{p2.getX() + "", p2.getY() + ""};
      return screencenter;
    }
    else {
      MzLog.logError("centerPointCoordinateSystem=" + centerSystem + ", gpCenter.getCoordinateSystem()" + geoMapCenter.getSpatialReference());
    }
    return null;
  }

  @Override
  public void onNmeaReceived(long timestamp, String nmea) {

  }

  /**
   * A null location only sets the "not located" text. Otherwise the whole bar is rebuilt through
   * updateLocationText, using the current map.
   */
  @Override
  public void onLocationUpdate(Location location) {
    if (location == null) {
      coordinateText.setText("未定位");
      return;
    }

    updateLocationText(location, MapzoneApplication.getInstance().getMapControl().getGeoMap());

    // firstFix is cleared even when the first location is (0,0). The strength of 2 is therefore
    // set only when that very first fix is non-zero.
    if (firstFix) {
      firstFix = false;
      if (location.getLatitude() != 0 || location.getLongitude() != 0) {
        gpsStatusImage.setSignalStrength(2);
      }
    }
    this.invalidate();

  }

  /**
   * When location services are off, it only posts the no-location text. Otherwise it copies the
   * satellite list from the bound service's status. That needs boundService, which
   * attach(Activity) sets. No fixed satellites, or an empty list, shows the "locating" text.
   */
  private void updateSatellites(int mInViewCount, int mFixedCount) {
    if (!isLocationEnabled(hostActivity)) {
      hostActivity.runOnUiThread(new SafeTask(hostActivity) {
        @Override
        public void performTask(Context activity) throws Exception {
          coordinateText.setText("未开启定位，请打开GNSS");
        }
      });
      return;
    }
    fixedSatelliteCount = mFixedCount;
    Iterable<GpsSatellite> satelliteIterable = getBoundService().getStatus().getSatellites();
    satellites = new ArrayList<GpsSatellite>();
    Iterator<GpsSatellite> satelliteIterator = satelliteIterable.iterator();
    while (satelliteIterator.hasNext()) {
      satellites.add(satelliteIterator.next());
    }
    if (mFixedCount == 0 || satellites.size() == 0) {
      coordinateText.setText("定位中...");
      coordinateText.invalidate();
    }
    this.invalidate();
  }

  /**
   * Builds the whole bar text from one WGS84 location. The projection part comes first, then its
   * width is measured to choose between two layouts, and then GNSS, altitude, speed, accuracy and
   * satellites are appended. The final setText is posted to the UI thread.
   */
  private void updateLocationText(Location location, GeoMapView geoMap) {

    if (location == null) {
      return;
    }

    // 设置精度的显示
    DecimalFormat df = new DecimalFormat("0.00");
    String lon = coordFormat.format(location.getLongitude());
    String lat = coordFormat.format(location.getLatitude());
    String alt = altitudeFormat.format(location.getAltitude());
    infoText = new StringBuilder();

    // 有投影信息
    if (showShadow) {

      String tuyingLon = coordFormat.format(location.getLongitude());
      String tuyingLat = coordFormat.format(location.getLatitude());

      // Mode 1 transforms the WGS84 point into shadowSystem, filling it from the map's view
      // reference if still null. Projected output keeps two decimals, for example 4421035.126
      // becomes "4421035.13". Geographic output keeps seven.
      if (shadowStyleMode == 1) {
        if (shadowStyleChanged) {
          infoText.append("" + getResources().getString(R.string.projection) + " 00000000.00,0000000.00");
        }
        else {

          if (shadowSystem == null) {
            shadowSystem = geoMap.getViewSpatialRef();
          }
          PointGeometry p1 = new PointGeometry(SpatialReference.wgs84(), Double.parseDouble(tuyingLon), Double.parseDouble(tuyingLat));
          PointGeometry p2 = new PointGeometry(shadowSystem, 0, 0);
          DecimalFormat df1 = new DecimalFormat(".##");
          if (shadowSystem.isGeographic()) {
            df1 = new DecimalFormat(".#######");
          }
          SpatialReference.transformPoint(p1, p2);

          infoText.append("" + getResources().getString(R.string.projection) + " " + df1.format(p2.getX()) + "," + df1.format(p2.getY()));
        }
      }
      // Modes 2 and 3 print the raw WGS84 longitude and latitude in the chosen degree format,
      // without transforming into shadowSystem.
      if (shadowStyleMode == 3 || shadowStyleMode == 2) {

        if (shadowCoordStyle == 1) {
          if (shadowStyleChanged) {
            tuyingLon = "00.0000000";
            tuyingLat = "000.0000000";
          }
          else {
            DecimalFormat df1 = new DecimalFormat(".#######");
            tuyingLat = df1.format(Double.parseDouble(tuyingLat));
            tuyingLon = df1.format(Double.parseDouble(tuyingLon));
          }


        }
        else if (shadowCoordStyle == 2) {
          if (shadowStyleChanged) {
            tuyingLon = "00°00.00000′";
            tuyingLat = "000°00.00000′";
          }
          else {
            tuyingLat = formatCoordinate(tuyingLat, 2);
            tuyingLon = formatCoordinate(tuyingLon, 2);
          }
        }
        else if (shadowCoordStyle == 3) {
          if (shadowStyleChanged) {

            tuyingLat = "000°00′00.0000″";
            tuyingLon = "00°00′00.0000″";
          }
          else {
            tuyingLat = formatCoordinate(tuyingLat, 3);
            tuyingLon = formatCoordinate(tuyingLon, 3);
          }
        }

        infoText.append("" + getResources().getString(R.string.projection) + " " + tuyingLon + "," + tuyingLat);

      }
    }

    // 测量投影文字宽度，屏幕足够宽时 GNSS 信息与投影显示在同一行
    TextView infoTextView = new TextView(hostActivity);
    infoTextView.setTextSize(12);
    infoTextView.setText(infoText.toString());
    int width = 0;
    int specWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int specHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    infoTextView.measure(specWidth, specHeight);
    width = infoTextView.getMeasuredWidth();
    // For example, a 1080-pixel-wide screen and a 300-pixel projection text give 1080 > 900, so
    // the wide layout is used. It puts GNSS after the projection text and separates most items
    // with spaces rather than new lines.
    if (screenMetrics.widthPixels > width * 3) {
      /* 地图坐标系 */
      SpatialReference srs = MapzoneApplication.getInstance().getGeoMap().getViewSpatialRef();
      SpatialReference destSRS = SpatialReference.wgs84();
      if (srs != null && !srs.isGeographic()) {
        srs = srs.toGeographic();
      }
      if (srs != null) {
        PointGeometry p1 = new PointGeometry(destSRS, Double.parseDouble(lon), Double.parseDouble(lat));
        PointGeometry p2 = new PointGeometry(srs, 0, 0);
        SpatialReference.transformPoint(p1, p2);
        lon = p2.getX() + "";
        lat = p2.getY() + "";
      }
      // 经纬度
      if (gpsCoordStyle == 1) {
        if (gpsStyleChanged) {
          lon = "00.0000000";
          lat = "000.0000000";
        }
        else {
          DecimalFormat df1 = new DecimalFormat(".#######");
          lat = df1.format(Double.parseDouble(lat));
          lon = df1.format(Double.parseDouble(lon));
        }
      }
      else if (gpsCoordStyle == 2) {
        if (gpsStyleChanged) {
          lon = "00°00.00000′";
          lat = "000°00.00000′";
        }
        else {
          lat = formatCoordinate(lat, 2);
          lon = formatCoordinate(lon, 2);
        }
      }
      else if (gpsCoordStyle == 3) {
        if (gpsStyleChanged) {

          lat = "000°00′00.0000″";
          lon = "00°00′00.0000″";
        }
        else {
          lat = formatCoordinate(lat, 3);
          lon = formatCoordinate(lon, 3);
        }
      }
      // The GNSS part is added only while a bound service with a location manager exists, which is
      // after attach(Activity) and before dismiss. The auto-fix label is visible only when
      // GpsManager reports an offset.
      if (showGps) {
        if (boundService == null || boundService.getLocationManager() == null) {
        }
        else {
          infoText.append(shadowStyleMode == 2 ? "" : "");
          if (GpsManager.hasOffset()) {
            autoFixText.setVisibility(View.VISIBLE);
            infoText.append("  GNSS : " + lon + "," + lat);

          }
          else {
            autoFixText.setVisibility(View.GONE);
            infoText.append("  GNSS : " + lon + "," + lat);
          }
        }
      }
      if (!showGps) {
        autoFixText.setVisibility(View.INVISIBLE);
      }

      if (showAltitude) {
        if (altitudeToggled) {
          infoText.append("\n海  拔 : 00.000");

        }
        else {
          infoText.append("\n海  拔 : " + alt);
        }
      }
      if (showSpeed) {
        if (speedToggled) {
          if (showAltitude) {
            infoText.append("   速  度 : **km/h");
          }
          else {
            infoText.append("\n速  度 : **km/h");
          }
        }
        else {
          if (showAltitude) {
            infoText.append("   速  度 : " + location.getSpeed());
          }
          else {
            infoText.append("\n速  度 : " + location.getSpeed());
          }
        }
      }
      // Accuracy follows altitude or speed on the same line. Otherwise it starts a new line, or
      // opens the text when nothing has been appended yet.
      if (showAltitude || showSpeed) {
        if (showLongitude) {
          if (longitudeToggled) {
            infoText.append("   精  度 : 00.00");
          }
          else {
            infoText.append("   精  度 : " + df.format(location.getAccuracy()));
          }
        }
      }
      else {
        if (showLongitude) {
          if (longitudeToggled) {
            if (TextUtils.isEmpty(infoText.toString())) {
              infoText.append("精  度 : 00.00");
            }
            else {
              infoText.append("\n精  度 : 00.00");
            }
          }
          else {
            if (TextUtils.isEmpty(infoText.toString())) {
              infoText.append("精  度 : " + df.format(location.getAccuracy()));
            }
            else {
              infoText.append("\n精  度 : " + df.format(location.getAccuracy()));
            }

          }
        }
      }
      // With no altitude or speed shown, satellites share the accuracy line when that is shown and
      // otherwise start a new line. With either shown, satellites always follow on the current
      // line.
      if (!showAltitude && !showSpeed) {
        if (showSatellite) {
          if (satelliteToggled) {
            if (showLongitude) {
              infoText.append("   卫  星 : (00/00)");
            }
            else {
              infoText.append("\n卫  星 : (00/00)");
            }
          }
          else {
            if (satellites == null) {
            }
            else {
              if (showLongitude) {
                infoText.append("   卫  星 : (" + fixedSatelliteCount + "/" + satellites.size() + ")");
              }
              else {
                infoText.append("\n卫  星 : (" + fixedSatelliteCount + "/" + satellites.size() + ")");
              }
            }
          }
        }
      }
      else {
        if (showSatellite) {
          if (satelliteToggled) {
            if (showLongitude) {
              infoText.append("   卫  星 : (00/00)");
            }
            else {
              infoText.append("   卫  星 : (00/00)");
            }
          }
          else {
            if (satellites == null) {
            }
            else {
              if (showLongitude) {
                infoText.append("   卫  星 : (" + fixedSatelliteCount + "/" + satellites.size() + ")");
              }
              else {
                infoText.append("   卫  星 : (" + fixedSatelliteCount + "/" + satellites.size() + ")");
              }
            }
          }
        }

      }

    }
    else {
      /* 地图坐标系 */
      SpatialReference srs = MapzoneApplication.getInstance().getGeoMap().getViewSpatialRef();
      SpatialReference destSRS = SpatialReference.wgs84();
      if (srs != null && !srs.isGeographic()) {
        srs = srs.toGeographic();
      }
      if (srs != null) {
        PointGeometry p1 = new PointGeometry(destSRS, Double.parseDouble(lon), Double.parseDouble(lat));
        PointGeometry p2 = new PointGeometry(srs, 0, 0);
        SpatialReference.transformPoint(p1, p2);
        lon = p2.getX() + "";
        lat = p2.getY() + "";
      }
      if (gpsCoordStyle == 1) {
        if (gpsStyleChanged) {
          lon = "00.0000000";
          lat = "000.0000000";
        }
        else {
          DecimalFormat df1 = new DecimalFormat(".#######");
          lat = df1.format(Double.parseDouble(lat));
          lon = df1.format(Double.parseDouble(lon));
        }
      }
      else if (gpsCoordStyle == 2) {
        if (gpsStyleChanged) {
          lon = "00°00.00000′";
          lat = "000°00.00000′";
        }
        else {
          lat = formatCoordinate(lat, 2);
          lon = formatCoordinate(lon, 2);
        }
      }
      else if (gpsCoordStyle == 3) {
        if (gpsStyleChanged) {
          lat = "000°00′00.0000″";
          lon = "00°00′00.0000″";
        }
        else {
          lat = formatCoordinate(lat, 3);
          lon = formatCoordinate(lon, 3);
        }
      }
      if (showGps) {
        if (boundService == null || boundService.getLocationManager() == null) {
        }
        else {
          // In lon/lat-locked mode 2, GNSS follows the projection text directly. In the other
          // modes it starts a new line.
          infoText.append(shadowStyleMode == 2 ? "" : "\n");
          if (GpsManager.hasOffset()) {
            autoFixText.setVisibility(View.VISIBLE);
            infoText.append("GNSS : " + lon + "," + lat);
          }
          else {
            autoFixText.setVisibility(View.GONE);
            infoText.append("GNSS : " + lon + "," + lat);
          }
        }
      }
      if (!showGps) {
        autoFixText.setVisibility(View.INVISIBLE);
      }

      if (showAltitude) {
        if (altitudeToggled) {
          infoText.append("\n海  拔 : 00.000");

        }
        else {
          infoText.append("\n海  拔 : " + alt);
        }
      }
      if (showSpeed) {
        if (speedToggled) {
          if (showAltitude) {
            infoText.append("   速  度 : **km/h");
          }
          else {
            infoText.append("\n速  度 : **km/h");
          }
        }
        else {
          if (showAltitude) {
            infoText.append("   速  度 : " + location.getSpeed());
          }
          else {
            infoText.append("\n速  度 : " + location.getSpeed());
          }
        }
      }
      if (showLongitude) {
        if (longitudeToggled) {
          infoText.append("\n精  度 : 00.00");
        }
        else {
          infoText.append("\n精  度 : " + df.format(location.getAccuracy()));
        }
      }
      if (showSatellite) {
        if (satelliteToggled) {
          if (showLongitude) {
            infoText.append("   卫  星 : (00/00)");
          }
          else {
            infoText.append("\n卫  星 : (00/00)");
          }
        }
        else {
          if (satellites == null) {
          }
          else {
            if (showLongitude) {
              infoText.append("   卫  星 : (" + fixedSatelliteCount + "/" + satellites.size() + ")");
            }
            else {
              infoText.append("\n卫  星 : (" + fixedSatelliteCount + "/" + satellites.size() + ")");
            }
          }
        }
      }
    }
    // Location callbacks are not guaranteed to run on the main thread, so the only direct change
    // to the bar text is posted through runOnUiThread.
    hostActivity.runOnUiThread(new SafeTask(hostActivity) {
      @Override
      public void performTask(Context activity) throws Exception {
        coordinateText.setText(infoText.toString());
      }
    });

  }

  /**
   * 刷新屏幕中心点坐标显示
   */
  @Override
  public void refresh() {
    screenCenter = getAndSetScreenCenter();

    if (showCenter) {
      if (screenCenter == null || screenCenter.length != 2) {

      }
      else {
        screenCenterText.setText("中  心 :" + screenCenter[0] + "," + screenCenter[1]);
        String longitude = "";
        String latitude = "";
        if (screenCenter.length == 2) {
          longitude = screenCenter[0];
          latitude = screenCenter[1];
          if (centerCoordStyle == 1) {
            if (centerStyleChanged) {
              longitude = "00.0000000";
              latitude = "000.0000000";
            }
            else {
              DecimalFormat df = new DecimalFormat(".#######");
              longitude = df.format(Double.parseDouble(longitude));
              latitude = df.format(Double.parseDouble(latitude));
            }
          }
          else if (centerCoordStyle == 2) {
            if (centerStyleChanged) {
              longitude = "00°00.00000′";
              latitude = "000°00.00000′";
            }
            else {
              longitude = formatCoordinate(longitude, 2);
              latitude = formatCoordinate(latitude, 2);
            }
          }
          else if (centerCoordStyle == 3) {
            if (centerStyleChanged) {
              longitude = "00°00′00.0000″";
              latitude = "000°00′00.0000″";
            }
            else {
              longitude = formatCoordinate(longitude, 3);
              latitude = formatCoordinate(latitude, 3);
            }
          }
          // Projected centres are rounded to two decimals. A value that cannot be parsed, such as
          // one already in degree format, is replaced by an empty string instead of throwing.
          if (!centerSystem.isGeographic()) {
            DecimalFormat df = new DecimalFormat(".##");
            try {
              longitude = df.format(Double.parseDouble(longitude));
            } catch (NumberFormatException e) {
              longitude = "";
            }
            try {
              latitude = df.format(Double.parseDouble(latitude));
            } catch (NumberFormatException e) {
              latitude = "";
            }
          }
          screenCenterText.setText("中  心 : " + longitude + "," + latitude);
          screenCenterText.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Whatever provider is reported, only the network provider is checked. When it is enabled, the
   * no-location message is replaced by "not located", and any other text is left alone.
   */
  @Override
  public void onProviderEnabled(String provider) {

    GeoMapView geoMap = MapzoneApplication.getInstance().getMapControl().getGeoMap();

    LocationManager locationManager = (LocationManager) hostActivity.getSystemService(Context.LOCATION_SERVICE);

    boolean enabled = (locationManager != null
      && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

    if (enabled) {
      if (coordinateText.getText().toString().equals(noLocationText)) {
        coordinateText.setText("未定位");
      }
    }
    this.invalidate();
  }

  /**
   * Asks LocationManager for the best enabled provider that is low power, gives altitude and has
   * fine accuracy. It returns null if none matches.
   */
  private String getBestLocationProvider() {
    Criteria mCriteria = new Criteria();
    mCriteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
    mCriteria.setAltitudeRequired(true); //  是否需要得到海拔
    mCriteria.setBearingAccuracy(Criteria.ACCURACY_MEDIUM); // 设置方位精度
    mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
    LocationManager locationManager = (LocationManager) hostActivity.getSystemService(Context.LOCATION_SERVICE);
    String locationProvider = locationManager.getBestProvider(mCriteria, true);
    return locationProvider;
  }

  /**
   * With network location turned on and a network available, updates with zero fixed satellites
   * are dropped, so the bar does not fall back to "locating" while network fixes may still arrive.
   * In all other cases every update is passed on.
   */
  @Override
  public void onSatelliteUpdate(int inView, int fixed) {
    // 开启网络定位且网络可用时，只在有定位卫星时更新
    if (MapSettings.getInstanceNoContext().getBooleanSetting("startlocationbynetwork")) {
      if (NetworkUtils.isNetworkAvailable(getContext())) {
        if (fixed != 0) {
          updateSatellites(inView, fixed);
        }
      }
      else {
        updateSatellites(inView, fixed);
      }
    }
    else {
      updateSatellites(inView, fixed);
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  /**
   * Lighter than attach(Activity): it only posts the no-location message when location services
   * are off and makes sure the GPS status icon is visible. It registers nothing.
   */
  @Override
  public void attach() {
    if (!isLocationEnabled(hostActivity)) {
      hostActivity.runOnUiThread(new SafeTask(hostActivity) {
        @Override
        public void performTask(Context activity) throws Exception {
          coordinateText.setText(noLocationText);
        }
      });
    }
    if (gpsStatusImage.getVisibility() == INVISIBLE || gpsStatusImage.getVisibility() == GONE) {
      gpsStatusImage.setVisibility(android.view.View.VISIBLE);
    }
  }

  /**
   * Binds only when the application is MapzoneApplication, its LocationService exists and that
   * service's location manager is a GpsManager. In every other case attached stays false, so a
   * later call can try again. boundService is set last, and from then on the GNSS part and
   * satellite updates have a service to read.
   */
  @Override
  public void attach(Activity activity) {
    if (attached) {
      return;
    }
    Application application = activity.getApplication();
    if (application instanceof MapzoneApplication) {
      LocationService locationService = ((MapzoneApplication) application).getLocationService();
      if (locationService != null) {
        Marker lm = locationService.getLocationManager();
        if (lm != null && lm instanceof GpsManager) {
          attached = true;
          GpsManager gpsManager = (GpsManager) lm;
          gpsManager.addListener(this);
          gpsStatusImage.setStatusSource(gpsManager);
          registerListeners(activity);
          this.boundService = locationService;
        }
      }
    }
  }

  /**
   * 撤销 attach(Activity) 的登记：定位监听、定位开关观察者和网络广播
   */
  @Override
  public void dismiss() {
    if (!attached) {
      return;
    }
    attached = false;
    // Clearing boundService afterwards makes updateLocationText skip the GNSS part. dismiss
    // unregisters through hostActivity, matching the activity used in attach(Activity).
    if (boundService != null && boundService.getLocationManager() instanceof GpsManager) {
      ((GpsManager) boundService.getLocationManager()).removeListener(this);
    }
    hostActivity.getContentResolver().unregisterContentObserver(gpsSwitchObserver);
    hostActivity.unregisterReceiver(networkReceiver);
    boundService = null;
  }
}
