/*
 * Shows a bottom panel for picking a navigation destination and either runs navigation on the map
 * or hands the trip to an external map app through an intent. The position comes from the map
 * control while idle and from GPS callbacks once attachNavTask registers this object. Each update
 * recomputes distance, travel time at a fixed speed, arrival clock time and bearing, and writes
 * them to this panel or to the TrackInfoWindow views bound in showInfoPopup. When navigation
 * starts, startPoint freezes the destination, so later picks from map hits or the center-point
 * menu are shown apart from it and need confirming. Construct, then call showNavigationPanel to
 * register the GPS, render and dismiss hooks.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.ui.Refreshable;

import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.database.DatabaseFile;
import com.calvira.dradavo.track.TrackManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.gps.GpsManager;
import app.layer.render.HitResult;
import app.map.geo.render.GeoMapView;
import app.map.geo.render.RenderListener;
import app.util.CoordinateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides showing the panel, this object is the GPS callback, the map render listener, its own
 * dismiss listener, a compass refreshable and a settings listener, so its fields are written from
 * all of those callbacks.
 */
public class NavigationPopup extends PopupWindow implements LocationCallback,
        RenderListener, PopupWindow.OnDismissListener, Refreshable, MapSettings.SettingListener {
    private Context context;
    private LinearLayout contentLayout;
    /**
     * 地图控制类
     */
    private MapControl mapControl;
    private GeoMapView geoMap;
    private View anchorView;
    private View rootView;
    private TextView startPointView;
    private TextView endPointView;
    private TextView distanceView;
    private TextView durationView;
    private DatabaseFile gpsStatus;
    private GpsManager navTask;
    /**
     * Latest known position; null or a point at exactly (0,0) counts as no fix in
     * hasCurrentLocation.
     */
    private PointGeometry currentLocation;
    private PointGeometry destination;
    /**
     * Distance to destination as returned by FileUtils.calculateDistance; formatDistance treats it
     * as meters.
     */
    private double distance;
    private String targetBearing;
    private String distanceText;
    private String durationText;
    private String arrivalTime;
    private String setLabel = "已设置";
    /**
     * True shows remaining duration and total distance; false shows arrival time and target
     * bearing. The information button toggles it.
     */
    private boolean detailMode = true;
    /**
     * Divisor that turns distance into hours, so the same unit as distance per hour; 12500 at 5000
     * gives 2 hours 30 minutes.
     */
    private int speed = 5000;
    /**
     * Static, so every instance sees the same state; the constructor resets it from whether the
     * map already holds a direction overlay.
     */
    public static boolean navigating;
    private boolean infoVisible = true;
    private TextView fullDistanceView;
    private View showMainButton;
    private TextView targetBearingView;
    private TrackInfoWindow infoPopup;
    private TextView deflectionView;
    /**
     * Destination frozen when navigation starts; null while idle, and stopNavigation sets it back
     * to null.
     */
    private PointGeometry startPoint;
    /**
     * Distance, bearing and distance text toward startPoint, shown in the TrackInfoWindow while
     * navigating.
     */
    private double startDistance;
    private String startBearing;
    private String startDistanceText;

    /**
     * 导航弹窗的构造函数
     *
     * @param context     上下文参数
     * @param destination 导航目标点
     */
    public NavigationPopup(Context context, PointGeometry destination) {
        // The fields must be set before createContentView, because it calls refreshNavigationInfo,
        // which reads mapControl, geoMap and destination.
        this.context = context;
        this.mapControl = MapzoneApplication.getInstance().getMapControl();
        this.geoMap = mapControl.getGeoMap();
        // Reopening the panel during an active navigation finds the overlay still present and
        // keeps navigating true.
        navigating = this.geoMap.getDirectionOverlay() != null;
        this.destination = destination;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) context.getResources().getDimension(R.dimen.nva_main_height));
        setContentView(createContentView());
        // The context is cast to Activity, so it must be one; the decor view anchors both this
        // panel and the waypoint menu.
        anchorView = ((Activity) context).getWindow().getDecorView();
        // Compass updates then reach refresh, which recomputes the turn hint.
        CompassViewSmall.registerRefreshable(this);
    }

    /**
     * Replaces any old direction overlay, makes sure track recording is active, then snapshots the
     * current destination and its forward values into the start fields.
     */
    private void startNavigation() {
        MzLog.logDebug("");
        geoMap.disposeDirectionOverlay();
        TrackManager.initialize();
        gpsStatus = TrackManager.getStatus();
        // If the track is not active it is restarted and the status read again, so gpsStatus
        // reflects the running track.
        if (!gpsStatus.isActive()) {
            TrackManager.restart();
            gpsStatus = TrackManager.getStatus();
        }
        geoMap.setDirectionOverlay(currentLocation, destination, System.currentTimeMillis());
        // From here on startPoint is the navigation target; the destination field can change
        // without moving it.
        startPoint = destination;
        startDistance = distance;
        startBearing = targetBearing;
        startDistanceText = distanceText;
        prepareMapRoute();
        // Set last, after the overlay and route target exist.
        navigating = true;
    }

    /**
     * navTask is only assigned in attachNavTask, so this must follow showNavigationPanel.
     */
    private void detachNavTask() {
        navTask.removeLocationCallback(this);
    }


    /**
     * 绑定控件
     */
    private void bindViews() {
        // All seven buttons share mainClickListener, which dispatches on the view id.
        startPointView = (TextView) rootView.findViewById(R.id.navigation_startpoint);
        endPointView = (TextView) rootView.findViewById(R.id.navigation_endpoint);
        distanceView = (TextView) rootView.findViewById(R.id.navigation_distance);
        durationView = (TextView) rootView.findViewById(R.id.navigation_residual_duration);
        rootView.findViewById(R.id.start_nav).setOnClickListener(mainClickListener);
        rootView.findViewById(R.id.start_baidu_nav).setOnClickListener(mainClickListener);
        rootView.findViewById(R.id.start_gaode_nav).setOnClickListener(mainClickListener);
        rootView.findViewById(R.id.stop_nav).setOnClickListener(mainClickListener);
        rootView.findViewById(R.id.navigation_end_container).setOnClickListener(mainClickListener);
        rootView.findViewById(R.id.navigation_information).setOnClickListener(mainClickListener);
        rootView.findViewById(R.id.navigation_closepop).setOnClickListener(mainClickListener);
    }

    private boolean hasCurrentLocation() {
        // A point at exactly (0,0) is treated as no fix, so that location is never shown as a real
        // position.
        return currentLocation != null && (currentLocation.getY() != 0 || currentLocation.getX() != 0);
    }


    /**
     * Handles close, stop, information toggle and the destination row; every other id is one of
     * the three start buttons, and all of them need a current location.
     */
    ViewClickListener mainClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            final int id = view.getId();
            if (id == R.id.navigation_closepop) {
                dismiss();
                // Page state 0 is set after every path that leaves the panel.
                MainPageStateBiz.getInstance().setState(0);
            } else if (id == R.id.stop_nav) {
                // While navigating, stopping needs confirmation; otherwise the GPS callback is
                // dropped and the panel closes directly.
                if (navigating) {
                    // 停止导航
                    confirmStopNavigation();
                } else {
                    detachNavTask();
                    dismissNavigation();
                    MainPageStateBiz.getInstance().setState(0);
                }
            } else if (id == R.id.navigation_information) {
                detailMode = !detailMode;
                updateTimeDisplay();
            } else if (id == R.id.navigation_end_container) {
                // Opens the destination choice menu anchored to the decor view.
                showWaypointMenu();

            } else {
                if (currentLocation == null) {
                    DialogUtils.showDefaultMessageDialog(context, "未获取当前位置，无法进行导航。");
                    return;
                }
                // The start point is converted in place to a WGS84 [longitude, latitude] array,
                // which only the external-app launchers read.
                SpatialReference WGS84 = SpatialReference.wgs84();
                double[] startLngLat = new double[]{currentLocation.getX(), currentLocation.getY()};
                SpatialReference.getTransform(currentLocation.getSpatialReference(), WGS84).transformCoordinates(startLngLat);
                if (id == R.id.start_nav) {  // 开始导航
                    if (destination == null) {
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialog(context, "请选择导航目标");
                        return;
                    } else if (startPoint != null) {
                        if (isDestinationUnchanged(startPoint)) {
                            dismiss();
                            return;
                        }
                    }
                    // Not navigating yet, so navigation starts without asking.
                    if (startPoint == null) {
                        double[] endLngLat = new double[]{destination.getX(), destination.getY()};
                        SpatialReference.getTransform(destination.getSpatialReference(), WGS84).transformCoordinates(endLngLat);
                        beginNavigation();
                    } else {
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName,
                                "确定变更目的地吗？", false, new DialogUtils.ClickHandler() {
                                    @Override
                                    public void onClickListener_try(View v, Dialog dialog) {
                                        if (v.getId() == R.id.dialog_sure) {
                                            double[] endLngLat = new double[]{destination.getX(), destination.getY()};
                                            SpatialReference.getTransform(destination.getSpatialReference(), WGS84).transformCoordinates(endLngLat);
                                            beginNavigation();
                                        } else {
                                            destination = startPoint;
                                            MainPageStateBiz.getInstance().setState(0);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                    }
                } else if (id == R.id.start_baidu_nav) { // 百度地图导航
                    // Both external launchers convert the destination to WGS84 the same way as the
                    // start, so the two arrays share one coordinate order.
                    if (destination != null) {
                        double[] endLngLat = new double[]{destination.getX(), destination.getY()};
                        SpatialReference.getTransform(destination.getSpatialReference(), WGS84).transformCoordinates(endLngLat);
                        new NavigationLauncher(context, NavigationLauncher.TYPE_BAIDU, startLngLat, endLngLat).navigate();
                    } else {
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialog(context, "请选择导航目标");
                    }
                } else if (id == R.id.start_gaode_nav) { // 高德地图导航
                    if (destination != null) {
                        double[] endLngLat = new double[]{destination.getX(), destination.getY()};
                        SpatialReference.getTransform(destination.getSpatialReference(), WGS84).transformCoordinates(endLngLat);
                        new NavigationLauncher(context, NavigationLauncher.TYPE_AMAP, startLngLat, endLngLat).navigate();
                    } else {
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialog(context, "请选择导航目标");
                    }
                }
            }
        }

    };

    /**
     * Derives the turn hint by comparing the stored MATCHINGANGLE with NAVIGATIONANGLE, the
     * counterclockwise-from-east angle that computeBearing saves as an int.
     */
    private void updateDeflectionText() {
        String matchingAngleStr = MapSettings.getInstanceNoContext().getStringOrDefault("MATCHINGANGLE", "");
        String navigationAngleStr = MapSettings.getInstanceNoContext().getStringOrDefault("NAVIGATIONANGLE", "");
        // MATCHINGANGLE may hold a decimal, so it is parsed as double and truncated; empty values
        // count as 0.
        int matchingAngle = TextUtils.isEmpty(matchingAngleStr) ? 0 : ((int) (Double.parseDouble(matchingAngleStr)));
        int navigationAngle = TextUtils.isEmpty(navigationAngleStr) ? 0 : Integer.parseInt(navigationAngleStr);
        // Right is the default; the quadrant checks below switch to left.
        int a = Math.abs(matchingAngle - navigationAngle);
        // 前进,左,右
        String direction = "右";
        if (a == 0) {
            direction = "";
        } else if (navigationAngle >= 0 && navigationAngle < 90) {
            if (a > 180 || matchingAngle <= navigationAngle) {
                direction = "左";
            }
        } else if (navigationAngle >= 90 && navigationAngle < 180) {
            if (a > 180 || matchingAngle <= navigationAngle) {
                direction = "左";
            }
        } else if (navigationAngle >= 180 && navigationAngle < 270) {
            // Example: navigation 200 and matching 30 satisfy 30 <= 200 and 30 >= 20, so left;
            // matching 10 fails 10 >= 20 and stays right.
            if (matchingAngle <= navigationAngle && (matchingAngle >= navigationAngle || matchingAngle >= navigationAngle - 180)) {
                direction = "左";
            }
        } else if (navigationAngle >= 270 && navigationAngle < 360) {
            if (matchingAngle <= navigationAngle && (matchingAngle >= navigationAngle || matchingAngle >= navigationAngle - 180)) {
                direction = "左";
            }
        } else {
            direction = "";
        }

        // The difference is folded into 0..180, so 270 becomes 90. Under 3 degrees the hint
        // becomes 前进 whatever side was chosen.
        a = a > 180 ? (360 - a) : a;
        if (a < 3) {
            direction = "前进";
        }
        // deflectionView exists only after showInfoPopup, so before that the hint is computed but
        // not shown.
        if (null != deflectionView) {
            if (direction.equals("前进")) {
                deflectionView.setText("导航方向：" + direction);
            } else {
                deflectionView.setText("导航方向：向" + direction + "转");
            }
        }
    }

    /**
     * 更新界面数据及其他
     */
    private void refreshNavigationInfo() {
        MzLog.logDebug("");
        // While navigating, currentLocation is not re-read from the map control. It keeps the
        // latest fix that onLocationUpdate set.
        if (!navigating) {
            currentLocation = mapControl.getMyLocationGeoPoint();
        }
        String currentLocationStr;
        if (hasCurrentLocation()) {
            currentLocationStr = formatPoint(currentLocation);
        } else {
            currentLocationStr = "定位中";
        }
        startPointView.setText(currentLocationStr);
        // With a destination, forward values are recomputed; without one but during navigation,
        // the start values toward startPoint are refreshed instead.
        if (null != destination) {
            endPointView.setText(formatPoint(destination));
            if (hasCurrentLocation()) {
                distance = FileUtils.calculateDistance(currentLocation, destination);
                updateForwardInfo();
            }
        } else {
            if (null != startPoint) {
                endPointView.setText(formatPoint(startPoint));
                if (hasCurrentLocation()) {
                    startDistance = FileUtils.calculateDistance(currentLocation, startPoint);
                    updateStartInfo();
                }
            }
        }
    }

    /**
     * Any button other than cancel opens the location settings.
     */
    private void showGpsRequiredDialog() {
        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, "当前功能需要使用手机GPS,是否打开手机GPS", false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                } else {
                    openLocationSettings(context);
                }
            }
        });
    }

    private void updateForwardInfo() {
        // Hours are whole hours of distance/speed; minutes come from the leftover fraction.
        // Example: 12500 at 5000 gives 2 hours and 2500/5000*60 = 30 minutes, "2小时30分"; 3000 gives
        // 0 hours and 36 minutes, "36分".
        int hour = Double.valueOf(distance / speed).intValue();
        int minute = hour >= 1 ? Double.valueOf((distance % speed / (double) speed) * 60).intValue() : Double.valueOf(
                (distance / (double) speed) * 60).intValue();
        // Arrival time, bearing and distance text are all refreshed before updateTimeDisplay reads
        // them.
        arrivalTime = formatArrivalTime(hour, minute);
        targetBearing = computeBearing();
        distanceText = formatDistance(distance);
        StringBuilder durationBuilder = new StringBuilder();
        durationBuilder.append(hour == 0 ? "" : hour + "小时");
        durationBuilder.append(minute).append("分");
        durationText = durationBuilder.toString();
        updateTimeDisplay();
    }

    /**
     * Same time math as updateForwardInfo, applied to startDistance and shown in the
     * TrackInfoWindow.
     */
    private void updateStartInfo() {
        int hour = Double.valueOf(startDistance / speed).intValue();
        int minute = hour >= 1 ? Double.valueOf((startDistance % speed / (double) speed) * 60).intValue() : Double.valueOf(
                (startDistance / (double) speed) * 60).intValue();
        String startArrivalTime = formatArrivalTime(hour, minute);
        // computeBearing reads the destination field, so it is briefly swapped to startPoint and
        // restored. This call also leaves NAVIGATIONANGLE holding the bearing to startPoint, since
        // the last computeBearing call wins.
        PointGeometry editedDestination = destination;
        destination = startPoint;
        startBearing = computeBearing();
        destination = editedDestination;
        startDistanceText = formatDistance(startDistance);
        StringBuilder durationBuilder = new StringBuilder();
        durationBuilder.append(hour == 0 ? "" : hour + "小时");
        durationBuilder.append(minute).append("分");
        String startDurationText = durationBuilder.toString();
        updateBearingDisplay();
    }

    private void showWaypointMenu() {
        MzLog.logDebug("");

        // The two lists stay parallel; the click handler identifies the choice by its icon rather
        // than its position, because the first entry exists only when a destination is set.
        final ArrayList<String> itemList = new ArrayList<>();
        final ArrayList<Integer> iconList = new ArrayList<>();
        if (null != destination) {
            itemList.add(setLabel + formatPoint(destination));
            iconList.add(R.drawable.ic_location);
        }
        itemList.add("当前中心点:" + formatPoint(mapControl.getCenterPoint()));
        iconList.add(R.drawable.ic_sketch_center);

        NavPopup menuPopup = new NavPopup(context, anchorView, itemList, iconList, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                final int icon = iconList.get(position);
                // Choosing the already set target changes nothing.
                if (icon == R.drawable.ic_location) {
                    // 已设置的目标点
                } else if (icon == R.drawable.ic_sketch_center) {
                    // 地图中心点
                    destination = mapControl.getCenterPoint();
                    endPointView.setText(setLabel + formatPoint(destination));
                    distance = FileUtils.calculateDistance(currentLocation, destination);
                    updateForwardInfo();
                }
            }
        });
        menuPopup.showAtTopRight();
    }

    /**
     * Handles the two buttons that showInfoPopup adds to the track info window: ending navigation
     * with confirmation and collapsing or expanding its content.
     */
    private ViewClickListener infoClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            int id = view.getId();
            if (id == R.id.nav_info_showmain) {
                confirmStopNavigation();
            } else if (id == R.id.navigation_info_popcontrol) {
                // contentLayout is bound in showInfoPopup, so this toggle works only after that
                // call.
                if (infoVisible) {
                    contentLayout.setVisibility(View.GONE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                }
                infoVisible = !infoVisible;
            }
        }
    };

    private void attachNavTask() {
        // Location updates keep arriving through onLocationUpdate until detachNavTask runs, even
        // after the panel is dismissed.
        navTask = geoMap.getGpsManager();
        navTask.addLocationCallback(this);
    }

    private void restartNavigation() {
        // Dismissing first runs onDismiss, so map hits stop changing the destination, while the
        // GPS callback stays attached and keeps updating the info window.
        dismiss();
        startNavigation();
    }

    @Override
    public void onDismiss() {
        // Undoes the render listener and payload registration from showNavigationPanel; the GPS
        // callback is left in place.
        mapControl.getGeoMap().removeRenderListener(this);
        MapzoneApplication.getInstance().applyPayload(this);
    }

    private void updateTimeDisplay() {
        // Nothing is shown until both a destination and a real fix exist.
        if (null != destination && hasCurrentLocation()) {
            if (detailMode) {
                durationView.setText(durationText);
                distanceView.setText("全程:" + distanceText);
            } else {
                durationView.setText("到达时间:" + arrivalTime);
                distanceView.setText("目标方位:" + targetBearing);
            }
        }
    }

    /**
     * Writes the start values into the TrackInfoWindow views bound in showInfoPopup, then
     * refreshes the turn hint.
     */
    private void updateBearingDisplay() {
        if (null != destination && hasCurrentLocation()) {
            fullDistanceView.setText("全程:" + startDistanceText);
            targetBearingView.setText("目标方位:" + startBearing);
            String direction = MapSettings.getInstanceNoContext().getStringOrDefault("SensorDirection", "");
            // A SensorDirection value that is not valid JSON is only logged; the turn hint is
            // updated in either case.
            if (!TextUtils.isEmpty(direction)) {
                try {
                    JSONObject jsonObject = new JSONObject(direction);
                    String angle = (String) jsonObject.get("方位角");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            updateDeflectionText();
        }
    }

    private View createContentView() {
        // Views must be bound before refreshNavigationInfo writes to them.
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_navigation_layout, null);
        bindViews();
        refreshNavigationInfo();
        return rootView;
    }

    /**
     * 计算当前位置到目标点的方位角
     */
    private String computeBearing() {
        MzLog.logDebug("");
        String angle = "0度";
        if (null != currentLocation && null != destination) {
            // Both points are projected into a 3-degree UTM zone chosen from the destination X, so
            // plain planar trigonometry works on projected distances.
            SpatialReference sp = SpatialReference.zoneFor(destination.getSpatialReference(),
                    destination.getX(), UtmZone.ZoneType3, false);
            // 所选地物的点
            PointGeometry endPoint = new PointGeometry(sp, 0, 0);
            SpatialReference.transformPoint(destination, endPoint);
            // 当前位置的点
            PointGeometry startPoint = new PointGeometry(sp, 0, 0);
            SpatialReference.transformPoint(currentLocation, startPoint);
            // The names are swapped: x1/x2 hold northings and y1/y2 hold eastings, so dfRatio is
            // the east difference and dfRatio2 the north difference.
            double x1 = startPoint.getY();
            double x2 = endPoint.getY();
            double y1 = startPoint.getX();
            double y2 = endPoint.getX();
            double value = 0;
            double dfRatio = (y2 + (0.0 - y1));
            double dfRatio2 = (x2 + (0.0 - x1));
            if (dfRatio != 0) {
                // Gives the angle counterclockwise from east. Example: east 100, north 100 uses
                // quadrant 2, atan(1)/π = 0.25, (2.25*180+360)%360 = 45; east -100, north 0 uses
                // quadrant 1 and gives 180.
                int quadrant = dfRatio < 0.0 ? 1 : 2;
                value = (((quadrant + (Math.atan(dfRatio2 / dfRatio) / Math.PI)) * 180.0 + 360.0) % 360.0);
            } else {
                // A zero east difference would divide by zero, so due north or south is set
                // directly to 90 or 270.
                value = (dfRatio2 > 0.0) ? 90 : (dfRatio2 < 0.0) ? 270 : 0;
            }
            // The counterclockwise-from-east value is saved before conversion;
            // updateDeflectionText compares against this form.
            MapSettings.getInstanceNoContext().saveString("NAVIGATIONANGLE", "" + ((int) value));
            // 求正北方向夹角
            value = (90.0 - value + 360.0) % 360.0;
            StringBuffer angleBuffer = new StringBuffer();
            // The bearing is written as a deviation from the nearer north or south axis: 45
            // becomes 北偏东45, and 270 falls in the third range, giving 南偏西90.
            if (value > 0 && value <= 90) {
                angleBuffer.append("北偏东");
                angleBuffer.append(value);
            } else if (value > 90 && value <= 180) {
                angleBuffer.append("南偏东");
                angleBuffer.append(180.0 - value);
            } else if (value > 180 && value <= 270) {
                angleBuffer.append("南偏西");
                angleBuffer.append(value - 180.0);
            } else {
                angleBuffer.append("北偏西");
                angleBuffer.append(360.0 - value);
            }
            // 保留小数点后一位
            int index = angleBuffer.lastIndexOf(".");
            angle = angleBuffer.substring(0, index == -1 ? angleBuffer.length() : index + 2) + "度";
        }
        return angle;
    }

    @Override
    public void refresh() {
        String direction = MapSettings.getInstanceNoContext().getStringOrDefault("SensorDirection", "");
        if (!TextUtils.isEmpty(direction)) {
            try {
                JSONObject jsonObject = new JSONObject(direction);
                String angle = (String) jsonObject.get("方位角");
                updateDeflectionText();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and fires an intent for an external map app chosen by appType; both coordinate arrays
     * are WGS84 [longitude, latitude].
     */
    class NavigationLauncher {
        public static final int TYPE_BAIDU = 1;
        public static final int TYPE_AMAP = 3;
        Context context;
        int appType = TYPE_BAIDU;
        double[] origin;
        double[] target;

        /**
         * 构造函数
         *
         * @param context 上下文对象
         * @param appType 地图应用类型
         * @param origin  起点经纬度
         * @param target  终点经纬度
         */
        public NavigationLauncher(Context context, int appType, double[] origin, double[] target) {
            this.context = context;
            this.appType = appType;
            this.origin = origin;
            this.target = target;
        }

        /**
         * 跳转到第三方地图进行导航
         */
        public void navigate() {
            // Each supported type first checks that its package is installed and shows a long
            // toast if not; other types do nothing.
            switch (appType) {
                case TYPE_BAIDU:
                    if (!isAppInstalled(context, "com.baidu.BaiduMap")) {
                        Toast.makeText(context, "需要安装百度地图APP！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    openBaiduMap(origin, target);
                    break;
                case TYPE_AMAP:
                    if (!isAppInstalled(context, "com.autonavi.minimap")) {
                        Toast.makeText(context, "需要安装高德地图APP！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // This path passes only the target, so the external app routes from its own
                    // position.
                    openAmap(context, target);
                    break;
                default:
            }
        }

        public void openAmap(Context context, double[] position) {
            if (position == null) {
                return;
            }
            try {
                // Latitude is index 1 and longitude index 0, matching the [longitude, latitude]
                // arrays from mainClickListener.
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("androidamap://navi?sourceApplication=mapzone&poiname="
                                + "mapzone" + "&lat=" + position[1] + "&lon=" + position[0] + "&dev=1&style=2"));
                intent.setPackage("com.autonavi.minimap");
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "地址解析错误", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * 打开百度地图进行导航
         *
         * @param startPoint 开始点
         * @param endPoint   结束点
         */
        public void openBaiduMap(double[] startPoint, double[] endPoint) {
            try {
                // The intent: URI names the package and scheme; points are written as
                // latitude,longitude with coord_type wgs84 to match the conversion done before the
                // launcher is created.
                Intent i = Intent
                        .getIntent("intent://map/direction?" + "origin=latlng:" + startPoint[1] + "," + startPoint[0] + "|name:" + "我的位置"
                                + "&destination=latlng:" + endPoint[1] + "," + endPoint[0] + "|name:" + "目的地" + "&mode=driving"
                                + "&coord_type=wgs84" + "&src=mapzone" + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "地址解析错误", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Scans the installed package list linearly for an exact package name match.
         */
        public boolean isAppInstalled(Context context, String packageName) {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> pkgList = manager.getInstalledPackages(0);
            for (int i = 0; i < pkgList.size(); i++) {
                PackageInfo pI = pkgList.get(i);
                if (packageName.equals(pI.packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void prepareMapRoute() {
        MzLog.logDebug("");
        // Clears the old arrow and any selection, targets the current destination and requests a
        // redraw.
        geoMap.disposeNavArrow();
        geoMap.clearSelection();
        geoMap.setNavigationTarget(destination);
        mapControl.getGeoMap().submitRender();
    }

    /**
     * Like dismissNavigation, this only hides the panel; navigation state and the GPS callback are
     * untouched.
     */
    public void closeNavigation() {
        dismiss();
    }

    public void dismissNavigation() {
        dismiss();
    }

    /**
     * 停止导航功能
     */
    public void stopNavigation() {
        // Clears the frozen target and the map overlays, then drops the GPS callback and closes
        // the panel, leaving no navigation state behind.
        startPoint = null;
        geoMap.disposeNavArrow();
        geoMap.disposeDirectionOverlay();
        mapControl.getGeoMap().submitRender();
        navigating = false;
        this.detachNavTask();
        this.dismiss();
    }

    public void beginNavigation() {
        MzLog.logDebug("");
        // Location services are checked first; if off, the user is offered the settings and
        // nothing starts.
        if (!isGpsAvailable(context)) {
            showGpsRequiredDialog();
            return;
        }
        // With no fix yet, the user may still start; the direction overlay is created without a
        // start point, and later fixes fill it in through onLocationUpdate.
        if (currentLocation == null) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, "未获取当前位置，系统会自动获取GPS信号导航并开启轨迹，确定要继续么？", false, new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View v, Dialog dialog) {
                    dialog.dismiss();
                    if (v.getId() == R.id.dialog_cancel) {
                        return;
                    } else {
                        restartNavigation();
                        showInfoPopup();
                    }
                }
            });
        } else {
            this.restartNavigation();
            showInfoPopup();
            MainPageStateBiz.getInstance().setState(0);
        }
    }

    public void confirmStopNavigation() {
        showConfirmDialog(MapSourceConfig.appName, "确定结束导航吗?");
    }

    public void showNavigationPanel() {
        // Registers the payload, GPS callback and render listener; onDismiss undoes the payload
        // and render listener, and detachNavTask the GPS callback.
        MapzoneApplication.getInstance().setPayload(this);
        attachNavTask();
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        mapControl.getGeoMap().registerRenderListener(this);
        setOnDismissListener(this);
    }

    public void showInfoPopup() {
        // The track info window is a shared instance; it is shown only if hidden, and its views
        // are looked up again on every call.
        infoPopup = TrackInfoWindow.getInstance();
        infoPopup.setNavigationShown(true);
        if (!infoPopup.isShowing()) {
            infoPopup.show();
        }
        View content = TrackInfoWindow.getInstance().getRootView();
        fullDistanceView = (TextView) content.findViewById(R.id.navigation_distance);
        targetBearingView = (TextView) content.findViewById(R.id.navigation_distancet);
        deflectionView = (TextView) content.findViewById(R.id.navigation_deflection_direction);
        contentLayout = (LinearLayout) content.findViewById(R.id.navigation_content_ll);
        LinearLayout navigationDistanceTll = (LinearLayout) content.findViewById(R.id.navigation_distancet_ll);
        LinearLayout navigationDistanceLl = (LinearLayout) content.findViewById(R.id.navigation_distance_ll);
        showMainButton = content.findViewById(R.id.nav_info_showmain);
        showMainButton.setVisibility(View.VISIBLE);
        showMainButton.setOnClickListener(infoClickListener);
        View displayControl = content.findViewById(R.id.navigation_info_popcontrol);
        displayControl.setVisibility(View.VISIBLE);
        displayControl.setOnClickListener(infoClickListener);
        // Fills the freshly bound views right away instead of waiting for the next fix.
        updateStartInfo();
    }

    /**
     * The parameter shadows the field: it is compared with this.destination, and a null field
     * always counts as changed.
     */
    private boolean isDestinationUnchanged(PointGeometry destination) {
        if (this.destination == null) {
            return false;
        }
        SpatialReference sr = destination.getSpatialReference();
        SpatialReference endSR = this.destination.getSpatialReference();
        if (sr.getCode() != sr.getCode()) {
            SpatialReference.getTransform(sr, endSR).transform(destination);
        }
        // Coordinates are compared with exact double equality, so any difference at all counts as
        // a new destination.
        return destination.getX() == this.destination.getX() && destination.getY() == this.destination.getY();
    }

    private void openLocationSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                context.startActivity(intent);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public void setDestination(PointGeometry destination) {
        // A new non-null point replaces the destination; null during navigation falls back to
        // startPoint; null while idle, or the same point, changes nothing.
        if (destination != null && !isDestinationUnchanged(destination)) {
            this.destination = destination;
            refreshNavigationInfo();
        } else if (destination == null && navigating) {
            this.destination = this.startPoint;
            refreshNavigationInfo();
        }
    }


    @Override
    public void onSettingChanged(String key, Object value) {
        // Only the two angles that feed the turn hint trigger a refresh.
        if (key.equals("MATCHINGANGLE") || key.equals("NAVIGATIONANGLE")) {
            updateDeflectionText();
        }
    }

    private boolean isGpsAvailable(Context context) {
        return OrientationHelper.isLocationEnabled(context);
    }

    private String formatDistance(double distance) {
        // Exactly 0 gives "0m", values above 1000 are shown in kilometers with 2 decimals, and all
        // others, 1000 included, in meters with 1 decimal.
        if (distance == 0) {
            return "0m";
        } else if (distance > 1000) {
            return FileUtils.formatNumber(distance / 1000, 2, false) + "公里";
        }
        return FileUtils.formatNumber(distance, 1, false) + "米";
    }

    public void showConfirmDialog(String title, String message) {
        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(context, title, message, false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                // Cancel only closes the dialog; confirming resets the page state, clears the info
                // window's navigation flag and stops navigation.
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                } else {
                    MainPageStateBiz.getInstance().setState(0);
                    if (null != infoPopup) {
                        infoPopup.setNavigationShown(false);
                    }
                    stopNavigation();
                }
            }
        });
    }

    private String formatCoordinate(double coordinate) {
        MzLog.logDebug("");
        StringBuilder coordinateBuilder = new StringBuilder();
        // Converts decimal degrees to degrees, minutes and seconds with 3-digit seconds. Example:
        // 116.5 gives 116° and minuteDouble 30, so 30′ and 0 seconds. The degree is floored, so
        // -0.5 gives -1° and 30′.
        double degree = Math.floor(coordinate);
        double minuteDouble = (coordinate - new Double(degree).intValue()) * 60;
        double minute = Math.floor(minuteDouble);
        coordinateBuilder.append(new Double(degree).intValue());
        coordinateBuilder.append("°");
        coordinateBuilder.append(new Double(minute).intValue());
        coordinateBuilder.append("′");
        coordinateBuilder.append(CoordinateFormat.formatDecimal((minuteDouble - new Double(minute).intValue()) * 60, 3, false));
        coordinateBuilder.append("″");
        return coordinateBuilder.toString();
    }

    private String formatArrivalTime(int hour, int minute) {
        MzLog.logDebug("");
        // Calendar handles rollover past midnight: 22:45 plus 2 hours 30 gives 01:15.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hour);
        c.add(Calendar.MINUTE, minute);
        StringBuffer timeBuffer = new StringBuffer();
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Hours and minutes are zero-padded to two digits, so 9:05 prints as 09:05.
        if (h < 10) {
            timeBuffer.append(0);
        }
        timeBuffer.append(h);
        timeBuffer.append(":");
        int m = c.get(Calendar.MINUTE);
        if (m < 10) {
            timeBuffer.append(0);
        }
        timeBuffer.append(m);
        return timeBuffer.toString();
    }

    @Override
    public void onRenderStart() {
    }

    @Override
    public void onLocationUpdate(Location location) {
        // A null fix is ignored and leaves the last position in place.
        if (location == null) {
            return;
        }
        // Offsets are added in degrees to the raw WGS84 fix. Only the exact string "0" skips
        // parsing; any other value is parsed as double, and non-numeric text throws.
        String offsetLng = MapSettings.getInstanceNoContext().getStringOrDefault("GPSOFFSET_LNG", "0");
        String offsetLat = MapSettings.getInstanceNoContext().getStringOrDefault("GPSOFFSET_LAT", "0");
        PointGeometry pointGeometry;
        if (offsetLng.equalsIgnoreCase("0") && offsetLat.equalsIgnoreCase("0")) {
            pointGeometry = new PointGeometry(SpatialReference.wgs84(),
                    location.getLongitude(), location.getLatitude());
        } else {
            pointGeometry = new PointGeometry(SpatialReference.wgs84(),
                    location.getLongitude() + Double.parseDouble(offsetLng),
                    location.getLatitude() + Double.parseDouble(offsetLat));
        }
        currentLocation = pointGeometry;
        // An existing direction overlay has its start moved to the new fix and a redraw scheduled.
        if (geoMap.getDirectionOverlay() != null) {
            geoMap.getDirectionOverlay().setStartPoint(pointGeometry);
            mapControl.scheduleDraw();
        }
        // The forward values toward destination are recomputed and the start text replaced.
        if (!navigating || destination != null) {
            distance = FileUtils.calculateDistance(pointGeometry, destination);
            // 更新当前位置到终点的距离
            updateForwardInfo();
            startPointView.setText(formatPoint(pointGeometry));
        }
        // During navigation the distance to the frozen startPoint is also recomputed for the info
        // window.
        if (navigating) {
            startDistance = FileUtils.calculateDistance(pointGeometry, startPoint);
            // 更新当前位置到导航目标的距离
            updateStartInfo();
        }
    }

    /**
     * Satellite, NMEA and provider callbacks are required by LocationCallback but do nothing here.
     */
    @Override
    public void onSatelliteUpdate(int arg1, int arg2) {
    }

    @Override
    public void onNmeaReceived(long arg1, String nmea) {
    }


    private String formatPoint(PointGeometry pointGeometry) {
        MzLog.logDebug("");
        // Any input reference is converted to WGS84 first, so the text is always
        // longitude,latitude in degrees, minutes and seconds.
        PointGeometry point = new PointGeometry(SpatialReference.wgs84(), 0, 0);
        SpatialReference.transformPoint(pointGeometry, point);
        return formatCoordinate(point.getX()) + "," + formatCoordinate(point.getY());
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public void onRenderEnd() {
        // After each render, the first hit feature becomes the destination if it differs from the
        // current one. Its geometry is expected to be a SpatialGeometry point.
        List<HitResult> mapPoints = mapControl.getGeoMap().findHitResults(0);
        // Hits are read only while the render listener is registered, between showNavigationPanel
        // and dismiss, and only the first hit is used.
        if (!mapPoints.isEmpty()) {
            PointGeometry geometry = mapPoints.get(0).getFeature().getGeometry().toGeometryData().getCenter();
            // Refreshes only when the hit point differs from the current destination, so repeated
            // renders of the same selection cause no work.
            if (!isDestinationUnchanged(geometry)) {
                destination = geometry;
                refreshNavigationInfo();
            }
        }
    }

    @Override
    public void onRenderCancel() {
    }


}
