/*
 * Hosts the main map screen on top of BaseMainActivity, working through the inherited mapControl.
 * onCreate_try grabs the two zoom buttons and installs a MapRowFilter on the DataManager
 * singleton. The other methods are thin hooks for other screens: redraw or clear the map, forward
 * touches, restore the snap mode from settings, show or hide the surrounding bars, and report the
 * online imagery refresh on the UI thread.
 */
package cn.dradavo.mapzone.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.PhotoWallDialog;
import cn.dradavo.mapzone.query.MapRowFilter;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.SnapHandler;

/**
 * 项目主界面
 */
public class MainActivity extends BaseMainActivity {
    /**
     * Static, assigned in onCreate_try, so both stay null until the first MainActivity is created
     * and then point at the most recently created instance's buttons.
     */
    public static View zoomInButton;
    public static View zoomOutButton;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        zoomInButton = findViewById(R.id.btn_zoom_in_main_activity);
        zoomOutButton = findViewById(R.id.btn_zoom_out_main_activity);
        // 查询结果的定位和详情
        DataManager.getInstance().setRowFilter(new MapRowFilter(this));
    }

    @Override
    protected void showPhotoWall() {
        PhotoWallDialog wall = new PhotoWallDialog(this);
        // 照片墙关闭后重绘地图
        wall.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Redraws through the same path as refreshMapView, so map changes made while the
                // dialog was open become visible.
                refreshMapView();
            }
        });
        wall.show();
    }

    /**
     * 照片墙未处理的触摸交给地图
     */
    public boolean dispatchTouch(MotionEvent event) {
        // Returns whatever mapControl reports, so the caller learns whether the map consumed the
        // event.
        return mapControl.onTouchEvent(event);
    }

    /**
     * 按设置恢复捕捉模式
     */
    public void updateSnapType() {
        // Falls back to code 0 when no "snaptype" setting has been stored yet.
        int snaptype = MapSettings.getInstanceNoContext().getIntSetting("snaptype", 0);
        mapControl.getSnapHelper().setMode(SnapHandler.SnapMode.fromCode(snaptype));
    }

    /**
     * 采集工具栏关闭后恢复主界面的栏
     */
    public void onSidebarAction() {
        setBarsVisibility(View.VISIBLE);
    }

    public void showRefreshResult(final boolean success, final String err) {
        // 在线影像列表在后台线程刷新
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, success ? "在线影像刷新完成" : "在线影像刷新失败：" + err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 底部工具栏、左右栏和上方两栏
    public void setBarsVisibility(int visibility) {
        // All four bars get the same value, so View.GONE also frees their layout space while
        // View.INVISIBLE keeps it.
        findViewById(R.id.fl_bottom_bar_main_activity).setVisibility(visibility);
        findViewById(R.id.rl_right_bar_main_activity).setVisibility(visibility);
        findViewById(R.id.rl_left_bar_main_activity).setVisibility(visibility);
        findViewById(R.id.rl_top_area_main_content).setVisibility(visibility);
    }

    public void clearLayers() {
        mapControl.clearMap();
    }

    public void refreshMapView() {
        mapControl.getGeoMap().redraw();
    }
}
