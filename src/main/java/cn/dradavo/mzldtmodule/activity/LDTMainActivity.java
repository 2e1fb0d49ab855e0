/*
 * Main map screen for the LDT module, extending MainActivity with its own title bar. The location
 * button opens an administrative-division picker, the menu button shows the popup menu, and the
 * plan-list button opens SelectPlanActivity. After a project opens or a layer is saved, the title
 * is refreshed from the database name and BoundaryLoader loads onto the map control.
 * refreshCenterAndScale redraws the scale number and, when enabled in settings, the map centre; it
 * also runs whenever a sidebar item shows or hides. The popup menu is trimmed in one start mode,
 * and the data-download item is routed to DataUpdateHelper.
 */
package cn.dradavo.mzldtmodule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.geo.render.GeoMapView;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.SelectPlanActivity;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.update.ItemStateListener;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectOpener;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.view.AdapterPopupWindow;
import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.boundary.AuditFormHandler;
import cn.dradavo.mzldtmodule.boundary.BoundaryLoader;
import cn.dradavo.mzldtmodule.dialog.AdministrativeDivision;
import cn.dradavo.mzldtmodule.util.MapScaleHelper;
import cn.dradavo.mzldtmodule.update.DataUpdateHelper;
import cn.dradavo.mzldtmodule.view.LocationView;

import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.data.FormConfigManager;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.CommonImageButton;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.utils.DataConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 项目主界面
 */
public class LDTMainActivity extends MainActivity {
    private LocationView locationView;
    private TextView zoomLevelView;
    private LinearLayout areaLayout;
    /**
     * Only one picker is shown at a time. checkSensor creates it only while this field is null,
     * and setZqDialogFragment can reset the field so the next tap builds a new picker.
     */
    private AdministrativeDivision zqDialogFragment;
    private LinearLayout titleLayout;
    private CommonImageButton menusButton;
    private CommonImageButton manifestButton;
    private CommonImageButton locationButton;
    private TextView titleBarTitleView;

    /**
     * Shared by the title-bar views and told apart by view id. The location button requires an
     * opened database; without one a message is shown and no picker appears.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_location_title_bar_main_activity) {
                if (!DataManager.getInstance().hasDbPath()) {
                    DialogUtils.showMessageDialog(LDTMainActivity.this.context, "请先打开应用数据。");
                    return;
                }
                checkSensor();
            } else if (id == R.id.btn_menus_title_bar_main_activity) {
                showMorePop(v);
            } else if (id == R.id.btn_app_manifest_title_bar_main_activity) {
                startActivity(new Intent(context, SelectPlanActivity.class));
            }
        }
    };

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the resource id is not found.
     */
    private int getRawStatusBarHeight(Context c) {
        Resources res = c.getResources();
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the map of mapControl, or null when there is no map control.
     */
    private GeoMapView stopTrackThread() {
        if (mapControl != null) {
            return mapControl.getGeoMap();
        }
        return null;
    }

    private void initViews() {
        // Centre and scale readouts are recomputed every time a sidebar item is shown or hidden.
        FragmentRouter.getInstance().setSidebarListener(new ItemStateListener() {
            @Override
            public void onStateChanged(String name, boolean isShow) {
                refreshCenterAndScale();
            }
        });
    }

    private void initCompass() {
        String dbName = DataManager.getInstance().getDbName();
        if (!TextUtils.isEmpty(dbName)) {
            // The title comes from the database name split on '-'. With more than two parts the
            // second part is used, otherwise the first, so a-b-c shows b and a-b shows a.
            String[] values = dbName.split("-");
            String titleString = values.length > 2 ? values[1] : values[0];
            titleBarTitleView.setText(titleString);
        }
    }

    private void checkSensor() {
        if (zqDialogFragment == null) {
            // The y offset is the title bar's bottom minus the status bar height; for example, a
            // bottom of 200 px with a 60 px status bar gives 140.
            int yOffset = titleLayout.getBottom();
            int statusBarHeight = getRawStatusBarHeight(this);
            yOffset = yOffset - statusBarHeight;
            zqDialogFragment = new AdministrativeDivision();
            zqDialogFragment.setYOffset(yOffset);
            zqDialogFragment.show(getSupportFragmentManager(), "zqDialogFragment");
        }
    }

    /**
     * Converts the map transform's scale and the screen PPI into a scale number through
     * MapScaleHelper and writes it to zoomLevelView.
     */
    private void registerGpsListener() {
        MapControl mapControl = getMapControl();
        double currentScale = mapControl.getMapTransform().getScale();
        int scaleNum = MapScaleHelper.currentScale(currentScale, mapControl.getScreenPPI());
        zoomLevelView.setText(scaleNum + "");

    }

    @Override
    public void showAutoBackupOrMain() {
        super.showAutoBackupOrMain();
    }

    @Override
    protected void checkAuthorization(Context context) {
        super.checkAuthorization(context);
    }

    @Override
    protected void refreshCenterAndScale() {
        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        // The centre readout is updated only when map_center_show_format_setting_cb is true (false
        // when unset), while the scale number is refreshed on every call.
        if (mapSettings.getBooleanSettingOrDefault("map_center_show_format_setting_cb", false)) {
            // locationView receives null when there is no map control.
            locationView.showCenter(stopTrackThread());
        }
        this.registerGpsListener();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        FormConfigManager.getInstance().loadTableInfos(this, "form/setting/browse_form_settings.json");
        FormRegistry.getInstance().setDefaultHost(new AuditFormHandler());
        titleLayout = (LinearLayout) findViewById(R.id.ll_title_layout);
        locationView = (LocationView) findViewById(R.id.lv_location_view_main_activity);
        areaLayout = (LinearLayout) findViewById(R.id.linear_area);
        menusButton = (CommonImageButton) findViewById(R.id.btn_menus_title_bar_main_activity);
        manifestButton = (CommonImageButton) findViewById(R.id.btn_app_manifest_title_bar_main_activity);
        locationButton = (CommonImageButton) findViewById(R.id.btn_location_title_bar_main_activity);
        titleBarTitleView = (TextView) findViewById(R.id.tv_title_title_bar_main_activity);
        zoomLevelView = (TextView) findViewById(R.id.zoom_level_in_main_activity);

        areaLayout.setOnClickListener(onClickListener);
        menusButton.setOnClickListener(onClickListener);
        manifestButton.setOnClickListener(onClickListener);
        locationButton.setOnClickListener(onClickListener);

        initViews();
        // the LDT screen shows its own title bar (zone selection, menu, plan list)
        titleLayout.setVisibility(View.VISIBLE);
        // an opened project refreshes the title and loads its work boundary, as a save does
        projectOpener.addListener(new ProjectOpener.ProjectListener() {
            @Override
            public void onReady(String xmlPath) {
            }

            @Override
            public void onOpened(final String xmlPath) {
                // onLayerSaved changes the title view, so the callback is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLayerSaved(xmlPath);
                    }
                });
            }

            @Override
            public void onClosing(String xmlPath) {
            }
        });
    }

    @Override
    protected void onPause_try() throws Exception {
        super.onPause_try();
        locationView.pause();
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // The current map is passed again on each resume, so the location view works with
        // whichever map exists at that time.
        locationView.resume(stopTrackThread());
    }

    @Override
    protected void onStart_try() throws Exception {
        super.onStart_try();
        locationView.start(this);
    }

    /**
     * 设置被选取地区的弹出框
     */
    public void setZqDialogFragment(AdministrativeDivision zqDialogFragment) {
        this.zqDialogFragment = zqDialogFragment;
    }

    @Override
    protected void bindLocationService(LocationService service) {
        super.bindLocationService(service);
        // The location view is started here as well as in onStart_try, so it starts again once the
        // service binding arrives.
        locationView.start(this);
    }

    @Override
    protected boolean isCustomLayout() {
        return false;
    }

    @Override
    public void onLayerSaved(String message) {
        // After the base handling, the title is rebuilt from the current database name and
        // BoundaryLoader runs against the current map control.
        super.onLayerSaved(message);
        initCompass();
        BoundaryLoader.getInstance().loadBoundary(this, getMapControl());
    }

    @Override
    public ArrayList<AdapterPopupWindow.PopupItem> buildMenuItems(BaseMainActivity activity) {
        ArrayList<AdapterPopupWindow.PopupItem> menuItems = super.buildMenuItems(activity);
        // In start mode 1 only the first menu item is inspected; it is removed when its alias
        // equals 返回方案列表, ignoring case.
        if (APPConfiguration.MainPager.startMode == 1) {
            Iterator<AdapterPopupWindow.PopupItem> iterator = menuItems.iterator();
            if (iterator.hasNext()) {
                AdapterPopupWindow.PopupItem menuItem = iterator.next();
                if (menuItem.alias.equalsIgnoreCase("返回方案列表")) {
                    menuItems.remove(menuItem);
                }
            }
        }
        return menuItems;
    }

    @Override
    public boolean onPopupItemClick(AdapterView<?> parent, View v, int position, long id) {
        BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
        AdapterPopupWindow.PopupItem popupItem = (AdapterPopupWindow.PopupItem) adapter.getItem(position);
        // The data-download item needs an opened database. Without one, the plan list opens
        // instead and the click counts as handled.
        if ("数据下载".equalsIgnoreCase(popupItem.alias)) {
            if (!DataManager.getInstance().hasDbPath()) {
                startActivity(new Intent(this, SelectPlanActivity.class));
                return true;
            }
            // The project config file sits in the parent of the export directory: an export dir of
            // /p/export leads to /p/ plus DataConstants.PROJECT_CONFIG_FILE_NAME. If that file is
            // absent, the base class handles the click.
            File file = new File(new File(MapSettings.getInstanceNoContext().getExportDir()).getParent() + "/" + DataConstants.PROJECT_CONFIG_FILE_NAME);
            if (!file.exists()) {
                return super.onPopupItemClick(parent, v, position, id);
            }
            ProgrammeFileBean programmeFileBean = FileUtils.parseProgrammeFile(file);
            String xmlPath = MapSettings.getInstanceNoContext().getXmlPath();
            String[] strings = xmlPath.split("/");
            // The project name is the last segment of the map's xml path with .mzmap removed, so a
            // path ending in forest.mzmap gives forest.
            String projectName = strings[strings.length - 1].replace(".mzmap", "");
            // Returning true marks the click as handled once the update confirmation has started.
            new DataUpdateHelper(this, programmeFileBean, projectName).confirmUpdate();
            return true;
        }
        return super.onPopupItemClick(parent, v, position, id);

    }
}
