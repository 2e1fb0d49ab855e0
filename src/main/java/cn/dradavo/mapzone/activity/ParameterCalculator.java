/*
 * Runs an on-screen map registration session in which the user collects pairs of points, each a
 * start point on a source vector layer and an end point on the base map, then computes
 * transformation parameters from them and stores them. show() adds a panel to the activity's decor
 * view, takes pointPairs from the map's registration overlay and routes every button through the
 * one clickListener. The listener moves between pairs, adds and deletes them, and records the
 * current map centre as a start or end point. On finish it reprojects both point sets into
 * matching zoned projections, passes them to the calculator, saves the result in MapSettings and
 * registers a datum transform. The "k/n" text of parameter_index holds the 1-based current
 * position that the navigation and delete handlers parse.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.view.LayerListPopup;
import cn.dradavo.mapzone.wiget.TextIconButton;

import com.lorvetec.api.coordinate.mzCoordinate;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.pair.CoordinatePair;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.CrsCodes;
import app.geo.projection.DatumTransform;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class ParameterCalculator {
    private FragmentActivity activity;
    private View calculationView;
    /**
     * Assigned in show() from the registration overlay, and null until then, so show() must run
     * before any click, hide() or exit; hide() clears it.
     */
    private List<CoordinatePair> pointPairs;
    /**
     * The pair that the set_s and set_e buttons write to; it is set to null only if a delete
     * leaves the list empty.
     */
    private CoordinatePair currentPair;
    private mzCoordinate coordinateCalculator = new mzCoordinate();

    private FeatureLayer selectedLayer;
    private TextView layerText;
    /**
     * Becomes true the first time a start or end point is set, and returns to false only when the
     * last remaining pair is deleted; while it is true, the source layer cannot be switched.
     */
    public boolean hasSetPoint;
    private LayerListPopup layerPopup;
    /**
     * Code of the selected source layer's spatial reference; it stays 0 when show() finds no
     * candidate layer.
     */
    private int layerCoordinateId;
    /**
     * Code of the current tile layer's spatial reference, read once in show().
     */
    private int mapCoordinateId;
    /**
     * Static, so it is shared by every instance; show() sets it and hide() clears it.
     */
    public static boolean isShowing = false;
    /**
     * One listener for the index label and all panel buttons, dispatching on the clicked view's
     * id.
     */
    private final ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
            // The text has the form "k/n" with k 1-based, and the handlers below parse k from it
            // instead of keeping an index field.
            TextView posView = calculationView.findViewById(R.id.parameter_index);
            int viewId = v.getId();

            if (viewId == R.id.parameter_index) {

                // Tapping the index label recentres the map on the current pair.
                locatePoint();

            } else if (viewId == R.id.parameter_back) {

                // For "3/5" this gives "3"; an empty label gives "" and the click is ignored.
                String position = posView.getText().toString().split("/")[0];
                if (TextUtils.isEmpty(position)) {
                    return;
                }
                if (Integer.parseInt(position) == 1) {
                    return;
                }
                // k is 1-based, so the previous pair is at k-2: "3/5" selects get(1) and shows
                // "2/5".
                currentPair = pointPairs.get(Integer.parseInt(position) - 2);
                posView.setText((Integer.parseInt(position) - 1) + "/" + pointPairs.size());

                locatePoint();
                updateButtons();

            } else if (viewId == R.id.parameter_next) {

                String position = posView.getText().toString().split("/")[0];
                if (TextUtils.isEmpty(position)) {
                    return;
                }
                // At the last pair there is nothing further; otherwise get(k) is the next pair
                // because k is 1-based, so "3/5" selects get(3) and shows "4/5".
                if (Integer.parseInt(position) == pointPairs.size()) {
                    return;
                }
                currentPair = pointPairs.get(Integer.parseInt(position));
                posView.setText((Integer.parseInt(position) + 1) + "/" + pointPairs.size());

                locatePoint();
                updateButtons();

            } else if (viewId == R.id.parameter_add) {

                // The new empty pair is appended and selected; locatePoint() is not called because
                // the pair has no points yet.
                currentPair = new CoordinatePair();
                pointPairs.add(currentPair);
                posView.setText(pointPairs.size() + "/" + pointPairs.size());

                updateButtons();

            } else if (viewId == R.id.parameter_del) {

                // The pair is removed only after the user confirms in the dialog.
                DialogUtils.getInstance().showMessageDialogWithSecondary(activity, MapSourceConfig.appName,
                        "是否删除当前选择的起点和终点", false, new DialogUtils.ClickHandler() {
                            @Override
                            public void onClickListener_try(View view, Dialog dialog) {
                                dialog.dismiss();
                                if (view.getId() == R.id.dialog_sure) {

                                    String position = posView.getText().toString().split("/")[0];
                                    if (TextUtils.isEmpty(position)) {
                                        return;
                                    }
                                    // Converts the 1-based label position into a list index.
                                    int index = Integer.parseInt(position) - 1;

                                    // Deleting the only pair replaces it with a fresh empty one,
                                    // so the list never becomes empty. hasSetPoint is reset so the
                                    // source layer can be changed again.
                                    if (pointPairs.size() > 1) {
                                        pointPairs.remove(index);
                                    } else {
                                        hasSetPoint = false;

                                        pointPairs.remove(index);
                                        pointPairs.add(new CoordinatePair());
                                    }

                                    if (pointPairs.size() == 0) {
                                        currentPair = null;
                                        posView.setText("0/0");
                                    } else if (pointPairs.size() == 1) {
                                        currentPair = pointPairs.get(0);
                                        posView.setText("1/" + pointPairs.size());
                                    } else {
                                        // 删除第一个点对时选中新的第一个
                                        int newIndex = Math.max(index - 1, 0);
                                        // Example: deleting index 2 of 4 pairs leaves 3, newIndex
                                        // is 1, and the label becomes "2/3".
                                        currentPair = pointPairs.get(newIndex);
                                        posView.setText((newIndex + 1) + "/" + pointPairs.size());
                                    }

                                    // Redraws the map so the markers of the removed pair
                                    // disappear.
                                    MapzoneApplication.getInstance().getMapControl().scheduleDraw();
                                    updateButtons();
                                }
                            }
                        });

            } else if (viewId == R.id.parameter_set_s) {

                // prepareParameters() does its check only on the first call per instance. If a
                // stored registration parameter was active, it is cleared and this click does
                // nothing beyond the message; later clicks proceed normally.
                if (prepareParameters()) {

                    DialogUtils.getInstance().showMessageDialog(activity, "正在使用配准参数，该参数会被取消使用");
                    return;
                }

                if (currentPair == null) {

                    return;
                }

                // An existing start point is replaced only after confirmation, using the map
                // centre at the moment the user confirms.
                if (currentPair.getStartPoint() != null) {

                    DialogUtils.getInstance().showMessageDialogWithSecondary(activity, MapSourceConfig.appName,
                            "起点已经设置，是否替换", false, new DialogUtils.ClickHandler() {
                                @Override
                                public void onClickListener_try(View view, Dialog dialog) {
                                    dialog.dismiss();
                                    if (view.getId() == R.id.dialog_sure) {

                                        currentPair.setStartPoint(mapControl.getCenterPoint());
                                        mapControl.scheduleDraw();
                                        updateButtons();
                                    }
                                }
                            });

                } else {
                    // Marks that a point exists, which locks the source-layer selector.
                    if (!hasSetPoint) {
                        hasSetPoint = true;
                    }

                    currentPair.setStartPoint(mapControl.getCenterPoint());
                    mapControl.scheduleDraw();
                    updateButtons();
                }

            } else if (viewId == R.id.parameter_set_e) {

                if (prepareParameters()) {

                    DialogUtils.getInstance().showMessageDialog(activity, "正在使用配准参数，该参数会被取消使用");
                    return;
                }

                if (currentPair == null) {
                    return;
                }

                // Same flow as the start point, but it writes the end point of the current pair.
                if (currentPair.getEndPoint() != null) {
                    DialogUtils.getInstance().showMessageDialogWithSecondary(activity, MapSourceConfig.appName,
                            "终点已经设置，是否替换", false, new DialogUtils.ClickHandler() {
                                @Override
                                public void onClickListener_try(View view, Dialog dialog) {
                                    dialog.dismiss();
                                    if (view.getId() == R.id.dialog_sure) {

                                        currentPair.setEndPoint(mapControl.getCenterPoint());
                                        mapControl.scheduleDraw();
                                        updateButtons();
                                    }
                                }
                            });
                } else {
                    if (!hasSetPoint) {
                        hasSetPoint = true;
                    }

                    currentPair.setEndPoint(mapControl.getCenterPoint());
                    mapControl.scheduleDraw();
                    updateButtons();
                }

            } else if (viewId == R.id.parameter_finish) {

                // targetSr comes from the source layer and startSr from the map; targetSr is
                // replaced below as the start points are reprojected.
                SpatialReference targetSr = SpatialReference.fromCode(layerCoordinateId);
                SpatialReference startSr = SpatialReference.fromCode(mapCoordinateId);

                double startCMe = 0;
                // Each array holds a semi-major axis and an inverse flattening. The layer's
                // ellipsoid is passed first to calculate() and the map's second.
                double[] startEllipsoidParams = getEllipsoidParams(layerCoordinateId);
                double[] endEllipsoidParams = getEllipsoidParams(mapCoordinateId);

                int pointpairNum = 0;

                // Counts the complete pairs. Pairs missing either point are skipped here and when
                // the arrays are filled, so the array sizes match pointpairNum.
                for (CoordinatePair cp : pointPairs) {
                    PointGeometry sg = cp.getStartPoint();
                    PointGeometry eg = cp.getEndPoint();
                    if (sg != null && eg != null) {
                        // startCMe ends up as the start x of the last complete pair; it later
                        // picks the projection zone.
                        startCMe = sg.getX();
                        pointpairNum++;
                    }
                }

                if (pointpairNum == 0) {
                    DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName,
                            "设置的起点或终点不完整，请重新设置");
                    return;
                } else {
                    // convertPoints() moves every start point into the layer's reference,
                    // including points in incomplete pairs; startCMe is then re-read in the new
                    // coordinates.
                    convertPoints();
                    for (CoordinatePair cp : pointPairs) {
                        if (cp.getStartPoint() != null && cp.getEndPoint() != null) {
                            startCMe = cp.getStartPoint().getX();
                        }
                    }
                }

                // Both name checks below test the original layer name, independently of each
                // other.
                String startName = targetSr.getName();
                if (startName.contains("北京地方")) {

                    // Start points on a local Beijing system are first moved to geographic code
                    // 4214. startCMe is then taken from the first non-null start point because of
                    // the break.
                    reprojectPoints(true, 4214);

                    targetSr = SpatialReference.fromCode(4214);
                    for (CoordinatePair cp : pointPairs) {
                        PointGeometry sg = cp.getStartPoint();
                        if (sg != null) {
                            startCMe = sg.getX();
                            break;
                        }
                    }
                }
                if (startName.contains("墨卡托")) {

                    reprojectPoints(true, 4326);

                    targetSr = SpatialReference.fromCode(4326);
                    for (CoordinatePair cp : pointPairs) {
                        PointGeometry sg = cp.getStartPoint();
                        if (sg != null) {
                            startCMe = sg.getX();
                            break;
                        }
                    }
                }
                // A geographic target gets a 3-degree zone computed from startCMe, and a name of
                // the form "<family>坐标系3度分带<zone>带(加带号)" is built and looked up as a code. A name
                // matching none of the families is looked up unchanged.
                if (!targetSr.isProjected()) {
                    int projectionZone = CrsCodes.getZoneNumber(startCMe, 3);
                    String targetSrName = targetSr.getName();
                    if (targetSrName.contains("北京")) {

                        targetSrName = "北京54坐标系3度分带" + projectionZone + "带(加带号)";

                    } else if (targetSrName.contains("墨卡托") || targetSrName.contains("WGS84")) {

                        targetSrName = "WGS84高斯投影坐标系3度分带" + projectionZone + "带(加带号)";

                    } else if (targetSrName.contains("西安")) {

                        targetSrName = "西安80坐标系3度分带" + projectionZone + "带(加带号)";

                    } else if (targetSrName.contains("国家2000")) {

                        targetSrName = "国家2000坐标系3度分带" + projectionZone + "带(加带号)";
                    }
                    int targetId = CrsCodes.getCrsCode(targetSrName);

                    reprojectPoints(true, targetId);

                    targetSr = SpatialReference.fromCode(targetId);

                } else {
                    String targetSrName = targetSr.getName();
                    int targetId;

                    // Only projected names containing "不加带号" are switched to their "加带号"
                    // counterpart; other projected references are left as they are.
                    if (targetSrName.contains("不加带号")) {

                        targetSrName = targetSrName.replace("不加带号", "加带号");
                        targetId = CrsCodes.getCrsCode(targetSrName);
                        reprojectPoints(true, targetId);
                        targetSr = SpatialReference.fromCode(targetId);
                    }
                }

                // The name must follow the built layout. For "国家2000坐标系3度分带39带(加带号)", srInfo[1] is
                // "3度分带39带(加带号)", so startZone is 3 (the first char) and endZone is 39 (chars 4 to
                // 5).
                String[] srInfo = targetSr.getName().split("坐标系");
                int startZone = Integer.parseInt(srInfo[1].substring(0, 1));
                int endZone = Integer.parseInt(srInfo[1].substring(4, 6));

                String str = "";
                // The end points get the map family's name prefix with the same zone suffix as the
                // start points, so both sets share one zoned projection. A Mercator map first
                // takes the end points to 4326.
                String startSrName = startSr.getName();
                if (startSrName.contains("北京地方")) {
                    str = "北京54坐标系" + srInfo[1];
                } else if (startSrName.contains("墨卡托")) {

                    // WGS84的经纬度
                    reprojectPoints(false, 4326);
                    str = "WGS84高斯投影坐标系" + srInfo[1];
                } else {
                    String[] srInfoStr = startSr.getName().split("坐标系");
                    if (srInfoStr[0].contains("WGS84")) {
                        srInfoStr[0] = "WGS84高斯投影";
                    }
                    str = srInfoStr[0] + "坐标系" + srInfo[1];
                }
                // Moves every end point into the zoned reference built above.
                int sourceId = CrsCodes.getCrsCode(str);
                reprojectPoints(false, sourceId);

                // Each complete pair fills three slots: x gets the start x, the start y and 0, and
                // y gets the end x, the end y and 0. Two pairs give arrays of length 6.
                double[] x = new double[pointpairNum * 3];
                double[] y = new double[pointpairNum * 3];
                int index = 0;
                for (CoordinatePair cp : pointPairs) {
                    PointGeometry sg = cp.getStartPoint();
                    PointGeometry eg = cp.getEndPoint();
                    if (sg != null && eg != null) {
                        x[index] = sg.getX();
                        y[index] = eg.getX();
                        x[index + 1] = sg.getY();
                        y[index + 1] = eg.getY();
                        x[index + 2] = 0;
                        y[index + 2] = 0;
                        index += 3;
                    }
                }

                // The calculator is called with fixed setPassword values before calculate().
                coordinateCalculator.setPassword(658103178L, 1621125211L);
                // The arguments are the paired arrays, the pair count, the two ellipsoids and the
                // two zone values from the name; the returned array goes to saveParameters().
                double[] parameters = coordinateCalculator.calculate(x, y, pointpairNum, startEllipsoidParams[0],
                        startEllipsoidParams[1], endEllipsoidParams[0], endEllipsoidParams[1], startZone, endZone);

                // Stores and applies the parameters, then leaves the session without asking
                // because exitWithConfirm is passed false.
                saveParameters(parameters);
                // 退出配准
                exitWithConfirm(false);

            } else if (viewId == R.id.parameter_exit) {

                // The exit button asks for confirmation before leaving.
                exitWithConfirm(true);
            }
        }

    };

    /**
     * Replaces each non-null start point with a new point in the layer's reference; end points are
     * untouched.
     */
    private void convertPoints() {

        // Lon/lat ordering is switched off only for the duration of the transforms and then set
        // back to true.
        SpatialReference.setLonLatOrder(false);

        for (int index = 0; index < pointPairs.size(); index++) {
            PointGeometry p1 = pointPairs.get(index).getStartPoint();
            if (p1 != null) {
                // A fresh target point at (0,0) is filled by transformPoint and replaces the
                // stored point, so the original geometry object is not mutated here.
                PointGeometry p3 = new PointGeometry(SpatialReference.fromCode(layerCoordinateId), 0, 0);
                SpatialReference.transformPoint(p1, p3);
                pointPairs.get(index).setStartPoint(p3);
            }
        }

        SpatialReference.setLonLatOrder(true);
    }

    /**
     * Restyles the two point buttons to show whether the current pair has a start and an end
     * point.
     */
    private void updateButtons() {

        TextIconButton startBtn = calculationView.findViewById(R.id.parameter_set_s);
        TextIconButton endBtn = calculationView.findViewById(R.id.parameter_set_e);
        int blue = activity.getResources().getColor(R.color.gps_blue);
        // With no current pair, both buttons take the unset style.
        if (currentPair == null) {

            int c = Color.parseColor("#000000");
            startBtn.setIcons(R.drawable.parameter_point_normal, R.drawable.parameter_point_pressed);
            startBtn.setTextColors(c, blue);
            endBtn.setIcons(R.drawable.parameter_point_normal, R.drawable.parameter_point_pressed);
            endBtn.setTextColors(c, blue);

        } else {

            if (currentPair.getStartPoint() != null) {
                // A set point uses the "#FFB90F" text colour and the select icons, while an unset
                // point uses black and the plain icons; the second colour is the blue from
                // R.color.gps_blue in both cases.
                int c = Color.parseColor("#FFB90F");
                startBtn.setIcons(R.drawable.parameter_point_select_normal, R.drawable.parameter_point_select_pressed);
                startBtn.setTextColors(c, blue);
                startBtn.setSelectState(false);
            } else {
                int c = Color.parseColor("#000000");
                startBtn.setIcons(R.drawable.parameter_point_normal, R.drawable.parameter_point_pressed);
                startBtn.setTextColors(c, blue);
                startBtn.setSelectState(false);
            }

            if (currentPair.getEndPoint() != null) {
                int c = Color.parseColor("#FFB90F");
                endBtn.setIcons(R.drawable.parameter_point_select_normal, R.drawable.parameter_point_select_pressed);
                endBtn.setTextColors(c, blue);
                endBtn.setSelectState(false);
            } else {
                int c = Color.parseColor("#000000");
                endBtn.setIcons(R.drawable.parameter_point_normal, R.drawable.parameter_point_pressed);
                endBtn.setTextColors(c, blue);
                endBtn.setSelectState(false);
            }

        }

    }

    /**
     * Makes prepareParameters() check only once per instance; it is set even when nothing is
     * found.
     */
    private boolean parametersChecked = false;

    public ParameterCalculator(Context context) {
        // The context must be a FragmentActivity, and show() also casts it to MzTitleBarActivity.
        this.activity = (FragmentActivity) context;
        parametersChecked = false;
    }

    // 若已保存的配准参数正在使用，则清除该参数并将转换重置为零参数
    private boolean prepareParameters() {

        // After the first call this always returns false, so only the first point-setting click
        // can be blocked.
        if (parametersChecked) {
            return false;
        }

        // Each reference is classified by name as 84, 2000, 80 or 54 with a matching label. A name
        // matching none of them leaves the code at 0 and the label null.
        String fromStr = SpatialReference.fromCode(layerCoordinateId).getName();
        String toStr = SpatialReference.fromCode(mapCoordinateId).getName();

        String projectname = MapSettings.getInstanceNoContext().getProject();
        String storedname = "地图配准_" + projectname;

        int fromirt = 0;
        int toirt = 0;
        String fromp = null;
        String top = null;
        if (fromStr.contains("WGS84") || fromStr.contains("墨卡托")) {
            fromirt = 84;
            fromp = "WGS84";
        } else if (fromStr.contains("国家2000")) {
            fromirt = 2000;
            fromp = "2000参数";
        } else if (fromStr.contains("西安")) {
            fromirt = 80;
            fromp = "80参数";
        } else if (fromStr.contains("北京")) {
            fromirt = 54;
            fromp = "54参数";
        }

        if (toStr.contains("WGS84") || toStr.contains("墨卡托")) {
            toirt = 84;
            top = "WGS84";
        } else if (toStr.contains("国家2000")) {
            toirt = 2000;
            top = "2000参数";
        } else if (toStr.contains("西安")) {
            toirt = 80;
            top = "80参数";
        } else if (toStr.contains("北京")) {
            toirt = 54;
            top = "54参数";
        }

        String k = "";
        String ret;
        // Pairs between WGS84 and 54 or 80 are stored under "<54|80>参数". Other pairs try
        // "from-to参数" and then the reverse; from 80 to 2000, for example, tries "80-2000参数" and
        // then "2000-80参数". These are the keys persistParameterBean() writes.
        if (fromirt == 84 && (toirt == 54 || toirt == 80) || toirt == 84 && (fromirt == 54 || fromirt == 80)) {
            if (fromirt == 84) {
                k = toirt + "参数";
            } else {
                k = fromirt + "参数";
            }
            ret = MapSettings.getInstanceNoContext().getStoredString(k);
        } else {
            k = fromirt + "-" + toirt + "参数";
            ret = MapSettings.getInstanceNoContext().getStoredString(k);
            if (TextUtils.isEmpty(ret)) {
                k = toirt + "-" + fromirt + "参数";
                ret = MapSettings.getInstanceNoContext().getStoredString(k);
            }
        }

        parametersChecked = true;

        boolean update = false;
        // The stored value counts as active only if it contains both family labels.
        if (!TextUtils.isEmpty(ret) && ret.contains(fromp) && ret.contains(top)) {
            update = true;
        }

        if (update) {
            // Clears the stored key and registers a zero three-parameter transform between the
            // layer and map references, then refreshes the map.
            MapSettings.getInstanceNoContext().saveString(k, "");

            double[] t = { 0, 0, 0 };
            SpatialReference.registerTransform(SpatialReference.fromCode(layerCoordinateId),
                    SpatialReference.fromCode(mapCoordinateId), DatumTransform.EllipsoidTrans3, t);
            MapzoneApplication.getInstance().getGeoMap().refresh(true);
        }
        return update;
    }

    /**
     * Centres the map on the current pair, preferring its start point; it does nothing if the pair
     * has no points.
     */
    private void locatePoint() {
        if (currentPair != null) {
            PointGeometry pointGeometry = null;
            if (currentPair.getStartPoint() != null) {
                pointGeometry = currentPair.getStartPoint();
            } else if (currentPair.getEndPoint() != null) {
                pointGeometry = currentPair.getEndPoint();
            }
            if (pointGeometry != null) {
                MapzoneApplication.getInstance().getMapControl().getGeoMap().setMapCenter(pointGeometry);
            }
        }
    }

    // 退出标定计算
    private void exitCalculation() {

        // hide() removes the panel and clears the list; the overlay's list is cleared again after
        // the redraw is scheduled, and the main page state is reset to 0.
        hide();

        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        mapControl.scheduleDraw();
        mapControl.getGeoMap().getRegistrationOverlay().getPointPairs().clear();

        MainPageStateBiz.getInstance().setState(0);
    }

    /**
     * Must be called before any click handling, because it creates calculationView and binds
     * pointPairs, the layer ids and the listeners.
     */
    public void show() {

        final MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        ViewGroup parentView = (ViewGroup) activity.getWindow().getDecorView();
        calculationView = LayoutInflater.from(activity).inflate(R.layout.parameter_calculation_layout, parentView,
                false);
        parentView.addView(calculationView);
        // The cast relies on the decor view giving FrameLayout parameters; the margins keep the
        // panel clear of the status and navigation bars.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) calculationView.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = ((MzTitleBarActivity) activity).getStatusBarHeight();
        layoutParams.bottomMargin = ((MzTitleBarActivity) activity).getNavigationBarHeight();
        calculationView.setLayoutParams(layoutParams);

        pointPairs = mapControl.getGeoMap().getRegistrationOverlay().getPointPairs();

        View view = calculationView.findViewById(R.id.parameter_calculation_layout);
        view.setVisibility(View.VISIBLE);
        view = calculationView.findViewById(R.id.parameter_calculation_coordinate_layout);
        view.setVisibility(View.VISIBLE);
        view = calculationView.findViewById(R.id.parameter_calculation_pareant);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            Display display = activity.getWindowManager().getDefaultDisplay();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            Point size = new Point();
            display.getSize(size);
            // Sets the container to half the display width.
            params.width = size.x / 2;
        }
        TextView posView = calculationView.findViewById(R.id.parameter_index);
        posView.setText("");
        posView.setOnClickListener(clickListener);

        // 定义初始界面
        List<ShortcutToolBoxBean> list = new ArrayList<>();
        list.add(new ShortcutToolBoxBean(R.drawable.parameter_add_normal, "添加", 0));
        list.add(new ShortcutToolBoxBean(R.drawable.parameter_back_normal, "上一个", 0));
        list.add(new ShortcutToolBoxBean(R.drawable.parameter_next_normal, "下一个", 0));
        list.add(new ShortcutToolBoxBean(R.drawable.parameter_point_normal, "矢量点", 0));
        list.add(new ShortcutToolBoxBean(R.drawable.parameter_point_normal, "影像点", 0));
        list.add(new ShortcutToolBoxBean(R.drawable.parameter_del_normal, "删除", 0));

        // rIds[i] receives the icon and label of the i-th list entry, so the two sequences must
        // stay in the same order.
        int[] rIds = { R.id.parameter_add, R.id.parameter_back, R.id.parameter_next, R.id.parameter_set_s,
                R.id.parameter_set_e, R.id.parameter_del };
        int color = activity.getResources().getColor(R.color.text_normal);
        int index = 0;
        for (ShortcutToolBoxBean bean : list) {
            TextIconButton button = calculationView.findViewById(rIds[index]);
            button.setup(color, bean.getImg(), bean.getMode(), bean.getName());
            button.setOnClickListener(clickListener);
            ++index;
        }

        calculationView.findViewById(R.id.parameter_finish).setOnClickListener(clickListener);
        calculationView.findViewById(R.id.parameter_exit).setOnClickListener(clickListener);

        layerText = calculationView.findViewById(R.id.parameter_form_text);
        mapCoordinateId = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference().getCode();

        // Only layers whose coordinate-system type differs from the map's are offered as sources.
        List<FeatureLayer> layers = filterLayers(mapControl.getGeoMap().getDataFeatureLayers(),
                MapToolHelper.getCoordinateSystemType(SpatialReference.fromCode(mapCoordinateId).getName()));

        // If no layer is visible, the first filtered layer is used. An empty
        // filtered list leaves layerCoordinateId unset.
        if (layers.size() != 0) {

            selectedLayer = layers.get(0);
            for (int i = 0; i < layers.size(); i++) {
                if (layers.get(i).isVisible()) {
                    selectedLayer = layers.get(i);

                    break;
                }
            }

            layerText.setText("源图层:" + selectedLayer.getLabel());
            layerCoordinateId = selectedLayer.getSpatialReference().getCode();
        }
        // The source layer is locked once any point has been set.
        layerText.setOnClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                if (hasSetPoint) {
                    DialogUtils.getInstance().showMessageDialog(activity, "已存在配准点对，请不要切换源图层");
                } else {
                    showLayerPopup(layerText, selectedLayer.getLabel());
                }
            }
        });

        // Every show() appends a fresh empty pair and selects it as the last element.
        pointPairs.add(new CoordinatePair());

        currentPair = pointPairs.get(pointPairs.size() - 1);

        posView.setText("1/1");
        updateButtons();

        isShowing = true;
    }

    /**
     * Rebuilds the filtered layer list each time it opens. A pick looks the layer up by the label
     * the popup returns, then updates the label text and layerCoordinateId.
     */
    private void showLayerPopup(View anchorView, String layerName) {

        final MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

        List<FeatureLayer> layers = filterLayers(mapControl.getGeoMap().getDataFeatureLayers(),
                MapToolHelper.getCoordinateSystemType(SpatialReference.fromCode(mapCoordinateId).getName()));

        layerPopup = new LayerListPopup(activity, layerName, anchorView, layers, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int clickPosition, long id) {
                String layerName = layerPopup.setContentGravity(clickPosition);

                selectedLayer = mapControl.getGeoMap().findDataLayerByLabel(layerName);

                layerText.setText("源图层:" + layerName);
                layerCoordinateId = selectedLayer.getSpatialReference().getCode();
            }
        });
        layerPopup.showAtTopRight();
    }

    /**
     * Keeps the layers whose coordinate-system type is not targetSystemType, preserving their
     * order; an empty input gives an empty list.
     */
    private List<FeatureLayer> filterLayers(List<FeatureLayer> original, int targetSystemType) {

        List<FeatureLayer> filtered = new ArrayList<>();

        for (int i = 0; i < original.size(); i++) {
            int originalSystemType = MapToolHelper.getCoordinateSystemType(original.get(i).getSpatialReference().getName());
            if (targetSystemType != originalSystemType) {
                filtered.add(original.get(i));
            }
        }

        return filtered;
    }

    /**
     * Maps each side's family to a geographic code (4326, 4490, 4610 or 4214) and a label, then
     * fills the parameter bean.
     */
    private void saveParameters(double[] paras) {

        GPSCoordinateParameterBean paraBean = new GPSCoordinateParameterBean(
                GPSCoordinateParameterBean.ParameterSourceType.ParameterFromRegistration);
        SpatialReference fromInfo = SpatialReference.fromCode(layerCoordinateId);
        SpatialReference toInfo = SpatialReference.fromCode(mapCoordinateId);
        String fromStr = fromInfo.getName();
        String toStr = toInfo.getName();

        String fromIrt = null;
        String toIrt = null;
        String fromp = null;
        String top = null;
        if (fromStr.contains("WGS84") || fromStr.contains("墨卡托")) {
            fromIrt = "4326";
            fromp = "WGS84";
        } else if (fromStr.contains("国家2000")) {
            fromIrt = "4490";
            fromp = "2000参数";
        } else if (fromStr.contains("西安")) {
            fromIrt = "4610";
            fromp = "80参数";
        } else if (fromStr.contains("北京")) {
            fromIrt = "4214";
            fromp = "54参数";
        }

        if (toStr.contains("WGS84") || toStr.contains("墨卡托")) {
            toIrt = "4326";
            top = "WGS84";
        } else if (toStr.contains("国家2000")) {
            toIrt = "4490";
            top = "2000参数";
        } else if (toStr.contains("西安")) {
            toIrt = "4610";
            top = "80参数";
        } else if (toStr.contains("北京")) {
            toIrt = "4214";
            top = "54参数";
        }

        boolean swap = false;

        // For the five listed directions, every parameter is negated and the bean is filled with
        // source and target swapped. Example: from 4326 to 4610 is stored as 4610 to 4326 with
        // negated values. The mirrored five directions are stored as computed.
        if (fromIrt.equals("4326") && toIrt.equals("4610") || fromIrt.equals("4610") && toIrt.equals("4214")
                || fromIrt.equals("4490") && toIrt.equals("4214") || fromIrt.equals("4490") && toIrt.equals("4610")
                || fromIrt.equals("4326") && toIrt.equals("4214")) {
            swap = true;
        }

        if (swap) {
            for (int i = 0; i < paras.length; i++) {
                paras[i] = -paras[i];
            }
            paraBean.setData(toIrt, fromIrt, top, fromp, "五参数", paras, "地图配准_" + MapSettings.getInstanceNoContext().getProject());
        } else if (fromIrt.equals("4610") && toIrt.equals("4326") || fromIrt.equals("4214") && toIrt.equals("4610")
                || fromIrt.equals("4214") && toIrt.equals("4490") || fromIrt.equals("4610") && toIrt.equals("4490")
                || fromIrt.equals("4214") && toIrt.equals("4326")) {
            paraBean.setData(fromIrt, toIrt, fromp, top, "五参数", paras, "地图配准_" + MapSettings.getInstanceNoContext().getProject());
        }

        // 保存
        boolean exists = false;
        // "GPSCANSHUSETTINGNAME" holds colon-separated field names. The first name is saved
        // directly; later names are appended only when the field has no stored value and is not
        // already listed.
        String vales = MapSettings.getInstanceNoContext().getStringOrDefault("GPSCANSHUSETTINGNAME",
                "");
        if (TextUtils.isEmpty(vales)) {
            MapSettings.getInstanceNoContext().saveString("GPSCANSHUSETTINGNAME",
                    paraBean.getFieldName());
        } else {
            // 判断是否已经存在
            String ret = MapSettings.getInstanceNoContext().getStoredString(paraBean.getFieldName());
            if (TextUtils.isEmpty(ret)) {
                String[] values = vales.split(":");
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(paraBean.getFieldName())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    MapSettings.getInstanceNoContext().saveString("GPSCANSHUSETTINGNAME",
                            vales + ":" + paraBean.getFieldName());
                }
            }
        }
        // The bean's text is always written under its field name, overwriting any earlier value.
        MapSettings.getInstanceNoContext().saveString(paraBean.getFieldName(), paraBean.toString());

        persistParameterBean(paraBean);
    }

    /**
     * Records the field name under the direction key that prepareParameters() looks up, then
     * registers the bean's dx, dy and dz as a three-parameter transform and refreshes the map.
     */
    private void persistParameterBean(GPSCoordinateParameterBean paraBean) {
        String startId = paraBean.getSourceSrid();
        String endId = paraBean.getTargetSrid();

        MapSettings ms = MapSettings.getInstanceNoContext();
        if (("" + startId).equals("4610") && ("" + endId).equals("4326")) {
            // 西安80参数保存
            ms.saveString("80参数", paraBean.getFieldName());
        } else if (("" + startId).equals("4214") && ("" + endId).equals("4610")) {
            // 54-80参数保存
            ms.saveString("54-80参数", paraBean.getFieldName());
        } else if (("" + startId).equals("4214") && ("" + endId).equals("4490")) {
            // 54-2000参数保存
            ms.saveString("54-2000参数", paraBean.getFieldName());
        } else if (("" + startId).equals("4610") && ("" + endId).equals("4490")) {
            // 80-2000参数保存
            ms.saveString("80-2000参数", paraBean.getFieldName());
        } else if (("" + startId).equals("4214") && ("" + endId).equals("4326")) {
            // 54参数保存
            ms.saveString("54参数", paraBean.getFieldName());
        }

        // The srids must be numeric strings because they are parsed here.
        SpatialReference sSr = SpatialReference.fromCode(Integer.parseInt(startId));
        SpatialReference tSr = SpatialReference.fromCode(Integer.parseInt(endId));

        double[] t = { paraBean.getDx(), paraBean.getDy(), paraBean.getDz() };
        SpatialReference.registerTransform(sSr, tSr, DatumTransform.EllipsoidTrans3, t);

        MapzoneApplication.getInstance().getGeoMap().refresh(true);
    }

    /**
     * Works like convertPoints() but chooses the start or end points and takes an explicit target
     * code; null points are skipped.
     */
    private void reprojectPoints(boolean isStartPoints, int targetId) {
        SpatialReference.setLonLatOrder(false);

        for (int index = 0; index < pointPairs.size(); index++) {
            PointGeometry g = null;
            if (isStartPoints) {
                g = pointPairs.get(index).getStartPoint();
            } else {
                g = pointPairs.get(index).getEndPoint();
            }
            if (g != null) {
                PointGeometry p = new PointGeometry(SpatialReference.fromCode(targetId), 0, 0);
                SpatialReference.transformPoint(g, p);

                if (isStartPoints) {
                    pointPairs.get(index).setStartPoint(p);
                } else {
                    pointPairs.get(index).setEndPoint(p);
                }
            }
        }

        SpatialReference.setLonLatOrder(true);
    }

    // 获取椭球参数
    private double[] getEllipsoidParams(int id) {
        // params[0] is the semi-major axis in metres and params[1] the inverse flattening; a name
        // matching no family returns {0, 0}.
        double[] params = new double[2];

        String name = SpatialReference.fromCode(id).getName();

        if (name.contains("WGS84") || name.contains("墨卡托")) {
            params[0] = 6378137;
            params[1] = 298.25722356;
        } else if (name.contains("国家2000")) {
            params[0] = 6378137;
            params[1] = 298.2572221;
        } else if (name.contains("西安")) {
            params[0] = 6378140;
            params[1] = 298.257;
        } else if (name.contains("北京")) {
            params[0] = 6378245;
            params[1] = 298.3;
        }

        return params;
    }

    /**
     * When needConfirm is true, the session ends only if the user confirms the dialog; when it is
     * false, it ends immediately.
     */
    public void exitWithConfirm(boolean needConfirm) {
        if (needConfirm) {
            DialogUtils.getInstance().showMessageDialogWithSecondary(activity, MapSourceConfig.appName,
                    "是否退出地图配准?", false, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View view, Dialog dialog) {
                            dialog.dismiss();
                            if (view.getId() == R.id.dialog_sure) {
                                exitCalculation();
                            }
                        }
                    });
        } else {
            exitCalculation();
        }
    }

    /**
     * Clears isShowing, detaches the panel and empties pointPairs; show() must have run first.
     */
    public void hide() {
        isShowing = false;
        ViewGroup parentView = (ViewGroup) activity.getWindow().getDecorView();
        parentView.removeView(calculationView);
        pointPairs.clear();
    }

}
