/*
 * Holds app-wide, mutable static switches and hooks, grouped into nested classes, that other code
 * reads to decide which buttons, menus, settings pages and tools to show. Most groups only hold
 * defaults. DetailSettings is the one with real logic: getActivityClass picks the Activity class
 * for a form table. It checks, in order, whether the table is a survey-cloud table, then a
 * registry filled by updateSettings, then a default set through setDefaultActivity, then a
 * form-configuration lookup when the orientation setting is 1, and finally falls back to
 * DetailsActivity. CheckRule.setShowType also copies its value into DisplayUtil.reserved.
 */
package cn.dradavo.mapzone.config;

import android.text.TextUtils;
import android.view.View;

import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.activity.DynamicFormActivity;
import cn.dradavo.mapzone.bussiness.Databasetojson.DatabaseToJson;
import cn.dradavo.mapzone.common.CommonFormActivity;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.wiget.ViewFactory;

import com.lorvetec.common.binding.FormHost;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.data.FormConfigManager;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.util.Constants;
import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extending Constants makes the static members inherited from Constants reachable through the
 * APPConfiguration name as well as through Constants.
 */
public class APPConfiguration extends Constants {

    public static class MainMenu {

        /**
         * Has no initializer, so it stays null until some code assigns a list.
         */
        public static List<ConfigMenu> list;
    }

    public static class MainPager {

        /**
         * The reference is final but the list itself is mutable; it starts empty and callers fill
         * it in place.
         */
        public static final ArrayList<String> menuList = new ArrayList<String>();

        /**
         * In MainPager only isShowQuery and isShowQueryByPoint default to true; every other switch
         * here starts false, and startMode starts at 0.
         */
        public static boolean isShowDeleteButton;  //是否显示删除按钮
        public static boolean isShowCreateButton; //是否显示创建按钮
        public static boolean isShowAttributeButton = false;  //是否显示属性按钮
        public static boolean isShowUnDoButton = false;         //是否显示撤销按钮
        public static boolean isShowReDoButton = false;         //是否显示恢复按钮
        public static boolean isShowQuery = true;         //是否显示查询按钮
        public static boolean isShowEnvironmentVariable = false;         //是否显示环境变量
        public static boolean isShowUploadPhoto = false;         //是否显示照片上传
        public static boolean isShowStatisticsButton = false;         //是否显示统计按钮
        /**
         * Defaults to null, so no statistics click handler exists until code assigns one.
         */
        public static View.OnClickListener statisticsButtonListener = null;
        public static boolean isShowSelectActionRegion = false;         //区域内选择图斑
        public static boolean isShowSelectActionAdd = false;         //加选所点图斑
        public static boolean isShowSelectActionClear = false;         //清除所选图斑
        public static boolean isShowRegionLocation = false;         //是否显示关注区域定位功能


        public static boolean isShowFuzzySearchButton = false;         //是否显示高级查询按钮


        //不使用框架插件版登陆验证功能
        public static boolean isLoginVerification = false; //是否打开不使用框架插件版的登陆验证功能

        public static boolean isShowTrackButton = false; //是否显示轨迹按钮
        public static int startMode = 0;  //启动模式
        public static boolean isShowQueryByPoint = true; //是否显示点选查询按钮
        public static boolean isGetTileListToService = false; //是否从服务获取瓦片列表
    }

    public static class MainMoreSetting {
        /**
         * No initializer, so the authorization listener is null until assigned.
         */
        public static View.OnClickListener authorizationListener;

    }

    /**
     * Every boolean in MoreSettings defaults to false, extraPreferences starts as an empty list,
     * and toolBoxExtraOptions starts as null.
     */
    public static class MoreSettings {
        //更多设置中的额外选项
        public static List<ViewFactory> extraPreferences = new ArrayList<ViewFactory>();
        public static boolean isShowPhotoGraph = false;
        public static boolean isShowPhoto = false;
        public static boolean isShowCompass = false;
        public static boolean isShowTrackRecord = false;
        public static boolean isShowNavigation = false;
        public static boolean isShowMeasurement = false;
        public static boolean isShowGNSS = false;
        public static boolean isShowGNSSParam = false;
        public static boolean isShowQRCode = false;
        public static boolean isShowLocation = false;
        public static boolean isShowOfflineMap = false;
        public static boolean isShowMapCache = false;
        public static boolean isShowRollingShutter = false;
        public static boolean isShowTreeMeasuring = false;
        public static boolean isShowSetting = false;
        public static boolean isShowAbout = false;
        public static boolean isShowUpdate = false;
        public static boolean isShowAuthorization = false;
        public static boolean isShowMoreVerifyAuthorization = false;
        public static boolean isShowToolView = false;                 //是否显示工具列表
        public static boolean isShowLogin = false;                      //是否显示登录
        public static ExtraOptions toolBoxExtraOptions;                // 工具箱选项自定义

        public static boolean isShowMoreSettings = false;            //显示更多设置
    }

    public static class DetailSettings {

        /**
         * Keys are stored lowercased by updateSettings and looked up lowercased in
         * getActivityClass, so table names match regardless of case. A second registration for the
         * same name replaces the first. The HashMap is shared static state with no
         * synchronization.
         */
        private static Map<String, Class> settingsMap = new HashMap<>();

        /**
         * These flags have no initializers, so each starts false; detailsMenuOptions and
         * dynamicFormActivity start as null.
         */
        public static boolean isShowPhotos; //是否显示图片
        public static boolean isShowGetCoordinate;  //是否显示获取坐标
        public static boolean isShowGetAreaLength;  //是否显示计算面积和周长
        public static boolean isShowDataCheck; //是否显示数据检查
        public static boolean isShowCamera; //是否显示相机
        public static boolean isShowDetailTreeMeasuring; //是否显示树木测量
        public static boolean isShowDetailAutoFillFields; //是否显示自动填充
        public static boolean isShowChildFormEditTool; //是否显示子表工具栏
        public static boolean isShowChildInTitle; //子表标题栏显示
        public static DetailsMenuOptions detailsMenuOptions;
        /**
         * When left null, survey-cloud tables resolve to DynamicFormActivity.
         */
        public static Class dynamicFormActivity;
        /**
         * While non-null, this class is returned for every table that is neither a survey-cloud
         * table nor registered in settingsMap, whatever the orientation setting.
         */
        private static Class defaultActivity;

        /**
         * 获取表单对应的Activity页面
         *
         * @param tableName 表单Id
         */
        public static Class getActivityClass(String tableName) {
            // 此类表单使用动态表单页面
            if (FragmentRouter.isSurveyCloudTable(tableName)) {
                // The survey-cloud check runs before the registry lookup, so a survey-cloud table
                // ignores any class registered for it through updateSettings.
                return dynamicFormActivity == null ? DynamicFormActivity.class : dynamicFormActivity;
            }

            // 已注册的页面
            Class activityClass = settingsMap.get(tableName.toLowerCase());
            // tableName must be non-null here, because toLowerCase would throw a
            // NullPointerException. A registered class wins before any host mapping, default
            // activity or form lookup is considered.
            if (activityClass != null) {
                return activityClass;
            }


            // Reads the stored orientation setting and uses 1 when it is absent. The value is only
            // consulted further down, after the defaultActivity branch has had its chance to
            // return.
            int screenOrientation = MapSettings.getInstanceNoContext().getIntSetting("AppScreenOrientation", 1);
            // 由表单宿主转换为对应的表单名
            FormHost formHost = FormRegistry.getInstance().getHost(tableName);
            // The host lookup uses the name as passed in, and getCodeName receives the uppercased
            // name. A null or empty code name leaves tableName unchanged. The rewritten name only
            // affects the findForm calls below, because the registry lookup has already run.
            if (formHost != null) {
                String codeName = formHost.getCodeName(tableName.toUpperCase());
                if (!TextUtils.isEmpty(codeName))
                    tableName = codeName;
            }

            // The default activity is returned even when the form is missing. A missing form, or
            // the rebuildFormJson flag, first triggers regeneration of the form JSON. For example,
            // with defaultActivity set to X and findForm returning null, DatabaseToJson.create()
            // runs and X is returned. findForm is not checked again afterwards.
            if (defaultActivity != null) {
                // 表单不存在
                if (FormConfigManager.getInstance().findForm(tableName) == null
                        || MapSourceConfig.rebuildFormJson) {
                    // 重新生成表单json数据集
                    DatabaseToJson.create();
                }

                return defaultActivity;

            }

            // 屏幕方向为1时优先使用通用表单页面
            if (screenOrientation == 1) {
                // 是否取得动态表单内容
                Object dynamicFormInfo = FormConfigManager.getInstance().findForm(tableName);
                // With orientation 1, an existing form gives CommonFormActivity. A missing form
                // with rebuildFormJson set regenerates the JSON and still returns
                // CommonFormActivity without checking again that the form now exists. A missing
                // form without the flag falls through to the last step.
                if (dynamicFormInfo != null) {
                    return CommonFormActivity.class;
                } else if (MapSourceConfig.rebuildFormJson) {
                    // 重新生成表单json数据集
                    DatabaseToJson.create();
                    return CommonFormActivity.class;
                }
            }

            // activityClass is still null from the registry lookup at this point, so every case
            // that reaches here resolves to DetailsActivity. For example, orientation 0, no
            // registration and no default activity gives DetailsActivity.
            if (activityClass == null) {
                activityClass = DetailsActivity.class;
            }

            return activityClass;
        }

        public static Class getDefaultActivity() {
            // Applies the same DetailsActivity fallback as getActivityClass, but ignores
            // settingsMap and the survey-cloud check.
            return defaultActivity == null ? DetailsActivity.class : defaultActivity;
        }

        public static void setDefaultActivity(Class cls) {
            // Passing null clears the default, so getActivityClass goes back to its
            // orientation-based choice.
            defaultActivity = cls;
        }

        /**
         * 更新表单对应的Activity页面
         */
        public static void updateSettings(String type, Class cla) {
            // A null type throws a NullPointerException at toLowerCase. The registration applies
            // to every table whose lowercased name matches, except survey-cloud tables.
            settingsMap.put(type.toLowerCase(), cla);
        }
    }

    /**
     * Both upgrade permissions for task management default to false; the two query interface
     * strings default to empty.
     */
    public static class ProjectConfig {
        //是否默认使用自动zdb备份功能
        public static boolean defaultUseAutoBackupZdb = true;

        /**
         * “任务管理”功能：是否允许使用包含“联网升级”功能的数据配置
         */
        public static boolean isAllowAutoDownloadDataConfigUpgrade = false;

        /**
         * “任务管理”功能：是否允许使用包含“从本地数据文件升级”功能的数据配置
         */
        public static boolean isAllowLoadLocalDataConfigUpgrade = false;
        /**
         * 查询点接口
         */
        public static String interfaceForQueryPoint = "";

        /**
         * 获取数据详情接口
         */
        public static String interfaceForQueryGetDataDetails = "";
    }

    /**
     * Every switch in AdvanceSettings starts false, so each advanced setting stays hidden until
     * code enables it.
     */
    public static class AdvanceSettings {
        //是否显示工程信息
        public static boolean isShowBriefInfoSetting = false;

        //是否显示身份信息
        public static boolean isShowIdentitySetting = false;

        //是否显示坐标自动填充字段
        public static boolean isShowCoorAutoFillField = false;

        //是否在属性表单中显示自动填充长度字段
        public static boolean isShowLengthAutoFillField = false;

        //是否在属性表单中显示面积字段
        public static boolean isShowAreaAutoFillField = false;

        //是否显示相邻命名
        public static boolean isShowAdjucntNaming = false;

        /**
         * 是否显示自动填充字段设置
         */
        public static boolean isShowAutoFillFields = false;

        /**
         * 是否显示水印设置
         */
        public static boolean isShowWaterMarkSetting = false;

        /**
         * 是否显示数据锁定设置
         */
        public static boolean isShowDataLockSetting = false;

        /**
         * 是否显示拓扑设置
         */
        public static boolean isShowDisableTopologySetting = false;

        /**
         * 是否显示自相交设置
         */
        public static boolean isShowDisableSelfIntersect = false;

        /**
         * 是否显示越界异常设置
         */
        public static boolean isShowDisableBeyongBound = false;

        /**
         * 是否需要在属性输入界面展示查询条件字段
         */
        public static boolean isShowQueryConditionField = false;

        /**
         * 是否需要在属性输入界面展示查询结果字段
         */
        public static boolean isShowQueryResultField = false;

        public static boolean isShowMultipleChoiceField = false;

    }

    public static class LayerField {
        /**
         * No initializer, so the create-field menu flag starts false.
         */
        public static boolean isShowCreateFieldMenu;
    }

    /**
     * All five layer-setting switches default to false.
     */
    public static class LayerSettings {

        public static boolean isShowFieldSetting = false;
        public static boolean isShowSymbolSetting = false;
        public static boolean isShowLabelSetting = false;
        public static boolean isShowMoreGroupStatisticsButton = false;
        public static boolean isShowAdvanceSetting = false;

    }

    /**
     * isShowCreate, isShowDownload and isAnalyData have no initializers and start false;
     * toolBoxExtraOptions and listName start as null.
     */
    public static class ProjectManagement {

        //是否显示项目列表界面中的创建按钮
        public static boolean isShowCreate;

        //是否显示项目列表界面中的下载按钮
        public static boolean isShowDownload;

        //是否显示项目列表界面中的督查数据加载按钮
        public static boolean isShowDuCahDataLoad = false;

        //是否分析数据
        public static boolean isAnalyData;

        // 项目列表自定义更多选项
        public static ExtraOptions toolBoxExtraOptions;

        //项目列表名称
        public static String listName = null;
    }

    /**
     * The create and manage buttons start false, while map checking, GNSS auto-fix and the four
     * layer capability switches start true. bottomMenus starts empty and is not final, so it can
     * be replaced as well as filled.
     */
    public static class ShortCutLayer {
        //是否显示列表界面中的创建按钮
        public static boolean isShowCreateButton;

        //是否显示列表界面中的管理按钮
        public static boolean isShowManageButton;

        /**
         * 是否打开地图验收功能
         */
        public static boolean isShowMapCheckButton = true;

        //是否允许打开GNSS自动打点功能
        public static boolean isOpenDistanceRangeControlGNSSAutoFix = true;

        //底部菜单
        public static ArrayList<String> bottomMenus = new ArrayList<>();

        // 图层列表自定义更多选项
        public static ExtraOptions shortcutLayerExtraOptions;

        public static boolean layerIsVisible = true;        //是否支持图层可见性调整

        public static boolean layerIsSelected = true;     //是否支持图层作为创建编辑图层

        public static boolean layerIsEdit = true;          //是否支持图层编辑

        public static boolean layerIsDimension = true;      //是否支持图层标注

        /**
         * Defaults to false, so the map-invalid second check is off unless enabled.
         */
        public static boolean tileLoginInvalid = false;      // 地图失效二次校验

    }

    /**
     * Only isShowDataSynch and isShowUpData default to true here; every other switch starts false,
     * operate starts empty and toolBoxExtraOptions starts null.
     */
    public static class ProjectProperties {
        //是否显示数据更新
        public static boolean isShowDataUpdate = false;

        //是否显示数据同步
        public static boolean isShowDataSynch = true;

        //是否显示数据上传按钮
        public static boolean isShowUpData = true;

        //是否显示数据提报
        public static boolean isShowDataUpLoad = false;

        //是否显示督查数据上传按钮
        public static boolean isShowDuCahDataUpLoad = false;

        //是否显示数据提交
        public static boolean isShowDataSubmit = false;

        //是否显示创建增量包
        public static boolean isShowCreateIncrement = false;

        //是否显示轨迹上传
        public static boolean isShowTrackUpLoad = false;

        //是否显示数据备份按钮
        public static boolean isShowDataBackUp = false;

        //是否显示数据导出按钮
        public static boolean isShowDataExport = false;

        //是否显示字典管理
        public static boolean isShowDictionaryManage = false;

        //操作列表
        public static ArrayList<String> operate = new ArrayList<String>();

        //是否允许导出SHP
        public static boolean isShowExportShape = false;

        //是否允许导入SHP
        public static boolean isShowImportShape = false;

        //导入新图层后是否允许编辑
        public static boolean isCanEditWhenImportNewLayer = false;

        // 工程属性自定义更多选项
        public static ExtraOptions toolBoxExtraOptions;
    }

    /**
     * All sketch-tool switches default to true.
     */
    public static class SketchTool {
        public static boolean isShowFreeHandPoint = true;

        public static boolean isShowFile = true;

        // 是否显示GNSS流式点
        public static boolean isShowGnssStreamPoint = true;
    }

    /**
     * Unlike MoreSettings, every switch in Settings defaults to true, so each of these items shows
     * until code turns it off.
     */
    public static class Settings {
        public static boolean isShowOfflineWebTileStorageDirectorySetting=true;
        public static boolean isShowPhotoWaterMark = true;

        //是否显示地图中心
        public static boolean isShowMapCenterSetting = true;

        //是否显示屏幕旋转
        public static boolean isShowScreenRotateSetting = true;

        //是否显示自动备份
        public static boolean isShowAutoBackupSetting = true;

        //是否显示编辑参数
        public static boolean isShowSketchSetting = true;

        //是否显示编辑显示参数设置
        public static boolean isShowSketchOtherSetting = true;

        //是否显示获取坐标参数设置
        public static boolean isShowSketchGnssSetting = true;

        //是否显示框架启动是否首次联网定位
        public static boolean isShowStartLocationByNetworkSetting = true;


        //是否显示启动时检查更新
        public static boolean isShowCheckUpdate = true;

        //是否显示GNSS参数
        public static boolean isShowGnssSetting = true;

        //是否显示面板字体大小设置
        public static boolean isShowPanelTextSizeSetting = true;

        //是否显示退出登录
        public static boolean isShowPanelExitLogin = true;

        //是否显示GNSS状态图标
        public static boolean isShowGnssIconSetting = true;

        //是否显示GNSS状态图标颜色
        public static boolean isShowGnssIconColorSetting = true;

        //是否显示在线地图参数
        public static boolean isShowWebTileSetting = true;

        //是否显示离线地图参数
        public static boolean isShowOfflineWebTileSetting = true;

        //是否显示图片墙
        public static boolean isShowPhotoWallSetting = true;

        //是否显示登录地址
        public static boolean isShowLoginUrl = true;

        //是否显示要素识别工具
        public static boolean isShowIdentifySetting = true;
    }

    /**
     * Drone support is off by default.
     */
    public static class Mzdrone {
        public static boolean isOpenDrone = false;
    }

    /**
     * Trial authorization is disallowed by default.
     */
    public static class Authorization {
        //允许使用试用授权
        public static boolean isAllowUsedTryOutAuthorization = false;
    }

    /**
     * Every buffer option defaults to true.
     */
    public static class BufferArea {
        //是否显示左缓冲区
        public static boolean isBufferLeft = true;

        //是否显示右缓冲区
        public static boolean isBufferRight = true;

        //是否显示缓冲距离
        public static boolean isBufferSize = true;

        //是否显示缓冲区
        public static boolean isBufferArea = true;

        //是否显示四边形
        public static boolean isBufferSquare = true;

        //是否显示圆形
        public static boolean isBufferRound = true;

        //是否显示全部
        public static boolean isBufferALL = true;

    }


    /**
     * The two show types are the ints 0 for all rules and 1 for only failed rules.
     */
    public static class CheckRule {
        //显示全部校验规则
        public static final int SHOW_TYPE_ALL_CHECKRULE = 0;
        //显示未通过校验规则
        public static final int SHOW_TYPE_UNPASS_CHECKRULE = 1;


        /**
         * Starts as SHOW_TYPE_ALL_CHECKRULE; from outside the class it can only be changed through
         * setShowType.
         */
        private static int showType = SHOW_TYPE_ALL_CHECKRULE;

        /**
         * Any int is accepted without validation, including values other than 0 and 1.
         */
        public static void setShowType(int showType) {
            CheckRule.showType = showType;
            // Copies the same value into DisplayUtil.reserved, so the two stay equal only as long
            // as every change goes through this method.
            DisplayUtil.reserved = showType;
        }
    }


    /**
     * Of the editing-toolbar switches, only isShowDelete and isShowBufferArea default to false;
     * all the others start true.
     */
    public static class MainBottomEditingToolbar {

        /**
         * 是否显示属性
         */
        public static boolean isShowProperty = true;

        public static boolean isShowNodeList = true;

        /**
         * 是否显示删除
         */
        public static boolean isShowDelete = false;

        //是否显示图片
        public static boolean isShowPhoto = true;

        //是否显示编辑中拍照功能
        public static boolean isShowPhotoInCreate = true;

        //是否显示导航
        public static boolean isShowNavigation = true;

        //是否显示合并
        public static boolean isShowMerge = true;

        //是否显示分割
        public static boolean isShowSegmentation = true;

        //是否显示更多工具
        public static boolean isShowMoreTools = true;

        //是否显示按选择创建
        public static boolean isShowCreateBySelect = true;

        //是否显示缓冲区
        public static boolean isShowBufferArea = false;

        //是否显示选择分割
        public static boolean isShowSelectSplit = true;

        //是否显示复制图形功能
        public static boolean isShowCopyGeometry = true;

        //是否显示去毛刺功能
        public static boolean isShowDeburring = true;

        //是否显示叠加分析
        public static boolean isShowOverlayAnalysis = true;

        //是否允许拷贝属性值
        public static boolean isShowCopyValue = true;

        //是否允许粘贴属性值
        public static boolean isShowPasteValue = true;


    }
}
