/*
 * Builds the "more" page as a four-column grid of tool labels, one for each flag that is on in
 * APPConfiguration.MoreSettings. Each label is also the key that onItem switches on, so the click
 * handler maps a grid position back to its label and opens the matching tool, activity or dialog.
 * The QR code entry is the only one started for a result: onActivityResult_try passes the scanned
 * text to AppStartup.handleQrCode and shows the returned message in a dialog.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.ui.LoginStateListener;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.treeheight.activity.SGMeasureActivity;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.TransferCallback;

import java.util.ArrayList;
import java.util.List;

import yangxixi.zxinglib.CaptureActivity;

/**
 * "更多"页面：按 APPConfiguration.MoreSettings 的开关列出工具
 */
public class MoreSettingsActivity extends MzTitleBarActivity {
    // 登录信息列表中其它类型的处理者
    public static LoginStateListener loginStateListener;
    /**
     * Request code used to recognise the scanner's result in onActivityResult_try.
     */
    private static final int REQUEST_QR_CODE = 0;

    /**
     * The order of the checks sets the order in the grid. Each label text must match a case in
     * onItem, so renaming one means changing both places.
     */
    private List<String> buildItems() {
        List<String> items = new ArrayList<>();
        if (APPConfiguration.MoreSettings.isShowPhoto) items.add("照片");
        if (APPConfiguration.MoreSettings.isShowTrackRecord) items.add("轨迹");
        if (APPConfiguration.MoreSettings.isShowNavigation) items.add("导航");
        if (APPConfiguration.MoreSettings.isShowMeasurement) items.add("测量");
        if (APPConfiguration.MoreSettings.isShowGNSS) items.add("GNSS信息");
        if (APPConfiguration.MoreSettings.isShowGNSSParam) items.add("GNSS参数");
        if (APPConfiguration.MoreSettings.isShowQRCode) items.add("二维码");
        if (APPConfiguration.MoreSettings.isShowLocation) items.add("定位信息");
        if (APPConfiguration.MoreSettings.isShowOfflineMap) items.add("离线地图");
        if (APPConfiguration.MoreSettings.isShowMapCache) items.add("地图缓存");
        if (APPConfiguration.MoreSettings.isShowRollingShutter) items.add("卷帘");
        if (APPConfiguration.MoreSettings.isShowTreeMeasuring) items.add("测树");
        if (APPConfiguration.MoreSettings.isShowSetting) items.add("设置");
        if (APPConfiguration.MoreSettings.isShowAbout) items.add("关于");
        if (APPConfiguration.MoreSettings.isShowUpdate) items.add("更新");
        if (APPConfiguration.MoreSettings.isShowAuthorization) items.add("鉴权");
        if (APPConfiguration.MoreSettings.isShowLogin) items.add("登录");
        return items;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("更多");
        // The same list is given to the adapter and read in the click handler, so a clicked
        // position always maps to the label shown there.
        final List<String> items = buildItems();
        GridView gridView = new GridView(this);
        // Four columns, so seventeen enabled items fill four full rows plus one item on a fifth
        // row.
        gridView.setNumColumns(4);
        gridView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        gridView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                onItem(items.get(position));
            }
        });
        contentView.addView(gridView);
    }

    private void onItem(String item) {
        Context context = this;
        // A label with no matching case is ignored without any message.
        switch (item) {
            case "照片":
                MapToolHelper.startPhotoWallTool(context);
                break;
            case "轨迹":
                startActivity(new Intent(context, TrackRecordActivity.class));
                break;
            case "导航":
                MapToolHelper.startNavigationFromMap(context);
                break;
            case "测量":
                MapToolHelper.startMeasureTool(context);
                break;
            case "GNSS信息":
                MapToolHelper.openGpsControlActivity(context);
                break;
            case "GNSS参数":
                MapToolHelper.openCoordinateParameterActivity(context);
                break;
            case "二维码":
                // Started for a result so that the scanned text comes back to onActivityResult_try
                // under REQUEST_QR_CODE.
                startActivityForResult(new Intent(context, CaptureActivity.class), REQUEST_QR_CODE);
                break;
            case "定位信息":
                MapToolHelper.startCoordinateLocation(context);
                break;
            case "离线地图":
                startActivity(new Intent(context, OfflineMapActivity.class));
                break;
            case "地图缓存":
                // Asks for confirmation through a helper instead of clearing the cache right away.
                MapToolHelper.confirmClearCache(context);
                break;
            case "卷帘":
                MapToolHelper.startRollingShutterTool(context);
                break;
            case "测树":
                startActivity(new Intent(context, SGMeasureActivity.class));
                break;
            case "设置":
                startActivity(new Intent(context, SettingActivity.class));
                break;
            case "关于":
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case "更新":
                startActivity(new Intent(context, UpdateActivity.class));
                break;
            case "鉴权":
                startActivity(new Intent(context, AuthorizationActivity.class));
                break;
            case "登录":
                // Login opens through LoginLauncher rather than a direct intent, unlike most
                // entries here.
                LoginLauncher.openLogin(context);
                break;
        }
    }

    @Override
    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        super.onActivityResult_try(requestCode, resultCode, data);
        // A cancelled scan, or one that returns no data, is ignored.
        if (requestCode == REQUEST_QR_CODE && resultCode == RESULT_OK && data != null) {
            // The scanned text is read from the "codedContent" extra; any missing value is passed
            // on as null.
            AppStartup.handleQrCode(data.getStringExtra("codedContent"), this, new TransferCallback() {
                @Override
                public void onProgress(int s, String message, Object data) {
                }

                @Override
                public void onError(String message, Object data) {
                    // Errors and successes both appear the same way, as a dialog holding the
                    // callback's message.
                    DialogUtils.showMessageDialog(MoreSettingsActivity.this, message);
                }

                @Override
                public void onSuccess(String message, Object data) {
                    DialogUtils.showMessageDialog(MoreSettingsActivity.this, message);
                }
            });
        }
    }
}
