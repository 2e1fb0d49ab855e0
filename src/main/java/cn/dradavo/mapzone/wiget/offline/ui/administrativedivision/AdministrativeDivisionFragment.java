/*
 * Lists administrative divisions as a tree. When a row is tapped, it fetches that division's
 * boundary geometry, places it on the map's draw overlay and opens a detail panel for offline
 * download. The level read in onCreateTry decides how a tap fetches the shape: level 1 runs
 * fetchShape inside an OperationTask, level 2 calls DivisionService.loadShape with a callback, and
 * higher levels use a DivisionRemoteRepository that reports back through the
 * AdministrativeDivisionView methods. DivisionService keeps the tree and the scroll position
 * between instances: onStopTry saves them and a non-zero mode restores them.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.district.DistrictService;
import cn.dradavo.mapzone.wiget.offline.DownloadOfflineView;
import cn.dradavo.mapzone.wiget.offline.DrawOverlay;
import cn.dradavo.mapzone.wiget.offline.repository.DivisionRemoteRepository;
import cn.dradavo.mapzone.wiget.offline.repository.DivisionRepository;
import cn.dradavo.mapzone.wiget.offline.view.AdministrativeDivisionView;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.base.BaseFragment;
import app.dataset.geometry.SpatialGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.Selectable;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Shape fetches that succeed through loadGeometry, showGeometryLoading or showDivisionDetail all
 * reach showDownloadPanel, which binds the map before it decides on the panel.
 */
public class AdministrativeDivisionFragment extends BaseFragment implements AdministrativeDivisionView {
    private ProgressBar progressBar;
    private DivisionListPresenter adapter;
    private ListView listView;
    /**
     * Set once in createView, so orientation stays whatever it was when the view was built, even
     * if the device rotates later.
     */
    private Configuration configuration;
    private int orientation;
    /**
     * 模式：0 重新加载政区，非 0 时恢复上次保存的政区列表
     */
    private int mode;
    /**
     * The panel opened by showDownloadPanel; onStopTry removes it only in landscape.
     */
    private DivisionFlagFragment detailFragment;

    /**
     * Read from AppConfig.getMaxRetries in onCreateTry; it picks both the loading path in loadData
     * and the tap path in itemClickListener.
     */
    private int divisionLevel;
    /**
     * Created in onCreateTry when divisionLevel is above 2, otherwise lazily in selectNode, so it
     * can be null when initView passes it to the adapter.
     */
    private DivisionRepository loader;
    /**
     * 管理界面完成事件
     */
    private OnCompleteListener completeListener;

    /**
     * The tapped view's tag must hold a DivisionNode or the cast fails; levels other than 1 and 2,
     * including 0 and negatives, take the repository path.
     */
    private ViewClickListener itemClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            DivisionNode node = (DivisionNode) v.getTag();
            if (divisionLevel == 1) {
                loadGeometry(v.getContext(), node);
            } else if (divisionLevel == 2) {
                showGeometryLoading(v.getContext(), node);
            } else {
                selectNode(node);
            }
        }
    };


    /**
     * 设备模式
     *
     * @param mode
     */
    public void setMode(int mode) {
        // Takes effect only if set before the view is created, because initView and loadData read
        // mode there.
        this.mode = mode;
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initView(View view) {
        progressBar = view.findViewById(R.id.progress_bar);
        listView = view.findViewById(R.id.lv_political_division_list);
        adapter = new DivisionListPresenter(getActivity(), loader, this);
        adapter.setLocateListener(itemClickListener);
        listView.setAdapter(adapter);
        // Restores the scroll position that onStopTry saved with savePosition.
        if (mode == 1) {
            int divPosition = DivisionService.getInstance().getSavedPosition();
            listView.setSelection(divPosition);
        }
    }

    private void loadData() {

        if (mode != 0) {
            ArrayList<DivisionTreeNode> nodes = DivisionService.getInstance().getLevels();
            // A null or empty saved tree leaves the list blank; nothing is reloaded in that case.
            if (nodes != null && nodes.size() > 0)
                setItems(nodes);
        } else {
            // loader is created up front only when divisionLevel > 2 (see onCreateTry), so only this branch
            // may use it.
            if (divisionLevel > 2) {
                loader.loadDefaultDivisions(this);
            } else {
                // The service returns a single root node; the adapter's minLevel filter then
                // decides which of its descendants appear.
                DivisionService.DivisionCallback callback = new DivisionService.DivisionCallback() {

                    @Override
                    public void onLoaded(DivisionNode division) {
                        if (division != null) {
                            ArrayList<DivisionTreeNode> nodes = new ArrayList<DivisionTreeNode>();
                            nodes.add(division);
                            adapter.setItems(nodes);
                            adapter.notifyDataSetChanged();
                        } else {
                            // A null root shows a toast and leaves the list unchanged.
                            Toast.makeText(getContext(),
                                            "获取政区首节点失败.", Toast.LENGTH_LONG)
                                    .show();

                        }
                    }
                };

                if (mode == 0) {
                    DivisionService.getInstance().loadRoot(getActivity(), callback);
                }

                else {
                    ArrayList<DivisionTreeNode> oldNode = DivisionService.getInstance().getLevels();
                    if (oldNode != null && !oldNode.isEmpty())
                        setItems(oldNode);
                    else
                        DivisionService.getInstance().loadRoot(getActivity(), callback);
                }

            }
        }

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View phoneView = inflater.inflate(R.layout.fragment_political_division_layout, null);
        configuration = getActivity().getResources().getConfiguration();
        // Later read by onStopTry and showDownloadPanel to choose which container holds the detail
        // panel.
        orientation = configuration.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            phoneView.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_mini));
        }
        // initView must run first, because loadData and its callbacks write into the adapter that
        // initView creates.
        initView(phoneView);
        loadData();
        return phoneView;
    }

    @Override
    public void onStopTry() throws Exception {
        super.onStopTry();
        // Saves the whole tree, including each node's expanded flag, so a later mode-1 instance
        // comes back with the same branches open.
        DivisionService.getInstance().setLevels(adapter.getItems());
        DivisionService.getInstance().savePosition(listView.getFirstVisiblePosition());
        // In landscape the panel sits in the main activity's bottom bar and would outlive this
        // list, so it is removed here; in portrait it is left in place.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && detailFragment != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            transaction.remove(detailFragment);
            transaction.commit();
            detailFragment = null;
        }
    }


    @Override
    public void showMessage(String message) {
        DialogUtils.showMessageDialog(getContext(), message);
    }


    /**
     * Copies into a fresh list, so the adapter does not hold the caller's list object, such as the
     * one kept by DivisionService; the nodes themselves are still shared.
     */
    private void setItems(List<DivisionTreeNode> items) {
        ArrayList<DivisionTreeNode> newData = new ArrayList<DivisionTreeNode>();
        newData.addAll(items);
        adapter.setItems(newData);
        adapter.notifyDataSetChanged();
    }

    /**
     * 从服务器加载政区图形，成功后显示下载面板
     *
     * @param context
     * @param node
     */
    private void showGeometryLoading(final Context context,
                                     final DivisionNode node) {
        DistrictService.GeometryCallback callback = new DistrictService.GeometryCallback() {

            @Override
            public void onSuccess(SpatialGeometry geo) {
                // Casts the context, so the tapped view must belong to a BaseMainActivity.
                showDownloadPanel((BaseMainActivity) context, geo, node);
            }

            @Override
            public void onFailure(int code, String message) {

                showMessage(message);
            }

        };
        DivisionService.getInstance().loadShape(context, node, callback);
    }

    /**
     * 下载业务
     */
    private void selectNode(DivisionNode node) {
        // Stores the node so that showDivisionDetail can pass it to showDownloadPanel once the
        // repository delivers the geometry.
        adapter.setSelectedNode(node);
        if (loader == null) {
            loader = new DivisionRemoteRepository();
        }
        loader.loadShape(this, node);
    }


    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        // The value is used as a division level everywhere in this class.
        divisionLevel = AppConfig.getInstance().getMaxRetries();
        if (divisionLevel > 2) {
            loader = new DivisionRemoteRepository();
        }
    }


    private void loadGeometry(Context context, DivisionNode node) {
        final DivisionNode divisionNode = node;
        OperationTask asyncTask = new OperationTask(context, "获取政区图形中……", new OperationCallback() {

            @Override
            public Object doingOperate() {
                return DivisionService.getInstance().fetchShape(divisionNode);
            }

            @Override
            public boolean resultOperate(Context ctx, Object result) {
                OperationResult<SpatialGeometry> operationResult = (OperationResult<SpatialGeometry>) result;
                // -1 is OperationResult's default and is also forced by setMessage; an empty
                // message falls back to a fixed text.
                if (operationResult.getCode() == -1) {
                    if (TextUtils.isEmpty(operationResult.getMessage())) {
                        showMessage("获取的图形信息为空！");
                    } else {
                        showMessage(operationResult.getMessage());
                    }

                    return false;
                }
                // Reached only when the code is not -1; for example, setData with a non-null
                // geometry and no message sets the code to 0.
                SpatialGeometry geo = operationResult.getData();
                showDownloadPanel((BaseMainActivity) ctx, geo, divisionNode);
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        });
        asyncTask.execute();
    }


    /**
     * 下载业务， 界面显示
     *
     * @param context 上下文
     * @param geo      图形
     * @param division 行政单位
     */
    private void showDownloadPanel(BaseMainActivity context, SpatialGeometry geo,
                                   DivisionNode division) {
        // bindMap runs first because, on success, it sets DownloadOfflineView.pendingDownload,
        // which the next check reads; if binding stops early, no panel opens.
        bindMap(geo, division);
        if (DownloadOfflineView.pendingDownload) {
            // In portrait the panel replaces the content of the download popup frame and makes
            // that popup visible.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                detailFragment = new DivisionFlagFragment();
                detailFragment.setDivision(division);
                ((View) context.findViewById(R.id.ll_show_popup_window_download_offline))
                        .setVisibility(View.VISIBLE);
                FragmentTransaction transaction = context
                        .getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(
                        R.id.fl_show_popup_window_download_offline, detailFragment);
                transaction.commit();
            } else {

                // In landscape the tree is saved before the bottom bar is taken over, so a later
                // restore can rebuild the same list.
                DivisionService.getInstance().setLevels(adapter.getItems());
                detailFragment = new DivisionFlagFragment();
                detailFragment.setDivision(division);
                ((View) context.findViewById(R.id.fl_bottom_bar_main_activity))
                        .setVisibility(View.VISIBLE);
                ((View) context
                        .findViewById(R.id.main_bottom_uni_tool_fragment))
                        .setVisibility(View.VISIBLE);
                FragmentTransaction transaction = context
                        .getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.main_bottom_uni_tool_fragment,
                        detailFragment);
                transaction.commit();
            }
        }
    }

    /**
     * 下载业务， 逻辑业务
     *
     * @param geo      图形
     * @param division 行政单位
     */
    private void bindMap(SpatialGeometry geo, DivisionNode division) {
        // Works only with the topmost overlay; if that overlay is not a DrawOverlay, the method
        // returns without a message and without setting pendingDownload.
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        List<Selectable> list = mapControl.getGeoMap().getOverlays();
        if (list != null && list.size() > 0) {
            Selectable drawOverlay = list.get(list.size() - 1);
            if (!(drawOverlay instanceof DrawOverlay)) {
                return;
            }
            //设置自定义范围名称
            DownloadOfflineView.customName = division.getName();
            SpatialReference mapSpatialReference = mapControl.getGeoMap()
                    .getViewSpatialRef();
            SpatialReference sr = geo.getSpatialReference();
            // Reprojects the geometry in place from its own reference into the map's view
            // reference, so the selection and the fit use map coordinates.
            SpatialReference.getTransform(sr,
                    mapSpatialReference).reproject(geo);
            ((DrawOverlay) drawOverlay).setSelected(geo);
            mapControl.getGeoMap().fitToGeometry(geo);
            mapControl.getGeoMap()
                    .submitRender();
            // When the list is hosted in PoliticalDivisionActivity, that activity is closed to
            // return to the map.
            if (getActivity() instanceof PoliticalDivisionActivity) {
                getActivity().finish();
            }
            DownloadOfflineView.pendingDownload = true;
            if (completeListener != null)
                completeListener.onComplete();
        } else {
            // An empty or null overlay list shows a toast and no panel.
            Toast.makeText(getContext(), "定位图形失败",
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void postTask(Runnable runnable) {
        // Runs on the UI thread of the application's current activity, which need not be the
        // activity hosting this fragment.
        MapzoneApplication.getInstance().getCurrentActivity().runOnUiThread(runnable);
    }

    @Override
    public void showDivisions(List<DivisionTreeNode> divisions) {
        setItems(divisions);
    }

    @Override
    public void showDivisionDetail(SpatialGeometry g) {
        showDownloadPanel((BaseMainActivity) getActivity(), g, adapter.getSelectedNode());
    }

    public interface OnCompleteListener {
        void onComplete();
    }


}
