/*
 * Keeps process-wide static configuration: the app name, a dialog title, several public flags, a
 * map from string keys to activity classes, and three maps from map-layer names to drawable ids.
 * The two static blocks run once, in the order written, when the class is first loaded. The first
 * block registers the activity classes and the second builds the icon maps. Every map is a mutable
 * HashMap and any code can change it; final only fixes the field reference.
 */
package cn.dradavo.mapzone.constants;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.SelectPlanActivity;

import java.util.HashMap;
import java.util.Map;

public class MapSourceConfig {

    /**
     * These flags start false and the ratios start at 0.0; nothing in this class assigns them, so
     * their values depend entirely on other code writing these shared statics.
     */
    public static boolean initFlagA = false;
    public static boolean initFlagB = false;
    public static boolean initFlagC = false;
    public static double ratioJ;
    public static double ratioI;

    public static String appName = "MAPZONE移动GIS";
    // 打开最近工程对话框的标题
    public static String openDialogTitle = "打开数据";
    // 打开工程后生成数据库JSON / 打开表单时重新生成表单JSON
    public static boolean isCreateDatabaseJson = false;
    public static boolean rebuildFormJson = false;
    /**
     * Raw Class values let any activity type be stored, but callers must cast when they use an
     * entry.
     */
    public static Map<String, Class> activityClasses = new HashMap<String, Class>();

    static {
        new HashMap<>();
        // 字体名称及对应的字体文件（未使用）
        String[] fontNames = {"微软雅黑", "宋体", "微软简隶书"};
        String[] fontFiles = {"wryh.ttf", "st.ttf", "wrjls.ttf"};
        // Callers look up the activity to start by key, for example "START_SELECTPLAN" returns
        // SelectPlanActivity.class.
        activityClasses.put("START_MAINACTIVITY", MainActivity.class);
        activityClasses.put("START_SELECTPLAN", SelectPlanActivity.class);
        String appNameFontPath = "/" + appName + "/";
    }

    /**
     * Java requires each of these final fields to be assigned exactly once, and the static block
     * below does that.
     */
    public static final Map<String, Integer> mapIcons;
    public static final Map<String, Integer> guojiajuMapIcons;
    @Deprecated
    public static final Map<String, Integer> chineseMapIcons;
    static {
        // Double-brace initialization creates an anonymous HashMap subclass whose instance
        // initializer makes the put calls; because it is written in a static context, it holds no
        // outer instance.
        chineseMapIcons = new HashMap<String, Integer>(){{
            put("星图地图", R.drawable.img_xingtuditu);
            put("星图地形", R.drawable.img_xingtudixing);
            put("星图影像", R.drawable.img_xingtuyingxiang);
            // Several keys share one drawable, for example 天地图影像, 亚米影像 and 即时影像 all map to
            // img_yingxiang.
            put("天地图标注", R.drawable.img_biaozhu);
            put("公共等高线（MAPBOX）", R.drawable.mapboxoutdoor);
            put("街道（OSM）", R.drawable.osmstreet);
            put("谷歌卫星", R.drawable.googlesatellite);
            put("谷歌街道", R.drawable.google_street_map);
            put("天地图影像", R.drawable.img_yingxiang);// 天地图影像
            put("2010版影像", R.drawable.img_2010);// 2010
            put("2013版影像", R.drawable.img_2013);// 2013
            put("2016版影像", R.drawable.img_2016);// 2016
            put("2017版影像", R.drawable.img_2017);// 2017
            put("2018版影像", R.drawable.img_2018);// 2018
            put("2019版影像", R.drawable.img_2019);// 2019
            put("2020版影像", R.drawable.img_2020);// 2020
            put("2021版影像", R.drawable.img_2021);// 2021
            put("2022版影像", R.drawable.img_2022);// 2022
            put("亚米影像", R.drawable.img_yingxiang);// 亚米
            put("即时影像", R.drawable.img_yingxiang);
            put("林地小班2018", R.drawable.img_lindixiaoban);// 小班2018
            put("林地小班2010", R.drawable.img_lindixiaoban);// 小班2010
            put("林地小班2017", R.drawable.img_lindixiaoban);// 小班2017
            put("林地小班2019", R.drawable.img_lindixiaoban);// 小班2019
            put("林地小班2020", R.drawable.img_lindixiaoban);// 小班2020
            put("林地小班2021", R.drawable.img_lindixiaoban);// 小班2021
            put("林地小班2022", R.drawable.img_lindixiaoban);// 小班2022

        }};

        // This map is keyed by layer identifiers rather than display names, and different layers
        // may share an icon, as the label layers do with img_biaozhu.
        mapIcons = new HashMap<String, Integer>(){{
            put("GEOVIS_MAP", R.drawable.img_xingtuditu);
            put("GEOVIS_IMAGE", R.drawable.img_xingtuyingxiang);
            put("GEOVIS_IMAGE_LABEL", R.drawable.img_biaozhu);
            // 地形图和地形标注
            put("GEOVIS_TOPOGRAPHY", R.drawable.img_xingtudixing);
            put("GEOVIS_TOPOGRAPHY_LABEL", R.drawable.img_biaozhu);
            put("TIANDITU_SAT_WGS1984_LABEL", R.drawable.img_biaozhu);
            put("MAPBOX_OUTDOORS_MCT", R.drawable.mapboxoutdoor);
            put("OSM_OPENSTREETMAP_MCT", R.drawable.osmstreet);
            put("GOOGLE_SAT_MCT", R.drawable.googlesatellite);//谷歌卫星影像
            put("GOOGLE_STREET_MCT", R.drawable.google_street_map);//谷歌街道地图
            put("TIANDITU_SAT_WGS1984", R.drawable.img_yingxiang);// 天地图影像
            put("GUOJIAJU_JISHI", R.drawable.img_yingxiang);// 即时影像
            put("YAMI", R.drawable.img_yingxiang);// 亚米影像
            put("GUOJIAJU_22", R.drawable.img_2022);// 2022
            put("GUOJIAJU_21", R.drawable.img_2021);// 2021
            put("GUOJIAJU_20", R.drawable.img_2020);// 2020
            put("GUOJIAJU_19", R.drawable.img_2019);// 2019
            put("GUOJIAJU_18", R.drawable.img_2018);// 2018
            put("GUOJIAJU_17", R.drawable.img_2017);// 2017
            put("GUOJIAJU_16", R.drawable.img_2016);// 2016
            put("GUOJIAJU_13", R.drawable.img_2013);// 2013
            put("GUOJIAJU_10", R.drawable.img_2010);// 2010
            // Every LCXZ and LDGX entry uses the same img_lindixiaoban icon, whatever the year.
            put("LCXZ_2021_ALL", R.drawable.img_lindixiaoban);// 2021
            put("LDGX2019_P", R.drawable.img_lindixiaoban);// 2019
            put("LDGX2_P", R.drawable.img_lindixiaoban);
            put("LDGX2017_P", R.drawable.img_lindixiaoban);//2017
            put("LDGX2016_P", R.drawable.img_lindixiaoban);//2016
            put("LDGX_P", R.drawable.img_lindixiaoban);
        }};

        // These keys also appear in mapIcons, but YAMI maps to ic_google_imager here and to
        // img_yingxiang there, so the icon a caller gets depends on which map it reads; a key that
        // is absent returns null, which throws if unboxed to int.
        guojiajuMapIcons = new HashMap<String, Integer>(){{
            put("GUOJIAJU_JISHI", R.drawable.img_yingxiang);// 即时影像
            put("YAMI", R.drawable.ic_google_imager);// 亚米影像
            put("GUOJIAJU_22", R.drawable.img_2022);// 2022
            put("GUOJIAJU_21", R.drawable.img_2021);// 2021
            put("GUOJIAJU_20", R.drawable.img_2020);// 2020
            put("GUOJIAJU_19", R.drawable.img_2019);// 2019
            put("GUOJIAJU_18", R.drawable.img_2018);// 2018
            put("GUOJIAJU_17", R.drawable.img_2017);// 2017
            put("GUOJIAJU_16", R.drawable.img_2016);// 2016
            put("GUOJIAJU_13", R.drawable.img_2013);// 2013
            put("GUOJIAJU_10", R.drawable.img_2010);// 2010
            put("LCXZ_2021_ALL", R.drawable.img_lindixiaoban);// 2021
            put("LDGX2019_P", R.drawable.img_lindixiaoban);// 2019
            put("LDGX2_P", R.drawable.img_lindixiaoban);
            put("LDGX2017_P", R.drawable.img_lindixiaoban);//2017
            put("LDGX2016_P", R.drawable.img_lindixiaoban);//2016
            put("LDGX_P", R.drawable.img_lindixiaoban);
        }};
    }

}
