/*
 * Holds on/off switches and a few labels for screens, toolbars and menus, grouped into one inner
 * class per area, with every field starting at a preset default. The constructor builds one
 * instance of each section it keeps, so those eleven references are non-null once it returns, and
 * mainMenu starts as an empty list. Section fields are public and mutable, with no validation or
 * locking, so any holder of an instance can change a flag directly. The sections are inner,
 * non-static classes, so creating one elsewhere needs an enclosing bean, as in bean.new
 * MainPage().
 */
package cn.dradavo.mapzone.config;

import java.util.ArrayList;
import java.util.List;

public class AppConfigBean {

    private MainBottomEditingToolbar mainBottomEditingToolbar;
    private List<MainMenu> mainMenu;
    private MainPage mainPage;

    private ProjectProperties projectProperties;
    private ProjectManagement projectManagement;
    private ShortCutLayer shortCutLayer;
    private LayerSettings layerSettings;
    private AdvanceSettings advanceSettings;
    private MoreSettings moreSettings;
    private SketchTool sketchTool;
    private BufferArea bufferArea;


    /**
     * The config version passed to the constructor, kept as given with no range check.
     */
    private int version;

    /**
     * Builds a fresh set of section objects for each bean, so two beans never share flag objects.
     */
    public AppConfigBean(int version) {
        this.version = version;
        mainPage = new MainPage();
        mainMenu = new ArrayList<>();
        mainBottomEditingToolbar = new MainBottomEditingToolbar();
        projectManagement = new ProjectManagement();
        projectProperties = new ProjectProperties();
        shortCutLayer = new ShortCutLayer();
        layerSettings = new LayerSettings();
        advanceSettings = new AdvanceSettings();
        moreSettings = new MoreSettings();
        sketchTool = new SketchTool();
        bufferArea = new BufferArea();
    }

    /**
     * The five button flags default to true, while region location, the track button, login
     * verification and the attribute button start false, and startMode starts at 0.
     */
    public class MainPage {
        /**
         * 首页底部查看列表按钮。创建，查看数量按钮（可配置隐藏）
         */
        public boolean isShowCreateButton = true;
        /**
         * 首页底部选择列表的 删除按钮（可配置隐藏）
         */
        public boolean isShowDeleteButton = true;
        /**
         * 首页地图栏：区域选择按钮（可配置隐藏）
         */
        public boolean isShowSelectActionRegion = true;
        /**
         * 首页地图栏：添加按钮 （可隐藏）
         */
        public boolean isShowSelectActionAdd = true;

        /**
         * 首页地图栏：清空按钮（可隐藏）
         */
        public boolean isShowSelectActionClear = true;

        /**
         * 首页地图区域定位按钮（可隐藏）
         */
        public boolean isShowRegionLocation = false;
        /**
         * 是否有跟踪记录 按钮
         */
        public boolean isShowTrackButton = false;
        /**
         * 初始化登录时是否需要验证是否登录过
         */
        public boolean isLoginVerification = false;
        /**
         * 是否使用软件属性的按钮(可配置隐藏)
         */
        public boolean isShowAttributeButton = false;
        /**
         * 启动模式
         */
        public int startMode = 0;
    }

    /**
     * One main-menu entry. isShow defaults to true, while title and action stay null until
     * assigned, unlike ConfigMenu, which sets all three in its constructor.
     */
    public class MainMenu {
        /**
         * 增加 是否隐藏按钮 是否隐藏属性
         */
        public boolean isShow = true;
        /**
         * 增加 是否隐藏按钮 标题
         */
        public String title;
        /**
         * 增加 是否隐藏按钮 调用Action
         */
        public String action;
    }

    /**
     * All seventeen toolbar flags default to true except isShowDelete, which starts false.
     */
    public class MainBottomEditingToolbar {

        //增加修改属性按钮(可配置隐藏)
        public boolean isShowProperty = true;
        /**
         * 修型按钮(可配置隐藏)
         */
        public boolean isShowDeburring = true;
        /**
         * 打断按钮(可配置隐藏)
         */
        public boolean isShowSegmentation = true;
        /**
         * 合并按钮(可配置隐藏)
         */
        public boolean isShowMerge = true;
        /**
         * 照片按钮(可配置隐藏)
         */
        public boolean isShowPhoto = true;
        /**
         * 导航按钮(可配置隐藏)
         */
        public boolean isShowNavigation = true;
        /**
         * 更多工具按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowMoreTools = true;
        /**
         * 启用 拷贝几何 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowCopyGeometry = true;

        /**
         * 启用 拆分对象 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowSelectSplit = true;
        /**
         * 启用 复制值 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowCopyValue = true;
        /**
         * 启用 粘贴值 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowPasteValue = true;
        /**
         * 启用 节点列表 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowNodeList = true;
        /**
         * 启用 叠加分析 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowOverlayAnalysis = true;
        /**
         * 启用 选择创建 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowCreateBySelect = true;

        /**
         * 启用 缓冲 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowBufferArea = true;
        /**
         * 启用 创建时拍照 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowPhotoInCreate = true;
        /**
         * 启用 删除 按钮(可配置隐藏)//气泡框隐藏
         */
        public boolean isShowDelete = false;
    }

    /**
     * Defaults are true except track upload, data submit and editing after importing a new layer,
     * which start false.
     */
    public class ProjectProperties {
        /**
         * 导入shap
         */
        public boolean isShowImportShape = true;

        /**
         * 导出shape
         */
        public boolean isShowExportShape = true;
        /**
         * 创建增量(可配置隐藏)
         */
        public boolean isShowCreateIncrement = true;
        /**
         * 字典管理(可配置隐藏)
         */
        public boolean isShowDictionaryManage = true;
        /**
         * 数据备份(可配置隐藏)
         */
        public boolean isShowDataBackUp = true;
        /**
         * 数据更新(可配置隐藏)
         */
        public boolean isShowDataUpdate = true;
        /**
         * 数据导出(可配置隐藏)
         */
        public boolean isShowDataExport = true;
        /**
         * 数据上报(可配置隐藏)
         */
        public boolean isShowDataUpLoad = true;
        /**
         * 轨迹上报(可配置隐藏)
         */
        public boolean isShowTrackUpLoad = false;
        /**
         * 数据提交(可配置隐藏)
         */
        public boolean isShowDataSubmit = false;
        /**
         * 数据同步(可配置隐藏)
         */
        public boolean isShowDataSynch = true;

        /**
         * A separate flag from isShowDataUpLoad and isShowDataUpdate, and like them it defaults to
         * true.
         */
        public boolean isShowUpData = true;
        /**
         * 是否新建属性表之后可以进入编辑
         */
        public boolean isCanEditWhenImportNewLayer = false;
    }

    /**
     * The create and download buttons default to shown, listName holds the default list title, and
     * isAnalyData starts false.
     */
    public class ProjectManagement {
        /**
         * 工程管理 创建，查看按钮（可配置隐藏）
         */
        public boolean isShowCreate = true;
        /**
         * 工程管理界面 远程下载，新建增量包下载按钮（可隐藏）
         */
        public boolean isShowDownload = true;
        /**
         * 项目管理列表标题(可配置修改)
         */
        public String listName = "工程列表";
        /**
         * 是否分析数据
         */
        public boolean isAnalyData = false;
    }

    /**
     * Every flag defaults to true except tileLoginInvalid. bottomMenus is a new empty list per
     * instance, so entries added to one section object do not appear in another.
     */
    public class ShortCutLayer {
        /**
         * 快捷图层的管理按钮
         **/
        public boolean isShowManageButton = true;

        /**
         * 快捷图层的创建按钮
         **/
        public boolean isShowCreateButton = true;

        /**
         * 是否启用GNSS自动补点定距控制
         **/
        public boolean isOpenDistanceRangeControlGNSSAutoFix = true;

        /**
         * 可见判断条件
         */
        public boolean layerIsVisible = true;
        /**
         * 可选中判断条件
         */
        public boolean layerIsSelected = true;
        /**
         * 可编辑判断条件
         **/
        public boolean layerIsEdit = true;
        /**
         * 可标注判断条件
         **/
        public boolean layerIsDimension = true;
        /**
         * 瓦片平台登录失效
         */
        public boolean tileLoginInvalid = false;
        /**
         * 底部菜单栏配置
         */
        public List<String> bottomMenus = new ArrayList<>();
    }


    /**
     * All seven detail-panel flags default to true. No AppConfigBean field holds an instance, so
     * one has to be created through an enclosing bean.
     */
    public class DetailSettings {
        /**
         * 拍照按钮(可配置隐藏)
         */
        public boolean isShowCamera = true;

        /**
         * 照片按钮(可配置隐藏)
         */
        public boolean isShowPhotos = true;
        /**
         * 数据检查按钮(可配置隐藏)
         */
        public boolean isShowDataCheck = true;
        /**
         * 对象长度面积获取(可配置隐藏)
         */
        public boolean isShowGetAreaLength = true;
        /**
         * 坐标获取(可配置隐藏)
         */
        public boolean isShowGetCoordinate = true;

        /**
         * 详情面板 自动填充 整体 操作按钮
         */
        public boolean isShowDetailAutoFillFields = true;
        /**
         * 多选附表编辑窗口的 复制 操作按钮  粘贴 操作按钮  添加 操作按钮
         */
        public boolean isShowChildFormEditTool = true;
    }


    /**
     * All five layer-settings buttons default to shown.
     */
    public class LayerSettings {
        /**
         * 分组统计按钮(可配置隐藏)
         */
        public boolean isShowMoreGroupStatisticsButton = true;

        /**
         * 字段配置按钮(可配置隐藏)
         */
        public boolean isShowFieldSetting = true;

        /**
         * 标注按钮(可配置隐藏)
         */
        public boolean isShowLabelSetting = true;

        /**
         * 符号设置按钮(可配置隐藏)
         */
        public boolean isShowSymbolSetting = true;


        /**
         * 高级设置按钮(可配置隐藏)
         */
        public boolean isShowAdvanceSetting = true;
    }

    /**
     * Defaults are true except the topology and self-intersection switches, which start hidden.
     * The five auto-fill flags at the end cover area, length, coordinate, choice fields and the
     * whole set.
     */
    public class AdvanceSettings {
        /**
         * 简要信息按钮(可配置隐藏)
         */
        public boolean isShowBriefInfoSetting = true;

        /**
         * 附件命名按钮(可配置隐藏)
         */
        public boolean isShowAdjucntNaming = true;
        /**
         * 查询条件字段按钮(可配置隐藏)
         */
        public boolean isShowQueryConditionField = true;

        /**
         * 查询结果字段按钮(可配置隐藏)
         */
        public boolean isShowQueryResultField = true;
        /**
         * 唯一值字段按钮(可配置隐藏)
         */
        public boolean isShowIdentitySetting = true;

        /**
         * 数据锁定按钮(可配置隐藏)
         */
        public boolean isShowDataLockSetting = true;

        /**
         * 禁止超界设置按钮(可配置隐藏)
         */
        public boolean isShowDisableBeyongBound = true;
        /**
         * 禁止拓扑设置按钮(可配置隐藏)
         */
        public boolean isShowDisableTopologySetting = false;

        /**
         * 禁止自相交设置按钮(可配置隐藏)
         */
        public boolean isShowDisableSelfIntersect = false;
        /**
         * 新增子字段的自动填充
         **/
        //面积
        public boolean isShowAreaAutoFillField = true;
        //长度
        public boolean isShowLengthAutoFillField = true;
        //坐标
        public boolean isShowCoorAutoFillField = true;
        //单选多选
        public boolean isShowMultipleChoiceField = true;
        //整体
        public boolean isShowAutoFillFields = true;


    }

    /**
     * Settings-screen switches, all true except panel text size and the manual update check. Like
     * DetailSettings, it is not held by any field of AppConfigBean.
     */
    public class Settings {

        /**
         * 显示GPS设置(可配置隐藏)
         */
        public boolean isShowGnssSetting = true;
        /**
         * 显示GPS图标设置(可配置隐藏)
         */
        public boolean isShowGnssIconSetting = true;
        /**
         * 显示GPS颜色设置(可配置隐藏)
         */
        public boolean isShowGnssIconColorSetting = true;
        /**
         * 显示地图中心设置(可配置隐藏)
         */
        public boolean isShowMapCenterSetting = true;

        /**
         * 显示点查设置(可配置隐藏)
         */
        public boolean isShowIdentifySetting = true;

        /**
         * 显示屏幕旋转方向设置(可配置隐藏)
         */
        public boolean isShowScreenRotateSetting = true;
        /**
         * 登录地址 区域
         */
        public boolean isShowLoginUrl = true;
        /**
         * 数据备份 区域
         */
        public boolean isShowAutoBackupSetting = true;
        /**
         * 显示在线影像设置(可配置隐藏)
         */
        public boolean isShowWebTileSetting = true;
        /**
         * The offline counterpart of isShowWebTileSetting, kept apart from the storage-directory
         * flag below; it defaults to true.
         */
        public boolean isShowOfflineWebTileSetting = true;
        /**
         * 显示离线影像存储文件夹设置(可配置隐藏) 目标文件夹
         */
        public boolean isShowOfflineWebTileStorageDirectorySetting = true;
        /**
         * 以联网定位方式启动
         */
        public boolean isShowStartLocationByNetworkSetting = true;
        /**
         * 显示照片墙设置
         */
        public boolean isShowPhotoWallSetting = true;


        /**
         * SketchTool
         */
        public boolean isShowSketchSetting = true;

        /**
         * A sub-switch beside isShowSketchSetting, stored as its own field and defaulting to true.
         */
        public boolean isShowSketchGnssSetting = true;

        public boolean isShowSketchOtherSetting = true;

        //面板字体大小 是否显示；
        public boolean isShowPanelTextSizeSetting = false;

        /**
         * 照片水印
         */
        public boolean isShowPhotoWaterMark = true;

        //用户是否可以手动检查版本更新
        public boolean isShowCheckUpdate = false;
    }

    /**
     * Every entry in this more-settings section defaults to shown, and none starts false.
     */
    public class MoreSettings {
        //登录
        public boolean isShowLogin = true;
        //软件设置
        public boolean isShowSetting = true;
        //关于
        public boolean isShowAbout = true;
        //更新
        public boolean isShowUpdate = true;
        //鉴权
        public boolean isShowAuthorization = true;
        //首次图层鉴权
        public boolean isShowMoreVerifyAuthorization = true;
        //工具
        public boolean isShowToolView = true;

        //拍照
        public boolean isShowPhotoGraph = true;
        //照片
        public boolean isShowPhoto = true;

        //轨迹
        public boolean isShowTrackRecord = true;
        //导航
        public boolean isShowNavigation = true;
        //测量
        public boolean isShowMeasurement = true;

        //GNSS信息
        public boolean isShowGNSS = true;

        //GNSS参数
        public boolean isShowGNSSParam = true;

        //二维码
        public boolean isShowQRCode = true;

        //定位信息
        public boolean isShowLocation = true;

        //离线地图
        public boolean isShowOfflineMap = true;

        //地图缓存
        public boolean isShowMapCache = true;

        //卷帘
        public boolean isShowRollingShutter = true;

    }


    /**
     * Free-hand and GNSS stream points default to shown, while the file entry starts hidden.
     */
    public class SketchTool {
        /**
         * 首页: 草图工具 - 自由绘制 (选择列表中只有部分图标显示）
         */
        public boolean isShowFreeHandPoint = true;
        /**
         * 首页: 草图工具 - GNSS流动站点（只保留拍照录像）
         */
        public boolean isShowGnssStreamPoint = true;
        /**
         * 首页: 草图工具 - 文件 隐藏
         */
        public boolean isShowFile = false;
    }

    /**
     * All seven buffer options default to true; they share one description, so only the field
     * names tell them apart.
     */
    public class BufferArea {
        /**
         * 详情界面：缓冲区设置
         */
        public boolean isBufferSize = true;
        /**
         * 详情界面：缓冲区设置
         */
        public boolean isBufferArea = true;
        /**
         * 详情界面：缓冲区设置
         */
        public boolean isBufferALL = true;
        /**
         * 详情界面：缓冲区设置
         */
        public boolean isBufferRight = true;
        /**
         * 详情界面：缓冲区设置
         */
        public boolean isBufferLeft = true;
        /**
         * 详情界面：缓冲区设置
         */
        public boolean isBufferSquare = true;
        /**
         * 详情界面：缓冲区设置
         */
        public boolean isBufferRound = true;
    }

    /**
     * Both data-config upgrade paths start disabled. This type is distinct from the
     * APPConfiguration.ProjectConfig that APPSettingsReflection writes, and no AppConfigBean field
     * holds it.
     */
    public class ProjectConfig {
        /**
         * 配置是否允许从服务器自动下载,更新数据配置文件
         */
        public boolean isAllowAutoDownloadDataConfigUpgrade = false;

        /**
         * 配置是否允许读取本地的数据配置文件
         */
        public boolean isAllowLoadLocalDataConfigUpgrade = false;

    }
}
