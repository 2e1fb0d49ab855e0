/*
 * Edits two coordinate readouts: the live GNSS location (dataType 0) and the map center (dataType
 * 1). Each has a show toggle, a display format and a coordinate system, stored in MapSettings
 * under fixed keys and reloaded by initData. The format row and its style row are usable only
 * while the chosen coordinate system is geographic, which applyLocationCoordinate and
 * applyMapCenterCoordinate enforce on load and after each choice.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.SelectableTitleAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.dialog.LocationFormatFragment;
import cn.dradavo.mapzone.wiget.CoordinateSystemDialog;

import app.geo.projection.SpatialReference;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.ViewCallback;
import com.calvira.dradavo.util.MapSettings;

public class SettingLocationActivity extends MzTitleBarActivity {

    private LinearLayout locationCheckLayout, locationFormatLayout, locationCoordLayout,
            mapCenterCheckLayout, mapFormatLayout, mapCoordLayout,
            centerCoordStyleLayout, currentCoordStyleLayout;
    private CheckBox locationCheckBox, mapCenterCheckBox;
    private TextView locationFormatText, locationCoordText, mapFormatText, mapCoordText;
    /**
     * Mirror the two checkboxes. Each click flips the flag, re-checks the box and saves it,
     * keeping view and setting in step.
     */
    private boolean locationFormatChecked, mapCenterFormatChecked;
    private SpatialReference mapCenterCoordinateSystem, locationCoordinateSystem;
    private MapSettings settings;

    /**
     * One listener serves six rows and dispatches on the clicked view's id. initData attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i == R.id.linear_check_location) {
                locationFormatChecked = !locationFormatChecked;
                locationCheckBox.setChecked(locationFormatChecked);
                MapSettings.getInstanceNoContext().saveBoolean("gnss_show_format_setting_cb", locationFormatChecked);
            } else if (i == R.id.linear_location_format) {
                showFormatDialog(0);
            } else if (i == R.id.linear_location_coordinate_system) {
                showCoordinateSystemDialog(0);
            } else if (i == R.id.linear_check_map_center) {
                mapCenterFormatChecked = !mapCenterFormatChecked;
                mapCenterCheckBox.setChecked(mapCenterFormatChecked);
                MapSettings.getInstanceNoContext().saveBoolean("map_center_show_format_setting_cb", mapCenterFormatChecked);
            } else if (i == R.id.linear_map_format) {
                showFormatDialog(1);
            } else if (i == R.id.linear_map_coordinate_system) {
                showCoordinateSystemDialog(1);
            }
        }
    };

    /**
     * Must run after initView because it writes to the views. The location toggle defaults to true
     * and the map-center toggle to false. Both formats default to 1, which shows "DD.DDDDDDD°".
     */
    private void initData() {
        locationFormatChecked = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("gnss_show_format_setting_cb", true);
        mapCenterFormatChecked = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("map_center_show_format_setting_cb", false);
        locationCheckBox.setChecked(locationFormatChecked);
        mapCenterCheckBox.setChecked(mapCenterFormatChecked);

        int locFormatType = settings.getIntSetting("gnss_show_format_setting", 1);
        int mapCenterFormatType = settings.getIntSetting("map_center_show_format_setting", 1);
        locationFormatText.setText(getFormatName(locFormatType));
        mapFormatText.setText(getFormatName(mapCenterFormatType));

        // Needs the application's map control and map to exist. Its view spatial reference code is
        // the default whenever no SRID has been saved.
        int currentSpatialReferenceCode = MapzoneApplication.getInstance().getMapControl().getGeoMap().getViewSpatialRef().getCode();
        //获取默认坐标系
        mapCenterCoordinateSystem = SpatialReference.fromCode(settings.getIntSetting("SPK_CENTER_SRID", currentSpatialReferenceCode));
        applyMapCenterCoordinate(mapCenterCoordinateSystem);
        locationCoordinateSystem = SpatialReference.fromCode(settings.getIntSetting("SPK_LOCATION_SRID", currentSpatialReferenceCode));
        applyLocationCoordinate(locationCoordinateSystem);

        locationCheckLayout.setOnClickListener(clickListener);
        mapCenterCheckLayout.setOnClickListener(clickListener);
        locationFormatLayout.setOnClickListener(clickListener);
        locationCoordLayout.setOnClickListener(clickListener);
        mapCoordLayout.setOnClickListener(clickListener);
        mapFormatLayout.setOnClickListener(clickListener);
    }

    /**
     * centerCoordStyleLayout and currentCoordStyleLayout are the rows hidden when the matching
     * coordinate system is not geographic.
     */
    private void initView() {
        locationCheckLayout = (LinearLayout) findViewById(R.id.linear_check_location);
        locationCheckBox = (CheckBox) findViewById(R.id.check_location);
        locationFormatLayout = (LinearLayout) findViewById(R.id.linear_location_format);
        locationFormatText = (TextView) findViewById(R.id.tv_location_format);
        locationCoordLayout = (LinearLayout) findViewById(R.id.linear_location_coordinate_system);
        locationCoordText = (TextView) findViewById(R.id.tv_location_coordinate_system);

        mapCenterCheckLayout = (LinearLayout) findViewById(R.id.linear_check_map_center);
        mapCenterCheckBox = (CheckBox) findViewById(R.id.check_map_center);
        mapFormatLayout = (LinearLayout) findViewById(R.id.linear_map_format);
        mapFormatText = (TextView) findViewById(R.id.tv_map_format);
        mapCoordLayout = (LinearLayout) findViewById(R.id.linear_map_coordinate_system);
        mapCoordText = (TextView) findViewById(R.id.tv_map_coordinate_system);

        centerCoordStyleLayout = (LinearLayout) findViewById(R.id.showcentercoorstyle);
        currentCoordStyleLayout = (LinearLayout) findViewById(R.id.showcurrentcoorstyle);
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // settings is assigned before initView and initData because both the data load and the
        // dialogs read that field.
        setContentView(R.layout.activity_setting_location_layout);
        setTitle("设置实时位置");
        settings = MapSettings.getInstanceNoContext();
        initView();
        initData();
    }

    /**
     * dataType 1 updates the map center, and any other value updates the location. The choice is
     * applied to the screen first, then saved as the SRID code under SPK_CENTER_SRID or
     * SPK_LOCATION_SRID.
     */
    private void showCoordinateSystemDialog(final int dataType) {
        CoordinateSystemDialog dialog = new CoordinateSystemDialog(context);
        dialog.showDialog();
        dialog.setOnCoordinateSelectedListener(new CoordinateSystemDialog.OnCoordinateSelectedListener() {
            @Override
            public void onSelected(SpatialReference spatialReference) {
                if (dataType == 1) {
                    applyMapCenterCoordinate(spatialReference);
                    settings.saveInt("SPK_CENTER_SRID", spatialReference.getCode());
                } else {
                    applyLocationCoordinate(spatialReference);
                    settings.saveInt("SPK_LOCATION_SRID", spatialReference.getCode());
                }
            }
        });
    }

    /**
     * Chooses the setting key from dataType, so 0 reads gnss_show_format_setting and 1 reads
     * map_center_show_format_setting. The current value is preselected in the dialog, and the
     * picked item's title and id are shown and saved.
     */
    private void showFormatDialog(final int dataType) {
        String key = "gnss_show_format_setting";
        if (dataType != 0) {
            key = "map_center_show_format_setting";
        }
        int formatType = settings.getIntSetting(key, 1);
        LocationFormatFragment fragment = new LocationFormatFragment();
        fragment.setFormatType(formatType);
        fragment.setCallback(new ViewCallback<SelectableTitleAdapter.ZoneTitleItem>() {
            @Override
            public void onEvent(View view, int i, SelectableTitleAdapter.ZoneTitleItem zoneTitleItem) {
                if (dataType == 0) {
                    locationFormatText.setText(zoneTitleItem.title);
                    settings.saveInt("gnss_show_format_setting", zoneTitleItem.id);
                } else {
                    mapFormatText.setText(zoneTitleItem.title);
                    settings.saveInt("map_center_show_format_setting", zoneTitleItem.id);
                }
            }
        });
        fragment.show(getSupportFragmentManager(), "selectLocationFormat");
    }

    /**
     * A geographic system shows the style row and enables the format row. Otherwise the style row
     * becomes INVISIBLE, keeping its space, and the format row is disabled.
     */
    private void applyMapCenterCoordinate(SpatialReference coordinate) {
        this.mapCenterCoordinateSystem = coordinate;
        if (mapCenterCoordinateSystem.isGeographic()) {
            centerCoordStyleLayout.setVisibility(View.VISIBLE);
            mapFormatLayout.setEnabled(true);
        } else {
            centerCoordStyleLayout.setVisibility(View.INVISIBLE);
            mapFormatLayout.setEnabled(false);
        }
        mapCoordText.setText(mapCenterCoordinateSystem.getName());
    }

    private void applyLocationCoordinate(SpatialReference coordinate) {
        this.locationCoordinateSystem = coordinate;
        if (locationCoordinateSystem.isGeographic()) {
            currentCoordStyleLayout.setVisibility(View.VISIBLE);
            locationFormatLayout.setEnabled(true);
        } else {
            currentCoordStyleLayout.setVisibility(View.INVISIBLE);
            locationFormatLayout.setEnabled(false);
        }
        locationCoordText.setText(locationCoordinateSystem.getName());
    }

    /**
     * Maps the stored format id to its label: 1 decimal degrees, 2 degrees and decimal minutes, 3
     * degrees, minutes and seconds. Any other id gives an empty string, so a stored 2 displays
     * "DD°MM.MMMMM′".
     */
    private String getFormatName(int formatType) {
        String formatText = "";
        switch (formatType) {
            case 1:
                formatText = "DD.DDDDDDD°";
                break;
            case 2:
                formatText = "DD°MM.MMMMM′";
                break;
            case 3:
                formatText = "DD°MM′SS.SSS″";
                break;
            default:
                break;
        }
        return formatText;
    }
}
