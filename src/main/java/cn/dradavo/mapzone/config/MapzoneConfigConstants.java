/*
 * Holds the string keys under which the app's settings are stored and read, along with a few
 * default values and view visibility codes. Every field of an interface is implicitly public,
 * static and final, so any class can read these by name or inherit them by implementing the
 * interface.
 */
package cn.dradavo.mapzone.config;

import android.os.Environment;
import android.view.View;

public interface MapzoneConfigConstants {
	
	/**输入框最后一个使用的地图位置的保存*/
	String OPEN_PROJECT_LAST_MZMAP_PATH = "OPEN_PROJECT_LAST_MZMAP_PATH";
	/**
	 * This default is computed once, when the interface is first initialized, by asking
	 * Environment for the external storage directory at that moment.
	 */
	String OPEN_PROJECT_LAST_MZMAP_PATH_DEFAULT = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	
	/**是否开启透明度*/
	String MAP_TRANSPARENT_BOOLEAN = "MAP_TRANSPARENT_BOOLEAN";   //配置文件主键
	/**数据保存位置*/
	String DATA_SAVE_LOCATION = "DATA_SAVE_LOCATION";
	
	/**在线地图是否只通过数据连接来使用在线地图*/
	/*否时则可以使用wifi等连接使用在线地图*/
	String ONLINE_MAP_USE_DATA_CONNECTION_BOOLEAN = "ONLINE_MAP_USE_DATA_CONNECTION_BOOLEAN";
	
	/**变量*/	
	String SIZE_TEXT = "SIZE_TEXT";
	String COLOR_TEXT = "COLOR_TEXT";
	
	/**指南针配置*/
	String COMMASS_BACKGROUD_COLOR_INT = "COMMASS_BACKGROUD_COLOR_INT";   //背景
	String COMMASS_VIEW_COLOR_INT = "COMMASS_VIEW_COLOR_INT";   //指南针指针颜色
	String COMPASS_VIEW_SHOW_BOOLEAN = "COMPASS_VIEW_SHOW_BOOLEAN";   //是否显示指南针
	/**
	 * With a false default, the compass stays hidden until a true value has been saved under the
	 * key above.
	 */
	boolean COMPASS_VIEW_SHOW_BOOLEAN_DEFAULT = false;
	/**
	 * These two hold the platform's View.VISIBLE and View.GONE codes, so a stored boolean can be
	 * turned straight into a setVisibility argument; GONE also frees the view's layout space.
	 */
	int COMPASS_VIEW_SHOW_VISIBLE = View.VISIBLE;
	int COMPASS_VIEW_SHOW_GONE = View.GONE;
	
	/**调试模式是否开启*/
	String DEBUG_SHOW_BOOLEAN = "DEBUG_SHOW_BOOLEAN";
	
	/**标注内容*/
	String LABEL_CONTENT = "LABEL_CONTENT";
	/**标注位置*/
	String LABEL_POSITION = "LABEL_POSITION";
	/**是否倾斜*/
	String LABEL_INCLINE_TEXT = "LABEL_INCLINE_TEXT";
	/**是否加粗*/
	String LABEL_BOLD_TEXT = "LABEL_BOLD_TEXT";
	/**是否预览*/
	String LABEL_YULAN = "LABEL_YULAN";
	
	/**轨迹颜色和宽度配置*/
	String MAPZONE_3_SETTING = "MAPZONE_3_SETTING";
	/**
	 * The track keys mix int, float and String values, so each must be read back with the same
	 * type it was saved with.
	 */
	String TRACK_LINE_COLOR_INT = "TRACK_LINE_COLOR_INT"; //轨迹线颜色
	String TRACK_LINE_WIDTH_FLOAT = "TRACK_LINE_WIDTH_FLOAT"; //轨迹线宽度
	String TRACK_LINE_COLLECTION_STEP_DISTANCE_STRING = "TRACK_LINE_COLLECTION_STEP_DISTANCE_STRING"; //采集轨迹点的步距
	String TRACK_LINE_COLLECTION_FREQUENCY_STRING= "TRACK_LINE_COLLECTION_FREQUENCY_STRING"; //采点频率
	String TRACK_LINE_HISTORY_COLOR_INT = "TRACK_LINE_HISTORY_COLOR_INT"; //历史轨迹线颜色
	
	/**
	 * 网络设置
	 */
	String WEB_SETTING = "WEB_SETTING";
	
	/**在线地图本地缓存*/
	String ONLINE_TILE_CACHE_LOCATION = "ONLINE_TILE_CACHE_LOCATION";
	/**
	 * These cache switches are separate keys from ONLINE_TILE_CACHE_LOCATION, so a folder can stay
	 * stored while caching is turned off.
	 */
	String ONLINE_TILE_IS_USE_CACHE_BOOLEAN = "ONLINE_TILE_IS_USE_CACHE_BOOLEAN";
	String ONLINE_TILE_CLEAR_CACHE_BOOLEAN = "ONLINE_TILE_CLEAR_CACHE_BOOLEAN";
	String ONLINE_TILE_UPLOAD_ONLY_WIFI_BOOLEAN = "ONLINE_TILE_UPLOAD_ONLY_WIFI_BOOLEAN";
	
	
	
	

}
