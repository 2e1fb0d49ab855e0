/*
 * Runs a popup in the top-right corner of the main activity that starts, shows and stops track
 * recording, and shows or hides a navigation section. onStateChanged and setTrackOn set trackOn,
 * and updateVisibility turns that into layout visibility, starts the recording service and starts
 * a one-second timer that refreshes distance and elapsed time through refreshHandler. The close
 * button calls resetTrack, which stops recording and checks the track has enough points. One
 * second later closeHandler runs saveTrackFile, which reads the track's points and summary from
 * the track database and writes one feature to the FS_TRACK_PL layer when that layer exists.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.TrackRecordActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.ui.ToggleListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.api.geometry.mzPath;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.database.DatabaseFile;
import com.calvira.dradavo.track.TrackManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.track.TrackPointRecorder;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrackInfoWindow extends PopupWindow implements ToggleListener {
    /**
     * Set in the constructor, so it holds the most recently built window.
     */
    private static TrackInfoWindow instance = null;
    private View contentView;
    private BaseMainActivity activity;
    private LinearLayout navigationLayout;//导航布局
    private LinearLayout trackLayout;//轨迹控制
    private View popControlView;//轨迹的隐藏和显示
    private boolean navigationShown = false;
    /**
     * Only changes when the track button is enabled in APPConfiguration; see setTrackOn.
     */
    private boolean trackOn = false;
    /**
     * true while the track details are expanded; popControlView toggles it.
     */
    private boolean contentExpanded = true;
    private TextView distanceText;//轨迹距离
    private TextView timeText;//轨迹时间
    private View closeButton;//关闭按钮
    @SuppressLint("HandlerLeak")
    private SafeHandler refreshHandler;
    private TextView tipsText;//收缩时显示的提示
    private LinearLayout trackContentLayout;//轨迹控制的content布局
    /**
     * Non-null only while the one-second refresh runs; cancelled by isTrackValid, updateVisibility
     * and before each restart in startTimer.
     */
    private Timer timer;
    /**
     * Recomputed on each tick from the recorder's track name, read as a time.
     */
    private long startTimeMillis = 0;
    /**
     * Flat longitude/latitude pairs filled by saveTrackFile.
     */
    private double[] trackPoints;
    /**
     * Key of the track to save. resetTrack captures it from the recorder's track name, and it is
     * cleared for a too-short track, which makes saveTrackFile return without writing.
     */
    private String trackCreateTime;

    @SuppressLint("HandlerLeak")
    private SafeHandler closeHandler;

    /**
     * Builds both handlers, publishes the instance, inflates the content and adds this window to
     * the main page's edit items so it receives onStateChanged.
     */
    public TrackInfoWindow(BaseMainActivity activity) {
        refreshHandler = new SafeHandler(this.activity) {
            @Override
            public void handleMessageTry(Message msg) throws Exception {
                // Elapsed time since the track start; for example, a track started 90 s ago gives
                // 90000 ms, which formatDuration turns into text.
                long time = System.currentTimeMillis() - startTimeMillis;
                distanceText.setText(TrackPointRecorder.getInstance().getDistanceText());
                timeText.setText(TrackRecordActivity.formatDuration(time));
            }
        };
        closeHandler = new SafeHandler(this.activity) {
            @Override
            public void handleMessageTry(Message msg) throws Exception {
                // Runs one second after the close button is pressed.
                saveTrackFile();
            }
        };
        instance = this;
        this.activity = activity;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(createContentView());
        MainPageStateBiz.getInstance().getEditItems().add(this);
    }

    /**
     * Also has side effects: it always cancels the timer. With no track key it returns false. With
     * fewer than 3 points (for example 2) it saves the recorder's current track, clears
     * trackCreateTime so nothing is written to the layer, tells the user, and returns false.
     */
    private boolean isTrackValid() {
        String TRACE_CORD_KEY = "";
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        TRACE_CORD_KEY = TrackPointRecorder.getInstance().getTrackKey();
        if (TextUtils.isEmpty(TRACE_CORD_KEY)) {
            // 没有轨迹
            return false;
        } else if (TrackPointRecorder.getInstance().countCurrentPoints() < 3) {

            TrackPointRecorder.getInstance().saveCurrentTrack();
            trackCreateTime = "";
            DialogUtils.getInstance().showMessageDialog(activity, "本次轨迹记录点过少，不做保存");
            return false;
        }
        return true;
    }

    private void stopTrackService() {
        Intent intent = new Intent(activity, TrackService.class);
        activity.stopService(intent);
    }

    /**
     * Clears the display and the persisted open flag and create time, turns off map track status,
     * stops the service, and then validates the track.
     */
    private void resetTrack() {
        timeText.setText("00:00:00");
        distanceText.setText("0");
        if (APPConfiguration.MainPager.isShowTrackButton) {
            activity.setTrackVisibility(View.VISIBLE);
        }
        MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", false);
        MapSettings.getInstanceNoContext().saveString("TRACKCREATETIME", "");
        activity.getMapControl().setTrackStatus(false);
        activity.getMapControl().refresh();
        stopTrackService();
        // Captured before isTrackValid, which may clear it again for a short track.
        trackCreateTime = TrackPointRecorder.getInstance().getTrackName();
        if (!isTrackValid()) {
            return;
        }


    }

    private View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.track_information_layout2, null);
        navigationLayout = contentView.findViewById(R.id.navigation_information_ll);
        trackLayout = contentView.findViewById(R.id.track_ll);
        trackContentLayout = contentView.findViewById(R.id.track_content_ll);
        distanceText = contentView.findViewById(R.id.track_distance);
        timeText = contentView.findViewById(R.id.track_time);
        tipsText = contentView.findViewById(R.id.track_tips);
        closeButton = contentView.findViewById(R.id.close_track);
        closeButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Hides the track section, then resets and validates the track; the layer save
                // runs a second later through closeHandler instead of inline.
                setTrackOn(false);
                resetTrack();
                closeHandler.sendEmptyMessageDelayed(1, 1000);
            }
        });
        popControlView = contentView.findViewById(R.id.track_info_popcontrol);
        popControlView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Collapsing hides the details and shows the tip; expanding does the reverse.
                if (contentExpanded) {
                    trackContentLayout.setVisibility(View.GONE);
                    tipsText.setVisibility(View.VISIBLE);
                } else {
                    trackContentLayout.setVisibility(View.VISIBLE);
                    tipsText.setVisibility(View.GONE);
                }
                contentExpanded = !contentExpanded;
            }
        });
        return contentView;
    }

    public static TrackInfoWindow getInstance() {
        return instance;
    }

    /**
     * The track section is handled only when the track button is enabled. On, it shows the layout,
     * hides the activity's track button, starts the service and starts the timer. Off, it cancels
     * the timer and zeroes the text. The navigation section always follows navigationShown.
     */
    private void updateVisibility() {
        if (APPConfiguration.MainPager.isShowTrackButton) {
            if (trackOn) {
                trackLayout.setVisibility(View.VISIBLE);
                activity.setTrackVisibility(View.INVISIBLE);
                startTrack();
                startTimer();
            } else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                trackLayout.setVisibility(View.GONE);
                activity.setTrackVisibility(View.VISIBLE);
                timeText.setText("00:00:00");
                distanceText.setText("0");
                if (APPConfiguration.MainPager.isShowTrackButton) {
                    activity.setTrackVisibility(View.VISIBLE);
                }
            }
        }
        if (navigationShown) {
            navigationLayout.setVisibility(View.VISIBLE);
        } else {
            navigationLayout.setVisibility(View.GONE);
        }
        // The popup is dismissed only when neither the track nor the navigation section is in use.
        if (!trackOn && !navigationShown && isShowing()) {
            dismiss();
        }
    }

    /**
     * Returns without writing if there is no track database or no trackCreateTime. Otherwise it
     * collects the matching points as text lines and as a WGS84 path, and saves them with the
     * start, end, hours and kilometres as one FS_TRACK_PL row.
     */
    private void saveTrackFile() {
        List<PointGeometry> pointGeometries = new ArrayList<>();
        MapSettings.getInstanceNoContext().initDirectories();
        DatabaseFile dao = TrackManager.getDatabase();
        if (dao == null) {
            return;
        }
        if (!dao.isOpen()) {
            // Opens system.db in the base directory when the shared database is closed.
            dao.open(new File(MapSettings.getInstanceNoContext().getBaseDir() + "/" + "system.db"));
        }
        String key;
        if (TextUtils.isEmpty(trackCreateTime)) {
            return;
        } else {
            key = trackCreateTime;
        }
        Cursor cursor = dao.query("trackPoint", new String[]{"point_id", "point_lon", "point_lat", "point_gpstime"}, "track_create_time=?", new String[]{key + ""});
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String strData = "";
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String str = "";
                    double x = cursor.getDouble(cursor.getColumnIndex("point_lon"));
                    double y = cursor.getDouble(cursor.getColumnIndex("point_lat"));
                    // Each point becomes a line "lon,lat,yyyy-MM-dd_HH-mm-ss" ending in CRLF.
                    str += x + "," + y + "," + format.format(TrackRecordActivity.parseTime(cursor.getString(cursor.getColumnIndex("point_gpstime")))) + "\r\n";
                    // Appends the new line after the text so far, so FILE keeps the rows in cursor
                    // order.
                    if (!TextUtils.isEmpty(strData)) {
                        str = strData + str;
                    }
                    strData = str;
                    pointGeometries.add(new PointGeometry(SpatialReference.wgs84(), x, y));
                }
                cursor.close();
                // Point i is stored at indices 2i and 2i+1; for example, 3 points give an array of
                // length 6.
                double[] points = new double[pointGeometries.size() * 2];
                trackPoints = new double[pointGeometries.size() * 2];
                for (int i = 0; i < pointGeometries.size(); i++) {
                    points[i * 2] = pointGeometries.get(i).getX();
                    points[i * 2 + 1] = pointGeometries.get(i).getY();
                    trackPoints[i * 2] = points[i * 2];
                    trackPoints[i * 2 + 1] = points[i * 2 + 1];
                }

                mzPath mzPath = new mzPath();
                // No matching points means nothing is written.
                if (trackPoints.length > 0) {
                    for (int i = 0; i < trackPoints.length / 2; i++) {
                        mzPath.addPoint(trackPoints[2 * i], trackPoints[2 * i + 1]);
                    }
                    mzPath.setSrid(SpatialReference.wgs84().getCode());
                    PathGeometry pathGeometry = new PathGeometry(SpatialReference.wgs84(), mzPath);
                    if (DataManager.getInstance().getLayerByName("FS_TRACK_PL") != null) {
                        String[] trackColumns = new String[]{"track_create_time", "trackName", "startTime", "endTime", "distance"};
                        if (dao == null || !dao.isOpen()) {
                            dao.open(new File(MapSettings.getInstanceNoContext().getBaseDir() + "/" + "system.db"));
                        }
                        Cursor trackCursor = dao.query("track", trackColumns, "track_create_time=?", new String[]{key + ""});
                        long trackTimer;
                        String startTime = "";
                        String endTime = "";
                        String mileage = "";
                        DataRow trackCordRow = new DataRow("FS_TRACK_PL");
                        trackCordRow.setValueObject(pathGeometry);
                        // The surveyor id and name come from the login when there is one, and are
                        // empty strings otherwise.
                        if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                            String adminId = LoginSet.userLogin.getLoginInfo().getUserID();
                            String adminName = LoginSet.userLogin.getLoginInfo().getUserName();
                            trackCordRow.setValue("dcyid", adminId);
                            trackCordRow.setValue("dcy", adminName);
                        } else {
                            trackCordRow.setValue("dcyid", "");
                            trackCordRow.setValue("dcy", "");
                        }
                        // If several track rows match the key, the values of the last one are
                        // kept.
                        while (trackCursor.moveToNext()) {
                            startTime = trackCursor.getString(trackCursor.getColumnIndex("startTime"));
                            endTime = trackCursor.getString(trackCursor.getColumnIndex("endTime"));
                            mileage = trackCursor.getString(trackCursor.getColumnIndex("distance"));
                        }
                        trackCursor.close();
                        // STARTTIME and ENDTIME hold the parsed millisecond values as strings.
                        String startMillis = "" + TrackRecordActivity.parseTime(startTime);
                        String endMillis = "" + TrackRecordActivity.parseTime(endTime);
                        trackCordRow.setValue("STARTTIME", "" + (startMillis));
                        trackCordRow.setValue("ENDTIME", "" + (endMillis));
                        //时间转换成小时单位 保留3位小数
                        trackTimer = (TrackRecordActivity.parseTime(endTime) - TrackRecordActivity.parseTime(startTime)) / 1000;
                        double temp = (double) trackTimer / 3600;
                        DecimalFormat df = new DecimalFormat("##.###");
                        trackCordRow.setValue("TIME", "" + (df.format(temp)));
                        // The distance is taken as metres: 2345 becomes "2.345". An empty or
                        // non-numeric distance throws, and the catch below skips the save.
                        double kmMileage = Double.parseDouble(mileage) / 1000;
                        trackCordRow.setValue("DISTANCE", "" + (df.format(kmMileage)));
                        trackCordRow.setValue("FILE", strData);
                        trackCordRow.save();
                    }
                }
            } catch (Exception e) {
                // Any exception while reading or saving is printed, and the feature is not
                // written.
                e.printStackTrace();
            }
            // the track database stays open: TrackRecorder shares it and closes it itself on reset
        }

    }


    /**
     * Restarts the refresh: the first tick after 1 s, then once every second.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startTimeMillis = TrackRecordActivity.parseTime(TrackPointRecorder.getInstance().getTrackName());
                refreshHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
    }

    /**
     * Needs location enabled, or the user is told to turn on GNSS. From Android O the service must
     * be started as a foreground service. If it is already running, only the map status and the
     * persisted flag are set, with no map refresh.
     */
    private void startTrack() {
        if (isGnssEnabled(activity)) {
            if (!AppStartup.isServiceRunning(activity, TrackService.class.getName())) {
                Intent intent = new Intent(activity, TrackService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
                MapzoneApplication.getInstance().getMapControl().setTrackStatus(true);
                MapzoneApplication.getInstance().getMapControl().refresh();
                MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", true);
            } else {
                MapzoneApplication.getInstance().getMapControl().setTrackStatus(true);
                MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", true);
            }
        } else {
            DialogUtils.getInstance().showMessageDialog(activity, "需要打开GNSS定位");
        }
    }

    public View getRootView() {
        return contentView;
    }

    /**
     * Anchored top-right: 12 dp from the right (36 px at density 3) and five status-bar heights
     * from the top (for example 5 x 72 = 360 px).
     */
    public void show() {
        if (!isShowing()) {
            View view = activity.getWindow().getDecorView();
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int xOffset = (int) (12 * dm.density);
            int yOffset = activity.getStatusBarHeight() * 5;
            showAtLocation(view, Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
        }
    }

    public void setNavigationShown(boolean on) {
        navigationShown = on;
        updateVisibility();
    }

    public boolean isGnssEnabled(Context context) {
        return OrientationHelper.isLocationEnabled(context);
    }

    public boolean isTrackOn() {
        return trackOn;
    }

    /**
     * When the popup is hidden it is shown first, so the track section appears inside a visible
     * window.
     */
    @Override
    public void onStateChanged(boolean play) {
        if (play) {
            if (isShowing()) {
                //弹框已显示，直接改变其状态
                setTrackOn(true);
            } else {
                //弹框未显示，先显示弹框，再改变其状态
                show();
                setTrackOn(true);
            }
        } else {
            //直接改变其状态
            setTrackOn(false);
        }
    }

    /**
     * Ignored when the track button is disabled, so trackOn stays unchanged.
     */
    public void setTrackOn(boolean on) {
        if (APPConfiguration.MainPager.isShowTrackButton) {
            trackOn = on;
            updateVisibility();
        }
    }
}
