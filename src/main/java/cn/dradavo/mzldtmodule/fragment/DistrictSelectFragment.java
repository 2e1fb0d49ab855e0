/*
 * Lets the user drill down through administrative regions on the map. A root work area is loaded
 * in the background and its child regions fill a two-column grid. Tapping a child loads its own
 * children, zooms to it, highlights its geometry on a dedicated overlay layer, and appends it to a
 * horizontal trail of chosen regions. Tapping a trail entry trims the trail back to that entry,
 * and tapping the title resets to the root. Each network query runs on AsyncTask's thread pool,
 * and its result returns to the UI thread only while the fragment still has an activity. The
 * overlay layer is removed when the fragment is destroyed.
 */
package cn.dradavo.mzldtmodule.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.wiget.offline.DrawOverlay;
import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.adapter.SteerAdapter;
import cn.dradavo.mzldtmodule.adapter.SteerIndexAdapter;
import cn.dradavo.mzldtmodule.zone.Zone;
import com.lorvetec.common.view.MzLinearLayoutManager;
import cn.dradavo.mzldtmodule.boundary.BoundaryLoader;
import cn.dradavo.mzldtmodule.boundary.ZoneClient;

import com.calvira.dradavo.common.OperationResult;

import app.dataset.geometry.SpatialGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.Selectable;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class DistrictSelectFragment extends Fragment {

    private TextView steerMessageView;
    private RecyclerView indexRecycler;
    private RecyclerView contentRecycler;
    private SteerIndexAdapter indexAdapter;
    /**
     * Map overlay labelled "定位图层" that shows the highlighted geometry of the last region loaded by
     * loadAreaLayer.
     */
    private DrawOverlay offlineLayer;
    private TextView indexTitleView;
    private SteerAdapter contentAdapter;
    private View progressBar;
    private View rootView;
    /**
     * Root boundary from BoundaryLoader; it stays null until loadWorkArea succeeds, and the title
     * click does nothing before that.
     */
    private Zone workArea;
    /**
     * Trail of regions chosen below the root, in drill-down order; the index adapter shows it.
     */
    private List<Zone> selectedAreas = new ArrayList<>();

    public DistrictSelectFragment() {

    }

    /**
     * The type argument does not affect the returned fragment.
     */
    public static DistrictSelectFragment newInstance(int type) {
        DistrictSelectFragment fragment = new DistrictSelectFragment();
        return fragment;
    }

    private void loadWorkArea() {

        // Runs on the calling thread, so the overlay is on the map before the background boundary
        // fetch starts.
        addOfflineLayer();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                Zone boundaryTable = BoundaryLoader.getInstance().getBoundaryTable();
                if (boundaryTable == null) {
                    // showToast posts to the UI thread itself, so calling it from this worker
                    // thread is allowed.
                    showToast("获取工作边界失败");
                    return;
                }
                // Assigned on the worker thread before the activity check, so workArea may be set
                // even if the UI update below never runs.
                workArea = boundaryTable;

                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Checked again because the fragment can lose its activity between posting
                        // this Runnable and running it.
                        if (getActivity() == null) {
                            return;
                        }

                        indexTitleView.setText(workArea.getName());
                        loadChildAreas(workArea);
                    }
                });
            }
        });
    }

    private void initView(View rootView) {

        progressBar = rootView.findViewById(R.id.progress_bar_main_bottom);

        indexTitleView = rootView.findViewById(R.id.pw_main_bottom_index_title);
        indexRecycler = rootView.findViewById(R.id.pw_main_bottom_index_recycler);
        steerMessageView = rootView.findViewById(R.id.pw_main_bottom_steer_msg);
        contentRecycler = rootView.findViewById(R.id.pw_main_bottom_content_recycler);

        MzLinearLayoutManager indexLayoutManager = new MzLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        indexRecycler.setLayoutManager(indexLayoutManager);
        // The adapters are kept in fields and reused if the view is created again, so their
        // contents are set only through refresh and load calls.
        if (indexAdapter == null) {
            indexAdapter = new SteerIndexAdapter(getContext(), indexClickListener);
        }
        indexRecycler.setAdapter(indexAdapter);

        GridLayoutManager contentLayoutManager = new GridLayoutManager(getContext(), 2);
        contentRecycler.setLayoutManager(contentLayoutManager);
        if (contentAdapter == null) {
            contentAdapter = new SteerAdapter(getContext(), contentClickListener);
        }
        contentRecycler.setAdapter(contentAdapter);

        indexTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workArea == null) {
                    return;
                }
                loadChildAreas(workArea);
                // removeAll of the list itself empties it, so the trail resets to just the root
                // title.
                selectedAreas.removeAll(selectedAreas);
                refreshIndexAdapter();
                loadAreaLayer(workArea);
            }
        });
    }

    private void addOfflineLayer() {

        MapControl mapControl = getMapControl();

        // Removing any earlier overlay with the same label first keeps a single location layer on
        // the map across fragment instances.
        removeOfflineLayers(mapControl);

        SpatialReference spatialReference = mapControl.getGeoMap().getViewSpatialRef();
        offlineLayer = new DrawOverlay(mapControl, spatialReference, false, false);
        offlineLayer.setLabel("定位图层");
        mapControl.addLayer(offlineLayer);
    }

    private void refreshIndexAdapter() {

        if (indexAdapter != null) {
            indexAdapter.setItems(selectedAreas);
            indexAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_select_zq_layout, container, false);
        initView(rootView);
        loadWorkArea();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Takes the overlay off the map and redraws so no highlighted region stays after the
        // fragment is gone; this requires the MainActivity host to still be reachable.
        removeOfflineLayers(getMapControl());
        getMapControl().scheduleDraw();
        super.onDestroy();
    }

    private void showToast(final String msg) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private MapControl getMapControl() {
        // Precondition: the host activity is a MainActivity and is attached; otherwise this cast
        // or call fails.
        MainActivity activity = (MainActivity) getActivity();
        return activity.getMapControl();
    }

    private void loadAreaLayer(Zone zone) {

        MapControl mapControl = getMapControl();
        // The zoom uses the envelope already held by zone and happens at once, before the geometry
        // query finishes.
        mapControl.zoomToBounds(zone.getEnvelope());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                OperationResult<Zone> result = ZoneClient.getInstance().queryZone(zone.getCode(), 1);
                if (result.isError()) {
                    showToast(result.getMessage());
                    return;
                }

                // The queried geometry is requested in the map's view spatial reference code, so
                // it lines up with the overlay created in the same reference.
                final SpatialGeometry geometry = result.getData().getGeometry(mapControl.getGeoMap().getViewSpatialRef().getCode());
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineLayer.setSelected(geometry);
                        mapControl.scheduleDraw();
                    }
                });
            }
        });
    }

    private void removeOfflineLayers(MapControl mapControl) {

        List<Selectable> selectables = mapControl.getGeoMap().getLayerList();
        // Walks from the end so that, if removeLayer shrinks this same list, the indices still to
        // be visited stay valid.
        for (int i = selectables.size() - 1; i >= 0; i--) {

            Selectable selectable = selectables.get(i);
            String name = selectable.getLabel();
            // Layers are matched only by this label, the same one addOfflineLayer assigns.
            if (!TextUtils.isEmpty(name) && name.equals("定位图层")) {
                mapControl.getGeoMap().removeLayer(selectable);
            }
        }
    }

    private void loadChildAreas(final Zone zone) {

        if (getActivity() == null) {
            return;
        }

        // The spinner is shown on the UI thread here and hidden on the UI thread after the query,
        // whether it succeeded or failed.
        progressBar.setVisibility(View.VISIBLE);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                final OperationResult result = ZoneClient.getInstance().queryChildZones(zone.getCode(), 0);

                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        if (result.isError()) {
                            showToast("获取政区（" + zone.getCode() + "）子级列表失败:" + result.getMessage());
                            return;
                        }
                        contentAdapter.setItems((List<Zone>) result.getData());
                        contentAdapter.notifyDataSetChanged();
                        // The empty-list message shows only when the query returned zero child
                        // regions.
                        steerMessageView.setVisibility(((List<Zone>) result.getData()).size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private SteerIndexAdapter.OnIndexClickListener indexClickListener = new SteerIndexAdapter.OnIndexClickListener() {
        @Override
        public void onItemClick(int position, Zone zone) {

            loadChildAreas(zone);
            // The loop keeps the last matching position, e.g. trail [A, B, C, D] with B clicked
            // gives index 1, then positions 3 and 2 are removed, leaving [A, B]; if no code
            // matches, index stays 0 and only the first entry remains.
            int lastIndex = selectedAreas.size() - 1;
            int index = 0;
            for (int i = 0; i < selectedAreas.size(); i++) {
                if (selectedAreas.get(i).getCode().equals(zone.getCode())) {
                    index = i;
                }
            }
            // Drop every entry after the clicked one.
            for (int i = lastIndex; i > index; i--) {
                selectedAreas.remove(i);
            }
            refreshIndexAdapter();
        }
    };

    private SteerAdapter.OnSteerClickListener contentClickListener = new SteerAdapter.OnSteerClickListener() {
        @Override
        public void onItemClick(int position, Zone zone) {

            // Drilling into a region reloads the grid with its children, highlights it on the map
            // and adds it to the end of the trail.
            loadChildAreas(zone);
            loadAreaLayer(zone);
            selectedAreas.add(zone);
            refreshIndexAdapter();
        }
    };
}
