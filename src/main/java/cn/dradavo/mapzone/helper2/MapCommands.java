/*
 * Provides static entry points that connect map selection and editing actions to the UI. Some
 * methods only switch the shared MainPageStateBiz state to a numbered mode. Others read the
 * current hit results from the GeoMap and act on them: they open a detail screen for a chosen hit,
 * return the center of the selected feature, or run merge, copy or buffer operations through the
 * sketch configuration. The copy, buffer and selected-operation methods record a layer name before
 * the operation and push it only when the operation succeeds.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.AppCallback;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.view.AttributePopupWindow;

import com.draderio.layer.config.DataRow;
import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.SystemUtil;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import app.layer.render.HitResult;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.layer.render.FeatureLayer;
import app.edit.command.EditCommandHandler;

public class MapCommands {
    /**
     * In landscape inside a BaseMainActivity, a table with a configured detail activity opens that
     * activity, and any other table opens the in-page detail view with mode "2". In every other
     * case only hits on a FeatureLayer open anything.
     */
    private static void openMapCommand(HitResult hitResult, Activity activity) {
        if (hitResult == null) {
            return;
        }
        DataRow row = hitResult.getDataRow();
        String tableName = row.getTableName();
        String fid = row.getPrimaryKeyValue();
        //判断是否横屏
        if (OrientationHelper.isLandscape() && activity instanceof BaseMainActivity) {
            Class<?> moduleCls = APPConfiguration.DetailSettings.getActivityClass(tableName);
            if (moduleCls != null) {
                openDetailActivity(hitResult, activity, tableName, fid);
            } else {
                ((BaseMainActivity) activity).openDetailPage(tableName, fid, "2");
            }
        } else {
            // 只对要素图层打开属性
            if (hitResult.getLayer() instanceof FeatureLayer){
                openDetailActivity(hitResult, activity, tableName, fid);
            }
        }
    }



    public static void startCreateFromSelected() {
        // The mode-switch methods here only set the shared page state number and start no work
        // themselves.
        MainPageStateBiz.getInstance().setState(37);
    }

    public static void startMerge() {
        MainPageStateBiz.getInstance().setState(33);
    }

    public static void startDeburr() {
        MainPageStateBiz.getInstance().setState(31);
    }

    public static void startSplitBySelected() {
        MainPageStateBiz.getInstance().setState(35);
    }

    public static void startSplit() {
        MainPageStateBiz.getInstance().setState(32);
    }

    /**
     * Zero hits shows a toast, exactly one hit opens it directly, and two or more show a popup
     * from which the chosen hit goes through the same openMapCommand path.
     */
    public static void showSelectionMenu(final Activity activity) {
        MzLog.logDebug("");
        // The cast assumes collectHitResults returns an ArrayList.
        ArrayList<HitResult> hitResultList = MapzoneApplication.getInstance().getGeoMap().collectHitResults(0);
        // 如果没选中要素提示
        if (hitResultList == null || hitResultList.size() == 0) {
            // The toast is posted to the UI thread, so this branch also works when the method is
            // called from a background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "请先选择要素", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (hitResultList.size() == 1) {
            openMapCommand(hitResultList.get(0), activity);
        } else {
            // The popup is anchored to the activity's decor view so it can appear over the whole
            // window.
            View parent = activity.getWindow().getDecorView();
            AttributePopupWindow attributePopupWindow = new AttributePopupWindow(activity, parent, hitResultList);
            attributePopupWindow.setSelectionListener(new AttributePopupWindow.OnLayerSelectedListener() {
                @Override
                public void onLayerSelected(HitResult hitResult) {
                    openMapCommand(hitResult, activity);
                }
            });
            attributePopupWindow.showAttributePopup();
        }
    }

    public static void startCopyTo() {
        MainPageStateBiz.getInstance().setState(36);
    }


    /**
     * Puts the table name and the primary key under "tableName" and "PRIMARY_KEY", and starts the
     * activity with request code 117 so its result reaches the caller's onActivityResult under
     * that code.
     */
    private static void openDetailActivity(HitResult hitResult, Activity activity, String tableName, String fid) {
        Intent intent = new Intent(activity, APPConfiguration.DetailSettings.getActivityClass(tableName));
        Bundle bundle = new Bundle();
        bundle.putString("tableName", tableName);
        bundle.putString("PRIMARY_KEY", fid);

        // The app callback runs before putExtras, so any values it adds to the bundle are carried
        // in the intent.
        AppCallback callback = FragmentRouter.getInstance().getAppCallback();
        if (callback != null) {
            callback.onHitOpen(hitResult, activity, bundle);
        }

        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 117);
    }

    /**
     * Returns the center of the first selected feature's geometry and highlights that geometry. A
     * device location fix must exist, but it is only checked and never used in the result. Each
     * failure shows a toast and returns null: GNSS off, no map control or fix, or nothing
     * selected.
     */
    public static PointGeometry getCurrentLocationObject(Context context) {
        MzLog.logDebug("");
        if (!SystemUtil.isLocationEnabled(context)) {
            DialogUtils.showLongToast(context, "GNSS没有打开，请开启GNSS");
        } else {
            MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

            if (mapControl == null || mapControl.getMyLocationGeoPoint() == null) {
                DialogUtils.showLongToast(context, "无法定位当前位置");
                return null;
            }

            ArrayList<HitResult> selectList = MapzoneApplication.getInstance().getGeoMap().collectHitResults(0);
            if (selectList != null && selectList.size() > 0) {
                HitResult hitResult = selectList.get(0);
                DataRow row = hitResult.getDataRow();

                SpatialGeometry geometry = (SpatialGeometry) row.getValueObject();
                //高亮选中的目标
                MapzoneApplication.getInstance().getMapControl().getGeoMap().highlightGeometry(geometry);
                return geometry.toGeometryData().getCenter();
            } else {
                DialogUtils.showLongToast(context, "请先选择需要定位的要素");
                return null;
            }
        }
        return null;
    }



    /**
     * The state is set to 4 before the sketch panel is shown with the given point.
     */
    public static void selectLocation(PointGeometry pointGeometry) {
        MainPageStateBiz.getInstance().setState(4);
        MainPageStateBiz.getInstance().showSketchPanel(pointGeometry);
    }


    public static void startBuffer() {
        MainPageStateBiz.getInstance().setState(38);
    }

    /*
    对指定对象执行图形合并操作
     */
    public static void runMergeCommand(HitResult hitResult, MapControl mapControl) {
        // The hit's id becomes the merge target, and "CommandFinish" is sent right after
        // beginMerge, so the whole merge finishes inside this one call.
        String targetName = hitResult.getId();
        MzLog.logDebug("开始执行合并操作，合并对象ID[" + targetName + "]");
        EditCommandHandler handler = new EditCommandHandler(mapControl);
        handler.beginMerge(targetName);
        handler.onCommand("CommandFinish");
    }

    //执行选中编辑
    public static void runSelectedOperation(FeatureLayer layer, MapControl mapControl) {
        MzLog.logDebug("");
        // Needs at least one current hit result, because get(0) on an empty list throws.
        mapControl.getGeoMap().collectHitResults(0).get(0).getDataRow();
        // The layer name comes from the layer's source here, whereas the copy and buffer methods
        // take it from the first hit row's table name.
        MainPageStateBiz.getInstance().setLayerName(layer.getSource().getName());
        if (MainPageStateBiz.getInstance().getSketchConfig().executeSelectedOperation(layer, mapControl)) {
            // The layer name is pushed only when the sketch operation reports success.
            MainPageStateBiz.getInstance().pushLayerName();
        }
    }

    //执行复制图斑
    public static boolean runCopyTo(Context context, FeatureLayer layer, MapControl mapControl) {
        MzLog.logDebug("执行复制到...");
        // Like the buffer method, this needs at least one selected hit, and the name recorded is
        // that hit's table name rather than the name of the layer argument.
        DataRow row = mapControl.getGeoMap().collectHitResults(0).get(0).getDataRow();
        MainPageStateBiz.getInstance().setLayerName(row.getTableName());
        if (MainPageStateBiz.getInstance().getSketchConfig().executeCopy(layer, mapControl)){
            MzLog.logDebug("执行复制到已完成");
            MainPageStateBiz.getInstance().pushLayerName();
            return true;
        }else {
            MzLog.logDebug("复制过程出错，复制失败");
            return false;
        }
    }

    //创建缓冲区
    public static boolean runBufferCreate(Context context, FeatureLayer layer, MapControl mapControl, double bufferWidth, int bufferType) {
        MzLog.logDebug("执行缓冲区创建...");
        // The buffer width and type are passed unchanged to the sketch configuration, which
        // reports success or failure as a boolean.
        DataRow row = mapControl.getGeoMap().collectHitResults(0).get(0).getDataRow();
        MainPageStateBiz.getInstance().setLayerName(row.getTableName());
        if (MainPageStateBiz.getInstance().getSketchConfig().executeBufferCreate(context, layer, mapControl,bufferWidth,bufferType)) {
            MzLog.logDebug("执行缓冲区创建已完成");
            MainPageStateBiz.getInstance().pushLayerName();
            return true;
        }else {
            MzLog.logDebug("缓冲区创建出错");
            return false;
        }
    }
}
