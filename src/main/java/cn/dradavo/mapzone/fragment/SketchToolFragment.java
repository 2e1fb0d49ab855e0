/*
 * Builds and runs the bottom toolbar for sketch editing on the map. Its buttons send string
 * commands to a SketchTool, and a click interceptor can take over any click first. DrawFeature
 * events arriving on the main thread through EventBus switch the buttons on and off, report
 * failures in dialogs, and on success open the detail screen or recount attachments. For each
 * non-point layer it keeps a working folder named after the layer's dataset name plus "临时" under
 * the project directory: the folder is made when the toolbar is built, deleted on finish or
 * give-up, and removed on destroy if it is empty. setSketchController and setShowClearButton must
 * be called before the view is created, because the click and event handlers and the button set
 * depend on them.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.AppConstants;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.GeoLocationFiller;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.wiget.ImageTextView;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import cn.dradavo.mapzone.helper2.FileUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.feature.DrawFeature;
import app.dataset.geometry.GeometryType;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import main.java.com.mz_map_adjunct.WatermarkConfig;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 绘制工具栏
 */
public class SketchToolFragment extends BaseFragment {
    /**
     * Buttons are keyed by their label text, and the click handler dispatches on that same text.
     * The map is filled in initToolBar and may lack "输入" (in state 7) and "拍照" (when the config
     * flag is off). It holds only one of "清除" or "放弃".
     */
    private HashMap<String, ImageTextView> toolButtons = new HashMap<>();
    private MapControl mapControl;
    /**
     * A copy of the MainPageStateBiz state taken in initController. Later setState(0) calls do not
     * change it, so handlers still see the mode the toolbar was opened in.
     */
    private int editType;
    /**
     * Supplied from outside through setSketchController. handleBackPress treats null as having
     * nothing to discard, while the click handlers and finishSketch call it directly.
     */
    private SketchTool sketchController;

    // 高级API回调支持
    private ToolClickInterceptor clickInterceptor;

    // 是否显示清除按钮
    private boolean showClearButton = false;

    /**
     * 删除所有为空的临时工作文件夹
     */
    private void deleteEmptyTempDirs() {
        // Checks the folder path projectDir/<dataset name>临时 for every data feature layer, not
        // just the current one. It deletes a folder only if the folder exists and has no entries,
        // so folders that still hold files are left in place. Exceptions are printed and swallowed
        // so that onDestroyTry can continue.
        try {
            MapSettings instance = MapSettings.getInstanceNoContext();
            String projectDir = instance.getProjectDir();
            List<FeatureLayer> allLayers = mapControl.getGeoMap().getDataFeatureLayers();
            for (int i = 0; i < allLayers.size(); i++) {
                FeatureLayer layer = allLayers.get(i);
                String dirName = projectDir + "/" + layer.getDataset().getName() + "临时";
                File dir = new File(dirName);
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files.length == 0) {
                        dir.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除当前图层的临时目录
     */
    private void deleteTempDir() {
        try {

            // The current layer is found by the label held in MainPageStateBiz. The whole
            // temporary folder, with its contents, is then removed through FileUtils.deleteFolder.
            // Any exception is printed and not rethrown.
            String layerName = MainPageStateBiz.getInstance().getLayerName();
            FeatureLayer layer = MapzoneApplication.getInstance().getMapControl().getGeoMap().findDataLayerByLabel(layerName);

            String shapeFileDir = layer.getDataset().getName();
            String projectDir = MapSettings.getInstanceNoContext().getProjectDir();
            String tempDirName = projectDir + "/" + shapeFileDir + "临时";
            File tempDir = new File(tempDirName);
            if (tempDir.exists() == true) {
                FileUtils.deleteFolder(tempDirName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取父图层名称，没有父图层时返回null
     */
    private String getParentLayerName() {
        String layerName = MainPageStateBiz.getInstance().getLayerName();
        FeatureLayer layer = MapzoneApplication.getInstance().getMapControl().getGeoMap().findDataLayerByLabel(layerName);

        // 图层对应的数据库名称
        String datasetName = layer.getDataset().getName();
        DataManager dataManager = DataManager.getInstance();
        // 获取图层配置中的父图层名称
        LayerConfig layerCf = dataManager.getTable(datasetName).getLayerConfig();
        // The value of getDisableOverlap in the layer config is used as the primary key of another
        // table, and that table's display name is returned. For example, if it holds the key of a
        // table shown as "X", the boundary error message reads "...超出了[X]的边界".
        String parentName = layerCf == null ? null : layerCf.getDisableOverlap();
        if (!TextUtils.isEmpty(parentName)) {
            String parentDatasetPrimaryKey = parentName;
            return DataManager.getInstance().getTable(parentDatasetPrimaryKey).getDisplayName();
        }
        return null;
    }

    /**
     * 返回宿主MainActivity，没有则返回null
     */
    private MainActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        // Tries the hosting activity first and then the context. The result is null once the
        // fragment is detached, and finishSketch depends on that to skip its UI work.
        if (activity != null && activity instanceof MainActivity) {
            return (MainActivity) activity;
        }

        Context context = getContext();
        if (context != null && context instanceof MainActivity) {
            return (MainActivity) context;
        }

        return null;
    }

    private ViewClickListener toolClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // 尝试将事件转发给拦截器处理
            if (clickInterceptor != null && clickInterceptor.onClick(v)) {
                // 事件已被拦截器处理，不再进行普通处理
                return;
            }

            // 使用普通方式处理事件
            String text = ((ImageTextView) v).getText();
            // The label strings here must match those added in initToolBar exactly, or a click
            // falls through and does nothing.
            if (text.equals("GNSS")) {
                startGpsPoint(v);
            } else if (text.equals("中心")) {
                // Commands are passed to the SketchTool by name as plain strings.
                sketchController.handleCommand("CommandScreenCenterPoint");
            } else if (text.equals("反向")) {
                sketchController.handleCommand("CommandReverseSketch");
            } else if (text.equals("回退")) {
                sketchController.handleCommand("CommandSketchRollback");
            } else if (text.equals("完成")) {
                // false selects the full finish path: the sketch command, then saving photos and
                // removing the temporary folder.
                finishSketch(false);
            } else if (text.equals("放弃")) {
                giveUpSketch();
            } else if (text.equals("清除")) {
                resetToolStates();
            } else if (text.equals("输入")) {
                // 展示输入界面
                MainPageStateBiz.getInstance().showInputView();
            } else if (text.equals("拍照")) {
                // Opens the camera using the WatermarkConfig.takePhotoOnCreate setting.
                MapToolHelper.launchCameraIntentForGuid(SketchToolFragment.this.getActivity(), WatermarkConfig.takePhotoOnCreate);
            }
        }
    };

    private void initController() {
        // Paired with the unregister call in onDestroyTry. createView calls this before the
        // buttons exist, and events are delivered only later on the main thread.
        EventBus.getDefault().register(this);
        mapControl = MapzoneApplication.getInstance().getMapControl();
        // Fixes editType for the life of the fragment. The state is read again in initToolBar for
        // the button set.
        editType = MainPageStateBiz.getInstance().getState();
        MainActivity mainActivity = getMainActivity();
    }

    /**
     * 销毁时执行的方法
     */
    @Override
    public void onDestroyTry() throws Exception {
        // Unregisters first so that no DrawFeature event touches the buttons during teardown. It
        // then hides the input and buffer panels and deletes only empty temporary folders before
        // notifying the host activity's sidebar.
        super.onDestroyTry();
        EventBus.getDefault().unregister(this);
        MainPageStateBiz.getInstance().hideInputFragment();
        MainPageStateBiz.getInstance().hideBufferFragment();
        deleteEmptyTempDirs();
        MainActivity mainActivity = getMainActivity();
        mainActivity.onSidebarAction();
    }

    /**
     * 为当前图层建立临时目录，点图层除外
     */
    public void createTempDirIfNeeded() {
        try {
            String layerName = MainPageStateBiz.getInstance().getLayerName();
            FeatureLayer layer = MapzoneApplication.getInstance().getMapControl().getGeoMap().findDataLayerByLabel(layerName);
            String dbName = layer.getDataset().getName();
            // Point and multipoint layers never get a temporary folder, so they return before any
            // path is built.
            if (layer.getGeometryType().equals(GeometryType.GeometryTypePoint) == true
                    || layer.getGeometryType().equals(GeometryType.GeometryTypeMultiPoint) == true) {
                return;
            }

            String parentFolder = MapSettings.getInstanceNoContext().getProjectDir();
            String dirName = parentFolder + "/" + dbName + "临时";
            File dir = new File(dirName);
            // An existing folder is reused. That makes repeated calls harmless, from createView
            // and from every case 11 event.
            if (dir.exists()) {
                // 如果临时目录存在，则不再创建
                return;
            } else {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 响应消息函数，处理绘制事件
     *
     * @param feature 绘制工具发回的绘制消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DrawFeature feature) {

        // The event is handled inside an ImmediateTask built with the current activity.
        // setActionInfo attaches a description of the action to that task.
        new ImmediateTask(getActivity()) {

            @Override
            public void performTask(Context context) throws Exception {

                setActionInfo("申明接收Skecth事件");
                // feature.id selects the reaction. 1 and 0 switch the 完成 button on and off, 8 and
                // 11 carry a flag read through isVisible(), 4 reports a failure, 2 reports a
                // success, and 12 runs the short finish path. Any other id is ignored.
                switch (feature.id) {
                    case 1:
                        toolButtons.get("完成").setEnabled(true);
                        break;
                    case 0:
                        toolButtons.get("完成").setEnabled(false);
                        break;
                    case 8:// 回退状态
                        // In case 8 a true flag disables 回退, 反向 and the optional 拍照 and 清除
                        // buttons; a false flag enables them.
                        if (feature.isVisible()) {
                            toolButtons.get("回退").setEnabled(false);
                            toolButtons.get("反向").setEnabled(false);
                            // 禁用拍照按钮
                            if (toolButtons.containsKey("拍照")) {
                                toolButtons.get("拍照").setEnabled(false);
                            }
                            // Relies on showClearButton keeping the value it had when the toolbar
                            // was built, since the 清除 entry exists only if it was true then.
                            if (showClearButton) {
                                toolButtons.get("清除").setEnabled(false);
                            }
                        } else {
                            toolButtons.get("回退").setEnabled(true);
                            toolButtons.get("反向").setEnabled(true);
                            // 修边和分割时拍照按钮保持禁用
                            if (editType == 32 || editType == 31) {
                                if (toolButtons.containsKey("拍照")) {
                                    toolButtons.get("拍照").setEnabled(false);
                                }
                            } else {
                                // 启用拍照按钮
                                if (toolButtons.containsKey("拍照")) {
                                    toolButtons.get("拍照").setEnabled(true);
                                }
                            }
                            if (showClearButton) {
                                toolButtons.get("清除").setEnabled(true);
                            }
                        }
                        break;
                    case 4:
                        MzLog.logDebug("执行采编操作结束，采编失败");
                        showSketchError(feature.getSymbol());
                        break;
                    case 2:
                        // A successful edit disables 完成 and 回退 but leaves 反向 and 拍照 as they were.
                        toolButtons.get("完成").setEnabled(false);
                        toolButtons.get("回退").setEnabled(false);
                        if (showClearButton) {
                            toolButtons.get("清除").setEnabled(false);
                        }
                        MzLog.logDebug("执行采编操作结束，采编成功");
                        // The shared state is reset before handleSketchEvent runs.
                        // handleSketchEvent reads the editType field, so it still sees the
                        // original mode.
                        MainPageStateBiz.getInstance().setState(0);
                        handleSketchEvent(feature);
                        break;
                    case 11:// 采样状态
                        // 按可用状态启用或禁用中心、GNSS和输入按钮
                        toolButtons.get("中心").setEnabled(feature.isVisible());
                        toolButtons.get("GNSS").setEnabled(feature.isVisible());
                        if (toolButtons.containsKey("输入")) {
                            toolButtons.get("输入").setEnabled(feature.isVisible());
                        }
                        // 创建临时目录
                        createTempDirIfNeeded();
                        break;
                    case 12:
                        // true stops after the location fill and the finish command, skipping
                        // photo saving and folder removal.
                        finishSketch(true);
                        break;
                    default:
                        break;
                }

            }
        };
    }

    public void resetToolStates() {
        // Clears the sketch points and returns the editing buttons to the disabled state they had
        // when built. 中心, GNSS and 输入 are left unchanged.
        sketchController.handleCommand("CommandClearPoints");
        toolButtons.get("回退").setEnabled(false);
        toolButtons.get("完成").setEnabled(false);
        toolButtons.get("反向").setEnabled(false);
        if (toolButtons.containsKey("拍照")) {
            toolButtons.get("拍照").setEnabled(false);
        }
        if (showClearButton) {
            toolButtons.get("清除").setEnabled(false);
        }
    }

    /**
     * 对外提供底部工具栏按钮，实现高级API所需功能
     */
    public HashMap<String, ImageTextView> getToolButtons() {
        return toolButtons;
    }

    public String getEditTypeName() {
        // 修边：31，分割：32，合并：33，新建：2
        String strTypeName = "";
        // Any code not listed gives an empty string, so error texts then begin directly with "失败".
        // For example, editType 32 yields "分割".
        switch (editType) {
            case 31:
                strTypeName = "修边";
                break;
            case 32:
                strTypeName = "分割";
                break;
            case 33:
                strTypeName = "合并";
                break;
            case 2:
                strTypeName = "新建";
                break;
        }
        return strTypeName;
    }

    /**
     * 检查是否允许离开
     *
     * @return 允许则返回TRUE
     */
    public boolean checkCanLeave() {
        // showDialog is true here, so when points exist this opens the confirm dialog and returns
        // false without leaving.
        return handleBackPress(true);
    }

    /**
     * 放弃草图
     *
     * @return 是否当前能放弃
     */
    public boolean giveUpSketch() {
        // checkCanLeave may only open the confirm dialog and return false; the input panel and the
        // temp dir are then handled by the dialog once the user confirms.
        boolean bLeave = checkCanLeave();
        // On a direct leave, handleBackPress has already cleared the points and reset the state.
        // This block then hides the input panel and removes the temporary folder.
        if (bLeave) {
            MainPageStateBiz.getInstance().hideInputFragment();
            // 删除临时目录
            deleteTempDir();
        }
        return bLeave;

    }

    /**
     * 结束处理
     */
    private void finishSketch(boolean closeSketch) {
        // Filling the location from the selection runs off the UI thread. The sketch command, the
        // photo save and the directory removal are posted back to the UI thread. If the fragment
        // has been detached by then, getMainActivity() returns null and nothing is posted.
        new Thread() {
            @Override
            public void run() {
                (new GeoLocationFiller(mapControl)).fillFromSelection(sketchController);

                MainActivity mainActivity = getMainActivity();
                if (mainActivity == null) {
                    return;
                }
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The finish command is sent only when the sketch has points. The folder
                        // removal below still runs when it has none.
                        if (sketchController.hasPoints()) {
                            sketchController.handleCommand("CommandSketchFinish");
                        }
                        // For the short path, the input panel, photos and temporary folder are
                        // left untouched.
                        if (closeSketch) {
                            return;
                        }
                        try {
                            // 隐藏输入界面
                            MainPageStateBiz.getInstance().hideInputFragment();
                            List<HitResult> sketchSelectedFeatures = MapzoneApplication.getInstance()
                                    .getMapControl().getGeoMap().findHitResults(0);
                            // Photos are saved only when findHitResults(0) yields exactly one hit,
                            // and they go to that hit's data row. Zero or several hits skip
                            // saving.
                            if (sketchSelectedFeatures.size() == 1) {
                                //编辑完成后保存照片
                                WatermarkPainter.getInstance().setContext(SketchToolFragment.this.getContext());
                                WatermarkPainter.getInstance().savePhotos(sketchSelectedFeatures.get(0).getDataRow());
                            }

                            // 完成编辑后，删除临时目录
                            deleteTempDir();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 设置是否显示清除按钮
     *
     * @param showClearButton 是否显示清除按钮
     */
    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    /**
     * 初始化绘图按钮
     */
    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    private void initToolBar(FrameLayout layout) {
        Context context = layout.getContext();
        // The order of the entries here sets the left-to-right order of the buttons. The toolbar
        // ends up with six to eight buttons.
        ArrayList<TextIconButtonBean> configList = new ArrayList<TextIconButtonBean>();
        configList.add(new TextIconButtonBean("GNSS", R.drawable.ic_sketch_gnss_point));
        configList.add(new TextIconButtonBean("中心", R.drawable.ic_sketch_center));
        // 根据状态增加录入功能
        int state = MainPageStateBiz.getInstance().getState();
        // In state 7 the input button is never created, so every later access to "输入" must be
        // guarded.
        if (state != 7) {
            configList.add(new TextIconButtonBean("输入", R.drawable.navigation_input));
        }
        configList.add(new TextIconButtonBean("回退", R.drawable.ic_sketch_roolback));
        // The photo button exists only when this configuration flag is set, so every later use of
        // "拍照" checks containsKey first.
        if (APPConfiguration.MainBottomEditingToolbar.isShowPhotoInCreate) {
            configList.add(new TextIconButtonBean("拍照", R.drawable.ic_picture_pressed));
        }
        configList.add(new TextIconButtonBean("完成", R.drawable.ic_sketch_finish));

        // 显示清除按钮时为清除，否则为放弃
        String sixthButtonText = showClearButton ? "清除" : "放弃";
        configList.add(new TextIconButtonBean(sixthButtonText, R.drawable.ic_sketch_giveup));
        configList.add(new TextIconButtonBean("反向", R.drawable.ic_sketch_reverse));

        // 可用宽度(dp)不足以容纳所有按钮时改用可横向滚动的工具栏
        int o = getActivity().getResources().getConfiguration().orientation;
        LinearLayout llSelectToolBar = null;
        float width = 50;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        float deviceDensity = metrics.density;
        // In portrait the available width in dp is pixel width divided by density; for example,
        // 1080 px at density 3.0 gives 360 dp. In landscape, getDimension yields pixels, and that
        // value is compared unchanged.
        if (o == Configuration.ORIENTATION_PORTRAIT) {
            width = deviceWidth / deviceDensity;
        } else {
            width = getActivity().getResources().getDimension(R.dimen.landscape_clearmap_width);
        }
        int totalWidth = (int) width;
        // 每个按钮按50dp计算
        if (totalWidth >= (configList.size() * 50)) {
            llSelectToolBar = (LinearLayout) layout.findViewById(R.id.ll_select_tools_bar);
            llSelectToolBar.setVisibility(View.VISIBLE);
        } else {
            final HorizontalScrollView hsSelectToolBar = (HorizontalScrollView) layout
                    .findViewById(R.id.hs_select_tools_bar);
            final ImageView iv_arrow = (ImageView) layout.findViewById(R.id.iv_arrow);
            hsSelectToolBar.setVisibility(View.VISIBLE);
            iv_arrow.setVisibility(View.VISIBLE);
            llSelectToolBar = (LinearLayout) layout.findViewById(R.id.ll_select_tools_bar2);
            hsSelectToolBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 判断ImageView箭头显隐
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The arrow is hidden once the scroll has come within 2 px of the
                        // content's right end. This is checked only during ACTION_MOVE.
                        if (hsSelectToolBar.getChildAt(0).getMeasuredWidth() <= v.getScrollX() + v.getWidth() + 2) {
                            iv_arrow.setVisibility(View.GONE);
                        } else {
                            iv_arrow.setVisibility(View.VISIBLE);
                        }
                    }
                    // Returning false lets the scroll view still handle the touch and scroll
                    // normally.
                    return false;
                }
            });
        }

        for (TextIconButtonBean config : configList) {
            ImageTextView newToolButton = new ImageTextView(context, null);
            newToolButton.setContent(config.text, config.imageId);
            newToolButton.setOnClickListener(toolClickListener);
            // A width of 0 with weight 1 makes all buttons share the bar's width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            // Registering by label is what lets the click handler and event handler find the
            // buttons.
            toolButtons.put(config.text, newToolButton);
            llSelectToolBar.addView(newToolButton, params);
        }

        // Editing buttons start disabled, and DrawFeature events enable them once the sketch has
        // content.
        toolButtons.get("回退").setEnabled(false);
        if (showClearButton) {
            toolButtons.get("清除").setEnabled(false);
        }

        toolButtons.get("完成").setEnabled(false);
        toolButtons.get("反向").setEnabled(false);
        if (toolButtons.containsKey("拍照")) {
            toolButtons.get("拍照").setEnabled(false);
        }
        String layerName = MainPageStateBiz.getInstance().getLayerName();
        // 中心, GNSS and 输入 are usable only when a current layer name is set. An empty or null name
        // disables them.
        boolean isLayerExist = !TextUtils.isEmpty(layerName);
        // 依赖图层
        toolButtons.get("中心").setEnabled(isLayerExist);
        toolButtons.get("GNSS").setEnabled(isLayerExist);
        if (state != 7) {
            toolButtons.get("输入").setEnabled(isLayerExist);
        }
        // 修边和分割不能拍照录入
        if ((state == 32 || state == 31) &&
                toolButtons.containsKey("拍照")) {
            toolButtons.get("拍照").setEnabled(false);
        }

        getResources().getColor(R.color.grey_c);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initController runs before initToolBar, so editType and the EventBus registration are in
        // place before any button is created.
        FrameLayout viewLayout = (FrameLayout) inflater.inflate(R.layout.fragment_create_tools, container, false);
        MzLog.logDebug("CreateToolFragment，执行创建图层");
        initController();
        // 初始化所有按键
        initToolBar(viewLayout);

        createTempDirIfNeeded();
        return viewLayout;
    }

    /**
     * 根据采编返回的错误码显示对应的编辑错误提示框
     *
     * @param errorCode 采编错误码
     */
    private void showSketchError(SketchResultCode errorCode) {

        String strError = null;
        FragmentActivity activity = getActivity();
        // Computed up front, but only the boundary, line and topology messages use it.
        String strTypeName = getEditTypeName();

        switch (errorCode) {
            case SketchBusinessCheckError:
                if (editType == 7) {
                }
                break;
            case SketchBeyondBoundary:
                // The parent name is looked up only for boundary errors and only shapes the
                // message text.
                String parentName = getParentLayerName();
                // 操作类型是新建，提示创建图形超出边界
                if (editType == 2) {
                    if (TextUtils.isEmpty(parentName)) {
                        strError = "创建失败！\n失败原因:新建图形超出边界";
                    } else {
                        strError = "创建失败！\n失败原因:新建的图形超出了[" + parentName + "]的边界";
                    }
                } else {
                    // 其他情况，提示“{0}失败！\n失败原因:{0}后，图形超出边界”
                    if (TextUtils.isEmpty(parentName)) {
                        strError = strTypeName + "失败!\n失败原因:" + strTypeName + "后，图形超出边界";
                    } else {
                        strError = strTypeName + "失败!\n失败原因:" + strTypeName + "后，图形超出了[" + parentName + "]的边界";
                    }
                }
                MzLog.logDebug(strError);
                break;
            case SketchLineInvalid:
                // 操作类型是新建，提示与已有图形完全重叠
                if (editType == 2) {
                    strError = "创建失败！\n失败原因:新建图形与已有图形完全重叠";
                } else {
                    strError = strTypeName + "失败!\n失败原因:" + strTypeName + "线自相交或没有与编辑要素形成闭合";
                }
                break;
            case SketchTOPOLOGYError:
                strError = strTypeName + "失败!\n失败原因:修边的图形被跨图层拓扑的图形完全覆盖";
                break;
        }
        // A dialog appears only when one of the cases built a message. Any other code, including
        // SketchBusinessCheckError, shows nothing.
        if (!TextUtils.isEmpty(strError)) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialog(activity, strError);
        }
    }

    /**
     * 采编成功后的处理
     */
    private void handleSketchEvent(DrawFeature feature) {
        FragmentActivity activity = getActivity();
        // 根据设置，是否进入详细界面进行编辑
        MapSettings mapSettings = MapSettings.getInstance(activity);
        // The "autointodetail" setting decides whether a newly created shape opens its detail
        // screen at once.
        boolean bAutoInputAttr = mapSettings.getBooleanSetting("autointodetail");
        if (editType == 2) {
            if (bAutoInputAttr) {
                // The first selected row is taken as the new shape. Its table name picks the
                // detail activity class, and the table name and primary key are passed as extras.
                List<DataRow> sketchSelectedFeatures = mapControl.getGeoMap().getSelectedRows();
                DataRow tempRow = sketchSelectedFeatures.get(0);
                String tableName = tempRow.getTableName();
                Intent intent = new Intent(activity, APPConfiguration.DetailSettings.getActivityClass(tableName));

                Bundle bundle = new Bundle();
                bundle.putString("tableName", tableName);
                bundle.putString("PRIMARY_KEY", tempRow.getPrimaryKeyValue());
                intent.putExtras(bundle);

                // The result comes back to the host activity under request code 117.
                getActivity().startActivityForResult(intent, 117);
            }
        } else {
            // 非新建时，更新图形的附件信息
            DrawFeature.DrawInfo drawInfo = feature.getInfo();
            // For edits other than creation, the draw info, when present, leads to a recount of
            // the shape's attachments.
            if (drawInfo != null) {
                sendSketchInfo(drawInfo);
            }
        }
        // Runs after both branches, whether or not a detail screen was opened.
        MainPageStateBiz.getInstance().pushLayerName();
    }

    /**
     * 发送编辑该图形的信息
     *
     * @param drawInfo 绘制信息
     */
    private void sendSketchInfo(DrawFeature.DrawInfo drawInfo) {
        // The info value is treated as a String array. It must have at least three entries, and
        // its first entry, when not empty, is the GUID whose attachments are counted.
        String[] tableNameFeatureIDPair = (String[]) drawInfo.getValue();
        if (tableNameFeatureIDPair.length >= 3) {
            if (!TextUtils.isEmpty(tableNameFeatureIDPair[0])) {
                String guid = tableNameFeatureIDPair[0];
                // 更新照片状态
                AdjunctManager.getInstance().countAdjuncts(
                        new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid(guid).build());
            }
        }
    }

    /**
     * 设置工具点击拦截器
     *
     * @param interceptor 拦截器
     */
    public void setClickInterceptor(ToolClickInterceptor interceptor) {
        this.clickInterceptor = interceptor;
    }

    /**
     * 处理返回按键
     *
     * @param showDialog 是否显示确认对话框
     * @return 是否允许返回
     */
    public boolean handleBackPress(boolean showDialog) {
        // With no controller there is nothing to discard, so leaving is allowed at once.
        if (sketchController == null) {
            return true;
        }

        // 检查是否有绘制内容
        if (showDialog && sketchController.hasPoints()) {
            showGiveUpDialog();
            return false; // 暂不允许返回，等待用户确认
        } else {
            // 无需确认，直接处理
            sketchController.handleCommand("CommandClearPoints");
            MainPageStateBiz.getInstance().setState(0);
            return true;
        }
    }

    /**
     * 显示放弃绘制的确认对话框
     */
    private void showGiveUpDialog() {

        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(
                getActivity(),
                AppConstants.DIALOG_TITLE,
                "是否放弃本次正在编辑的图形？",
                false,
                new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {
                        // The dialog closes for either button. Cancel leaves the sketch and folder
                        // untouched.
                        dialog.dismiss();
                        if (view.getId() == R.id.dialog_cancel) {
                            return;
                        }

                        // Confirming does the full discard: hide the input panel, delete the
                        // folder, clear the points and reset the state to 0.
                        MainPageStateBiz.getInstance().hideInputFragment();
                        // 删除临时目录
                        deleteTempDir();
                        sketchController.handleCommand("CommandClearPoints");
                        MainPageStateBiz.getInstance().setState(0);
                    }
                });
    }

    /**
     * 使用GNSS位置添加点，没有GNSS信号时给出提示
     *
     * @param view 被点击的视图
     */
    private void startGpsPoint(View view) {
        // Without a ready point collector no point is added, and only a message is shown.
        if (!sketchController.isPointCollectorReady()) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialog(view.getContext(), "没有GNSS信号，请检查是否打开GNSS!");
        } else {
            sketchController.handleCommand("CommandGPSPoint");
        }
    }

    /**
     * 设置采编控制器
     *
     * @param sketchController 草图编辑器
     */
    public void setSketchController(SketchTool sketchController) {
        // Must be called before the toolbar is used, because clicks, events and finishSketch call
        // this controller directly.
        this.sketchController = sketchController;
    }

    /**
     * 工具点击拦截器接口
     */
    public interface ToolClickInterceptor {
        /**
         * 处理工具点击事件
         *
         * @param view 被点击的视图
         * @return 是否已处理该事件，如返回true则不再执行默认处理
         */
        boolean onClick(View view);
    }
}
