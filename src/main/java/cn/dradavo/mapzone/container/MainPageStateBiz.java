/*
 * Holds the main map screen's current mode as one int (-1 is stopped) and runs mode changes
 * through setState. setState checks selection and layer locks for the edit modes, closes the
 * previous mode's panel, opens the new mode's popup, fragment or sketch tool, then stores the mode
 * and tells the registered StateListeners. Undo and redo keep a stack of layer names next to the
 * map control's undo manager, so a locked layer can block the step. Edit results come in on
 * EventBus as RenderFeature events and become toasts. init(activity) must run before any other
 * call, because the map control, the listener map and the edit item list are only set there.
 */
package cn.dradavo.mapzone.container;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.ParameterCalculator;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.fragment.BufferAreaFragment;
import cn.dradavo.mapzone.fragment.CoordinateLocationFragment;
import cn.dradavo.mapzone.fragment.NavigationInputFragment;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;
import cn.dradavo.mapzone.ui.SelectionListener;
import cn.dradavo.mapzone.ui.ToggleListener;
import cn.dradavo.mapzone.view.BufferPopupWindow;
import cn.dradavo.mapzone.view.CopyLayerPopup;
import cn.dradavo.mapzone.view.CopyToLayerPopup;
import cn.dradavo.mapzone.view.DeleteLayerPopup;
import cn.dradavo.mapzone.view.LayerSelectPopup;
import cn.dradavo.mapzone.view.MergePopup;
import cn.dradavo.mapzone.view.NavigationPopup;
import cn.dradavo.mapzone.view.TrackInfoWindow;
import cn.dradavo.mapzone.wiget.offline.DownloadOfflineView;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineTaskInfoView;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.feature.RenderFeature;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.overlay.BufferOverlay;
import app.map.geo.render.GeoMapView;
import gis.map.sdk.core.base.engine.map.MapEditListener;
import app.layer.render.HitResult;
import app.dataset.geometry.PointGeometry;
import app.map.measure.MeasureTool;
import app.overlay.OverlayLayer;
import app.sketch.edit.SketchTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainPageStateBiz implements MapEditListener {

    /**
     * Created on first use by getInstance; init later makes it point at the initialised object.
     */
    private static MainPageStateBiz instance;
    private MapControl mapControl;
    private Context context;
    /**
     * Layer the current edit works on. checkPermission sets it for modes 31/32/33, and the
     * trim/split task sets it again. getGeoType, checkLayerEditing and pushLayerName read it.
     */
    private String layerName;
    private NavigationInputFragment inputFragment;//输入导航
    /**
     * Keyed by the listener's class name, so each listener class can be registered at most once.
     * Created in init, so registerListener only works after init.
     */
    private Map<String, StateListener> listeners;
    /**
     * Overlay set through setTask. Mode 99 clears the current tool and the selection only while
     * this is non-null.
     */
    private OverlayLayer pendingTask;

    public interface StateListener {
        void onStateChanged(int oldState, int newState);
    }

    public BaseMainActivity getActivity() {
        return activity;
    }

    private BaseMainActivity activity;

    public String getLayerName() {
        return layerName;
    }

    //1 点，2 线，3 面
    public int getGeoType() {
        FeatureLayer selectedLayer;
        if (state == 0) {
            List<HitResult> selected = mapControl.getGeoMap().findHitResults(0);
            if (selected != null && !selected.isEmpty()) {
                selectedLayer = (FeatureLayer) selected.get(0).getLayer();
            } else {
                selectedLayer = null;
            }
        } else {
            selectedLayer = mapControl.getGeoMap().findFeatureLayer(layerName);
        }

        if (selectedLayer == null) {
            return 1;
        }
        switch (selectedLayer.getGeometryType()) {
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                return 2;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                return 3;
            default:
                break;
        }
        return 1;
    }

    public List<SelectionListener> getFeatureList() {
        return featureList;
    }

    /**
     * Filled by callers through getFeatureList; no code here adds to it or reads it.
     */
    private List<SelectionListener> featureList = new ArrayList<>();

    /**
     * -1 means stopped. The other values are the mode numbers handled in setState's switch; 11 is
     * only ever sent to listeners by refreshGeoMap and is never stored.
     */
    private int state = -1;
    private MeasureTool drawTool;//绘制工具
    private SketchTool sketchConfig;//草图配置

    public static MainPageStateBiz getInstance() {
        // Built lazily without locking.
        if (instance == null)
            instance = new MainPageStateBiz();
        return instance;
    }

    private MainPageStateBiz() {

    }

    /**
     * Takes over as the singleton and rebuilds the listener map and the edit item list, so
     * registrations made before init are discarded. The undo and redo stacks are kept if they
     * already exist. A new main page starts stopped (-1), with a select tool and a sketch tool of its
     * own; the event bus registration is made once.
     */
    public void init(BaseMainActivity activity) {
        instance = this;
        this.activity = activity;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.context = activity;
        state = -1;
        drawTool = null;
        sketchConfig = null;
        loadingView = null;
        mapControl = MapzoneApplication.getInstance().getMapControl();
        listeners = new HashMap<>();
        editItems = new ArrayList<>();
        // a navigation panel of an earlier main screen does not carry over to this one
        loadingView = null;
        ensureStacks();
    }

    public ArrayList<ToggleListener> getEditItems() {
        return editItems;
    }

    private ArrayList<ToggleListener> editItems;

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    private Stack<String> redoStack;//重做
    private Stack<String> undoStack;//撤销

    public void pushLayerName() {
        undoStack.push(layerName);
    }

    /**
     * Built on first request with the activity and map control current at that time. init drops it
     * so a new activity gets a new tool.
     */
    public MeasureTool getDrawTool() {
        if (drawTool == null)
            drawTool = new MeasureTool(activity, mapControl);
        return drawTool;
    }

    public SketchTool getSketchConfig() {
        // The throttle distance (default 3.0) and time (default 0.1) are read from MapSettings
        // only when the tool is created. A later change to the settings takes effect after init
        // resets sketchConfig.
        if (sketchConfig == null) {
            sketchConfig = new SketchTool("SketchTool", "图形采集");
            MapSettings mapSettings = MapSettings.getInstance(context);
            sketchConfig.setThrottleDistance(mapSettings.getFloatSetting("distancespace", 3.0F));
            sketchConfig.setThrottleTime(mapSettings.getFloatSetting("timespace", 0.1F));
        }
        return sketchConfig;
    }

    /**
     * Keeps existing stacks across init, so undo history for layer names survives a new main page.
     */
    private void ensureStacks() {
        if (redoStack == null) redoStack = new Stack<>();
        if (undoStack == null) undoStack = new Stack<>();
    }

    private void showToast(String message) {
        DialogUtils.closeCurrent();
        DialogUtils.showShortToast(context, message);
    }

    /**
     * Brings the name stacks back in line with the undo manager. When the manager has nothing left
     * to undo or redo, the matching names are stale and are dropped.
     */
    private void clearEmptyStacks() {
        if (!mapControl.getUndoRedoManager().canUndo() && undoStack != null) {
            undoStack.clear();
        }
        if (!mapControl.getUndoRedoManager().canRedo() && redoStack != null) {
            redoStack.clear();
        }
    }

    /**
     * Checks the layer named on top of the undo stack. If it is unlocked, the name moves to the
     * redo stack and true tells undoAction to run the real undo. A locked layer shows the lock
     * message and leaves both stacks as they are. For example, after a successful edit on layer A,
     * undo = [A] and redo = []; this step gives undo = [] and redo = [A].
     */
    private boolean undoStep() {
        String layerName = undoStack.peek();
        if (TextUtils.isEmpty(layerName)) {
            return false;
        }
        if (!checkLayerLocked(layerName, true)) {
            redoStack.push(undoStack.pop());
            return true;
        }
        return false;
    }

    /**
     * Mirror of undoStep: an unlocked layer's name moves from the redo stack back onto the undo
     * stack, so the next undo can see it again.
     */
    private boolean redoStep() {
        String layerName = redoStack.peek();
        if (TextUtils.isEmpty(layerName)) {
            return false;
        }
        if (!checkLayerLocked(layerName, true)) {
            undoStack.push(redoStack.pop());
            return true;
        }
        return false;
    }

    public boolean isSketching() {
        return sketchConfig != null && sketchConfig.isSketching();
    }

    public boolean setState(int state) {
        return setState(state, null);
    }

    public boolean setState(int state, Object param) {
        // Modes 19, 20 and 21 are refused here and never become current.
        if (state == 19 || state == 20 || state == 21) return false;

        MzLog.logInfo("MainPageStateBiz，执行setState状态 " + state);
        // Entering the current mode again succeeds without re-running its setup or notifying
        // listeners.
        if (this.state == state) return true;
        // Only modes 2, 31, 32 and 33 have preconditions. A refusal leaves state unchanged, and
        // the user has already been told why.
        if (!checkOperationAllowed(state, activity)) {
            return false;
        }

        //注意:停止状态"-1"
        int oldState = this.state;

        // The old mode's panel or toolbar is closed before the new mode's UI is built, so the two
        // never show at the same time.
        dismissByState(oldState);

        switch (state) {
            case 0:
                // Returning to state 0 takes the measure overlay off the map.
                mapControl.setCurrentTool(null);
                break;
            case 2:
                updateEditState(state);
                refreshGeoMap();
                break;
            case 12:
                new ImmediateTask(activity) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("影像清除");
                        mapControl.getGeoMap().setMapLocked(true);
                        mapControl.getGeoMap().submitRender();

                        // For mode 12 the param must be a Long download task id; the cast to long
                        // unboxes it.
                        long downloadTaskID = (long) param;
                        clearOfflineMap(downloadTaskID);
                    }
                };
                break;
            case 99:
                if (pendingTask != null) {
                    mapControl.setCurrentTool(null);
                    refreshGeoMap();
                }
                break;
            case 4:
            case 5:
            case 6:
                break;
            case 7:
                new ImmediateTask(activity) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("影像下载");
                        mapControl.getGeoMap().setMapLocked(true);
                        mapControl.getGeoMap().submitRender();

                        // For mode 7 the param is the rectangle, as WKT text, to offer for
                        // download.
                        String rectWKT = (String) param;
                        showOfflineDialog(rectWKT);
                    }
                };
                break;
            case 8: {
                new ImmediateTask(context) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("");
                        showInputFragment();
                    }
                };
                break;
            }
            case 9: {
                new ImmediateTask(context) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("地图配准");
                        mapControl.getGeoMap().setMapLocked(true);
                        mapControl.getGeoMap().submitRender();
                        showParameterCalculator();
                    }
                };
                break;
            }
            case 31: {
                updateEditState(state);
                break;
            }
            case 32: {
                updateEditState(state);
                break;
            }
            case 33:
                showMergeView();
                break;
            case 34:
                // With nothing selected, false is returned before the mode is stored or listeners
                // are notified.
                if (!startDeleteFeature()) return false;
                break;
            case 35: {
                new ImmediateTask(context) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("选择要素分割");
                        showSplitSelectView();
                    }
                };
                break;
            }
            case 36: {
                new ImmediateTask(context) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("复制到");
                        showCopyView();
                    }
                };
                break;
            }
            case 37: {
                new ImmediateTask(context) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("选择创建要素");
                        showCreateView();
                    }
                };
                break;
            }
            case 38: {
                new ImmediateTask(context) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("生成缓冲区");
                        showBufferView();
                    }
                };
                break;
            }
            default:
                break;
        }

        // The mode is stored and announced only after the switch, so listeners see the transition
        // once every check has passed.
        this.state = state;
        notifyListeners(oldState, state);

        return true;
    }

    private NavigationPopup loadingView;
    private BufferAreaFragment bufferAreaFragment;

    /**
     * Assumes at least one selected hit. checkSelection ensures exactly one for modes 31 and 32.
     */
    private HitResult getFirstGeo() {
        return mapControl.getGeoMap().findHitResults(0).get(0);
    }

    /**
     * Follows the edited layer's config to the layer it must not overlap and returns that layer's
     * display name. It returns null when there is no config or no such setting, and
     * handleEditResult then shows the generic boundary message.
     */
    private String getBoundaryLayerName() {
        String selectedLayer = getLayerName();
        FeatureLayer featureLayer = MapzoneApplication.getInstance().getMapControl().getGeoMap().findFeatureLayer(selectedLayer);
        String layerTitle = featureLayer.getDataset().getName();
        TableDefinition tableDefinition = DataManager.getInstance().findLayer(layerTitle);
        LayerConfig layerConfig = tableDefinition.getLayerConfig();
        String boundaryLayer;
        if (layerConfig == null)
            boundaryLayer = null;
        else
            boundaryLayer = layerConfig.getDisableOverlap();
        if (!TextUtils.isEmpty(boundaryLayer)) {
            TableDefinition tableDefinition2 = DataManager.getInstance().findLayer(boundaryLayer);
            return tableDefinition2.getDisplayName();
        }
        return null;
    }

    private void showSplitSelectView() {
        View parentView = activity.getWindow().getDecorView();
        splitSelectView = new LayerSelectPopup(context, parentView);
        splitSelectView.showAtAnchor();
    }

    private LayerSelectPopup splitSelectView;

    private void showCreateView() {
        View parentView = activity.getWindow().getDecorView();
        createView = new CopyToLayerPopup(context, parentView);
        createView.showPopup();
    }

    private CopyToLayerPopup createView;
    private DownloadOfflineView offlineTask;
    private BufferPopupWindow bufferView;

    private void showBufferView() {
        View parentView = activity.getWindow().getDecorView();
        // The popup helper is attached to the activity before the buffer popup is built.
        BaseMainActivity.popupHelper.attach(activity);
        bufferView = new BufferPopupWindow(context, parentView);
        bufferView.show();
    }

    private void showCopyView() {
        View parentView = activity.getWindow().getDecorView();
        copyView = new CopyLayerPopup(context, parentView);
        copyView.show();
    }

    private CopyLayerPopup copyView;
    private MergePopup mergeView;

    private void showMergeView() {
        View parentView = activity.getWindow().getDecorView();
        // The merge popup gets the whole current selection; checkSelection has already required at
        // least two hits.
        mergeView = new MergePopup(context, parentView, getGeoList());
        mergeView.showAtBottom();
    }

    private ParameterCalculator preparationTask;

    /**
     * Selection rules are checked before layer rules, so a bad selection is reported even when no
     * layer can be edited.
     */
    private boolean checkOperationAllowed(int state, Activity activityy) {
        switch (state) {
            case 2:
            case 31:
            case 32:
            case 33:
                if (!checkSelection(state, activityy))
                    return false;
                if (!checkPermission(state, activityy))
                    return false;
                break;
            default:
                break;
        }
        return true;
    }

    private void showParameterCalculator() {
        preparationTask = new ParameterCalculator(activity);
        preparationTask.show();
    }

    private CoordinateLocationFragment coordinateFragment;

    /**
     * Puts the coordinate input fragment into the same bottom container that showInputView uses.
     * The resize soft-input mode keeps the keyboard from covering it.
     */
    private void showInputFragment() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        coordinateFragment = new CoordinateLocationFragment();
        FragmentTransaction mFragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.main_bottom_navigation_input, coordinateFragment);
        mFragmentTransaction.commit();
    }

    /**
     * A row can be edited only when its layer is on the map and active, the same layers that
     * mapControl.getEditLayerNames lists. Otherwise the user is told and false is returned.
     */
    public boolean checkEditable(DataRow row) {
        FeatureLayer featureLayer = mapControl.getGeoMap().findFeatureLayer(row.getTableName());
        if (featureLayer == null || !featureLayer.isActive()) {
            DialogUtils.closeCurrent();
            DialogUtils.showShortToast(activity, "没有可编辑的图层，请检查图层设置");
            return false;
        }
        return true;
    }

    /**
     * A layer counts as locked when its config has a non-empty dataLock other than "0". For
     * example, "1" locks it, while "0", an empty value or a missing config leave it editable.
     */
    public boolean isLayerLocked(FeatureLayer featureLayer) {
        TableDefinition tableDefinition = featureLayer.getDataset();
        LayerConfig config = tableDefinition.getLayerConfig();
        if (config != null && !TextUtils.isEmpty(config.getDataLock()) && !config.getDataLock().equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Same lock rule as isLayerLocked, but the table is found by name. A name with no table counts
     * as unlocked. When alert is set, the message shows the map layer's label instead of the raw
     * name.
     */
    private boolean checkLayerLocked(String layerName, boolean alert) {
        TableDefinition tableDefinition = DataManager.getInstance().getTable(layerName);
        LayerConfig config = tableDefinition == null ? null : tableDefinition.getLayerConfig();
        if (config != null && !TextUtils.isEmpty(config.getDataLock()) && !config.getDataLock().equals("0")) {
            if (alert) {
                layerName = MapzoneApplication.getInstance().getGeoMap().findFeatureLayer(layerName).getLabel();
                DialogUtils.closeCurrent();
                DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName, "“" + layerName + "”图层被锁定，无法编辑");
            }
            return true;
        }
        return false;
    }

    private void showMessage(Activity activityy, String message) {
        DialogUtils.closeCurrent();
        DialogUtils.showMessageWithTitle(activityy, MapSourceConfig.appName, message);
    }

    /**
     * The selection count decides per mode. With 0 hits, modes 31/32/33 are refused but mode 2
     * passes. With 1 hit, only merge (33) is refused. With 2 or more, trim (31) and split (32) are
     * refused. For example, three hits for merge pass.
     */
    private boolean checkSelection(int state, Activity activityy) {
        ArrayList<HitResult> geoList = getGeoList();
        if (geoList.size() == 0) {
            if (state == 31 || state == 32 || state == 33) {
                showMessage(activityy, "请选择图形后再进行操作！");
                return false;
            }
        } else if (geoList.size() == 1) {
            if (state == 33) {
                showMessage(activityy, "最少选择两个才可以进行合并操作！");
                return false;
            }
        } else {
            if (state == 31 || state == 32) {
                showMessage(activityy, "只能选择一个图形进行"
                        + (state == 31 ? "修边" : "分割") + "操作");
                return false;
            }
        }

        return true;
    }

    /**
     * Runs inside an ImmediateTask, so it may finish after setState has already recorded the new
     * state. For trim (31) the selected geometry is loaded for vertex editing. For split (32) only
     * its shape is copied into the sketch. Both make the sketch the map's tool first, take taps on the
     * map as 新建 does, and both bind layerName to the edited feature's layer.
     */
    private void updateEditState(final int state) {
        new ImmediateTask(activity) {
            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("更新采编状态");
                if (state == 31) {
                    mapControl.setCurrentTool(getSketchConfig());
                    HitResult cache = getFirstGeo();
                    getSketchConfig().startTrim(cache);
                    getSketchConfig().handleCommand("CommandFreehandPoint");
                    layerName = cache.getLayer().getLabel();
                } else if (state == 32) {
                    mapControl.setCurrentTool(getSketchConfig());
                    HitResult cache = getFirstGeo();
                    getSketchConfig().setGeometry(cache.getGeometry());
                    getSketchConfig().handleCommand("CommandFreehandPoint");
                    layerName = cache.getLayer().getLabel();
                }
                clearEmptyStacks();
            }
        };
    }

    /**
     * Takes down the UI belonging to the mode being left. Modes 7, 8, 9 and 12 also drop their
     * reference so the next entry builds a fresh panel; the popups of 35 to 38 are dismissed but
     * kept.
     */
    private void dismissByState(int state) {
        if (state == 5 || state == 6) {
            activity.hideEditToolbar();
        } else if (state == 4) {
            // the panel is the UI of state 4; a navigation begun from it runs on in state 0
            if (loadingView != null && !NavigationPopup.navigating) {
                loadingView.stopNavigation();
            }
        } else if (state == 8) {
            if (coordinateFragment != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(coordinateFragment).commitAllowingStateLoss();
                coordinateFragment = null;
            }
        } else if (state == 9) {
            if (preparationTask != null) {
                preparationTask.hide();
                preparationTask = null;
            }
        } else if (state == 7) {
            if (offlineTask != null) {
                offlineTask.closePanel();
                offlineTask = null;
            }
        } else if (state == 12) {
            if (offlineClearer != null) {
                offlineClearer.closePanel();
                offlineClearer = null;
            }
        } else if (state == 35) {
            if (splitSelectView != null) {
                splitSelectView.dismiss();
            }
        } else if (state == 36) {
            if (copyView != null) {
                copyView.dismiss();
            }
        } else if (state == 2
                || state == 31
                || state == 32) {
            activity.hideEditToolbar();
        } else if (state == 37) {
            if (createView != null) {
                createView.dismiss();
            }
        } else if (state == 38) {
            if (bufferView != null) {
                bufferView.dismiss();
            }
        }
    }

    /**
     * Removes only the navigation input fragment; the reference is kept, so a repeated call
     * removes the same instance again.
     */
    public void hideInputFragment() {
        FragmentTransaction mFragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        if (inputFragment != null) {
            mFragmentTransaction.remove(inputFragment);
            mFragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Unlike showInputFragment, this also makes the bottom container visible.
     */
    public void showInputView() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        inputFragment = new NavigationInputFragment();
        FragmentTransaction mFragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.main_bottom_navigation_input, inputFragment);
        mFragmentTransaction.commit();
        activity.findViewById(R.id.main_bottom_navigation_input).setVisibility(View.VISIBLE);
    }

    private void showOfflineDialog(final String rect) {
        offlineTask = new DownloadOfflineView(activity, mapControl, rect);
        offlineTask.showPanel();
    }

    /**
     * The panel reference is dropped only when the panel consumed the back press. The result is
     * true in either case, so handleBackKey always reports back as handled in mode 7.
     */
    private boolean releaseOfflineTask() {
        if (offlineTask != null && offlineTask.onBackPressed())
            offlineTask = null;
        return true;
    }

    private OfflineTaskInfoView offlineClearer;

    private boolean canUndo() {
        if (!mapControl.getUndoRedoManager().canUndo()) {
            showToast("没有要撤销的数据");
            return false;
        }
        return true;
    }

    /**
     * The real undo runs only after undoStep has cleared the layer's lock and moved its name, so
     * the two stacks stay in step with the manager.
     */
    private void undoAction() {
        if (mapControl.getUndoRedoManager().canUndo()) {
            if (undoStep()) {
                mapControl.getUndoRedoManager().undo();
            }
        } else showToast("没有要撤销的数据");
    }

    /**
     * Checks first that the manager can undo, then asks the user; cancel closes the dialog without
     * undoing.
     */
    public void confirmUndo() {
        if (!canUndo())
            return;

        DialogUtils.closeCurrent();
        DialogUtils.showMessageDialogOptional(activity, MapSourceConfig.appName, "是否确定进行撤销？", false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                dialog.dismiss();
                restoreWindowAlpha();

                // Both buttons close the dialog and restore the window alpha before the choice is
                // checked.
                if (view.getId() == R.id.dialog_cancel) return;

                undoAction();
            }
        });
    }

    private boolean canRedo() {
        if (!mapControl.getUndoRedoManager().canRedo()) {
            showToast("没有要重做的数据");
            return false;
        }
        return true;
    }

    private void redoAction() {
        // Same order as undoAction: the lock check and the stack move come before the manager's
        // redo.
        if (mapControl.getUndoRedoManager().canRedo() && redoStep()) {
            mapControl.getUndoRedoManager().redo();
        }
    }

    public void confirmRedo() {
        if (!canRedo())
            return;

        DialogUtils.closeCurrent();
        DialogUtils.showMessageDialogOptional(activity, MapSourceConfig.appName, "是否确定进行重做？", false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                dialog.dismiss();
                restoreWindowAlpha();

                if (view.getId() == R.id.dialog_cancel) return;

                redoAction();
            }
        });
    }

    /**
     * Sets the activity window back to fully opaque when its alpha is not 1.
     */
    private void restoreWindowAlpha() {
        Window localWindow = activity.getWindow();
        WindowManager.LayoutParams params = localWindow.getAttributes();
        if (params.alpha != 1) {
            params.alpha = 1;
            localWindow.setAttributes(params);
        }
    }

    private ArrayList<HitResult> getGeoList() {
        // The cast holds only while findHitResults returns an ArrayList.
        return (ArrayList<HitResult>) mapControl.getGeoMap().findHitResults(0);
    }

    /**
     * Opens the delete popup for every selected hit. It returns false on an empty selection, which
     * makes setState refuse mode 34.
     */
    public boolean startDeleteFeature() {
        List<HitResult> selected = mapControl.getGeoMap().findHitResults(0);
        if (!selected.isEmpty()) {
            deleteView = new DeleteLayerPopup(activity, selected);
            deleteView.showPopup();
            return true;
        } else {
            DialogUtils.closeCurrent();
            DialogUtils.showShortToast(activity, "请选择要删除的项");
            return false;
        }
    }

    private DeleteLayerPopup deleteView;

    /**
     * Does nothing when there is no selection. Otherwise it tells listeners about a transition
     * from the current mode to 11 without changing state, then clears the selection and redraws.
     */
    public void refreshGeoMap() {
        GeoMapView geoMap = mapControl.getGeoMap();
        if (!geoMap.hasSelection()) return;

        notifyListeners(state, 11);
        geoMap.clearSelection();
        geoMap.submitRender();
    }

    /**
     * Acts only while the fragment is resumed. The sketch draw mode goes back to -1 and the buffer
     * overlay is taken off the map.
     */
    public void hideBufferFragment() {
        if (bufferAreaFragment != null && bufferAreaFragment.isResumed()) {
            FragmentTransaction mFragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.remove(bufferAreaFragment);
            mFragmentTransaction.commit();
            getSketchConfig().setDrawMode(-1);
            mapControl.removeOverlay(bufferAreaFragment.getBufferTool());
        }
    }

    /**
     * 显示缓冲区以及打点等工具
     */
    public void showBufferTool(int bufferType) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // 创建逻辑始终要排在Transaction commit之前进行
        if (bufferAreaFragment == null) {
            bufferAreaFragment = new BufferAreaFragment();
            bufferAreaFragment.setMode(bufferType);
        } else {
            //重用Fragment时， 要考虑BufferOverlay在mapControl.map中是否还存在，调整添加，刷新重绘逻辑
            if (bufferAreaFragment.getMode() == bufferType) {
                //缓冲区模式未改变，还在原界面，不刷新重绘
                if (bufferAreaFragment.isResumed())
                    return;

                //检查缓冲区图层是否失效，未失效则不用添加
                boolean isMapContainBufferLayer = false;
                List<Selectable> accessblDataLayers = mapControl.getGeoMap().getOverlays();
                for (Selectable layer : accessblDataLayers) {
                    if (layer instanceof BufferOverlay) {
                        isMapContainBufferLayer = true;
                    }
                }
                if (!isMapContainBufferLayer) {
                    BufferOverlay bufferToolOverlay = bufferAreaFragment.getBufferTool();
                    mapControl.getGeoMap().addOverlay(bufferToolOverlay);
                }
            } else {
                //与原缓冲区模式不同，则新建缓冲区
                if (bufferAreaFragment.getMode() != bufferType) {
                    bufferAreaFragment = new BufferAreaFragment();
                    bufferAreaFragment.setMode(bufferType);
                }
            }
        }

        // Each path that does not return early ends here: the fragment goes in, its container is
        // shown, and the sketch is set to this buffer type and started.
        transaction.replace(R.id.main_bottom_uni_bufferarea_tool_fragment, bufferAreaFragment);
        transaction.commit();
        activity.findViewById(R.id.main_bottom_uni_bufferarea_tool_fragment).setVisibility(View.VISIBLE);
        getSketchConfig().setDrawMode(bufferType);

        getSketchConfig().start();
    }

    /**
     * One NavigationPopup is kept and its destination is updated on later calls; a null point is
     * ignored.
     */
    public void showSketchPanel(PointGeometry record) {
        if (record == null) return;

        if (loadingView == null) {
            loadingView = new NavigationPopup(context, record);
        } else {
            loadingView.setDestination(record);
        }
        loadingView.showNavigationPanel();
    }

    /**
     * Acts only while a navigation panel exists. It goes back to mode 0, hides the track window's
     * navigation flag and closes the panel. The reference is then dropped so the next
     * showSketchPanel builds a new one.
     */
    public void onMessage(String message) {
        MzLog.logInfo("message = " + message);
        if (loadingView != null) {
            MainPageStateBiz.getInstance().setState(0);
            TrackInfoWindow.getInstance().setNavigationShown(false);
            loadingView.closeNavigation();
            loadingView = null;
            DialogUtils.closeCurrent();
            DialogUtils.showShortToast(context, message);
        }
    }

    /**
     * A second listener of an already registered class is ignored, not added.
     */
    public void registerListener(StateListener listener) {
        String name = listener.getClass().getName();
        if (!listeners.containsKey(name)) {
            listeners.put(name, listener);
        }
    }

    private List<Interceptor> interceptors = new ArrayList<>();

    /**
     * Each registered listener gets the same (oldState, newState) pair; the map's iteration order
     * fixes the call order.
     */
    public void notifyListeners(int oldState, int newState) {
        for (String key : listeners.keySet()) {
            listeners.get(key).onStateChanged(oldState, newState);
        }
    }

    /**
     * Runs on the main thread; only features with id 3 are handled as edit results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final RenderFeature feature) {
        if (feature.id == 3) {
            new ImmediateTask(activity) {
                @Override
                public void performTask(Context context) throws Exception {
                    setActionInfo("采编完成");
                    handleEditResult(feature);
                }
            };
        }
    }

    /**
     * Only EditSuccessfull records the layer name for undo. The failure cases show a reason and
     * redraw the map. The merge popup is closed whatever the outcome.
     */
    private void handleEditResult(RenderFeature result) {
        switch (result.getStyle()) {
            case EditSuccessfull:
                //图形成功后
                pushLayerName();
                onEditFinished();
                break;
            case EditDataInvalid:
                DialogUtils.closeCurrent();
                DialogUtils.showShortToast(context, "合并失败！\n失败原因:所选要素不相连");
                mapControl.getGeoMap().submitRender();
                break;
            case EditBeyondBoundary:
                String boundaryLayerName = getBoundaryLayerName();
                if (TextUtils.isEmpty(boundaryLayerName)) {
                    DialogUtils.closeCurrent();
                    DialogUtils.showShortToast(context, "合并失败！\n失败原因:合并后图形超出边界");
                } else {
                    DialogUtils.closeCurrent();
                    DialogUtils.showShortToast(context, "合并失败！\n失败原因:合并后图形超出了[" + boundaryLayerName + "]的边界");
                }
                mapControl.getGeoMap().submitRender();
                break;
            case EditTOPOLOGYTOOTLError:
                DialogUtils.closeCurrent();
                DialogUtils.showShortToast(context, "合并失败！\n失败原因:跨图层拓扑后，没有需要合并的图形");
                mapControl.getGeoMap().submitRender();
                break;
            case EditBusinessError:
                mapControl.getGeoMap().submitRender();
                break;
            default:
                break;
        }

        if (mergeView != null) {
            mergeView.dismiss();
            mergeView = null;
        }
    }

    /**
     * Compares layer labels of all selected hits against the first one. An empty or null selection
     * counts as not the same layer.
     */
    private boolean allSameLayer() {
        ArrayList<HitResult> geoList = getGeoList();
        if (geoList != null && geoList.size() > 0) {
            String layerName = geoList.get(0).getLayer().getLabel();
            for (HitResult cache : geoList) {
                if (!cache.getLayer().getLabel().equals(layerName)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * For modes 31/32/33 the lock check uses only the first hit's layer, and layerName is set
     * before the same-layer check. A merge refused because the layers differ therefore still
     * changes layerName.
     */
    private boolean checkPermission(int state, Activity activityy) {

        switch (state) {
            case 0:
                return true;
            case 2:
                // Mode 2 needs an open project and at least one editable layer; a selection is not
                // required.
                if (!DataManager.getInstance().isProjectOpen()) {
                    DialogUtils.closeCurrent();
                    DialogUtils.showShortToast(activityy, "没有可编辑的图层，请先打开工程数据");
                    return false;
                }
                if (mapControl.getEditLayerNames().size() == 0) {
                    DialogUtils.closeCurrent();
                    DialogUtils.showShortToast(activityy, "没有可编辑的图层，请检查图层设置");
                    return false;
                }
                return true;
            case 33:
            case 31:
            case 32: {
                if (mapControl.getEditLayerNames().size() == 0) {
                    DialogUtils.closeCurrent();
                    DialogUtils.showShortToast(activityy, "没有可编辑的图层，请检查图层设置");
                    return false;
                }

                FeatureLayer featureLayer = (FeatureLayer) getGeoList().get(0).getLayer();
                if (isLayerLocked(featureLayer)) {
                    DialogUtils.closeCurrent();
                    DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "“" + featureLayer.getLabel() + "”图层被锁定，无法编辑");

                    return false;
                } else {
                    layerName = featureLayer.getLabel();
                }
            }
        }

        if (state == 33) {
            if (!allSameLayer()) {
                DialogUtils.closeCurrent();
                DialogUtils.showLongToast(context, "所选要素不在同一图层，请重新选择");
                return false;
            }
        }

        return true;
    }

    public void addEditItem(ToggleListener item) {
        editItems.add(item);
    }

    public int getState() {
        return state;
    }

    /**
     * Closes the download panel but keeps the reference, unlike leaving mode 7.
     */
    public void stopOfflineTask() {
        if (offlineTask != null) {
            offlineTask.closePanel();
        }
    }

    /**
     * An id with no stored task opens nothing, while mode 12 is still entered.
     */
    private void clearOfflineMap(long id) {
        DownloadTask task = OfflineTaskStore.getInstance().findTask(id);
        if (task != null) {
            offlineClearer = new OfflineTaskInfoView(context, mapControl, task);
            offlineClearer.showPanel();

            MzLog.logInfo("MainPageStateBiz，执行clearOfflineMap ");
        }
    }

    /**
     * True only when an edit mode (2, 31 or 32) is active on exactly this layer name. In that case
     * the user is also told to stop editing first.
     */
    public boolean checkLayerEditing(String titleName, Context context) {
        boolean editing = state == 2
                || state == 32
                || state == 31;
        if (editing && titleName.equals(layerName)) {
            editing = true;
        } else {
            editing = false;
        }
        if (editing) {
            DialogUtils.closeCurrent();
            DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "“" + titleName + "”图层正在编辑中，请关闭编辑状态，再进行设置");
        }
        return editing;
    }

    @Override
    public void onEditFinished() {
        if (state == 4) {
        }
    }

    public boolean intercept(Object data) {
        for (Interceptor interceptor : interceptors) {
            return interceptor.intercept(data);
        }

        return true;
    }

    //返回键处理，已处理时返回true
    public boolean handleBackKey() {
        boolean hasCancelled = true;

        switch (state) {
            case 12:
                if (offlineClearer != null) {
                    offlineClearer.onBackPressed();
                }
                break;
            case 18:
                // The zoom buttons are made visible again on the way back to mode 0.
                setState(0);

                MainActivity.zoomOutButton.setVisibility(View.VISIBLE);
                MainActivity.zoomInButton.setVisibility(View.VISIBLE);
                break;
            case 33:
                if (mergeView != null) {
                    mergeView.dismiss();
                    mergeView = null;
                }
                break;
            case 4:
                dismissLoading();
                break;
            case 5:
                resetToDefault();
                break;
            case 6:
                setState(0);
                break;
            case 7:
                return releaseOfflineTask();
            case 8:
                setState(0);
                hasCancelled = false;
                break;
            case 9:
                // Mode 9 hands back to the calculator, which asks for confirmation before leaving.
                preparationTask.exitWithConfirm(true);
                break;
            case 35:
                if (splitSelectView != null) {
                    splitSelectView.dismiss();
                }
                hasCancelled = false;
                break;
            case 36:
                if (copyView != null) {
                    copyView.dismiss();
                }
                hasCancelled = false;
                break;
            case 37:
                if (createView != null) {
                    createView.dismiss();
                }
                hasCancelled = false;
                break;
            case 38:
                if (bufferView != null) {
                    bufferView.dismiss();
                }
                hasCancelled = false;
                break;
            default:
                hasCancelled = false;
                break;
        }
        return hasCancelled;
    }

    private void dismissLoading() {
        loadingView.dismissNavigation();
    }

    private void resetToDefault() {
        setState(0);
    }

    /**
     * Stored for mode 99; it is not cleared here once used.
     */
    public void setTask(OverlayLayer overlayLayer) {
        pendingTask = overlayLayer;
    }

    /**
     * Makes the node edit tool's touch handler the map's tool; state 0 takes it off again.
     */
    public void setTouchHandler(OverlayLayer touchHandler) {
        mapControl.setCurrentTool(touchHandler);
    }

    public interface Interceptor {
        boolean intercept(Object data);
    }

    @Override
    public void onEditStarted() {

    }

    @Override
    public void onEditCanceled() {

    }
}
