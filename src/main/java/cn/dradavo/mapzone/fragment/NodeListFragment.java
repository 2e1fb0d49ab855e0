/*
 * Shows the vertices of the map's first hit geometry as an expandable list and can export them to
 * a text file. createView starts an OperationTask whose work step takes hit result 0, flattens its
 * geometry through loadNodes into NodeItem groups of numbered NodeSelection vertices (one group
 * per point, path, exterior ring or hole), and hands the groups to the map's node selection; its
 * result step builds the list. nodeGroups and analyzeConfig are shared by the list adapter, the
 * export and the map. Tapping a vertex selects it on the map and in the list, and destroying the
 * fragment clears the map's node highlight.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.NodeListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.layer.render.HitResult;
import cn.dradavo.mapzone.parts.NodeItem;
import cn.dradavo.mapzone.parts.NodeSelection;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.map.geo.render.GeoMapView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NodeListFragment extends BaseFragment {


    /**
     * 空间参考
     */
    private SpatialReference analyzeConfig;

    /**
     * 节点列表
     */
    private List<NodeItem> nodeGroups;

    /**
     * 地图图像管理对象
     */
    private GeoMapView nodeManager;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and returned right away, while the list is filled later in
        // resultOperate.
        final View rootView = inflater.inflate(R.layout.fragment_node_list_layout, null);
        setActionInfo2("节点列表");
        MapzoneApplication.getInstance().setPayload(this);
        nodeManager = MapzoneApplication.getInstance().getGeoMap();
        new OperationTask(getContext(), "请稍等", new OperationCallback() {
            @Override
            public Object doingOperate() {
                // Needs at least one hit result; get(0) on an empty list throws.
                List<HitResult> hitResults = MapzoneApplication.getInstance().getGeoMap().findHitResults(0);
                HitResult hRes = hitResults.get(0);
                SpatialGeometry spatialObj = hRes.getGeometry();
                loadNodes(spatialObj);
                nodeManager.refresh(true);
                // Giving the map the same groups as the list lets map-side vertex selection use
                // the same group and vertex indices.
                nodeManager.getNodeSelection().setParts(nodeGroups);
                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object o) {
                // initView needs nodeGroups and analyzeConfig, which loadNodes sets in the work
                // step.
                initView(rootView);
                MapzoneApplication.getInstance().getGeoMap().submitRender();
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        }).execute();

        MzLog.logDebug("NodeListFragment，节点列表");
        return rootView;
    }

    private void initView(View rootView) {
        final ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.lv_list_node_list);
        final NodeListAdapter adapter = new NodeListAdapter(nodeGroups, getContext(), analyzeConfig);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Group and child positions map to the same NodeItem and NodeSelection indices in
                // the map's selection, since both sides were given nodeGroups.
                nodeManager.getNodeSelection().selectVertex(groupPosition, childPosition, true);
                adapter.setSelected(groupPosition, childPosition);
                adapter.notifyDataSetChanged();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        // Read once before expanding: with every group still collapsed, getCount equals the number
        // of groups, so each group is expanded exactly once.
        int groupCount = expandableListView.getCount();
        for (int i = 0; i < groupCount; i++) {
            expandableListView.expandGroup(i);
        }

        View backView = rootView.findViewById(R.id.btn_back_node_list_fragment);
        backView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                close();
            }
        });

        View exportView = rootView.findViewById(R.id.btn_export);
        exportView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("导出");
                exportNodes();
            }
        });
    }


    /**
     * Calls the no-argument constructor; the geometry comes from the map, not from arguments.
     */
    public static NodeListFragment newInstance() {
        return new NodeListFragment();
    }

    /**
     * Asks for a file name in a dialog, then writes every group to that file when the dialog's
     * button is pressed.
     */
    private void exportNodes() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.singleline_edittext_layout, null);
        final EditText tbNameET = (EditText) view.findViewById(R.id.singleline_edittext_et);
        final TextView lableTextView = (TextView) view.findViewById(R.id.tv_name_lable);
        lableTextView.setText("请输入导出文件名:");
        DialogUtils.getInstance();
        DialogUtils.showViewDialog(getContext(), view, MapSourceConfig.appName, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dlg) {
                String txt = tbNameET.getText().toString();
                // The target folder is the node export directory plus the current project name,
                // created when missing.
                File dir = new File(MapSettings.getInstanceNoContext().getNodeExportDir() + "/" + MapSettings.getInstanceNoContext().getProject());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                long d = System.currentTimeMillis();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                Date curTime = new Date(d);
                // The name is the entered text, an underscore, a yyyyMMddHHmmss timestamp and
                // ".txt"; an empty entry yields a name that starts with the underscore.
                File file = new File(dir.getAbsolutePath() + "/" + txt + "_" + format.format(curTime) + ".txt");
                try {
                    file.createNewFile();
                    FileWriter fileWriter = new FileWriter(file);
                    // Writes a header line, then for each group a title line followed by one
                    // "seq,x,y" line per vertex, all ending in CRLF.
                    fileWriter.write("序号,x坐标,y坐标" + "\r\n");
                    fileWriter.flush();
                    for (int i = 0; i < nodeGroups.size(); i++) {
                        fileWriter.write(nodeGroups.get(i).getTitle() + "\r\n");
                        List<NodeSelection> selections = nodeGroups.get(i).getSelections();
                        DecimalFormat decimalFormat = null;
                        // Geographic coordinates keep eight decimals and projected ones two;
                        // because the integer digit in the pattern is optional, 0.5 prints as
                        // ".50" and 1234.567 as "1234.57".
                        if (analyzeConfig.isLonLat()) {
                            decimalFormat = new DecimalFormat("#.00000000");
                        } else {
                            decimalFormat = new DecimalFormat("#.00");

                        }
                        for (int j = 0; j < selections.size(); j++) {
                            NodeSelection nodeSelection = selections.get(j);
                            String data = nodeSelection.getSeq() + "," + decimalFormat.format(nodeSelection.getX()) + "," + decimalFormat.format(nodeSelection.getY()) + "\r\n";
                            fileWriter.write(data);
                        }
                        fileWriter.flush();
                    }
                    fileWriter.close();
                    DialogUtils.getInstance();
                    DialogUtils.showMessageDialog(getContext(), "导出成功");
                } catch (IOException e) {
                    e.printStackTrace();
                    DialogUtils.getInstance();
                    DialogUtils.showMessageDialog(getContext(), "导出失败" + e.toString());
                }
                dlg.dismiss();
            }
        });
    }


    /**
     * Removes only this fragment; when it is already detached and getActivity returns null,
     * nothing happens.
     */
    public void close() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            FragmentManager manager = fragmentActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    @Override
    public void onDestroyTry() throws Exception {
        // Clears the vertex highlight and redraws the map before the base cleanup.
        nodeManager.clearNodeHighlight();
        nodeManager.submitRender();
        super.onDestroyTry();
    }

    /**
     * Rebuilds nodeGroups from one geometry and stores its spatial reference. Each branch makes
     * NodeItem groups whose NodeSelection entries are numbered from 1 within their group; a
     * geometry of none of the listed types leaves nodeGroups empty.
     */
    public void loadNodes(SpatialGeometry spatialObj) {
        nodeGroups = new ArrayList<NodeItem>();
        // 获取空间参考
        analyzeConfig = spatialObj.getSpatialReference();
        if (spatialObj instanceof PointGeometry) {
            // A single point becomes one group with one vertex numbered 1.
            NodeItem nodeItem = new NodeItem("第1个外边界", analyzeConfig);
            PointGeometry point = (PointGeometry) spatialObj;
            double x = point.getX();
            double y = point.getY();
            nodeItem.getSelections().add(new NodeSelection(1, x, y, point));
            nodeGroups.add(nodeItem);
        } else if (spatialObj instanceof MultiPointGeometry) {
            NodeItem nodeItem = null;
            MultiPointGeometry multiPoint = (MultiPointGeometry) spatialObj;
            PointGeometry point = null;
            int n = multiPoint.getPointCount();
            for (int i = 0; i < n; i++) {
                // Each point of a multipoint gets its own group, so every vertex is numbered 1 and
                // the titles count up: three points give "第1个外边界" through "第3个外边界".
                nodeItem = new NodeItem("第" + (i + 1) + "个外边界", analyzeConfig);
                point = multiPoint.getPoint(i);
                double x = point.getX();
                double y = point.getY();
                nodeItem.getSelections().add(new NodeSelection(1, x, y, point));
                nodeGroups.add(nodeItem);
            }
        } else if (spatialObj instanceof MultiLinePathGeometry) {
            MultiLinePathGeometry multiLine = (MultiLinePathGeometry) spatialObj;
            int numParts = multiLine.getPartCount();
            for (int i = 0; i < numParts; i++) {
                // Each line part is one group, with vertices numbered from 1 in path order.
                NodeItem nodeItem = new NodeItem("第" + (i + 1) + "个外边界", analyzeConfig);
                PathGeometry path = multiLine.getPath(i);
                int numPoints = path.getPointCount();
                for (int j = 0; j < numPoints; j++) {
                    PointGeometry point = path.getPoint(j);
                    double x = point.getX();
                    double y = point.getY();
                    nodeItem.getSelections().add(new NodeSelection(j + 1, x, y, point));
                }
                nodeGroups.add(nodeItem);
            }
        } else if (spatialObj instanceof PathGeometry) {
            // A single path forms one group.
            NodeItem nodeItem = new NodeItem("第1个外边界", analyzeConfig);
            PathGeometry path = (PathGeometry) spatialObj;
            int numPoints = path.getPointCount();
            PointGeometry point = null;
            for (int i = 0; i < numPoints; i++) {
                point = path.getPoint(i);
                double x = point.getX();
                double y = point.getY();
                nodeItem.getSelections().add(new NodeSelection(i + 1, x, y, point));
            }
            nodeGroups.add(nodeItem);
        } else if (spatialObj instanceof PolygonGeometry) {
            PolygonGeometry polygon = (PolygonGeometry) spatialObj;
            // The exterior ring comes first as group 1; its points are mzPoint values, so each is
            // wrapped in a PointGeometry with the same spatial reference for NodeSelection.
            mzPath exteriorRing = polygon.getExteriorRing();
            int numPoints = exteriorRing.getPointCount();
            NodeItem nodeItem = new NodeItem("第1个外边界", analyzeConfig);
            for (int i = 0; i < numPoints; i++) {
                mzPoint point = exteriorRing.getPoint(i);
                double x = point.getX();
                double y = point.getY();
                NodeSelection nodeSelection = new NodeSelection(i + 1, x, y, new PointGeometry(analyzeConfig, point));
                nodeItem.getSelections().add(nodeSelection);
            }
            nodeGroups.add(nodeItem);

            // Then one group is added for each index below getPartCount, reading the ring through
            // getRing and titling it as a hole of the first boundary.
            int numParts = polygon.getPartCount();
            for (int p = 0; p < numParts; p++) {
                NodeItem nodeP1 = new NodeItem("第1个外边界，第" + (p + 1) + "个岛洞", analyzeConfig);
                mzPath ring = polygon.getRing(p);
                int n = ring.getPointCount();
                for (int i = 0; i < n; i++) {
                    mzPoint point1 = ring.getPoint(i);
                    double x = point1.getX();
                    double y = point1.getY();
                    NodeSelection nodeSelection = new NodeSelection(i + 1, x, y, new PointGeometry(analyzeConfig, point1));
                    nodeP1.getSelections().add(nodeSelection);
                }
                nodeGroups.add(nodeP1);
            }
        } else if (spatialObj instanceof MultiPolygonGeometry) {
            MultiPolygonGeometry polygons = (MultiPolygonGeometry) spatialObj;
            // The number of polygons is taken from getPolygonCount, and the loop calls getPolygon
            // with indices 0 to that count minus 1.
            int numGeo = polygons.getPolygonCount();
            for (int g = 0; g < numGeo; g++) {
                PolygonGeometry polygon = polygons.getPolygon(g);
                mzPath exteriorRing = polygon.getExteriorRing();
                int numPoints = exteriorRing.getPointCount();
                // Each polygon adds its exterior group and then its hole groups, so two polygons
                // where only the second reports a part count of 1 give "第1个外边界", "第2个外边界", then
                // "第2个外边界，第1个岛洞".
                NodeItem nodeItem = new NodeItem("第" + (g + 1) + "个外边界", analyzeConfig);

                for (int i = 0; i < numPoints; i++) {
                    mzPoint point = exteriorRing.getPoint(i);
                    double x = point.getX();
                    double y = point.getY();
                    NodeSelection nodeSelection = new NodeSelection(i + 1, x, y, new PointGeometry(analyzeConfig, point));
                    nodeItem.getSelections().add(nodeSelection);
                }
                nodeGroups.add(nodeItem);

                int numParts = polygon.getPartCount();
                for (int p = 0; p < numParts; p++) {
                    NodeItem nodeP1 = new NodeItem("第" + (g + 1) + "个外边界，第" + (p + 1) + "个岛洞", analyzeConfig);
                    mzPath ring = polygon.getRing(p);
                    int n = ring.getPointCount();
                    for (int i = 0; i < n; i++) {
                        mzPoint point1 = ring.getPoint(i);
                        double x = point1.getX();
                        double y = point1.getY();
                        NodeSelection nodeSelection = new NodeSelection(i + 1, x, y, new PointGeometry(analyzeConfig, point1));
                        nodeP1.getSelections().add(nodeSelection);
                    }
                    nodeGroups.add(nodeP1);
                }
            }

        }
    }
}
