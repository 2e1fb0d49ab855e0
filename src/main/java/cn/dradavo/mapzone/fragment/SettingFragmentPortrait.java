/*
 * Backs a preference screen of app settings. It loads the XML preferences, hides the categories
 * that APPConfiguration switches off, and keeps each on-screen control in step with values held in
 * MapSettings. Several groups of checkboxes behave as single-choice groups through
 * tileAndGnssChangeListener, which unchecks the siblings of the ticked box and saves an integer
 * code for the choice. Color pickers go through onPreferenceChange, clicks on plain entries
 * through onPreferenceTreeClick, and edits to the backing SharedPreferences through
 * onSharedPreferenceChanged, which copies them into MapSettings. onResumed reads appSettings and
 * the preference fields that onInit assigns, so it depends on onInit having run first.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.NetSettingActivity;
import cn.dradavo.mapzone.activity.SettingActivity;
import cn.dradavo.mapzone.application.AppCallback;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.download.OfflineDownloadManager;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import com.calvira.dradavo.util.NumberParser;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.view.ColorPickerPreference;
import cn.dradavo.mapzone.view.PhotoWMColorPickerPreference;
import cn.dradavo.mapzone.wiget.ViewFactory;
import cn.dradavo.mapzone.wiget.SettingPreference;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzPreferenceFragment;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.StorageInit;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.java.com.mz_map_adjunct.PhotoWaterMarkConfig;

public class SettingFragmentPortrait extends MzPreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, StorageInit {

	/**
	 * Part of the three-way GNSS icon color group with gnssIconRedPref and gnssIconYellowPref;
	 * onResumed ticks the one matching the stored color.
	 */
	private CheckBoxPreference gnssIconGreenPref;

	/**
	 * Offline image directory pair, current-app and public side. Both are assigned only when the
	 * storage directory category is shown, so they stay null otherwise.
	 */
	private CheckBoxPreference offlineImagesCurrentAppPref;
	private CheckBoxPreference offlineImagesPublicPref;
	/**
	 * Web layer cache directory pair. bindPreferences assigns them only when the web tile setting
	 * is shown, and in cacheDirChangeListener ticking one unchecks the other.
	 */
	private CheckBoxPreference webLayerCurrentAppCachePref;
	private CheckBoxPreference webLayerPublicCachePref;

	// 网络
	private CheckBoxPreference startLocationByNetworkPref;

	/**
	 * Mirrors the stored autobackup_is_open_data flag; onResumed reloads it with
	 * APPConfiguration.ProjectConfig.defaultUseAutoBackupZdb as the default.
	 */
	private CheckBoxPreference autoBackupOpenDataPref;

	/**
	 * Same as autoBackupOpenDataPref, for the autobackup_is_close_data flag.
	 */
	private CheckBoxPreference autoBackupCloseDataPref;

	/**
	 * Fourth and fifth options of the five-way loadWebtileType group (codes 4 and 5); the other
	 * three options are declared further down.
	 */
	private CheckBoxPreference loadWebtileOnlyWifiRefreshPref;

	private CheckBoxPreference loadWebtileAllNetworkRefreshPref;

	// 照片属性信息 wm_show
	private CheckBoxPreference wmShowPref;

	/**
	 * Watermark text color picker. Its changes go through onPreferenceChange, which stores the
	 * color as a decimal string under PhotoWaterMarkConfig.KEY_TEXT_COLOR.
	 */
	private PhotoWMColorPickerPreference photoTextColorPref;
	/**
	 * 拍照水印显示日期
	 */
	private CheckBoxPreference photoTextContentTimePref;
	/**
	 * 拍照水印显示坐标
	 */
	private CheckBoxPreference photoTextContentXyPref;
	/**
	 * 照片墙显示比列
	 */
	private Preference photoWallShowBlPref;
	/**
	 * Its summary shows the stored update-check interval (default "12"); showUpdateTimeDialog
	 * edits it.
	 */
	private Preference autoCheckUpdateTimePref;

	/**
	 * The hosting activity, cast in onInit; used as the context for the logout and exit dialogs
	 * and for starting NetSettingActivity.
	 */
	private SettingActivity settingActivity;
	/**
	 * Set to the MapSettings singleton in onInit before bindPreferences runs, because binding
	 * reads stored values through it.
	 */
	protected MapSettings appSettings;
	/**
	 * 加载网络地图类型
	 */
	private CheckBoxPreference loadWebtileOnlyWifiPref;
	/**
	 * 加载网络地图类型
	 */
	private CheckBoxPreference loadWebtileAllNetworkPref;
	/**
	 * 加载网络地图类型
	 */
	private CheckBoxPreference loadWebtileOnlyOfflinePref;
	/**
	 * 离线影像下载类型
	 */
	private CheckBoxPreference offlineDownloadOnlyWifiPref;
	/**
	 * 离线影像下载类型
	 */
	private CheckBoxPreference offlineDownloadAllNetworkPref;
	/**
	 * 服务器地址设置
	 */
	private Preference loginUrlPref;

	/**
	 * 中心点十字丝 是否启用
	 */
	private CheckBoxPreference mapCenterCrossShowPref;
	/**
	 * 中心点十字丝 颜色
	 */
	private ColorPickerPreference mapCenterCrossColorPref;

	/**
	 * Reflects appSettings.isGnssIconShown on each resume; user edits reach MapSettings through
	 * onSharedPreferenceChanged under map_gnss_icon_show.
	 */
	private CheckBoxPreference mapGnssIconShowPref;
	// checkbox 定位类型
	/**
	 * 保持地图中心
	 */
	private CheckBoxPreference keepMapCenterPref;
	/**
	 * 保持显示区域
	 */
	private CheckBoxPreference keepMapShowPref;
	/**
	 * 不做处理
	 */
	private CheckBoxPreference noMapKeepPref;

	/**
	 * Only its checked state is set, in onResumed, from identify_is_open with a default of true.
	 */
	private CheckBoxPreference identifyIsOpenPref;

	/**
	 * Toggling it saves screen_rotate_is_open and has the host activity reset its orientation
	 * lock, through onSharedPreferenceChanged.
	 */
	private CheckBoxPreference screenRotateIsOpenPref;
	// checkbox 采集捕捉
	/**
	 * 无
	 */
	private CheckBoxPreference sketchSnapUnablePref;
	/**
	 * 顶点
	 */
	private CheckBoxPreference sketchSnapVertexPref;
	/**
	 * 路线
	 */
	private CheckBoxPreference sketchSnapRoutePref;
	// 采集记录阶段 最小时间
	private Preference minTimeLabelPref;
	// 采集记录阶段 最小距离
	private Preference minDistanceLabelPref;

	/**
	 * Toggled by hand in onPreferenceTreeClick against the autointodetail setting rather than
	 * through a change listener.
	 */
	private CheckBoxPreference sketchOtherAutoinPref;

	/**
	 * Red member of the GNSS icon color group; see gnssIconGreenPref.
	 */
	private CheckBoxPreference gnssIconRedPref;

	private CheckBoxPreference gnssIconYellowPref;

	/**
	 * Turns groups of checkboxes into single-choice groups. Unticking returns false so the
	 * framework keeps the box checked and a box cannot be cleared by tapping it; ticking clears
	 * the siblings and saves the choice. Codes: loadWebtileType 1 to 5 (only wifi, all network,
	 * only offline, wifi refresh, all network refresh), offlineDownloadType 1 to 2,
	 * gpslocationtype 1 to 3, snaptype 1 to 3. The GNSS icon group stores a Color instead.
	 */
	private Preference.OnPreferenceChangeListener tileAndGnssChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Non-boolean values are rejected so the cast below cannot fail.
			if (!(newValue instanceof Boolean)) {
				return false;
			}
			Boolean isChecked = (Boolean) newValue;
			if (!isChecked) {
				return false;
			}
			getActivity().getBaseContext();
			MapSettings settings = MapSettings.getInstance();
			MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
			switch (preference.getKey()) {
			case "load_webtile_only_wifi":
				loadWebtileAllNetworkPref.setChecked(false);
				loadWebtileOnlyOfflinePref.setChecked(false);
				loadWebtileOnlyWifiRefreshPref.setChecked(false);
				loadWebtileAllNetworkRefreshPref.setChecked(false);
				// Each tile option saves its code before reloadGeoMap is called, and the same
				// MapControl instance fetched above is reloaded.
				settings.saveInt("loadWebtileType", 1);
				// 刷新地图
				mapControl.reloadGeoMap();
				return true;
			case "load_webtile_all_network":
				loadWebtileOnlyWifiPref.setChecked(false);
				loadWebtileOnlyOfflinePref.setChecked(false);
				loadWebtileOnlyWifiRefreshPref.setChecked(false);
				loadWebtileAllNetworkRefreshPref.setChecked(false);
				settings.saveInt("loadWebtileType", 2);
				mapControl.reloadGeoMap();
				return true;
			case "load_webtile_only_offline":
				loadWebtileOnlyWifiPref.setChecked(false);
				loadWebtileAllNetworkPref.setChecked(false);
				loadWebtileOnlyWifiRefreshPref.setChecked(false);
				loadWebtileAllNetworkRefreshPref.setChecked(false);
				settings.saveInt("loadWebtileType", 3);
				mapControl.reloadGeoMap();
				return true;
			case "load_webtile_only_wifi_refresh":
				loadWebtileAllNetworkPref.setChecked(false);
				loadWebtileOnlyOfflinePref.setChecked(false);
				loadWebtileOnlyWifiPref.setChecked(false);
				loadWebtileAllNetworkRefreshPref.setChecked(false);
				settings.saveInt("loadWebtileType", 4);
				mapControl.reloadGeoMap();
				return true;
			case "load_webtile_all_network_refresh":
				loadWebtileAllNetworkPref.setChecked(false);
				loadWebtileOnlyWifiPref.setChecked(false);
				loadWebtileOnlyOfflinePref.setChecked(false);
				loadWebtileOnlyWifiRefreshPref.setChecked(false);
				settings.saveInt("loadWebtileType", 5);
				mapControl.reloadGeoMap();
				return true;
			// Download options call OfflineDownloadManager.onNetworkChanged after the new
			// offlineDownloadType is saved.
			case "offline_download_only_wifi":
				offlineDownloadAllNetworkPref.setChecked(false);
				settings.saveInt("offlineDownloadType", 1);
				OfflineDownloadManager.getInstance().onNetworkChanged(getActivity());
				return true;
			case "offline_download_all_network":
				offlineDownloadOnlyWifiPref.setChecked(false);
				settings.saveInt("offlineDownloadType", 2);
				OfflineDownloadManager.getInstance().onNetworkChanged(getActivity());
				return true;
			// Location-follow modes only save gpslocationtype; nothing is applied to the map here.
			case "keep_map_center":
				keepMapShowPref.setChecked(false);
				noMapKeepPref.setChecked(false);
				settings.saveInt("gpslocationtype", 1);
				return true;
			case "keep_map_show":
				keepMapCenterPref.setChecked(false);
				noMapKeepPref.setChecked(false);
				settings.saveInt("gpslocationtype", 2);
				return true;
			case "no_map_keep":
				keepMapCenterPref.setChecked(false);
				keepMapShowPref.setChecked(false);
				settings.saveInt("gpslocationtype", 3);
				return true;
			case "sketch_snap_unable":
				sketchSnapVertexPref.setChecked(false);
				sketchSnapRoutePref.setChecked(false);
				settings.saveInt("snaptype", 1);
				return true;
			case "sketch_snap_vertex":
				sketchSnapUnablePref.setChecked(false);
				sketchSnapRoutePref.setChecked(false);
				settings.saveInt("snaptype", 2);
				return true;
			case "sketch_snap_route":
				sketchSnapUnablePref.setChecked(false);
				sketchSnapVertexPref.setChecked(false);
				settings.saveInt("snaptype", 3);
				return true;
			// Unlike the other groups, the color cases also tick the chosen box explicitly and
			// store the color through setGnssIconColor rather than saveInt.
			case "map_gnss_icon_showred":
				appSettings.setGnssIconColor(Color.RED);
				gnssIconRedPref.setChecked(true);
				gnssIconYellowPref.setChecked(false);
				gnssIconGreenPref.setChecked(false);
				return true;
			case "map_gnss_icon_showyellow":
				appSettings.setGnssIconColor(Color.YELLOW);
				gnssIconRedPref.setChecked(false);
				gnssIconYellowPref.setChecked(true);
				gnssIconGreenPref.setChecked(false);
				return true;
			case "map_gnss_icon_showgreen":
				appSettings.setGnssIconColor(Color.GREEN);
				gnssIconRedPref.setChecked(false);
				gnssIconYellowPref.setChecked(false);
				gnssIconGreenPref.setChecked(true);
				return true;
			// Keys not listed are accepted without further action.
			default:
				return true;
			}
		}
	};

	/**
	 * Handles the two storage-directory pairs. As in tileAndGnssChangeListener, unticking is
	 * refused.
	 */
	private Preference.OnPreferenceChangeListener cacheDirChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Every preference wired to this listener is a CheckBoxPreference, so newValue is a
			// Boolean.
			Boolean isChecked = (Boolean) newValue;
			if (!isChecked) {
				return false;
			}
			String key = preference.getKey();

			// Offline directory changes return false so the box does not flip yet;
			// showOfflineDirChangeDialog ticks it only when the user confirms and no download task
			// exists.
			if (key.equals("offline_images_storage_directory_current_app")
					|| key.equals("offline_images_storage_directory_public")) {
				showOfflineDirChangeDialog(hasOfflineDownloadTask(), key);
				return false;
			}

			// Web cache changes apply at once: the other option is cleared, and returning true
			// lets the framework tick this one.
			if (key.equals("web_layer_cache_current_app_cache")) {
				webLayerPublicCachePref.setChecked(false);
			} else if (key.equals("web_layer_cache_public_cache_directory")) {
				webLayerCurrentAppCachePref.setChecked(false);
			}

			return true;
		}
	};

	/**
	 * Receives color-picker changes, and also exit_app_key, which has no case here. The work runs
	 * inside an ImmediateTask and the method always returns false, so the framework never persists
	 * newValue; each case saves and displays the color itself.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		new ImmediateTask(getActivity()) {
			@Override
			public void performTask(Context context) throws Exception {
				setActionInfo("");
				int value = 0;
				String key = preference.getKey();
				switch (key) {
				case "map_center_cross_color":
					// The summary is formatted from the raw picked value, before its alpha is
					// forced.
					value = Integer.valueOf(String.valueOf(newValue));
					preference.setSummary(ColorPickerPreference.formatColor(value));
					// Example: a picked 0x00FF0000 becomes 0xFFFF0000 before saving, so a color
					// with zero alpha is stored opaque.
					value = toOpaqueColor(value);
					appSettings.setCrossShowColor(value);
					mapCenterCrossColorPref.setColor(value);
					break;
				case "map_gnss_icon_color":
					// This key only shows a not-available toast and saves nothing.
					Toast.makeText(getActivity(), "功能未开放", Toast.LENGTH_LONG).show();
					break;	
				case "photo_sy_text_color":
					value = Integer.valueOf(String.valueOf(newValue));
					preference.setSummary(PhotoWMColorPickerPreference.formatColor(value));
					value = toOpaqueColor(value);
					// Stored as a decimal string; for example opaque black 0xFF000000 is saved as
					// "-16777216", and onResumed parses it back with Integer.valueOf.
					appSettings.saveString(PhotoWaterMarkConfig.KEY_TEXT_COLOR, value + "");
					((PhotoWMColorPickerPreference) preference).setColor(value);
					break;
				default:
					break;
				}
			}
		};
		return false;
	}

	/**
	 * when some preference item on click, system call this method.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		// Entries without a key are skipped before any task is started.
		final String key = preference.getKey();
		if (TextUtils.isEmpty(key)) {
			return false;
		}

		// All click handling runs inside an ImmediateTask, and the method returns false whether or
		// not a key matched.
		new ImmediateTask(getActivity()) {
			@Override
			public void performTask(Context context) throws Exception {
				switch (key) {
				case "login_url":
					// onResumed refreshes the login URL summary when the user comes back from
					// NetSettingActivity.
					startActivity(new Intent(settingActivity, NetSettingActivity.class));
					break;
				case "exit_login_key":// 退出登录
					showLogoutDialog();
					break;
				case "exit_app_key":
					showExitAppDialog();
					break;
				case "min_time_label":
					// Type 1 edits the minimum time (timespace), type 2 the minimum distance
					// (distancespace).
					showIntervalInputDialog(1);
					break;
				case "min_distance_label":
					showIntervalInputDialog(2);
					break;
				case "sketch_other_autoin":
					// Both lines read the stored autointodetail flag before saving, so the
					// checkbox and the saved value both get the inverse of the old value. Example:
					// stored false, box set to true, then true saved.
					sketchOtherAutoinPref.setChecked(!appSettings.getBooleanSetting("autointodetail"));
					appSettings.saveBoolean("autointodetail", !appSettings.getBooleanSetting("autointodetail"));
					break;
				case "start_location_by_network": {
					// Confirm flips both the checkbox and the stored startlocationbynetwork; any
					// other button puts the checkbox back to the stored value, undoing the tap.
					final DialogUtils.ClickHandler dialogListener = new DialogUtils.ClickHandler() {

						@Override
						public void onClickListener_try(View v, Dialog dialog) {
							if (v.getId() == R.id.dialog_sure) {
								startLocationByNetworkPref.setChecked(!appSettings.getBooleanSetting("startlocationbynetwork"));
								appSettings.saveBoolean("startlocationbynetwork", !appSettings.getBooleanSetting("startlocationbynetwork"));
								dialog.dismiss();
							} else {
								startLocationByNetworkPref.setChecked(appSettings.getBooleanSetting("startlocationbynetwork"));
								dialog.dismiss();
							}
						}
					};
					// Only enabling asks for confirmation; disabling clears the checkbox and the
					// setting directly.
					if (!appSettings.getBooleanSetting("startlocationbynetwork")) {
						DialogUtils.getInstance();
						DialogUtils.showConfirmDialog(getActivity(), getActivity().getResources().getString(R.string.app_name),
								"启用网络辅助定位后，可能因网络定位不稳定造成实际定位位置的偏差，请谨慎启用此功能。确定启用网络辅助定位吗？",
								false,dialogListener);
					} else {
						startLocationByNetworkPref.setChecked(false);
						appSettings.saveBoolean("startlocationbynetwork", false);
					}
					break;
				}
				case "photo_wall_show_bl":
					showPhotoWallScaleDialog();
					break;
				case "auto_checkupdatetime":
					showUpdateTimeDialog();
					break;
				default:
					break;
				}
			}
		};
		return false;
	}

	/**
	 * Copies edits made in the MAPZONE_3_SETTING SharedPreferences into MapSettings. It is
	 * registered in onResumed and removed in onPaused. Missing values read as false for the cross,
	 * GNSS icon and debug toggles and as true for the other keys.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {

		new ImmediateTask(getActivity()) {
			@Override
			public void performTask(Context context) throws Exception {
				setActionInfo("");
				boolean isChecked = false;
				switch (key) {
				case "map_center_cross_show":
					appSettings.setCrossShown(prefs.getBoolean(key, false));
					break;
				case "map_gnss_icon_show":
					appSettings.setGnssIconShown(prefs.getBoolean(key, false));
					break;
				case "debug_show_boolean":
					appSettings.setDebugShown(prefs.getBoolean(key, false));
					break;
				case "screen_rotate_is_open":
					// Besides saving, the host activity is cast to MzTitleBarActivity and asked to
					// reset its orientation lock, so this fragment must be hosted by such an
					// activity.
					isChecked = prefs.getBoolean(key, true);
					appSettings.saveBoolean("screen_rotate_is_open", isChecked);
					((MzTitleBarActivity) getActivity()).resetlockInitScreenOrientation();
					break;
				case "photolayer_is_open":
					isChecked = prefs.getBoolean(key, true);
					appSettings.saveBoolean("photolayer_is_open", isChecked);
					MapzoneApplication.getInstance().getMapControl();
					break;
				case "autobackup_is_open_data":
					isChecked = prefs.getBoolean(key, true);
					appSettings.saveBoolean("autobackup_is_open_data", isChecked);
					// Setting the checkbox to the value just read keeps it in step with the stored
					// flag; the watermark cases below follow the same pattern.
					autoBackupOpenDataPref.setChecked(isChecked);
					break;
				case "autobackup_is_close_data":
					isChecked = prefs.getBoolean(key, true);
					appSettings.saveBoolean("autobackup_is_close_data", isChecked);
					autoBackupCloseDataPref.setChecked(isChecked);
					break;
				case "photo_sy_text_content_xy":
					isChecked = prefs.getBoolean(key, true);
					appSettings.saveBoolean(PhotoWaterMarkConfig.KEY_SHOW_XY, isChecked);
					photoTextContentXyPref.setChecked(isChecked);
					break;
				case "wm_show":
					isChecked = prefs.getBoolean(key, true);
					appSettings.saveBoolean(PhotoWaterMarkConfig.KEY_SHOW_WATER_MARK, isChecked);
					wmShowPref.setChecked(isChecked);
					break;
				case "photo_sy_text_content_time":
					isChecked = prefs.getBoolean(key, true);
					appSettings.saveBoolean(PhotoWaterMarkConfig.KEY_SHOW_TIME, isChecked);
					photoTextContentTimePref.setChecked(isChecked);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * True when OfflineTaskStore holds any task, whatever its state.
	 */
	private boolean hasOfflineDownloadTask() {
		return !OfflineTaskStore.getInstance().getTasks().isEmpty();
	}

	/**
	 * Resolves preference fields from the inflated XML, attaches listeners, seeds checked states
	 * from MapSettings and prunes categories. It must run after addPreferencesFromResource and
	 * after appSettings is set, as onInit does.
	 */
	private void bindPreferences() {
		loginUrlPref = findPreference("login_url");
		mapCenterCrossShowPref = (CheckBoxPreference) findPreference("map_center_cross_show");
		mapCenterCrossColorPref = (ColorPickerPreference) findPreference("map_center_cross_color");
		mapCenterCrossColorPref.setOnPreferenceChangeListener(this);
		photoTextColorPref = (PhotoWMColorPickerPreference) findPreference("photo_sy_text_color");
		photoTextColorPref.setOnPreferenceChangeListener(this);

		mapGnssIconShowPref = (CheckBoxPreference) findPreference("map_gnss_icon_show");

		identifyIsOpenPref = (CheckBoxPreference) findPreference("identify_is_open");
		// 屏幕旋转与自动备份
		screenRotateIsOpenPref = (CheckBoxPreference) findPreference("screen_rotate_is_open");
		autoBackupOpenDataPref = (CheckBoxPreference) findPreference("autobackup_is_open_data");
		autoBackupCloseDataPref = (CheckBoxPreference) findPreference("autobackup_is_close_data");
		// Stored flags read in this method default to false when missing.
		screenRotateIsOpenPref.setChecked(appSettings.getBooleanSetting("screen_rotate_is_open", false));
		// 照片配置

		photoTextContentXyPref = (CheckBoxPreference) findPreference("photo_sy_text_content_xy");
		photoTextContentTimePref = (CheckBoxPreference) findPreference("photo_sy_text_content_time");
		wmShowPref = (CheckBoxPreference) findPreference("wm_show");
		photoTextContentXyPref.setChecked(appSettings.getBooleanSetting(PhotoWaterMarkConfig.KEY_SHOW_XY, false));
		photoTextContentTimePref.setChecked(appSettings.getBooleanSetting(PhotoWaterMarkConfig.KEY_SHOW_TIME, false));
		wmShowPref.setChecked(appSettings.getBooleanSetting(PhotoWaterMarkConfig.KEY_SHOW_WATER_MARK, false));

		// exit_app_key gets this fragment as change listener, but its clicks are handled in
		// onPreferenceTreeClick.
		findPreference("exit_app_key").setOnPreferenceChangeListener(this);
		// Runs before the pruning below, while every category is still attached to the screen.
		bindCheckPreferences();
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// isShowLoginUrl 登录设置地址
		if (!APPConfiguration.Settings.isShowLoginUrl) {
			// Each flag that is off removes a whole category by key; fields bound inside it stay
			// assigned but are no longer shown.
			preferenceScreen.removePreference(findPreference("loginurlsetting"));
		}
		// 在线影像设置
		if (!APPConfiguration.Settings.isShowWebTileSetting) {
			preferenceScreen.removePreference(findPreference("webtilesetting"));
		}
		// 离线影像设置
		if (!APPConfiguration.Settings.isShowOfflineWebTileSetting) {
			preferenceScreen.removePreference(findPreference("offlinewebtilesetting"));
		}
		// isShowOfflineWebTileStorageDirectorySetting 离线影像存储位置设置
		if (!APPConfiguration.Settings.isShowOfflineWebTileStorageDirectorySetting) {
			preferenceScreen.removePreference(findPreference("offline_images_storage_directory_setting"));
		}

		// isShowStartLocationByNetworkSetting
		if (!APPConfiguration.Settings.isShowStartLocationByNetworkSetting) {
			preferenceScreen.removePreference(findPreference("startlocationbynetwork"));
		}
		// isShowPhotoWallSetting
		if (!APPConfiguration.Settings.isShowPhotoWallSetting) {
			preferenceScreen.removePreference(findPreference("photowallsettings"));
		}
		// isShowGnssSetting
		if (!APPConfiguration.Settings.isShowGnssSetting) {
			preferenceScreen.removePreference(findPreference("gnsssetting"));
		}
		// isShowGnssIconSetting
		if (!APPConfiguration.Settings.isShowGnssIconSetting) {
			preferenceScreen.removePreference(findPreference("gnsssiconetting"));
		}
		// isShowGnssIconColorSetting
		if (!APPConfiguration.Settings.isShowGnssIconColorSetting) {
			preferenceScreen.removePreference(findPreference("gnssiconcolorsetting"));
		}
		// isShowMapCenterSetting
		if (!APPConfiguration.Settings.isShowMapCenterSetting) {
			preferenceScreen.removePreference(findPreference("mapcentersetting"));
		}
		// isShowIdentifySetting
		if (!APPConfiguration.Settings.isShowIdentifySetting) {
			preferenceScreen.removePreference(findPreference("identifysetting"));
		}
		// isShowScreenRotateSetting
		if (!APPConfiguration.Settings.isShowScreenRotateSetting) {
			preferenceScreen.removePreference(findPreference("screenrotatesetting"));
		}
		// isshowautobackupsetting
		if (!APPConfiguration.Settings.isShowAutoBackupSetting) {
			preferenceScreen.removePreference(findPreference("autobackupsetting"));
		}

		// isShowSketchSetting
		if (!APPConfiguration.Settings.isShowSketchSetting) {
			preferenceScreen.removePreference(findPreference("sketchsetting"));
		}
		// isShowSketchGnssSetting
		if (!APPConfiguration.Settings.isShowSketchGnssSetting) {
			preferenceScreen.removePreference(findPreference("sketchgnsssetting"));
		}
		// isShowSketchOtherSetting
		if (!APPConfiguration.Settings.isShowSketchOtherSetting) {
			preferenceScreen.removePreference(findPreference("sketchothersetting"));
		}
		// isShowPanelTextSizeSetting
		if (!APPConfiguration.Settings.isShowPanelTextSizeSetting) {
			preferenceScreen.removePreference(findPreference("paneltextsetting"));
		}
		// isShowLogin && LoginSet.userLogin.isLogin()
		if (!APPConfiguration.MoreSettings.isShowLogin || !LoginSet.userLogin.isLogin()) {
			// The logout entry is kept only when login is enabled and a user is currently logged
			// in.
			preferenceScreen.removePreference(findPreference("exit_login_key_container"));
		}
		// isShowPhotoWaterMark
		if (!APPConfiguration.Settings.isShowPhotoWaterMark) {
			preferenceScreen.removePreference(findPreference("photowatersetting"));
		}
		// 扩展设置
		for (ViewFactory extraPreference : APPConfiguration.MoreSettings.extraPreferences) {
			// Each extra ViewFactory is wrapped in a SettingPreference and appended to the extra
			// category; an empty list removes that category instead.
			SettingPreference settingPreference = new SettingPreference(getActivity(), extraPreference);
			PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("preference_category_extra");
			preferenceCategory.addPreference(settingPreference);
		}
		if (APPConfiguration.MoreSettings.extraPreferences.isEmpty()) {
			preferenceScreen.removePreference(findPreference("preference_category_extra"));
		}
		// 检查APP是否初始化完成 ,未完成，照片墙不显示
		if (!MapzoneApplication.getInstance().isAppReady() && APPConfiguration.Settings.isShowPhotoWallSetting) {
			// The flag is part of the test so photowallsettings is not removed a second time after
			// the earlier flag check has already removed it.
			preferenceScreen.removePreference(findPreference("photowallsettings"));
		}
		// isShowCheckUpdate
		if (!APPConfiguration.Settings.isShowCheckUpdate) {
			preferenceScreen.removePreference(findPreference("checkupdatesetting"));
		}
		// Shown in the current-app title exactly as MapSettings returns it.
		String initialOfflineDir = MapSettings.getInstance().getOfflineImageDir();
		// The public directory is the storage path plus a 离线地图 folder, and it is created here if
		// missing, even when the storage setting is hidden.
		String publicOfflineDir = MapSettings.getInstance().getStoragePath() + File.separator + "离线地图"+ File.separator;

		File file = new File(publicOfflineDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Collapses doubled separators after mkdirs, so it only changes the displayed title.
		// Example: a storage path "/storage/" gives "/storage//离线地图/", shown as "/storage/离线地图/".
		publicOfflineDir = publicOfflineDir.replace("//", "/");

		if (APPConfiguration.Settings.isShowOfflineWebTileStorageDirectorySetting) {
			PreferenceCategory offlineDirCategory = (PreferenceCategory) findPreference(
					"offline_images_storage_directory_setting");
			offlineImagesCurrentAppPref = (CheckBoxPreference) offlineDirCategory
					.findPreference("offline_images_storage_directory_current_app");
			offlineImagesPublicPref = (CheckBoxPreference) offlineDirCategory
					.findPreference("offline_images_storage_directory_public");
			offlineImagesCurrentAppPref.setTitle("当前程序离线影像目录[" + initialOfflineDir + "]");
			offlineImagesPublicPref.setTitle("公共离线影像目录[" + publicOfflineDir + "]");
			offlineImagesCurrentAppPref.setOnPreferenceChangeListener(cacheDirChangeListener);
			offlineImagesPublicPref.setOnPreferenceChangeListener(cacheDirChangeListener);
			// OfflineDirType 1 means the public directory; any other value ticks the current-app
			// box.
			if (MapSettings.getInstance().getOfflineDirType() == 1) {
				offlineImagesPublicPref.setChecked(true);
				offlineImagesCurrentAppPref.setChecked(false);
			} else {
				offlineImagesCurrentAppPref.setChecked(true);
				offlineImagesPublicPref.setChecked(false);
			}
		}

		PreferenceScreen categoryParent = (PreferenceScreen) findPreference("preference_setting_fragment");
		if (APPConfiguration.Settings.isShowWebTileSetting) {
			PreferenceCategory webLayerCachePreferenceCategory = (PreferenceCategory) findPreference(
					"web_layer_cache_setting");
			// Removing web_layer_cache_setting from preference_setting_fragment hides the web
			// cache choice, yet its two checkboxes are still titled and wired to
			// cacheDirChangeListener.
			categoryParent.removePreference(webLayerCachePreferenceCategory);
			webLayerCurrentAppCachePref = (CheckBoxPreference) webLayerCachePreferenceCategory
					.findPreference("web_layer_cache_current_app_cache");
			webLayerPublicCachePref = (CheckBoxPreference) webLayerCachePreferenceCategory
					.findPreference("web_layer_cache_public_cache_directory");
			webLayerCurrentAppCachePref.setTitle("使用当前程序缓存目录（其他应用不可使用）");
			webLayerPublicCachePref.setTitle("使用公共缓存目录（Mapzone系列产品均可使用）");
			webLayerCurrentAppCachePref.setOnPreferenceChangeListener(cacheDirChangeListener);
			webLayerPublicCachePref.setOnPreferenceChangeListener(cacheDirChangeListener);
		}
	}

	/**
	 * Binds the single-choice groups and the interval summaries, seeds them from MapSettings, then
	 * hooks every group checkbox to tileAndGnssChangeListener.
	 */
	private void bindCheckPreferences() {
		loadWebtileOnlyWifiPref = (CheckBoxPreference) findPreference("load_webtile_only_wifi");
		loadWebtileAllNetworkPref = (CheckBoxPreference) findPreference("load_webtile_all_network");
		loadWebtileOnlyOfflinePref = (CheckBoxPreference) findPreference("load_webtile_only_offline");
		loadWebtileOnlyWifiRefreshPref = (CheckBoxPreference) findPreference("load_webtile_only_wifi_refresh");
		loadWebtileAllNetworkRefreshPref = (CheckBoxPreference) findPreference("load_webtile_all_network_refresh");
		offlineDownloadOnlyWifiPref = (CheckBoxPreference) findPreference("offline_download_only_wifi");
		offlineDownloadAllNetworkPref = (CheckBoxPreference) findPreference("offline_download_all_network");
		 keepMapCenterPref = (CheckBoxPreference) findPreference("keep_map_center");
		 keepMapShowPref = (CheckBoxPreference) findPreference("keep_map_show");
		 noMapKeepPref = (CheckBoxPreference) findPreference("no_map_keep");
		 MapSettings settings = MapSettings.getInstance();
		// gpslocationtype 1 and 2 tick their own box; 0 (nothing stored) or any other value falls
		// through to no_map_keep.
		int locationType = settings.getIntSetting("gpslocationtype", 0);
		if (locationType == 1) {
			keepMapCenterPref.setChecked(true);
		} else if (locationType == 2) {
			keepMapShowPref.setChecked(true);
		} else {
			noMapKeepPref.setChecked(true);
		}
		// Only a missing code (-1) is handled: all-network is ticked and 2 is saved. A stored code
		// leaves these boxes untouched here.
		int loadTileType = settings.getIntSetting("loadWebtileType", -1);
		if (loadTileType == -1) {
			loadWebtileAllNetworkPref.setChecked(true);
			settings.saveInt("loadWebtileType", 2);
		}

		// Likewise a missing offlineDownloadType defaults to only-wifi, code 1.
		int offlineDownloadType = settings.getIntSetting("offlineDownloadType", -1);
		if (offlineDownloadType == -1) {
			offlineDownloadOnlyWifiPref.setChecked(true);
			settings.saveInt("offlineDownloadType", 1);
		}
		// 定位图标颜色
		 gnssIconRedPref = (CheckBoxPreference) findPreference("map_gnss_icon_showred");
		 gnssIconYellowPref = (CheckBoxPreference) findPreference("map_gnss_icon_showyellow");
		 gnssIconGreenPref = (CheckBoxPreference) findPreference("map_gnss_icon_showgreen");

		sketchSnapUnablePref = (CheckBoxPreference) findPreference("sketch_snap_unable");
		sketchSnapVertexPref = (CheckBoxPreference) findPreference("sketch_snap_vertex");
		sketchSnapRoutePref = (CheckBoxPreference) findPreference("sketch_snap_route");
		// A missing snaptype reads as 1; a value outside 1 to 3 ticks none of the three boxes.
		int snaptype = settings.getIntSetting("snaptype", 1);
		if (snaptype == 1) {
			sketchSnapUnablePref.setChecked(true);
		} else if (snaptype == 2) {
			sketchSnapVertexPref.setChecked(true);
		} else if (snaptype == 3) {
			sketchSnapRoutePref.setChecked(true);
		}

		minTimeLabelPref = findPreference("min_time_label");
		minDistanceLabelPref = findPreference("min_distance_label");
		// Summaries here use plain concatenation, so a stored 0 shows as "0.0", while
		// showIntervalInputDialog later writes "0" through formatFloat.
		float minTime = MapSettings.getInstance(getActivity()).getFloatSetting("timespace",
				0);
		float minDistance = MapSettings.getInstance(getActivity())
				.getFloatSetting("distancespace", 0);
		minTimeLabelPref.setSummary(minTime + "");
		minDistanceLabelPref.setSummary(minDistance + "");
		photoWallShowBlPref = findPreference("photo_wall_show_bl");
		// The photo wall ratio and the update interval are kept as strings, defaulting to "50000"
		// and "12".
		photoWallShowBlPref.setSummary(MapSettings.getInstance().getStringOrDefault("照片墙显示比例", "50000"));
		autoCheckUpdateTimePref = findPreference("auto_checkupdatetime");
		autoCheckUpdateTimePref
				.setSummary(MapSettings.getInstance().getStringOrDefault("自动检测更新时间设置(小时)", "12"));

		sketchOtherAutoinPref = (CheckBoxPreference) findPreference("sketch_other_autoin");
		sketchOtherAutoinPref.setChecked(appSettings.getBooleanSetting("autointodetail"));

		startLocationByNetworkPref = (CheckBoxPreference) findPreference("start_location_by_network");
		startLocationByNetworkPref.setChecked(appSettings.getBooleanSetting("startlocationbynetwork"));

		// The GNSS color boxes share this listener too, but their checked state is set in
		// onResumed rather than here.
		sketchSnapUnablePref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		sketchSnapVertexPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		sketchSnapRoutePref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		loadWebtileOnlyWifiPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		loadWebtileAllNetworkPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		loadWebtileOnlyWifiRefreshPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		loadWebtileAllNetworkRefreshPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		loadWebtileOnlyOfflinePref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		offlineDownloadOnlyWifiPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		offlineDownloadAllNetworkPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		keepMapCenterPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		keepMapShowPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		noMapKeepPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		gnssIconRedPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		gnssIconYellowPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
		gnssIconGreenPref.setOnPreferenceChangeListener(tileAndGnssChangeListener);
	}

	/**
	 * Edits the update-check interval in hours. Whatever is typed is saved and shown as entered,
	 * and the handler dismisses the dialog whichever button was pressed.
	 */
	private void showUpdateTimeDialog() {
		View singlelineEdittext = LayoutInflater.from(getActivity()).inflate(R.layout.singleline_edittext_layout,
				null);
		final EditText inputEt = (EditText) singlelineEdittext.findViewById(R.id.singleline_edittext_et);
		inputEt.setHint("0");
		((TextView) singlelineEdittext.findViewById(R.id.tv_name_lable)).setText("自动检测更新时间设置(小时)");
		inputEt.setText(MapSettings.getInstance().getStringOrDefault("自动检测更新时间设置(小时)", "12"));
		DialogUtils.showViewDialog(getActivity(),singlelineEdittext, MapSourceConfig.appName,
				new DialogUtils.ClickHandler() {
					@Override
					public void onClickListener_try(View v, Dialog dialog) {
						String yearInfo = inputEt.getText().toString();
						autoCheckUpdateTimePref.setSummary(yearInfo);
						appSettings.saveString("自动检测更新时间设置(小时)", yearInfo);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Same flow as showUpdateTimeDialog, for the photo wall ratio stored under 照片墙显示比例.
	 */
	private void showPhotoWallScaleDialog() {
		View singlelineEdittext = LayoutInflater.from(getActivity()).inflate(R.layout.singleline_edittext_layout,
				null);
		final EditText inputEt = (EditText) singlelineEdittext.findViewById(R.id.singleline_edittext_et);
		inputEt.setHint("0");
		((TextView) singlelineEdittext.findViewById(R.id.tv_name_lable)).setText("照片显示比例设置");
		inputEt.setText(MapSettings.getInstance().getStringOrDefault("照片墙显示比例", "50000"));
		DialogUtils.showViewDialog(getActivity(),singlelineEdittext, MapSourceConfig.appName,
				new DialogUtils.ClickHandler() {

					@Override
					public void onClickListener_try(View v, Dialog dialog) {
						String yearInfo = inputEt.getText().toString();
						photoWallShowBlPref.setSummary(yearInfo);
						appSettings.saveString("照片墙显示比例", yearInfo);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Closes the host activity; used after logout when no login screen is required.
	 */
	private void finishActivity() {
		getActivity().finish();
	}

	@Override
	public void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// Cast to SettingActivity, so this fragment must be hosted by that activity.
		settingActivity = (SettingActivity) getActivity();
		logMessage("设置界面初始化");

		// The SharedPreferences name is set before the XML is inflated, so the preferences read
		// and write MAPZONE_3_SETTING.
		getPreferenceManager().setSharedPreferencesName("MAPZONE_3_SETTING");

		appSettings = MapSettings.getInstance();
		// Inflation must precede bindPreferences, whose findPreference calls would otherwise find
		// nothing.
		addPreferencesFromResource(getPreferenceXmlRes());
		bindPreferences();
		MzLog.logDebug("SettingFragmentPortrait，我的-》设置界面");

	}

	@Override
	public void onPaused() throws Exception {
		super.onPaused();
		// Pairs with the registration in onResumed, so edits made while paused are not mirrored
		// into MapSettings.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResumed() throws Exception {
		super.onResumed();
		// Refreshed on every resume, so a server address changed in NetSettingActivity shows on
		// return.
		loginUrlPref.setSummary(ServiceConfig.getServiceIp());
		mapCenterCrossShowPref.setChecked(appSettings.isCrossShown());

		// The stored cross color goes through a string to an Integer before being passed to the
		// picker and formatted for the summary.
		Integer value = Integer.valueOf(String.valueOf(appSettings.getCrossShowColor()));
		mapCenterCrossColorPref.setColor(value);
		mapCenterCrossColorPref.setSummary(ColorPickerPreference.formatColor(value.intValue()));

		// The watermark color is stored as a decimal string; the default "000000" parses to 0.
		value = Integer.valueOf(appSettings.getStringOrDefault(PhotoWaterMarkConfig.KEY_TEXT_COLOR + "", "000000"));
		photoTextColorPref.setColor(value);
		photoTextColorPref.setSummary(PhotoWMColorPickerPreference.formatColor(value));

		// 定位图标颜色
		mapGnssIconShowPref.setChecked(appSettings.isGnssIconShown());
		// Only an exact red, yellow or green ticks a box; any other stored color leaves the three
		// as they were.
		int snaptype = appSettings.getGnssIconColor();
		if (snaptype == Color.RED) {
			gnssIconRedPref.setChecked(true);
			gnssIconYellowPref.setChecked(false);
			gnssIconGreenPref.setChecked(false);
		} else if (snaptype == Color.YELLOW) {
			gnssIconRedPref.setChecked(false);
			gnssIconYellowPref.setChecked(true);
			gnssIconGreenPref.setChecked(false);
		} else if (snaptype == Color.GREEN) {
			gnssIconRedPref.setChecked(false);
			gnssIconYellowPref.setChecked(false);
			gnssIconGreenPref.setChecked(true);
		}

		// Defaults here differ from bindPreferences: identify is on when missing, and autobackup
		// follows APPConfiguration.
		identifyIsOpenPref.setChecked(appSettings.getBooleanSetting("identify_is_open", true));
		autoBackupOpenDataPref.setChecked(
				MapSettings.getInstance().getBooleanSetting("autobackup_is_open_data", APPConfiguration.ProjectConfig.defaultUseAutoBackupZdb));
		autoBackupCloseDataPref.setChecked(
				MapSettings.getInstance().getBooleanSetting("autobackup_is_close_data", APPConfiguration.ProjectConfig.defaultUseAutoBackupZdb));

		// Registered last, so the setChecked calls above, which write to the same
		// SharedPreferences, are not echoed through onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Every button dismisses first; cancel stops there, any other button sends the flag-114
	 * broadcast through MapToolHelper and passes the activity to attachContext.
	 */
	public void showExitAppDialog() {
		DialogUtils.showConfirmDialog(settingActivity,MapSourceConfig.appName, "确定要退出程序？",false, new DialogUtils.ClickHandler() {
			@Override
			public void onClickListener_try(View v, Dialog dialog) {
				dialog.dismiss();
				if (v.getId() == R.id.dialog_cancel) {
					return;
				}
				// 退出整个程序
				MapToolHelper.sendFlag114Broadcast(getActivity());
				MapzoneApplication.getInstance().attachContext(getActivity());

			}
		});

	}

	/**
	 * On confirm, clears the login state in a fixed order: stored encrypted login info
	 * overwritten, logout flag saved, in-memory login info nulled, then the flag-113 broadcast and
	 * the optional AppCallback. It then opens the login screen when login verification is on,
	 * otherwise closes the settings activity.
	 */
	public void showLogoutDialog() {
		DialogUtils.getInstance();
		DialogUtils.showConfirmDialog(settingActivity, MapSourceConfig.appName, "确定要退出当前登录的账号？",false,
				new DialogUtils.ClickHandler() {

					@Override
					public void onClickListener_try(View v, Dialog dialog) {
						dialog.dismiss();
						if (v.getId() == R.id.dialog_cancel) {
							return;
						}
						MapSettings.getInstance().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
						// 注销登录
						MapSettings.getInstance().saveBoolean("logout", true);
						LoginSet.userLogin.setLoginInfo(null);
						MapToolHelper.sendFlag113Broadcast(settingActivity);
						
						AppCallback callback= FragmentRouter.getInstance().getAppCallback();
						 if (callback != null) {
							 callback.onAttach(v.getContext());
							 }
						if (APPConfiguration.MainPager.isLoginVerification) {
							LoginLauncher.openLoginActivity(getActivity(), false);
						} else {
							finishActivity();
						}
					}
				});
	}

	/**
	 * Public so a subclass can supply a different preference XML; onInit inflates whatever it
	 * returns.
	 */
	public int getPreferenceXmlRes() {
		return R.xml.preferences;
	}

	/**
	 * Confirms a switch of the offline image directory; the checkbox and OfflineDirType change
	 * only on confirm, since cacheDirChangeListener returned false.
	 */
	private void showOfflineDirChangeDialog(boolean hasTask, final String key) {
		String tips = "";
		// While a download task exists, the dialog only shows a warning, and its confirm changes
		// nothing.
		if (hasTask) {
			tips = "有离线影像下载任务没有完成，不可以修改离线影像位置。";
		} else {
			if (key.equals("offline_images_storage_directory_current_app")) {
				tips = "修改离线影像目录后，离线影像的下载和加载都会使用“当前程序离线影像目录”，原目录中的离线影像会保存在存储中，但是不会被加载。";
			} else if (key.equals("offline_images_storage_directory_public")) {
				tips = "修改离线影像目录后，离线影像的下载和加载都会使用“公共离线影像目录”，原目录中的离线影像会保存在存储中，但是不会被加载。";
			}
		}
		DialogUtils.getInstance();
		DialogUtils.showConfirmDialog(getActivity(),MapSourceConfig.appName, tips, hasTask,
				new DialogUtils.ClickHandler() {
					@Override
					public void onClickListener_try(View v, Dialog dialog) {
						// OfflineDirType 0 selects the current-app directory and 1 the public one,
						// matching how bindPreferences reads it. Every button dismisses the
						// dialog.
						if (v.getId() == R.id.dialog_sure && !hasTask) {
							if (key.equals("offline_images_storage_directory_current_app")) {
								offlineImagesPublicPref.setChecked(false);
								offlineImagesCurrentAppPref.setChecked(true);
								MapSettings.getInstance().setOfflineDirType(0);
							} else if (key.equals("offline_images_storage_directory_public")) {
								MapSettings.getInstance().setOfflineDirType(1);
								offlineImagesCurrentAppPref.setChecked(false);
								offlineImagesPublicPref.setChecked(true);
							}
						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * Adjusts the inflated list: no vertical scrollbar or horizontal fading edge, and zero left
	 * and right padding while the top and bottom padding stay.
	 */
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
									   Bundle savedInstanceState) {
		View view = super.onCreateContentView(inflater, container, savedInstanceState);
		if (view != null) {
			View listView = view.findViewById(android.R.id.list);
			if (listView != null) {
				listView.setVerticalScrollBarEnabled(false);
				listView.setHorizontalFadingEdgeEnabled(false);
				listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
			}
		}
		return view;
	}

	/**
	 * type 1 edits timespace in seconds; any other value edits distancespace in meters.
	 */
	private void showIntervalInputDialog(int type) {
		View editTextLayout = LayoutInflater.from(getActivity()).inflate(R.layout.singleline_edittext_layout, null);
		final EditText editText = (EditText) editTextLayout.findViewById(R.id.singleline_edittext_et);
		// Numeric input with a decimal point. The regex's unescaped "." matches any character, so
		// parsing is left to NumberParser.parseFloatOrZero and Float.valueOf.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.setHint("0");
		((TextView) editTextLayout.findViewById(R.id.tv_name_lable))
				.setText(type == 1 ? "最小时间间隔(s):" : "最小距离间隔(m):");

		float savedValue = MapSettings.getInstance(getActivity())
				.getFloatSetting(type == 1 ? "timespace" : "distancespace", 0);
		editText.setText(formatFloat(savedValue));
		// Places the cursor after the prefilled value.
		editText.setSelection(editText.length());

		DialogUtils.getInstance();
		DialogUtils.showViewDialog(getActivity(), editTextLayout, MapSourceConfig.appName,
				new DialogUtils.ClickHandler() {
					@Override
					public void onClickListener_try(View v, Dialog dialog) {
						String value = editText.getText().toString();
						// Invalid input shows a toast and returns without dismissing, so the user
						// can correct it in the same dialog.
						if (TextUtils.isEmpty(value)) {
							DialogUtils.getInstance();
							DialogUtils.showShortToast(getActivity(), "填写值不可以为空");
							return;
						}
						if (!value.matches("^[0-9]+(.[0-9]+)?$")) {
							DialogUtils.getInstance();
							DialogUtils.showShortToast(getActivity(), "填写值只能为数字");
							return;
						}
						float val = NumberParser.parseFloatOrZero(value);
						if (type == 1) {
							minTimeLabelPref.setSummary(formatFloat(val));
							// The summary uses the NumberParser result, but the stored value is
							// parsed separately with Float.valueOf.
							appSettings.saveFloat("timespace", Float.valueOf(value));
						} else {
							minDistanceLabelPref.setSummary(formatFloat(val));
							appSettings.saveFloat("distancespace", Float.valueOf(value));
						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * Writes zero as "0" instead of "0.0"; other values use Float's usual text, for example 3f
	 * gives "3.0" and 2.5f gives "2.5".
	 */
	private String formatFloat(float value) {
		if (value == 0) {
			return "0";
		}
		return String.valueOf(value);
	}

	/**
	 * Forces full alpha only when the alpha byte is zero, and keeps the red, green and blue bytes.
	 * The masks do not overlap, so the additions act as bitwise OR. Example: 0x00336699 becomes
	 * 0xFF336699, while 0x80336699 is returned unchanged.
	 */
	private int toOpaqueColor(Integer value) {
		int v = value.intValue() & 0xFF000000;
		if (v == 0) {
			v = 0xFF000000;
		}
		v = v + (value.intValue() & 0x00FF0000);
		v = v + (value.intValue() & 0x0000FF00);
		v = v + (value.intValue() & 0x000000FF);
		return v;
	}

	/**
	 * Only delegates to the base class; no request codes are handled here.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
		super.handleActivityResult(requestCode, resultCode, data);
	}
}
