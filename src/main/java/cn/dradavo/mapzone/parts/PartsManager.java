/*
 * Holds the vertex-editing state for one hit-tested feature. It splits the feature's geometry into
 * numbered parts of numbered vertices, keeps them in sync with the map's vertex edit tool, tracks
 * which vertex is selected and notifies registered listeners. Loading and reload build parts on
 * AsyncTask's thread pool, then post listener notification to the activity's UI thread, so parts
 * is written off the UI thread and read on it. Reload deletes the selected vertex and clears the
 * selection. The export dialog writes the current parts to a text file.
 */
package cn.dradavo.mapzone.parts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.layer.render.HitResult;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.map.overlay.VertexEditTool;
import app.map.geo.render.GeoMapView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class PartsManager {
    private MapControl mapControl;
    /**
     * Source of the geometry, data row and layer listener being edited.
     */
    HitResult session;
    /**
     * Current parts, replaced as a whole by each load or reload; read by PartsLoadCallback,
     * getPoint and the export writer.
     */
    List<NodeItem> parts;
    /**
     * Vertex edit tool taken from the map in the constructor; it receives every rebuilt parts
     * list.
     */
    VertexEditTool mapView;

    /**
     * Notified in registration order; duplicates are kept, so a listener added twice is called
     * twice.
     */
    private List<PartsListener> listeners;
    /**
     * Part index and vertex index within that part; -1 means nothing is selected, set at
     * construction and after each reload.
     */
    private int selectedIndex;
    private int selectedSubIndex;

    /**
     * Makes sure the map has its vertex edit tool before taking it and loading the session's
     * row into it, so the tool is set up for editing before any parts are handed to it.
     */
    public PartsManager(MapControl mapControl, HitResult session) {
        this.mapControl = mapControl;
        this.session = session;
        this.parts = new ArrayList();
        this.listeners = new ArrayList();

        GeoMapView geoMap = mapControl.getGeoMap();
        geoMap.ensureVertexEditTool();
        mapView = geoMap.getVertexEditTool();
        mapView.hitTest(session.getDataRow());
        selectedIndex = -1;
        selectedSubIndex = -1;
    }

    /**
     * Package-private so PartsLoadCallback can call it; in both load paths it runs on the UI
     * thread and passes the current parts list.
     */
    final void notifyPartsLoaded() {
        if (!ListUtils.isEmpty(listeners)) {
            for (PartsListener listener : listeners) {
                listener.onPartsLoaded(parts);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public List<NodeItem> getParts() {
        return parts;
    }

    public int getSelectedSubIndex() {
        return selectedSubIndex;
    }

    public VertexEditTool getMapView() {
        return mapView;
    }

    /**
     * Sets the layer name on the shared page state from the session's listener before committing
     * the edit, then pushes that name.
     */
    public void refreshMap() {
        MainPageStateBiz.getInstance().setLayerName(session.getListener().getLayerName());
        mapView.commitEdit();
        MainPageStateBiz.getInstance().pushLayerName();
    }

    public void removeListener(PartsListener listener) {
        listeners.remove(listener);
    }

    public SpatialGeometry getGeometry() {
        return session.getGeometry();
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    public void addListener(PartsListener listener) {
        listeners.add(listener);
    }

    public void setSelectedSubIndex(int subIndex) {
        this.selectedSubIndex = subIndex;

    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Returns the spatial reference of the session geometry.
     */
    public SpatialReference getStyle() {
        return this.session.getGeometry().getSpatialReference();
    }

    /**
     * Returns at once; the callback gets (true, parts) on the activity's UI thread after listeners
     * are notified.
     */
    public void loadPartsAsync(final Activity activity, final SafeCallback<List<NodeItem>> safeCallback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new PartsLoadTask(this, activity, safeCallback));
    }

    /**
     * Indexes are stored before listeners run, so a listener reading getSelectedIndex sees the new
     * values. getPoint runs once per listener; with no listeners it is never called.
     */
    public void selectPoint(int index, int subIndex) {
        setSelectedIndex(index);
        setSelectedSubIndex(subIndex);
        if (!ListUtils.isEmpty(listeners)) {
            for (PartsListener listener : listeners) {
                listener.onPointChanged(index, subIndex, getPoint(index, subIndex));
            }
        }
    }

    // Splits the geometry into boundary parts (exterior boundaries and holes), each holding its numbered vertices
    public List<NodeItem> buildParts(SpatialGeometry geometry) {
        List<NodeItem> nodeList = new ArrayList<>();
        SpatialReference spatialRef = geometry.getSpatialReference();

        // Branches are tried in order and the first instanceof match wins; a geometry of none of
        // these types yields an empty list. Vertex numbers restart at 1 in each part.
        if (geometry instanceof PointGeometry) {
            NodeItem part = new NodeItem("第1个外边界", spatialRef);
            PointGeometry pointGeometry = (PointGeometry) geometry;
            NodeSelection nodeSelection = new NodeSelection(1, pointGeometry.getX(), pointGeometry.getY(), pointGeometry);
            part.getNodes().add(nodeSelection);
            nodeList.add(part);
        } else if (geometry instanceof MultiPointGeometry) {
            MultiPointGeometry multiPointGeometry = (MultiPointGeometry) geometry;
            int count = multiPointGeometry.getPointCount();
            NodeItem nodeItem = null;
            for (int i = 0; i < count; i++) {
                nodeItem = new NodeItem("第" + (i + 1) + "个外边界", spatialRef);
                PointGeometry pointGeometry = multiPointGeometry.getPoint(i);
                NodeSelection nodeSelection = new NodeSelection(1, pointGeometry.getX(), pointGeometry.getY(), pointGeometry);
                nodeItem.getNodes().add(nodeSelection);
                nodeList.add(nodeItem);
            }
        } else if (geometry instanceof MultiLinePathGeometry) {
            MultiLinePathGeometry multiLinePathGeometry = (MultiLinePathGeometry) geometry;
            int partCount = multiLinePathGeometry.getPartCount();

            for (int i = 0; i < partCount; i++) {
                NodeItem nodeItem = new NodeItem("第" + (i + 1) + "个外边界", spatialRef);
                PathGeometry pathGeometry = multiLinePathGeometry.getPath(i);
                int pointCount = pathGeometry.getPointCount();
                for (int j = 0; j < pointCount; j++) {
                    PointGeometry pointGeometry = pathGeometry.getPoint(j);
                    NodeSelection nodeSelection = new NodeSelection(j + 1, pointGeometry.getX(), pointGeometry.getY(), pointGeometry);
                    nodeItem.getNodes().add(nodeSelection);
                }
                nodeList.add(nodeItem);
            }
        } else if (geometry instanceof PathGeometry) {
            NodeItem part = new NodeItem("第1个外边界", spatialRef);
            PathGeometry geometry1 = (PathGeometry) geometry;
            int pointCount = geometry1.getPointCount();
            for (int i = 0; i < pointCount; i++) {
                PointGeometry pointGeometry = geometry1.getPoint(i);
                NodeSelection nodeSelection = new NodeSelection(i + 1, pointGeometry.getX(), pointGeometry.getY(), pointGeometry);
                part.getNodes().add(nodeSelection);
            }
            nodeList.add(part);
        } else if (geometry instanceof PolygonGeometry) {
            // The exterior ring becomes the first part; ring vertices come back as mzPoint values,
            // so each is wrapped in a new PointGeometry with the geometry's spatial reference.
            PolygonGeometry geometry1 = (PolygonGeometry) geometry;
            mzPath path = geometry1.getExteriorRing();
            int pointCount = path.getPointCount();
            NodeItem part = new NodeItem("第" + 1 + "个外边界", spatialRef);
            for (int i = 0; i < pointCount; i++) {
                mzPoint p = path.getPoint(i);
                NodeSelection nodeSelection = new NodeSelection(i + 1, p.getX(), p.getY(), new PointGeometry(spatialRef, p));
                part.getNodes().add(nodeSelection);
            }
            nodeList.add(part);
            // getPartCount is used as the number of rings read by getRing, each added as a hole of
            // boundary 1; a count of 2 gives three parts: exterior, hole 1, hole 2.
            int k = geometry1.getPartCount();

            for (int j = 0; j < k; j++) {
                NodeItem part1 = new NodeItem("第1个外边界，第" + (j + 1) + "个岛洞", spatialRef);
                path = geometry1.getRing(j);
                pointCount = path.getPointCount();
                for (int i = 0; i < pointCount; i++) {
                    mzPoint p = path.getPoint(i);
                    NodeSelection nodeSelection = new NodeSelection(i + 1, p.getX(), p.getY(), new PointGeometry(spatialRef, p));
                    part1.getNodes().add(nodeSelection);
                }
                nodeList.add(part1);
            }
        } else if (geometry instanceof MultiPolygonGeometry) {
            MultiPolygonGeometry geometry1 = (MultiPolygonGeometry) geometry;
            // This count comes from getPolygonCount and is used as the polygon count for
            // getPolygon(i).
            int pointCount = geometry1.getPolygonCount();
            // Each polygon adds its exterior part and then its holes, so polygon 1 with one hole
            // and polygon 2 with none give: boundary 1, boundary 1 hole 1, boundary 2.
            for (int i = 0; i < pointCount; i++) {
                PolygonGeometry geometry2 = geometry1.getPolygon(i);
                mzPath path = geometry2.getExteriorRing();
                int pointCount2 = path.getPointCount();
                NodeItem part = new NodeItem("第" + (i + 1) + "个外边界", spatialRef);
                for (int i1 = 0; i1 < pointCount2; i1++) {
                    mzPoint p = path.getPoint(i1);
                    NodeSelection nodeSelection = new NodeSelection(i1 + 1, p.getX(), p.getY(), new PointGeometry(spatialRef, p));
                    part.getNodes().add(nodeSelection);
                }
                nodeList.add(part);
                int k = geometry2.getPartCount();
                for (int j = 0; j < k; j++) {
                    NodeItem part2 = new NodeItem("第" + (i + 1) + "个外边界，第" + (j + 1) + "个岛洞", spatialRef);
                    path = geometry2.getRing(j);
                    pointCount2 = path.getPointCount();
                    for (int i1 = 0; i1 < pointCount2; i1++) {
                        mzPoint p = path.getPoint(i1);
                        NodeSelection nodeSelection = new NodeSelection(i1 + 1, p.getX(), p.getY(), new PointGeometry(spatialRef, p));
                        part2.getNodes().add(nodeSelection);
                    }
                    nodeList.add(part2);
                }
            }
        }

        // Overall 1-based sequence numbers as strings across all parts, so the three parts in the
        // example above get "1", "2" and "3".
        for (int i = 0; i < nodeList.size(); i++) {
            NodeItem part = nodeList.get(i);
            part.setIndex(Integer.toString(i + 1));
        }
        return nodeList;
    }


    /**
     * ArrayList.get throws IndexOutOfBoundsException when index is outside parts, for example -1
     * when nothing is selected.
     */
    public NodeSelection getPoint(int index, int subIndex) {
        return parts.get(index).getNode(subIndex);
    }

    /**
     * Asks for a file name and, on confirm, writes all parts as comma-separated text.
     */
    public void showExportDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.singleline_edittext_layout, null);
        final EditText editText = view.findViewById(R.id.singleline_edittext_et);
        ((TextView) view.findViewById(R.id.tv_name_lable)).setText("请输入导出文件名:");

        DialogUtils.showViewDialog(context, view, MapSourceConfig.appName, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                String fileName = editText.getText().toString();
                // The folder is the project's subfolder of the node export directory, created
                // together with its parents if absent.
                File file = new File(MapSettings.getInstanceNoContext().getNodeExportDir() + "/" + MapSettings.getInstanceNoContext().getProject());
                if (!file.exists()) {
                    file.mkdirs();
                }

                long l = System.currentTimeMillis();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date(l);
                String strTime = simpleDateFormat.format(date);

                // The yyyyMMddHHmmss suffix keeps exports under the same name apart; name "a"
                // gives a file named a_yyyyMMddHHmmss.txt with the current time filled in.
                file = new File(file.getAbsolutePath() + "/" + fileName + "_" + strTime + ".txt");
                try {
                    file.createNewFile();
                    FileWriter fileWriter = new FileWriter(file);
                    // Every line ends with CRLF; the header holds sequence number, x and y.
                    fileWriter.write("序号,x坐标,y坐标\r\n");
                    fileWriter.flush();

                    DecimalFormat decimalFormat;
                    // Geographic coordinates get 8 decimals and projected ones 2. The # pattern
                    // drops a leading zero, so 0.5 prints as ".50", and 116.3 in degrees prints as
                    // "116.30000000".
                    if (session.getGeometry().getSpatialReference().isGeographic()) {
                        decimalFormat = new DecimalFormat("#.00000000");
                    } else {
                        decimalFormat = new DecimalFormat("#.00");
                    }

                    for (int i = 0; i < parts.size(); i++) {
                        NodeItem part = parts.get(i);
                        // Each part writes its name line, then one line per vertex with its number
                        // within that part.
                        fileWriter.write(part.getName() + "\r\n");
                        List<NodeSelection> points = part.getNodes();
                        for (int j = 0; j < points.size(); j++) {
                            NodeSelection nodeSelection = points.get(j);
                            fileWriter.write(nodeSelection.getIndex() + "," + decimalFormat.format(nodeSelection.getX()) + "," + decimalFormat.format(nodeSelection.getY()) + "\r\n");
                        }
                        fileWriter.flush();
                    }
                    fileWriter.close();
                    DialogUtils.showMessageDialog(context, "导出成功");
                } catch (IOException e) {
                    e.printStackTrace();
                    DialogUtils.showMessageDialog(context, "导出失败" + e.toString());
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Order matters: the selected vertex is deleted from the edit tool first, then parts are
     * rebuilt off the UI thread from the tool's resulting geometry, so the new list reflects the
     * deletion.
     */
    public void reload(final Activity activity) {
        mapView.deleteVertex(getSelectedIndex(), getSelectedSubIndex());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                parts = buildParts(mapView.getGeometry2());
                // After the rebuild, old indexes may no longer name the same vertex, so the
                // selection is cleared.
                setSelectedIndex(-1);
                setSelectedSubIndex(-1);
                mapView.setParts(parts);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Listener notification and map rendering run back on the UI thread, after
                        // parts and the edit tool are updated.
                        notifyPartsLoaded();
                        MapzoneApplication.getInstance().getGeoMap().submitRender();
                    }
                });
            }
        });
    }

    /**
     * Unlike the load paths, it passes no data; listeners must query the manager for the current
     * state.
     */
    public void notifyChanged() {
        if (!ListUtils.isEmpty(listeners)) {
            for (PartsListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    /**
     * onPartsLoaded fires after load or reload, onPointChanged from selectPoint, and onChanged
     * from notifyChanged.
     */
    public interface PartsListener {
        void onPartsLoaded(List<NodeItem> parts);

        void onPointChanged(int index, int subIndex, NodeSelection node);

        void onChanged();
    }
}
