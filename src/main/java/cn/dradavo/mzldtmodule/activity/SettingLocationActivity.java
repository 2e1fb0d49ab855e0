/*
 * A settings screen where the user picks, separately for the live GNSS position and for the map
 * center, whether coordinates are shown, which coordinate system is used and which angle format
 * applies. onCreate_try sets the layout, initView binds the views, and initData then loads the
 * saved values into them and attaches one shared click listener. Each change is saved to
 * MapSettings as soon as it is made. Both pickers take type 0 for the live position and 1 for the
 * map center. A format row is enabled, and its style area shown, only while the matching
 * coordinate system is geographic.
 */
package cn.dradavo.mzldtmodule.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.geo.projection.SpatialReference;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.wiget.CoordinateSystemDialog;
import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.adapter.TitleSelectAdapter;
import cn.dradavo.mzldtmodule.fragment.CoordinateFormatDialogFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.ViewCallback;
import com.calvira.dradavo.util.MapSettings;

public class SettingLocationActivity extends MzTitleBarActivity {
    /**
     * Mirror the two checkboxes; each click flips the flag and saves it, so the flag and the
     * checkbox must stay in step.
     */
    private boolean showLocationFormat, showMapCenterFormat;
    /**
     * Hold the currently displayed systems; they are reassigned inside showCenterCoordSystem and
     * showLocationCoordSystem.
     */
    private SpatialReference locationCoordSystem, centerCoordSystem;
    /**
     * The check layouts are the rows that take the click, not the checkboxes. The two style
     * layouts are hidden or shown by the coordinate system methods.
     */
    private LinearLayout checkLocationLayout, checkMapCenterLayout, centerCoordStyleLayout, currentCoordStyleLayout;
    private CheckBox checkLocation;
    private LinearLayout locationFormatLayout;
    private TextView locationFormatText;
    private LinearLayout locationCoordSystemLayout;
    private TextView locationCoordSystemText;
    private CheckBox checkMapCenter;
    private LinearLayout mapFormatLayout;
    private TextView mapFormatText;
    private LinearLayout mapCoordSystemLayout;
    private TextView mapCoordSystemText;

    /**
     * Assigned in onCreate_try before initData runs, because initData and both pickers read and
     * write through it.
     */
    private MapSettings settings;

    private void initData() {
        // Defaults apply when nothing is saved yet: the live position display is on and the map
        // center display is off.
        showLocationFormat = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("gnss_show_format_setting_cb", true);
        showMapCenterFormat = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("map_center_show_format_setting_cb", false);

        // 实时位置
        checkLocation.setChecked(showLocationFormat);
        // 中心点位置
        checkMapCenter.setChecked(showMapCenterFormat);

        // Format ids default to 1, which formatName shows as decimal degrees. A stored id other
        // than 1, 2 or 3 shows an empty label.
        int oldGNSSSettingFormat = settings.getIntSetting("gnss_show_format_setting", 1);
        int oldMapCenterSettingFormat = settings.getIntSetting("map_center_show_format_setting", 1);
        locationFormatText.setText(formatName(oldGNSSSettingFormat));
        mapFormatText.setText(formatName(oldMapCenterSettingFormat));

        // 默认工程坐标系
        int srid = MapzoneApplication.getInstance().getMapControl().getGeoMap().getViewSpatialRef().getCode();
        // With no saved SRID, both systems fall back to the code of the map's current view spatial
        // reference. The show call also enables or disables the matching format row.
        centerCoordSystem = SpatialReference.fromCode(settings.getIntSetting("SPK_CENTER_SRID", srid));
        showCenterCoordSystem(centerCoordSystem);
        locationCoordSystem = SpatialReference.fromCode(settings.getIntSetting("SPK_LOCATION_SRID", srid));
        showLocationCoordSystem(locationCoordSystem);

        // Listeners are attached only after the saved state is loaded, so the first tap toggles
        // from the persisted value.
        checkLocationLayout.setOnClickListener(clickListener);
        checkMapCenterLayout.setOnClickListener(clickListener);
        locationFormatLayout.setOnClickListener(clickListener);
        locationCoordSystemLayout.setOnClickListener(clickListener);
        mapCoordSystemLayout.setOnClickListener(clickListener);
        mapFormatLayout.setOnClickListener(clickListener);

    }

    /**
     * One listener dispatches on the clicked view id. Toggle rows flip their flag, sync the
     * checkbox and save a boolean. The other rows open a picker with type 0 for the live position
     * or 1 for the map center.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.linear_check_location) {
                showLocationFormat = !showLocationFormat;
                checkLocation.setChecked(showLocationFormat);
                // 是否在实时位置上显示坐标信息
                MapSettings.getInstanceNoContext().saveBoolean("gnss_show_format_setting_cb", showLocationFormat);
            } else if (id == R.id.linear_location_format) {
                showLocationFormatPicker(0);
            } else if (id == R.id.linear_location_coordinate_system) {
                showCoordinateSystemPicker(0);
            } else if (id == R.id.linear_check_map_center) {
                showMapCenterFormat = !showMapCenterFormat;
                checkMapCenter.setChecked(showMapCenterFormat);
                MapSettings.getInstanceNoContext().saveBoolean("map_center_show_format_setting_cb", showMapCenterFormat);
            } else if (id == R.id.linear_map_format) {
                showLocationFormatPicker(1);
            } else if (id == R.id.linear_map_coordinate_system) {
                showCoordinateSystemPicker(1);
            }
        }
    };

    /**
     * Must run before initData, which writes into every view bound here.
     */
    private void initView() {
        checkLocationLayout = findViewById(R.id.linear_check_location);
        checkLocation = findViewById(R.id.check_location);
        locationFormatLayout = findViewById(R.id.linear_location_format);
        locationFormatText = findViewById(R.id.tv_location_format);
        locationCoordSystemLayout = findViewById(R.id.linear_location_coordinate_system);
        locationCoordSystemText = findViewById(R.id.tv_location_coordinate_system);
        checkMapCenterLayout = findViewById(R.id.linear_check_map_center);
        checkMapCenter = findViewById(R.id.check_map_center);
        mapFormatLayout = findViewById(R.id.linear_map_format);
        mapFormatText = findViewById(R.id.tv_map_format);
        mapCoordSystemLayout = findViewById(R.id.linear_map_coordinate_system);
        mapCoordSystemText = findViewById(R.id.tv_map_coordinate_system);
        // These two layouts are toggled between VISIBLE and INVISIBLE, so their space in the
        // layout is kept even when hidden.
        centerCoordStyleLayout = findViewById(R.id.showcentercoorstyle);
        currentCoordStyleLayout = findViewById(R.id.showcurrentcoorstyle);
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // The layout must be set before initView, or findViewById finds nothing.
        setContentView(R.layout.activity_setting_location_layout);
        setTitle("设置实时位置");
        settings = MapSettings.getInstanceNoContext();
        initView();
        initData();
    }

    /**
     * A type of 1 targets the map center and any other value targets the live position. A
     * selection updates the label, the style visibility and the enabled state, then saves the SRID
     * code.
     */
    private void showCoordinateSystemPicker(int type) {
        CoordinateSystemDialog coordinateSystemDialog = new CoordinateSystemDialog(context);
        coordinateSystemDialog.showDialog();
        coordinateSystemDialog.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {
            @Override
            public void onSelected(SpatialReference sr) {
                if (type == 1) {
                    showCenterCoordSystem(sr);
                    settings.saveInt("SPK_CENTER_SRID", sr.getCode());
                } else {
                    showLocationCoordSystem(sr);
                    settings.saveInt("SPK_LOCATION_SRID", sr.getCode());
                }
            }
        });
    }

    /**
     * The settings key is chosen from type. Its saved id, default 1, preselects the dialog. On
     * confirm, item.name becomes the label and item.id is saved under the same key.
     */
    private void showLocationFormatPicker(int type) {
        int formatValue = 1;
        String key = (type == 0 ? "gnss_show_format_setting" : "map_center_show_format_setting");
        formatValue = settings.getIntSetting(key, 1);
        CoordinateFormatDialogFragment dialogFragment = new CoordinateFormatDialogFragment();
        dialogFragment.setSelectedIndex(formatValue);
        dialogFragment.setOnConfirmListener(new ViewCallback<TitleSelectAdapter.ZoneItem>() {
            @Override
            public void onEvent(View view, int event, TitleSelectAdapter.ZoneItem item) {
                if (type == 0) {
                    // 实时位置
                    locationFormatText.setText(item.name);
                    settings.saveInt("gnss_show_format_setting", item.id);
                } else {
                    // 中心点位置
                    mapFormatText.setText(item.name);
                    settings.saveInt("map_center_show_format_setting", item.id);
                }
            }
        });
        // Both types show the dialog under the same fragment tag.
        dialogFragment.show(getSupportFragmentManager(), "selectLocationFormat");
    }

    /**
     * A geographic system, such as latitude and longitude, lets the user choose a degree format. A
     * projected one hides the style area and disables the format row, so its click listener does
     * not fire.
     */
    private void showCenterCoordSystem(SpatialReference sr) {
        centerCoordSystem = sr;
        if (centerCoordSystem.isGeographic()) {
            centerCoordStyleLayout.setVisibility(View.VISIBLE);
            mapFormatLayout.setEnabled(true);
        } else {
            centerCoordStyleLayout.setVisibility(View.INVISIBLE);
            mapFormatLayout.setEnabled(false);
        }
        mapCoordSystemText.setText(centerCoordSystem.getName());
    }

    private void showLocationCoordSystem(SpatialReference sr) {
        locationCoordSystem = sr;
        if (locationCoordSystem.isGeographic()) {
            currentCoordStyleLayout.setVisibility(View.VISIBLE);
            locationFormatLayout.setEnabled(true);
        } else {
            currentCoordStyleLayout.setVisibility(View.INVISIBLE);
            locationFormatLayout.setEnabled(false);
        }
        locationCoordSystemText.setText(locationCoordSystem.getName());
    }

    /**
     * Maps a stored id to its label: 1 is decimal degrees, 2 is degrees with decimal minutes, and
     * 3 is degrees, minutes and seconds.
     */
    private String formatName(int format) {
        switch (format) {
            case 1:
                return "DD.DDDDDDD°";
            case 2:
                return "DD°MM.MMMMM′";
            case 3:
                return "DD°MM′SS.SSS″";
            default:
                return "";
        }
    }
}
