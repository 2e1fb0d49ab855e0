/*
 * Runs the screen that starts and stops GPS track recording, shows the live start time, distance
 * and elapsed time, and lists saved tracks so the user can show, export or delete them. Checking
 * the switch starts TrackService and a one-second Timer whose ticks post to refreshHandler, which
 * rewrites the info text. Unchecking it clears the saved flags, finishes the recording and reloads
 * the list through LoadTracksTask, which also stops the service. When the track has at least 3
 * points, a delayed message to trackHandler then runs saveTrack, which writes the track as a row
 * of the FS_TRACK_PL layer. Batch export and delete go through ButtonBar clicks and EventBus
 * CellState events.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.HistoryTrackAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.ui.ToggleListener;
import cn.dradavo.mapzone.ui.model.CellState;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.wiget.ButtonBar;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.api.geometry.mzPath;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.database.DatabaseFile;
import com.calvira.dradavo.track.TrackManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.map.geo.render.GeoMapView;
import app.map.overlay.GeometryOverlay;
import app.track.TrackPointRecorder;
import app.track.TrackSummary;

import gpx.io.xml.GpxWriter;
import gpx.io.xml.beans.GpxData;
import gpx.io.xml.beans.GpxPoint;
import gpx.io.xml.beans.GpxTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 轨迹记录界面
 */
public class TrackRecordActivity extends MzTitleBarActivity {

    /**
     * The activity itself, used wherever a Context is needed for the location check and dialogs.
     */
    private Context context = TrackRecordActivity.this;
    private TextView historyTitleTv;//历史轨迹条数
    private TextView infoTv;//轨迹记录文字信息
    private CheckBox startTrackCheckBox;
    private ListView historyListView;
    private List<TrackSummary> trackList;
    private HistoryTrackAdapter adapter;
    /**
     * One-second refresh timer; finishRecording and startTimer set it back to null after
     * cancelling, so a non-null value means a timer was started.
     */
    private Timer timer;
    /**
     * Epoch millis parsed from the recorder's track name; each refresh tick shows the current time
     * minus this value as the elapsed duration.
     */
    private long trackStartTime;
    /**
     * Key of the track that was just stopped, read later by saveTrack; when it is empty, saveTrack
     * writes nothing.
     */
    private String trackCreateTime;
    private MapControl mapControl;
    /**
     * Snapshot of the adapter's selection, taken just before exportSelectedTracks runs.
     */
    private ArrayList<TrackSummary> selectedTracks;
    /**
     * Output pattern for point times in exported .tra lines; formatTime and parseTime pick this
     * same layout whenever a string contains '-'.
     */
    public String timePattern = "yyyy-MM-dd_HH-mm-ss";
    /**
     * Flat x,y coordinate array of the points most recently read by saveTrack.
     */
    private double[] pointCoords;
    private DeleteTracksTask deleteTask;
    /**
     * Stays null until showBatchBar first runs, which is why keycodeBack checks it before use.
     */
    private ButtonBar buttonBar;
    private MapSettings preferences;

    /**
     * Reacts only to the gps_start_track switch; other ids fall through to the empty default case.
     */
    CheckedChangeListener trackSwitchListener = new CheckedChangeListener() {

        @Override
        public void onCheckedChangedTry(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.gps_start_track: {
                    // Recording starts only when location is enabled and background location is
                    // granted; if either fails, the box is unchecked and the saved flags are
                    // cleared.
                    if (isChecked) {
                        if (isGpsEnabled(context)) {
                            if (AppStartup.requestBackgroundLocation(TrackRecordActivity.this)) {
                                // When TrackService is already running, only the timer, map status
                                // and flag are restored, so no second service is started.
                                if (!AppStartup.isServiceRunning(TrackRecordActivity.this, TrackService.class.getName())) {
                                    //启动记录轨迹的Service
                                    Intent intent = new Intent(TrackRecordActivity.this, TrackService.class);

                                    // From API 26 the service has to be started as a foreground
                                    // service; older versions use plain startService.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        TrackRecordActivity.this.startForegroundService(intent);
                                    } else {
                                        TrackRecordActivity.this.startService(intent);
                                    }

                                    mapControl.setTrackStatus(isChecked);
                                    mapControl.scheduleDraw();

                                    startTimer();
                                    MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", true);
                                } else {
                                    startTimer();
                                    mapControl.setTrackStatus(isChecked);
                                    MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", true);
                                }

                            } else {
                                // setChecked(false) on a checked box fires this listener again
                                // with isChecked false, so the stop branch runs before the lines
                                // below it.
                                startTrackCheckBox.setChecked(false);
                                MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", false);
                                MapSettings.getInstanceNoContext().saveString("TRACKCREATETIME", "");
                                finishRecording();
                            }
                        } else {
                            startTrackCheckBox.setChecked(false);
                            showGnssDialog();
                            finishRecording();
                            MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", false);
                            MapSettings.getInstanceNoContext().saveString("TRACKCREATETIME", "");
                            loadTrackList();
                        }
                    } else {
                        // Stop branch: the flags are cleared first, and the point count is read
                        // before finishRecording because finishRecording clears a current track
                        // that has fewer than 3 points.
                        MapSettings.getInstanceNoContext().saveBoolean("TRACKISOPEN", false);
                        MapSettings.getInstanceNoContext().saveString("TRACKCREATETIME", "");

                        int pointCount = TrackPointRecorder.getInstance().countCurrentPoints();
                        finishRecording();

                        // 获取trackCreateTime
                        trackCreateTime = TrackPointRecorder.getInstance().getTrackKey();

                        mapControl.setTrackStatus(isChecked);
                        mapControl.scheduleDraw();

                        // Reloads the history list; its handleResult also stops TrackService.
                        new LoadTracksTask(TrackRecordActivity.this, "").execute();
                        // The save is scheduled only when a track key exists, the count is at
                        // least 3 (the same threshold finishRecording keeps) and the configuration
                        // shows the track button; after 1000 ms trackHandler calls saveTrack.
                        if (!TextUtils.isEmpty(trackCreateTime) && pointCount >= 3 && APPConfiguration.MainPager.isShowTrackButton) {
                            // 延时后把轨迹存入图层
                            trackHandler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    // Every registered edit item gets the new checked state, including on the
                    // paths where starting failed and the box was unchecked.
                    for (ToggleListener item : MainPageStateBiz.getInstance().getEditItems()) {
                        item.onStateChanged(isChecked);
                    }
                }
                break;
                default:
                    break;
            }
        }

    };

    @SuppressLint("HandlerLeak")
    private SafeHandler trackHandler = new SafeHandler(this) {
        @Override
        public void handleMessageTry(Message msg) throws Exception {
            saveTrack();
        }
    };

    /**
     * Each timer tick lands here and rewrites the info text. For example, a trackStartTime 65
     * seconds in the past shows a duration of 00:01:05.
     */
    private SafeHandler refreshHandler = new SafeHandler(this) {

        @Override
        public void handleMessageTry(android.os.Message msg) throws Exception {
            long realTime = System.currentTimeMillis() - trackStartTime;

            String createTime = formatTime(TrackPointRecorder.getInstance().getTrackName());
            String distance = TrackPointRecorder.getInstance().getDistanceText();

            infoTv.setText("开始时间：" + createTime + "\n长度：" + distance + "  时长："
                    + formatDuration(realTime));
        }

    };

    /**
     * Binds the views and reads the shared MapControl from the application.
     */
    private void initView() {
        preferences = MapSettings.getInstanceNoContext();
        startTrackCheckBox = (CheckBox) this.findViewById(R.id.gps_start_track);
        historyTitleTv = (TextView) this.findViewById(R.id.history_track_tv);
        infoTv = (TextView) this.findViewById(R.id.trackrecord_main_tv);
        historyListView = (ListView) this.findViewById(R.id.history_track_listview);
        mapControl = MapzoneApplication.getInstance().getMapControl();

        // The box is checked before the listener is attached at the next step, so restoring an
        // ongoing recording does not rerun the start logic.
        if (mapControl.getTrackStatus()) {
            startTrackCheckBox.setChecked(true);
        }

        startTrackCheckBox.setOnCheckedChangeListener(this.trackSwitchListener);
    }

    //   更多按钮
    private void showMorePop(View view) {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(R.drawable.ic_batch_export);
        list.add(R.drawable.ic_batch_delete);
        ArrayList<String> list1 = new ArrayList<>();
        list1.add("批 量 导 出");
        list1.add("批 量 删 除");
        new BasePopup(this, view, list, list1, false, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: //批量导出
                        // Export enters multiple-choice mode only when there is at least one
                        // track; otherwise it shows a toast.
                        if (trackList.size() == 0) {
                            Toast.makeText(getApplicationContext(), "没有轨迹记录", Toast.LENGTH_SHORT).show();
                        } else if (trackList.size() > 0) {
                            adapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            showBatchBar(ListView.CHOICE_MODE_MULTIPLE);
                        }

                        break;
                    case 1: //批量删除
                        // Delete enters single-choice mode even when the list is empty;
                        // showBatchBar uses this mode to decide between the Delete and Export
                        // buttons.
                        adapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        showBatchBar(ListView.CHOICE_MODE_SINGLE);

                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * 当前轨迹记录完成
     */
    private void finishRecording() {
        // Always stops the refresh timer and resets the text; the point check runs only when the
        // recorder still has a track key.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        infoTv.setText("记录轨迹");
        if (TextUtils.isEmpty(TrackPointRecorder.getInstance().getTrackKey())) {
            return;
        }
        int pointCount = TrackPointRecorder.getInstance().countCurrentPoints();
        // A track with 0 to 2 points is discarded and the user is told; 3 or more points are kept
        // for saveTrack.
        if (pointCount < 3) {
            //轨迹点少于3个，不保存
            TrackPointRecorder.getInstance().clearCurrentTrack();
            DialogUtils.getInstance().showMessageDialog(TrackRecordActivity.this, "本次轨迹记录点过少，不做保存");
        }

    }

    /**
     * 停止轨迹记录Service
     */
    private void stopTrackService() {
        Intent stopIntent = new Intent(getApplicationContext(), TrackService.class);
        stopService(stopIntent);
    }

    /**
     * The first call creates the adapter around trackList; later calls hand the new list to the
     * existing adapter through appendItems(trackList, true).
     */
    private void refreshHistoryList() {
        historyTitleTv.setText("历史轨迹 (" + getTrackCount() + ") 条");
        if (adapter == null) {
            adapter = new HistoryTrackAdapter(TrackRecordActivity.this, trackList);
            historyListView.setAdapter(adapter);
        } else {
            adapter.appendItems(trackList, true);
        }
    }


    @Override
    protected boolean keycodeBack() {
        // While the batch bar is shown, back leaves batch mode the same way the cancel button does
        // and returns true; otherwise it returns false.
        if (buttonBar != null && buttonBar.isShown()) {
            adapter.setChoiceMode(ListView.CHOICE_MODE_NONE);
            buttonBar.setVisibility(View.GONE);
            findViewById(R.id.piliang_rl).setVisibility(View.GONE);
            findViewById(R.id.history_track_view).setVisibility(View.VISIBLE);
            return true;
        }
        return false;

    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // The layout must be set before initView, and initView must run before loadTrackList,
        // because refreshHistoryList writes to the views that initView binds.
        setContentView(R.layout.activity_trackrecord);
        setTitle("轨迹");
        initView();
        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showMorePop(v);
            }
        });

        loadTrackList();

        // Registers for CellState events; onDestroy_try unregisters, so the two calls stay paired.
        EventBus.getDefault().register(this);

        MzLog.logDebug("TrackRecordActivity，轨迹记录");
        setActionInfo("轨迹记录界面初始化");
    }

    @Override
    protected void onDestroy_try() throws Exception {
        EventBus.getDefault().unregister(this);
        super.onDestroy_try();
    }


    /**
     * The event's count picks the action: 0 exports the adapter's current selection, and 1 shows
     * or hides the track at rowIndex according to the selected flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CellState mCellState) {
        //刷新ui
        switch (mCellState.count) {
            case 0: {
                //读取选中数据
                new ImmediateTask(TrackRecordActivity.this) {

                    @Override
                    public void performTask(Context context) throws Exception {

                        setActionInfo("导出轨迹逻辑");

                        selectedTracks = adapter.getSelectedItems();
                        exportSelectedTracks();
                    }
                };

            }
            break;
            case 1: {
                new ImmediateTask(TrackRecordActivity.this) {

                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("绘制轨迹到地图上显示");

                        adapter.notifyDataSetChanged();
                        showTrackAt(mCellState.selected, mCellState.rowIndex);
                    }
                };
            }
            break;

            default:
                break;
        }

    }

    @Override
    protected void onRestart_try() throws Exception {
        super.onRestart_try();
    }

    @Override
    protected void onResume_try() throws Exception {
        // Re-reads the shared MapControl on every resume. setChecked fires the switch listener
        // only when the box's state actually changes, and any exception in this block is
        // swallowed.
        super.onResume_try();
        try {
            mapControl = MapzoneApplication.getInstance().getMapControl();
            if (isGpsEnabled(context)) {
                if (mapControl.getTrackStatus()) {
                    startTimer();
                    startTrackCheckBox.setChecked(true);
                } else {
                    startTrackCheckBox.setChecked(false);
                }
            } else {
                // With location off, the map's track status is forced off before the box is
                // unchecked.
                mapControl.setTrackStatus(false);
                startTrackCheckBox.setChecked(false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop_try() throws Exception {
        // Stops the refresh ticks while the screen is not visible; on resume, startTimer cancels
        // any old timer and creates a new one if recording is on.
        if (timer != null) {
            timer.cancel();
        }
        super.onStop_try();
    }

    /**
     * Builds a display string in the yyyy年MM月dd日HH:mm:ss layout. An empty input uses the current
     * time. Otherwise the input is parsed as yyyyMMddHHmmss, or as yyyy-MM-dd_HH-mm-ss when it
     * contains '-'. A parse failure leaves the value at 0, so the epoch itself is formatted.
     */
    public static String formatTime(String tracktime) {
        if (TextUtils.isEmpty(tracktime)) {
            DateFormat df = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
            return df.format(new Date());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            if (tracktime.contains("-")) {
                sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            }
            long dateTime = 0;
            try {
                dateTime = sdf.parse(tracktime).getTime();
            } catch (ParseException e) {
                Log.e("TrackRecordActivity", "ParseException:" + e.getMessage());
            }
            // Reuses the same formatter with the display pattern, after parsing with the input
            // pattern.
            sdf.applyPattern("yyyy年MM月dd日HH:mm:ss");
            return sdf.format(dateTime);
        }
    }

    /**
     * Returns epoch millis for the same two input layouts that formatTime accepts. An empty string
     * or "0" returns the current time, and an unparseable string returns 0.
     */
    public static long parseTime(String trackTime) {
        long dateTime = 0;
        if (TextUtils.isEmpty(trackTime) || trackTime.equals("0")) {
            return System.currentTimeMillis();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            if (trackTime.contains("-")) {
                sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            }
            try {
                dateTime = sdf.parse(trackTime).getTime();
            } catch (ParseException e) {
                Log.e("TrackRecordActivity", "ParseException:" + e.getMessage());
            }
            return dateTime;
        }

    }

    /**
     * Loads the list directly on the calling thread, unlike LoadTracksTask and DeleteTracksTask,
     * which go through OperationTask.
     */
    private void loadTrackList() {
        trackList = TrackPointRecorder.getInstance().listTracks();
        refreshHistoryList();
    }


    /**
     * 把选中的轨迹导出为 .tra 和 .gpx 文件
     */
    private void exportSelectedTracks() {
        if (selectedTracks.size() > 0) {
            String sdcardPath = Environment.getExternalStorageDirectory() + "/" + MapSourceConfig.appName + "/GPX/";
            File filePath = new File(sdcardPath);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }

            MapSettings.getInstanceNoContext().getTrackManager();
            DatabaseFile trackManager = TrackManager.getDatabase();
            for (int i = 0; i < selectedTracks.size(); i++) {
                String tracktime = selectedTracks.get(i).getCreateTime();

                ArrayList<GpxPoint> pointList = new ArrayList<GpxPoint>();
                // Points are matched on track_create_time, so a TrackSummary's create time is the
                // key that links it to its point rows.
                Cursor cursor = trackManager.query("trackPoint", new String[]{"point_id",
                                "point_lon", "point_lat", "point_gpstime"}, "track_create_time=?",
                        new String[]{tracktime});
                if (cursor != null) {

                    File txtFile = new File(sdcardPath, tracktime + ".tra");
                    try {
                        FileOutputStream txtOutputStream = new FileOutputStream(txtFile);
                        // Each point produces one .tra line "lon,lat,time\r\n" and one GpxPoint.
                        // The stored point time must be yyyyMMddHHmmss; a parse failure ends this
                        // loop for the track, and the .gpx is then written with only the points
                        // collected so far.
                        while (cursor.moveToNext()) {
                            double lon = cursor.getDouble(cursor.getColumnIndex("point_lon"));
                            double lat = cursor.getDouble(cursor.getColumnIndex("point_lat"));
                            String pointtime = cursor.getString(cursor.getColumnIndex("point_gpstime"));
                            GpxPoint pointGpx = new GpxPoint();
                            pointGpx.setLatitude(lat);
                            pointGpx.setLongitude(lon);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            long formatTime = dateFormat.parse(pointtime).getTime();
                            pointGpx.setTime(new Date(formatTime));
                            pointList.add(pointGpx);

                            // Switches the same formatter from the stored layout to timePattern so
                            // the .tra file uses the dashed form.
                            dateFormat.applyPattern(timePattern);
                            String dataInfo = lon + "," + lat + "," + dateFormat.format(formatTime) + "\r\n";
                            byte[] b = dataInfo.getBytes();
                            txtOutputStream.write(b, 0, b.length);

                        }
                        txtOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // All points of one track go into a single GpxTrack inside its own GpxData, so
                    // each track gets a separate .gpx file.
                    GpxTrack segments = new GpxTrack();
                    segments.setPoints(pointList);

                    GpxData tracks = new GpxData();
                    tracks.addTrack(segments);

                    GpxWriter gpxWriter = new GpxWriter();
                    File gpxFile = new File(sdcardPath, tracktime + ".gpx");
                    try {
                        FileOutputStream gpxOutputStream = new FileOutputStream(gpxFile);
                        gpxWriter.write(tracks, gpxOutputStream);
                        gpxOutputStream.close();
                        // A toast is shown for each track whose .gpx was written without an
                        // exception.
                        Toast.makeText(getApplicationContext(), "导出至:" + sdcardPath, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    private int getTrackCount() {
        return trackList != null ? trackList.size() : 0;
    }

    /**
     * 获取地图中的图层集合，地图不存在时返回null
     */
    public static HashMap<String, GeometryOverlay> getTrackFeatureMap() {
        HashMap<String, GeometryOverlay> featureMap = null;
        GeoMapView geoMapView = MapzoneApplication.getInstance().getGeoMap();
        if (geoMapView != null) {
            featureMap = geoMapView.getOverlayMap();
        }
        return featureMap;
    }

    /**
     * 存轨迹入数据库
     */
    private void saveTrack() {
        List<PointGeometry> pointList = new ArrayList<PointGeometry>();
        // 数据库先获取

        MapSettings.getInstanceNoContext().getTrackManager();
        DatabaseFile trackManager = TrackManager.getDatabase();
        if (trackManager == null || !trackManager.isOpen()) {
            trackManager.open(new File(MapSettings.getInstanceNoContext().getBaseDir() + "/system.db"));
        }
        // trackCreateTime is set by the switch's stop branch just before the delayed message; when
        // it is empty, nothing is queried.
        if (TextUtils.isEmpty(trackCreateTime)) {
            return;
        }
        String tracktime = trackCreateTime;
        Cursor cursor = trackManager.query("trackPoint", new String[]{"point_id",
                        "point_lon", "point_lat", "point_gpstime"}, "track_create_time=?",
                new String[]{tracktime + ""});
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        //拼装轨迹点文本，存入FILE字段
        String fileAllContent = "";
        String newline = "\r\n";// 换行符
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    double lon = cursor.getDouble(cursor.getColumnIndex("point_lon"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("point_lat"));
                    // parseTime accepts either stored time layout; an empty value becomes the
                    // current time.
                    long pointTime = parseTime(cursor.getString(cursor
                            .getColumnIndex("point_gpstime")));
                    String pointtime = formatter.format(pointTime);
                    String temp = lon + "," + lat + "," + pointtime + newline;
                    if (!TextUtils.isEmpty(fileAllContent)) {
                        fileAllContent = fileAllContent + temp;
                    } else {
                        fileAllContent = temp;
                    }

                    PointGeometry pointGeometry = new PointGeometry(SpatialReference.wgs84(), lon,
                            lat);
                    pointList.add(pointGeometry);
                }
                cursor.close();

                // Coordinates are flattened as x0,y0,x1,y1,…, so 3 points give an array of length
                // 6, and the loop at the next step reads them back in pairs.
                double[] pointArray = new double[pointList.size() * 2];
                pointCoords = new double[pointList.size() * 2];
                for (int i = 0; i < pointList.size(); i++) {
                    pointArray[i * 2] = pointList.get(i).getX();
                    pointArray[i * 2 + 1] = pointList.get(i).getY();

                    pointCoords[i * 2] = pointArray[i * 2];
                    pointCoords[i * 2 + 1] = pointArray[i * 2 + 1];
                }

                mzPath mperiodPath = new mzPath();

                // No points means no geometry. Nothing is written; the shared track database stays open for TrackRecorder.
                if (pointCoords.length <= 0) {
                    return;
                }

                for (int i = 0; i < pointCoords.length / 2; i++) {
                    mperiodPath.addPoint(pointCoords[i * 2], pointCoords[i * 2 + 1]);
                }

                //设置空间参考
                SpatialReference spatialReference = SpatialReference.wgs84();
                // The path is tagged with the WGS84 code, matching the reference used for every
                // PointGeometry above.
                mperiodPath.setSrid(spatialReference.getCode());
                PathGeometry pathGeometry = new PathGeometry(SpatialReference.wgs84(), mperiodPath);

                // When the FS_TRACK_PL layer is not loaded, the method returns before any row is
                // built.
                if (DataManager.getInstance().getLayerByName("FS_TRACK_PL") == null) {
                    return;
                }

                String beginTime = "";
                String endTime = "";
                String length = "";

                String[] trackColum = new String[]{"track_create_time", "trackName",
                        "startTime", "endTime", "distance"};

                if (trackManager == null || !trackManager.isOpen()) {
                    trackManager.open(new File(MapSettings.getInstanceNoContext().getBaseDir() + "/system.db"));
                }
                // Reads the track summary row with the same create-time key used for the points.
                cursor = trackManager.query("track", trackColum, "track_create_time=?",
                        new String[]{tracktime + ""});

                DataRow row = new DataRow("FS_TRACK_PL");
                row.setValueObject(pathGeometry);
                // Collector id and name come from the logged-in user when login info exists;
                // otherwise both are empty strings.
                if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
                    row.setValue("dcyid", LoginSet.userLogin.getLoginInfo().getUserID());
                    row.setValue("dcy", LoginSet.userLogin.getLoginInfo().getUserName());
                } else {
                    row.setValue("dcyid", "");
                    row.setValue("dcy", "");
                }
                // If several summary rows match, the last one wins. If none match, the strings
                // stay empty: the times become the current time, and parsing the empty distance
                // throws, so the catch below skips row.save.
                while (cursor.moveToNext()) {
                    beginTime = cursor.getString(cursor.getColumnIndex("startTime"));
                    endTime = cursor.getString(cursor.getColumnIndex("endTime"));
                    length = cursor.getString(cursor.getColumnIndex("distance"));
                }
                cursor.close();
                SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                String beginText = dateformatter.format(parseTime(beginTime));
                String endText = dateformatter.format(parseTime(endTime));
                row.setValue("STARTTIME", "" + beginText);
                row.setValue("ENDTIME", "" + endText);

                // 时长按整秒计算，再换算成小时
                long time = (parseTime(endTime) - parseTime(beginTime)) / 1000;
                double houre = (double) time / 3600.0;
                try {
                    DecimalFormat df = new DecimalFormat("##.###");
                    row.setValue("TIME", "" + df.format(houre));
                    // ##.### keeps at most three decimals; for example, a distance of 2345 is
                    // stored as "2.345".
                    row.setValue("DISTANCE", "" + df.format(Double.parseDouble(length) / 1000));

                    row.setValue("FILE", fileAllContent);
                    row.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showGnssDialog() {

        // The cancel button only dismisses the dialog; any other button also opens the location
        // settings.
        DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName, "当前功能需要使用手机GNSS,是否打开手机GNSS", false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                } else {
                    openLocationSettings(TrackRecordActivity.this);
                }
            }
        });
    }


    /**
     * Fetches the track list in runOperation and installs it in handleResult. It also stops
     * TrackService, which makes this task the switch's stop step for the service.
     */
    private class LoadTracksTask extends OperationTask {

        public LoadTracksTask(Context context, String hint) {
            super(context, hint);
        }

        @Override
        protected Object runOperation() throws Exception {
            return TrackPointRecorder.getInstance().listTracks();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected boolean handleResult(Context context, Object data) throws Exception {
            trackList = (List<TrackSummary>) data;

            refreshHistoryList();

            //停止轨迹记录Service
            stopTrackService();
            return false;
        }
    }


    /**
     * Any existing timer is cancelled first. The start time comes from the recorder's track name,
     * so an empty name makes elapsed time count from now.
     */
    private void startTimer() {
        // 防止先停止再开启轨迹，产生两个定时器。
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        trackStartTime = parseTime(TrackPointRecorder.getInstance().getTrackName());

        timer = new Timer();
        // The first tick comes after 1000 ms and then every 1000 ms. The task runs on the Timer
        // thread, so it only posts to refreshHandler and never touches the TextView itself.
        timer.schedule(new TimerTask() {

            //定时器要执行的操作
            @Override
            public void run() {
                refreshHandler.sendEmptyMessage(1);
            }

        }, 1000, 1000);
    }


    /**
     * Delegates the location check to OrientationHelper.isLocationEnabled.
     */
    public boolean isGpsEnabled(Context context) {
        return OrientationHelper.isLocationEnabled(context);
    }


    /**
     * 打开手机GPS
     */
    public void openLocationSettings(Activity activity) {
        // NEW_TASK is set on the intent. When no activity handles the location-settings action,
        // the same intent is retried with the general settings action, and a second failure is
        // only printed.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                activity.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * 删除选中的轨迹并重新读取轨迹列表
     */
    private class DeleteTracksTask extends OperationTask {
        /**
         * Starts as an empty list so runOperation works even when setTracks is never called.
         */
        private List<TrackSummary> tracks = new ArrayList<TrackSummary>();

        public DeleteTracksTask(Context context, String hint) {
            super(context, hint);
        }

        public void setTracks(List<TrackSummary> tracks) {
            this.tracks = tracks;
        }

        @Override
        protected void prepare() throws Exception {
            super.prepare();
        }

        @Override
        protected Object runOperation() throws Exception {
            if (tracks != null && tracks.size() > 0) {
                for (TrackSummary item : tracks) {
                    String trackId = item.getCreateTime();
                    showTrack(false, trackId);
                    TrackPointRecorder.getInstance().deleteTrack(item.getCreateTime());
                }
            }
            return TrackPointRecorder.getInstance().listTracks();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected boolean handleResult(Context context, Object data) throws Exception {
            trackList = (List<TrackSummary>) data;
            refreshHistoryList();
            return false;
        }
    }

    /**
     * Swaps the history view for the batch layout and fills the bar with four buttons: select all,
     * invert, then Delete or Export depending on mode, then cancel.
     */
    private void showBatchBar(int mode) {
        View listView = findViewById(R.id.history_track_view);
        listView.setVisibility(View.GONE);
        RelativeLayout pl_rl = (RelativeLayout) findViewById(R.id.piliang_rl);
        pl_rl.setVisibility(View.VISIBLE);
        buttonBar = (ButtonBar) findViewById(R.id.list_history_bar);
        ArrayList<ButtonBar.BarItem> items = new ArrayList<ButtonBar.BarItem>();
        items.add(new ButtonBar.BarItem(1, "全选", R.drawable.ic_all_select_pressed + ""));
        items.add(new ButtonBar.BarItem(1, "反选", R.drawable.ic_inverse_pressed + ""));
        if (mode == ListView.CHOICE_MODE_SINGLE) {
            items.add(new ButtonBar.BarItem(1, "删除", R.drawable.ic_sketch_delete_pressed + ""));
        } else {
            items.add(new ButtonBar.BarItem(1, "导出", R.drawable.ic_export_shape_normal + ""));
        }

        items.add(new ButtonBar.BarItem(1, "取消", R.drawable.ic_sketch_giveup + ""));

        buttonBar.setContent(items);
        buttonBar.setOnBarClickListener(new ButtonBar.OnBarClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                new ImmediateTask(TrackRecordActivity.this) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        ButtonBar.BarItem barItem = (ButtonBar.BarItem) v.getTag();
                        // Clicks are dispatched by the bar item's text, so each label in this
                        // switch must match the text added above exactly.
                        switch (barItem.text) {
                            case "全选":
                                setActionInfo("轨迹全选");
                                adapter.selectAll();
                                break;
                            case "反选":
                                setActionInfo("反选");
                                adapter.toggleSelectAll();
                                break;

                            case "导出":
                                setActionInfo("导出轨迹");
                                adapter.exportSelected();
                                break;

                            case "删除":
                                setActionInfo("删除");
                                // Deletion needs at least one selected track and a confirmation;
                                // with no selection only a hint dialog is shown.
                                boolean hasSelected = adapter.hasSelection();

                                if (hasSelected) {
                                    DialogUtils.getInstance().showMessageDialogOptional(TrackRecordActivity.this, MapSourceConfig.appName, "是否删除？", false, new DialogUtils.ClickHandler() {
                                        @Override
                                        public void onClickListener_try(View v, Dialog dialog) {
                                            dialog.dismiss();
                                            if (v.getId() == R.id.dialog_cancel) {
                                                return;
                                            }
                                            // A new task is created for each confirmed delete and
                                            // given the adapter's current selection.
                                            deleteTask = new DeleteTracksTask(TrackRecordActivity.this, "");
                                            if (adapter != null) {
                                                ArrayList<TrackSummary> tracks = adapter.getSelectedItems();
                                                deleteTask.setTracks(tracks);
                                            }

                                            deleteTask.execute();
                                        }
                                    });
                                } else {
                                    DialogUtils.getInstance().showMessageDialog(TrackRecordActivity.this, "请先选择要删除的文件。");
                                }
                                break;
                            case "取消":
                                setActionInfo("取消");
                                // Cancel leaves batch mode in the same steps keycodeBack uses.
                                adapter.setChoiceMode(ListView.CHOICE_MODE_NONE);
                                buttonBar.setVisibility(View.GONE);
                                pl_rl.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                };
            }

            @Override
            public void onCloseClick() {
            }
        });
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the adapter row; a null item is ignored.
     */
    protected void showTrackAt(boolean visible, int position) {

        TrackSummary track = adapter.getItem(position);
        if (track == null) {
            return;
        }

        showTrack(visible, track.getCreateTime());
    }

    /**
     * Sets the map layer keyed by the track's create time to the requested visibility, applies the
     * line width from preferences and a fixed color, then redraws. It depends on preferences,
     * which initView sets.
     */
    private void showTrack(boolean visible, String trackCreateTime) {

        this.mapControl.setLayerVisible(visible, trackCreateTime);
        mapControl.getGeoMap().setTrackLineWidth(FileUtils.parseFloat(preferences.getTrackLineWidth()));
        mapControl.getGeoMap().setTrackColor(0xFFFFFF00);
        mapControl.scheduleDraw();
    }

    /**
     * 时间换算
     *
     * @param time 毫秒
     * @return HH:mm:ss
     */
    public static String formatDuration(long time) {
        StringBuffer sb = new StringBuffer();
        int hour = (int) (Math.floor(time / 1000 / (60 * 60)));
        long minute = time % 3600000 / 60000;
        long second = time % 60000 / 1000;

        if (hour < 10) {
            sb.append("0");
        }
        sb.append(hour).append(":");
        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute).append(":");
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }
}
