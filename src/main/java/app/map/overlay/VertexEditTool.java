/*
 * Lets the user edit the vertices of one data row's geometry on a map. hitTest loads a working
 * copy of the row's geometry. selectVertex, moveVertex and deleteVertex change that copy, and
 * commitEdit hands it to the map's undo manager. Each edit keeps three views of the shape in step:
 * the geometry in its own spatial reference, a preview reprojected for drawing, and the NodeItem
 * list from setParts, whose NodeSelection entries hold each vertex's position, point and label.
 * draw paints the preview outline, then each node's marker and number label. The inner
 * TouchHandler turns a tap near a vertex into a selection and a following drag into moveVertex
 * calls, telling both listeners.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;

import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import com.draderio.layer.config.DataRow;

import gesture.detector.DragEvent;
import gesture.listener.MapControlListener;
import app.attribute.autofill.RowEditor;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.map.geo.render.GeoMapView;
import cn.dradavo.mapzone.parts.NodeItem;
import cn.dradavo.mapzone.parts.NodeSelection;
import app.render.overlay.SymbolStyles;
import app.symbol.line.SimpleLineSymbol;
import app.style.line.OutlinedLineStyle;
import app.map.symbol.MarkerSymbol;
import app.overlay.OverlayLayer;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * Selection is a part index plus a vertex index into nodes, and both are -1 when nothing is
 * selected.
 */
public class VertexEditTool extends SelectableList {
    /**
     * Working geometry in the data's own spatial reference. Each edit mutates or replaces it, and
     * commitEdit passes it on.
     */
    private SpatialGeometry geometry;
    /**
     * Copy of geometry reprojected into the map view's spatial reference, read only by draw.
     * hitTest, deleteVertex and moveVertex rebuild it after each change so the outline follows the
     * vertices.
     */
    private SpatialGeometry previewGeometry;
    //所有的点
    private List<NodeItem> nodes = new ArrayList<>();
    //选中的部分
    private int selectedPart = -1;
    // 选中的点
    private int selectedVertex = -1;
    /**
     * Row whose geometry is being edited. hitTest sets it, and commitEdit hands it to the
     * RowEditor.
     */
    private DataRow row;
    //监听者
    private EditListener listener;
    // 节点编辑面板，与listener一同收到选中和移动
    private EditListener editListener;
    /**
     * One handler per tool, so shouldDraw and isReady add and remove the same listener object on
     * the map control.
     */
    private TouchHandler touchHandler = new TouchHandler();
    //编辑容器
    private GeoMapView editContext;
    /**
     * Width cut from the right side of the map bounds when selectVertex decides whether a vertex
     * is on screen. With 0, the full width counts.
     */
    private double margin = 0;
    //点的样式
    private MarkerSymbol vertexStyle;
    //选中的点的样式
    private MarkerSymbol selectedVertexStyle;
    //线的样式
    private OutlinedLineStyle lineStyle;
    /**
     * Drawn under lineStyle for polygons, giving a white band behind the yellow outline.
     */
    private OutlinedLineStyle ghostStyle;
    /**
     * Outline style for the preview of single and multi paths.
     */
    private SimpleLineSymbol polygonStyle;
    /**
     * Bold, stroked white copy of each label, drawn first so the black text on top keeps a halo on
     * any background.
     */
    private TextPaint whiteLabelPaint;
    private TextPaint blackLabelPaint;

    /**
     * Takes the map view that supplies the undo manager, the view spatial reference, the bounds
     * and redraw requests. It then builds the marker, line and label styles used by draw.
     */
    public VertexEditTool(GeoMapView geoMap) {
        editContext = geoMap;
        vertexStyle = new MarkerSymbol("circle",
                0.3f, 0.3f, 0xFFFF0000, true, 0xFFFF0000);
        selectedVertexStyle = new MarkerSymbol("circle",
                0.5f, 0.5f, 0xFF0000FF, true, 0xFFFFFF00);
        lineStyle = new OutlinedLineStyle(0.4f, 0xFFFFFF00, false, 0xFFFFFF00);
        ghostStyle = new OutlinedLineStyle(0.7f, 0xffffffff, false, 0xFFFFFF00);
        polygonStyle = new SimpleLineSymbol(0.8f, 0xFFFFFF00, true, 0.3f, 0xffffff00);
        // 点编号的黑色文字笔刷
        blackLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        blackLabelPaint.setStrokeWidth(0f);
        blackLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blackLabelPaint.setFakeBoldText(false);
        blackLabelPaint.setTextSize(30f);
        blackLabelPaint.setColor(0xFF000000);

        // Same text size as the black paint, so the bounds measured with the black paint also fit
        // the white halo.
        whiteLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        whiteLabelPaint.setColor(Color.WHITE);
        whiteLabelPaint.setStrokeWidth(2f);
        whiteLabelPaint.setTextSize(30f);
        whiteLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whiteLabelPaint.setFakeBoldText(true);
    }

    /**
     * 配置编辑窗口边缘，在窗口边缘内的点不可见
     */
    public void setMargin(double margin) {
        // Only the right edge of the bounds uses this value; see selectVertex.
        this.margin = margin;
    }

    public TouchHandler getTouchHandler() {
        return touchHandler;
    }

    public SpatialGeometry getGeometry2() {
        // Returns the working geometry in the data's spatial reference, not the reprojected
        // preview.
        return geometry;
    }

    /**
     * 提交修改
     */
    public boolean commitEdit() {
        // Before hitTest has loaded a row there is nothing to commit.
        if (geometry == null)
            return false;
        // The change is run by the map's undo manager as a RowEditor command built from the row
        // and the working geometry, not written here directly.
        editContext.getUndoManager().execute(new RowEditor(row, geometry, editContext));
        return true;
    }

    /**
     * The listener is optional, but editListener is called without a check, so setEditListener
     * must run before any vertex is tapped.
     */
    private void notifyVertexSelected(int part, int selectedVertex) {
        if (listener != null)
            listener.onVertexSelected(part, selectedVertex);
        editListener.onVertexSelected(part, selectedVertex);
    }

    public void setParts(List<NodeItem> parts) {
        // Parts must follow the geometry's part order, because the edit indices address this list.
        // moveVertex also compares its size with the polygon ring count.
        this.nodes = parts;
    }

    /**
     * 取消选中的点
     */
    public void clearHighlight() {
        // Afterwards draw uses the normal style for every vertex, and selectVertex accepts the
        // previously selected pair again.
        selectedPart = -1;
        selectedVertex = -1;
    }

    /**
     * 删除一个点
     */
    public void deleteVertex(int partIndex, int vertexIndex) {
        // Removes one vertex from both the working geometry and the matching node list, then
        // rebuilds the preview. The selection set here is cleared again at the end.
        selectedPart = partIndex;
        selectedVertex = vertexIndex;
        PathGeometry pathGeometry = null;
        // Set when the removed vertex is the first or last point of a ring, whose ends meet. The
        // node list's last entry must then follow the new first point.
        boolean killHead = false;
        if (geometry instanceof MultiPointGeometry) {
            MultiPointGeometry g = (MultiPointGeometry) geometry;
            g.swapPoints(partIndex, partIndex);
            geometry = g;
        } else if (geometry instanceof PathGeometry) {
            PathGeometry g = (PathGeometry) geometry;
            g.removePart(vertexIndex);
            geometry = g;
        } else if (geometry instanceof MultiLinePathGeometry) {
            // Lines are rebuilt: path partIndex is copied without vertexIndex, the other paths are
            // reused, and the srid is set on each new path and on the collection.
            MultiLinePathGeometry g = (MultiLinePathGeometry) geometry;
            mzMultiLineString mls = new mzMultiLineString();

            for (int i = 0, n = g.getPartCount(); i < n; ++i) {
                // 获取g中的一条路径
                pathGeometry = g.getPath(i);
                if (partIndex == i) {
                    // 获取所有点数
                    int vertexCount = pathGeometry.getPointCount();
                    // 创建一条新的路径
                    mzPath path = new mzPath();
                    for (int j = 0; j < vertexCount; ++j) {
                        PointGeometry pc = pathGeometry.getPoint(j);
                        if (vertexIndex != j) {
                            //添加点
                            path.addPoint(pc.getX(), pc.getY());
                        }
                    }
                    path.setSrid(g.getSpatialReference().getCode());
                    mls.addPath(path);
                } else {
                    mls.addPath((mzPath) pathGeometry.getGeometry());
                }

            }
            mls.setSrid(g.getSpatialReference().getCode());
            geometry = new MultiLinePathGeometry(g.getSpatialReference(), mls);
        } else if (geometry instanceof PolygonGeometry) {
            // Part 0 is the exterior ring and part k (k ≥ 1) is getRing(k - 1). Only the addressed
            // ring is cloned and changed.
            PolygonGeometry g = (PolygonGeometry) geometry;
            mzPolygon mzPolygon = new mzPolygon();
            mzPolygon.setSrid(g.getSpatialReference().getCode());

            mzRing mzRing = (mzRing) g.getExteriorRing().clone();
            if (partIndex == 0) {
                // For a ring of 5 stored points the closing one is index 4. Deleting 4 or 0 sets
                // killHead, and 4 becomes 0 so the same index is removed from the ring and the
                // nodes.
                int lastIndex = mzRing.getPointCount() - 1;
                if (vertexIndex == lastIndex || vertexIndex == 0)
                    killHead = true;
                if (vertexIndex == lastIndex)
                    vertexIndex = 0;
                mzRing.removePoint(vertexIndex);
                mzPolygon.addRing(mzRing);
                for (int i = 0, n = g.getPartCount(); i < n; ++i) {
                    mzRing ring = g.getRing(i);
                    mzPolygon.addRing(ring);
                }
            } else {
                mzPolygon.addRing(mzRing);
                for (int i = 0, n = g.getPartCount(); i < n; ++i) {
                    mzRing = (mzRing) g.getRing(i).clone();
                    if (partIndex - 1 == i) {
                        int lastIndex = mzRing.getPointCount() - 1;
                        if (vertexIndex == lastIndex || vertexIndex == 0)
                            killHead = true;
                        if (vertexIndex == lastIndex)
                            vertexIndex = 0;
                        mzRing.removePoint(vertexIndex);
                        mzPolygon.addRing(mzRing);
                    } else {
                        mzPolygon.addRing(mzRing);
                    }

                }
            }
            geometry = new PolygonGeometry(g.getSpatialReference(), mzPolygon);
        } else if (geometry instanceof MultiPolygonGeometry) {
            MultiPolygonGeometry g = (MultiPolygonGeometry) geometry;
            mzMultiPolygon mzMultiPolygon = new mzMultiPolygon();
            mzMultiPolygon.setSrid(g.getSpatialReference().getCode());
            // partIndex is a flat ring number across all polygons, and ii counts down through it.
            // With polygon A having 2 holes and B 1 hole, A's exterior is 0, its holes 1 and 2,
            // B's exterior 3 and its hole 4. For partIndex 4, A leaves ii at 4 - 1 - 2 = 1, and in
            // B ii - 1 == 0 picks hole 0.
            for (int ii = partIndex, i = 0, k = g.getPolygonCount(); i < k; i++) {
                PolygonGeometry p = g.getPolygon(i);
                mzPolygon mzPolygon = new mzPolygon();
                mzPolygon.setSrid(p.getSpatialReference().getCode());
                mzRing mzRing = (mzRing) p.getExteriorRing().clone();

                if (ii == 0) {
                    int lastIndex = mzRing.getPointCount() - 1;
                    if (vertexIndex == lastIndex || vertexIndex == 0)
                        killHead = true;
                    if (vertexIndex == lastIndex)
                        vertexIndex = 0;
                    mzRing.removePoint(vertexIndex);
                    mzPolygon.addRing(mzRing);
                    for (int m = 0, n = p.getPartCount(); m < n; ++m) {
                        mzPolygon.addRing(p.getRing(m));
                    }
                    mzMultiPolygon.addPolygon(mzPolygon);
                    // Once the target exterior is handled, ii goes negative, so no later polygon
                    // matches.
                    ii--;

                } else {
                    mzPolygon.addRing(mzRing);
                    for (int m = 0, n = p.getPartCount(); m < n; ++m) {
                        mzRing = (mzRing) p.getRing(m).clone();
                        if (ii - 1 == m) {
                            int lastIndex = mzRing.getPointCount() - 1;
                            if (vertexIndex == lastIndex || vertexIndex == 0)
                                killHead = true;
                            if (vertexIndex == lastIndex)
                                vertexIndex = 0;
                            mzRing.removePoint(vertexIndex);
                            mzPolygon.addRing(mzRing);
                        } else {
                            mzPolygon.addRing(mzRing);
                        }
                    }
                    mzMultiPolygon.addPolygon(mzPolygon);
                    ii--;
                    // Skips this polygon's exterior and holes in the flat numbering.
                    ii -= p.getPartCount();

                }

            }
            geometry = new MultiPolygonGeometry(g.getSpatialReference(), mzMultiPolygon);
        }
        // Uses vertexIndex after any remapping from the closing index to 0.
        nodes.get(partIndex).getNodes().remove(vertexIndex);


        // After the first point is removed, the old second point leads the part, so the last node
        // copies its coordinates and gets a new point. For nodes 0..4 with 4 closing, deleting 0
        // moves node 4 onto the old node 1.
        if (killHead) {
            NodeSelection p = nodes.get(partIndex).getNodes().get(0);
            NodeSelection last = nodes.get(partIndex).getNodes().get(nodes.get(partIndex).getNodes().size() - 1);
            last.setX(p.getX());
            last.setY(p.getY());
            last.setPoint(new PointGeometry(last.getPoint().getSpatialReference(), p.getX(), p.getY()));
        }

        // The preview is rebuilt in the view's spatial reference so draw shows the removal.
        previewGeometry = geometry.copy();
        SpatialReference.getTransform(geometry.getSpatialReference(), editContext.getViewSpatialRef())
                .reproject(previewGeometry);
        // 删除后不会有点处于选中状态
        selectedPart = -1;
        selectedVertex = -1;
    }

    public void setListener(EditListener listener) {
        // Optional observer, called before editListener on selection and move.
        this.listener = listener;
    }

    public void setEditListener(EditListener listener) {
        editListener = listener;
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapTransform, Cancelable isCanceled) {
        // The preview outline is painted first, then the vertex markers and labels, so the handles
        // sit above the shape.
        if (previewGeometry != null) {
            // Line shapes get polygonStyle, and polygons get ghostStyle with lineStyle on top.
            // Point geometries match no branch, so no outline is drawn for them.
            if (previewGeometry instanceof MultiLinePathGeometry)
                polygonStyle.drawFeature(previewGeometry, canvas, mapTransform);
            else if (previewGeometry instanceof PathGeometry)
                polygonStyle.drawFeature(previewGeometry, canvas, mapTransform);
            else if (previewGeometry instanceof PolygonGeometry) {
                ghostStyle.drawFeature(previewGeometry, canvas, mapTransform);
                lineStyle.drawFeature(previewGeometry, canvas, mapTransform);
            } else if (previewGeometry instanceof MultiPolygonGeometry) {
                ghostStyle.drawFeature(previewGeometry, canvas, mapTransform);
                lineStyle.drawFeature(previewGeometry, canvas, mapTransform);
            }
        }

        // Holds the selected vertex so its marker can be drawn after all others and appear on top.
        PointGeometry selectedPoint = null;
        Rect rect = new Rect();
        for (int i = 0, n = nodes.size(); i < n; ++i) {
            NodeItem part = nodes.get(i);
            List<NodeSelection> vertices = part.getNodes();
            for (int j = 0, l = vertices.size(); j < l; ++j) {
                NodeSelection nodeSelection = vertices.get(j);
                // Node coordinates are in the part's spatial reference, and the point is built
                // with that reference for the marker symbol and pointToScreen.
                PointGeometry pt = new PointGeometry(part.getSpatialReference(), nodeSelection.getX(), nodeSelection.getY());
                if (i == selectedPart && j == selectedVertex) {
                    selectedPoint = pt;
                } else {
                    vertexStyle.drawFeature(pt, canvas, mapTransform);
                }
                PointF pointF = mapTransform.pointToScreen(pt);
                // The concatenation turns the label into a String, and a null reference becomes
                // "null".
                String s = nodeSelection.getLabel() + "";
                // Bounds measured with the black paint serve both draws. The text starts half its
                // width to the right of and half its height below the vertex; a 40×20 px label at
                // screen (100, 200) is drawn at (120, 210).
                blackLabelPaint.getTextBounds(s, 0, s.length(), rect);
                // The white bold stroke goes first and the black fill is painted over it.
                canvas.drawText(s, pointF.x + rect.width() / 2,
                        pointF.y + rect.height() / 2, whiteLabelPaint);
                canvas.drawText(s, pointF.x + rect.width() / 2,
                        pointF.y + rect.height() / 2, blackLabelPaint);
            }
        }
        // 选中的点最后绘制，显示在其他点之上
        if (selectedPoint != null)
            selectedVertexStyle.drawFeature(selectedPoint, canvas, mapTransform);
    }

    public void hitTest(DataRow row) {
        // Starts an edit of row: the working geometry is copy() of the row's value, and the
        // preview is a second copy reprojected to the view. The node list is not built here; it
        // comes from setParts.
        this.row = row;
        geometry = ((SpatialGeometry) row.getValueObject()).copy();
        previewGeometry = geometry.copy();
        SpatialReference.getTransform(geometry.getSpatialReference(), editContext.getViewSpatialRef())
                .reproject(previewGeometry);
    }

    public boolean selectVertex(int partIndex, int vertexIndex, boolean moveMap) {
        // Returns false with no redraw when the same vertex is already selected. Otherwise it
        // selects the vertex and returns true.
        if (selectedPart == partIndex && selectedVertex == vertexIndex)
            return false;
        selectedPart = partIndex;
        selectedVertex = vertexIndex;
        // Reads the node's stored x and y in its part's spatial reference. The check below
        // transforms them to the view's.
        NodeSelection nodeSelection = nodes.get(selectedPart).getNodes().get(selectedVertex);
        PointGeometry pointGeometry = new PointGeometry(nodes.get(selectedPart).getSpatialReference(), nodeSelection.getX(), nodeSelection.getY());
        /** 获取view的范围 */
        Envelope envelope = editContext.getMapBounds();
        /** 需要考虑到编辑窗口边缘 */
        double xmin = envelope.getXMin();
        // Only the right edge is pulled in by margin. With bounds x 0..1000 and margin 200, a
        // vertex at x = 850 counts as outside.
        double xmax = envelope.getXMax() - margin;
        double ymin = envelope.getYMin();
        double ymax = envelope.getYMax();
        /** 转换到地图坐标系,判断是否在编辑窗口内 */
        SpatialReference.getTransform(pointGeometry.getSpatialReference(), editContext.getViewSpatialRef())
                .transform(pointGeometry);
        // 是否移动地图
        if (pointGeometry.getX() > xmin && pointGeometry.getX() < xmax && pointGeometry.getY() > ymin
                && pointGeometry.getY() < ymax) {
            // Strictly inside the trimmed bounds, only a redraw is asked for. Outside, the map is
            // recentred when moveMap is true; with moveMap false nothing is redrawn here.
            editContext.submitRender();
        } else if (moveMap) {
            editContext.setMapCenter(pointGeometry);
        }
        return true;
    }

    /**
     * Sets one vertex to (x, y), given in the part's spatial reference, in both the geometry and
     * the node list. It then rebuilds the preview and asks the map to redraw.
     */
    public void moveVertex(int partIndex, int vertexIndex, double x, double y) {
        boolean killHead = false;
        // A single point ignores both indices, a multi-point uses partIndex as the point index,
        // and a single path uses only vertexIndex.
        if (geometry instanceof PointGeometry) {
            PointGeometry pt = (PointGeometry) geometry;
            pt.setX(x);
            pt.setY(y);
            geometry = pt;
        } else if (geometry instanceof MultiPointGeometry) {
            MultiPointGeometry mp = (MultiPointGeometry) geometry;
            mp.setPointXY(partIndex, x, y);
            geometry = mp;
        } else if (geometry instanceof MultiLinePathGeometry) {
            // Same rebuild as in deleteVertex, with (x, y) put at vertexIndex in place of the old
            // point.
            MultiLinePathGeometry g = (MultiLinePathGeometry) geometry;
            mzMultiLineString mls = new mzMultiLineString();
            PathGeometry pathGeometry = null;
            for (int i = 0, n = g.getPartCount(); i < n; ++i) {
                // 获取g中的一条路径
                pathGeometry = g.getPath(i);
                if (partIndex == i) {
                    // 获取所有点数
                    int vertexCount = pathGeometry.getPointCount();
                    // 创建一条新的路径
                    mzPath path = new mzPath();
                    for (int j = 0; j < vertexCount; ++j) {
                        PointGeometry pc = pathGeometry.getPoint(j);
                        if (vertexIndex == j) {
                            //添加点
                            path.addPoint(x, y);
                        } else {
                            path.addPoint(pc.getX(), pc.getY());
                        }

                    }
                    path.setSrid(g.getSpatialReference().getCode());
                    mls.addPath(path);
                } else {
                    mls.addPath((mzPath) pathGeometry.getGeometry());
                }

            }
            mls.setSrid(g.getSpatialReference().getCode());
            geometry = new MultiLinePathGeometry(g.getSpatialReference(), mls);

        } else if (geometry instanceof PathGeometry) {
            PathGeometry g = (PathGeometry) geometry;
            mzPoint mzPoint = new mzPoint();
            mzPoint.setX(x);
            mzPoint.setY(y);
            mzPoint.setSrid(g.getSpatialReference().getCode());
            g.setPoint(vertexIndex, mzPoint);
            geometry = g;
            Log.i("cry", g.getPointCount() + "   ");
        } else if (geometry instanceof PolygonGeometry) {
            PolygonGeometry g = (PolygonGeometry) geometry;
            mzPolygon mzPolygon = new mzPolygon();
            mzPolygon.setSrid(g.getSpatialReference().getCode());

            mzRing mzRing = (mzRing) g.getExteriorRing().clone();
            // Same ring addressing as deleteVertex. Moving the closing point is mapped to index 0
            // and sets killHead, so both ends move together.
            if (partIndex == 0) {
                int lastIndex = mzRing.getPointCount() - 1;
                if (vertexIndex == lastIndex || vertexIndex == 0)
                    killHead = true;
                if (vertexIndex == lastIndex)
                    vertexIndex = 0;
                mzPoint mzPoint = new mzPoint();
                mzPoint.setSrid(g.getSpatialReference().getCode());
                mzPoint.setX(x);
                mzPoint.setY(y);
                mzRing.updatePoint(vertexIndex, mzPoint);
                mzPolygon.addRing(mzRing);
                for (int i = 0, n = g.getPartCount(); i < n; ++i) {
                    mzRing ring = g.getRing(i);
                    mzPolygon.addRing(ring);
                }
            } else {
                mzPolygon.addRing(mzRing);
                for (int i = 0, n = g.getPartCount(); i < n; ++i) {
                    mzRing = (mzRing) g.getRing(i).clone();
                    if (partIndex - 1 == i) {
                        int lastIndex = mzRing.getPointCount() - 1;
                        if (vertexIndex == lastIndex || vertexIndex == 0)
                            killHead = true;
                        if (vertexIndex == lastIndex)
                            vertexIndex = 0;
                        mzPoint mzPoint = new mzPoint();
                        mzPoint.setSrid(g.getSpatialReference().getCode());
                        mzPoint.setX(x);
                        mzPoint.setY(y);
                        mzRing.updatePoint(vertexIndex, mzPoint);
                        mzPolygon.addRing(mzRing);
                    } else {
                        mzPolygon.addRing(mzRing);
                    }

                }
            }
            // If the node list does not hold one part per ring, the method returns before touching
            // geometry, the nodes or the preview.
            if (nodes.size() != (mzPolygon.getInnerRingCount() + 1))
                return;
            geometry = new PolygonGeometry(g.getSpatialReference(), mzPolygon);
        } else if (geometry instanceof MultiPolygonGeometry) {
            MultiPolygonGeometry g = (MultiPolygonGeometry) geometry;
            mzMultiPolygon mzMultiPolygon = new mzMultiPolygon();
            mzMultiPolygon.setSrid(g.getSpatialReference().getCode());
            // ii counts down through the flat ring numbering explained in deleteVertex.
            for (int ii = partIndex, i = 0, k = g.getPolygonCount(); i < k; i++) {
                PolygonGeometry p = g.getPolygon(i);
                mzPolygon mzPolygon = new mzPolygon();
                mzPolygon.setSrid(p.getSpatialReference().getCode());
                mzRing mzRing = (mzRing) p.getExteriorRing().clone();

                if (ii == 0) {
                    int lastIndex = mzRing.getPointCount() - 1;
                    if (vertexIndex == lastIndex || vertexIndex == 0)
                        killHead = true;
                    if (vertexIndex == lastIndex)
                        vertexIndex = 0;
                    mzPoint mzPoint = new mzPoint();
                    mzPoint.setSrid(p.getSpatialReference().getCode());
                    mzPoint.setX(x);
                    mzPoint.setY(y);
                    mzRing.updatePoint(vertexIndex, mzPoint);
                    mzPolygon.addRing(mzRing);
                    for (int m = 0, n = p.getPartCount(); m < n; ++m) {
                        mzPolygon.addRing(p.getRing(m));
                    }
                    mzMultiPolygon.addPolygon(mzPolygon);
                    ii--;

                } else {
                    mzPolygon.addRing(mzRing);
                    for (int m = 0, n = p.getPartCount(); m < n; ++m) {
                        mzRing = (mzRing) p.getRing(m).clone();
                        if (ii - 1 == m) {
                            int lastIndex = mzRing.getPointCount() - 1;
                            if (vertexIndex == lastIndex || vertexIndex == 0)
                                killHead = true;
                            if (vertexIndex == lastIndex)
                                vertexIndex = 0;
                            mzPoint mzPoint = new mzPoint();
                            mzPoint.setSrid(p.getSpatialReference().getCode());
                            mzPoint.setX(x);
                            mzPoint.setY(y);
                            mzRing.updatePoint(vertexIndex, mzPoint);
                            mzPolygon.addRing(mzRing);
                        } else {
                            mzPolygon.addRing(mzRing);
                        }

                    }
                    mzMultiPolygon.addPolygon(mzPolygon);
                    ii--;
                    ii -= p.getPartCount();

                }

            }
            // Counts the exterior plus the holes of every polygon. Polygons with 2 holes and 1
            // hole give 5, which must equal nodes.size() or the method returns before any change.
            int len = mzMultiPolygon.getPolygonCount();
            int nodeLen = 0;
            for (int i = 0; i < len; i++) {
                nodeLen += mzMultiPolygon.getPolygon(i).getInnerRingCount() + 1;

            }
            if (nodes.size() != nodeLen)
                return;
            geometry = new MultiPolygonGeometry(g.getSpatialReference(), mzMultiPolygon);

        }
        // vertexIndex may have been changed to 0 above when the closing point was dragged.
        NodeSelection nodeSelection = nodes.get(partIndex).getNodes().get(vertexIndex);
        nodeSelection.setX(x);
        nodeSelection.setY(y);
        nodeSelection.setPoint(new PointGeometry(nodeSelection.getPoint().getSpatialReference(), x, y));

        // 首尾点重合，移动首点时尾点一起移动
        if (killHead) {
            // The last node is the closing copy of the first, so it takes the same new position.
            List<NodeSelection> vertices = nodes.get(partIndex).getNodes();
            NodeSelection last = vertices.get(vertices.size() - 1);
            last.setX(x);
            last.setY(y);
            last.setPoint(new PointGeometry(last.getPoint().getSpatialReference(), x, y));
        }
        // The preview is rebuilt in the view's spatial reference for the next draw.
        previewGeometry = geometry.copy();
        SpatialReference.getTransform(geometry.getSpatialReference(), editContext.getViewSpatialRef())
                .reproject(previewGeometry);
        // Drags call this method once per move event, so the map is asked to repaint at each step.
        editContext.submitRender();
    }

    private void notifyVertexMoved(int selectedPart, int selectedVertex, double x, double y,
                                   SpatialGeometry geometry2) {
        // Passes the working geometry as it stands after moveVertex. Like notifyVertexSelected, it
        // calls editListener without a null check.
        if (listener != null)
            listener.onVertexMoved(selectedPart, selectedVertex, x, y, geometry2);
        editListener.onVertexMoved(selectedPart, selectedVertex, x, y, geometry2);
    }

    /**
     * Indices are those of nodes. onVertexMoved also receives the new coordinates in the part's
     * spatial reference and the whole working geometry.
     */
    public interface EditListener {

        void onVertexSelected(int selectedPart, int selectedVertex);

        void onVertexMoved(int selectedPart, int selectedVertex, double x, double y,
                           SpatialGeometry geometry2);

    }

    /**
     * Registers itself as a gesture listener each time shouldDraw runs, and isReady removes it
     * again and gives the map back the panning that a tap on a vertex turned off.
     */
    public class TouchHandler extends OverlayLayer implements MapControlListener {
        /**
         * Set by shouldDraw and read by isReady, addDrawer and screenToGeo, so those need
         * shouldDraw to have run first.
         */
        private MapControl mapControl;
        // 是否拖拽监听
        private boolean dragging = false;

        TouchHandler() {
        }

        @Override
        public boolean isReady() {
            mapControl.removeGestureListener(this);
            mapControl.setMoveable(true);
            // With dragging cleared, move events are ignored until a vertex is tapped again.
            dragging = false;
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e, MapControl mapView) {
            return false;
        }

        @Override
        public boolean onShowPress(MotionEvent e, MapControl mapView) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY, MapControl mapView) {
            return false;
        }

        @Override
        public boolean onMoveBegin(DragEvent e, MapControl mapView) {

            return false;
        }

        @Override
        public boolean onMoveEnd(DragEvent e, MapControl mapView) {
            // Ends a drag: the map may pan again, and later moves no longer reach moveVertex.
            mapView.setMoveable(true);
            dragging = false;
            return false;
        }

        @Override
        public boolean onMove(DragEvent e, MapControl mapView) {
            // Moves act on the vertex only after a tap has landed on one. Otherwise this returns
            // false.
            if (!dragging)
                return false;
            PointF pointF = e.getFocus();
            // The gesture focus becomes a point in the selected part's spatial reference, the
            // reference that node coordinates use.
            PointGeometry point = screenToGeo(pointF, nodes.get(selectedPart).getSpatialReference());
            moveVertex(selectedPart, selectedVertex, point.getX(), point.getY());
            notifyVertexMoved(selectedPart, selectedVertex, point.getX(), point.getY(), geometry);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY, MapControl mapView) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e, MapControl mapView) {
            // Every confirmed tap resets dragging. It is set again only if the tap hits a vertex.
            this.dragging = false;
            PointF point = new PointF(e.getX(), e.getY());
            Envelope envelope = buildSearchEnvelope(point);
            if (envelope == null)
                return false;
            // Returns false whether or not a vertex was hit.
            addDrawer(envelope);
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e, MapControl mapView) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e, MapControl mapView) {
            return false;
        }

        @Override
        public boolean onLongPress(MotionEvent e, MapControl mapView) {
            return false;
        }

        @Override
        public boolean shouldDraw(MapControl mapView) {
            // Keeps the control for addDrawer, screenToGeo and isReady before registering this
            // handler.
            mapControl = mapView;
            mapView.addGestureListener(this);
            return super.shouldDraw(mapView);
        }

        private void addDrawer(Envelope buffer) {
            // Hit test in screen pixels: each node's stored point goes through a clone of the
            // current transform. The first point inside the box wins, in part order and then
            // vertex order, so overlapping vertices resolve to the lowest indices.
            MapViewport viewport = mapControl.getMapTransform();
            MapViewport mapTransform = viewport.clone();

            for (int i = 0, n = nodes.size(); i < n; ++i) {
                NodeItem part = nodes.get(i);
                List<NodeSelection> vertices = part.getNodes();
                for (int j = 0, l = vertices.size(); j < l; ++j) {
                    PointF partPoint = mapTransform
                            .pointToScreen(vertices.get(j).getPoint());
                    if (buffer.contains(partPoint.x, partPoint.y)) {
                        // Dragging is turned on and map panning turned off, so the following drag
                        // moves the vertex, not the map. selectVertex is told not to recentre the
                        // map under the finger.
                        dragging = true;
                        notifyVertexSelected(i, j);
                        selectVertex(i, j, false);
                        mapControl.setMoveable(false);
                        return;
                    }
                }
            }

        }

        public Envelope buildSearchEnvelope(PointF point) {
            // Builds a square of screen pixels around the tap, with the tolerance on each side.
            // With a tolerance of 10, a tap at (100, 200) covers x 90..110 and y 190..210. The
            // envelope is tagged WGS84, but it holds pixels that are compared with pointToScreen
            // results.
            float pixelTolerance = SymbolStyles
                    .toRoundedPixels(5, 2);
            Envelope buffer = new Envelope(SpatialReference.wgs84());
            buffer.include(point.x - pixelTolerance, point.y - pixelTolerance);
            buffer.expandTo(point.x + pixelTolerance, point.y + pixelTolerance);
            return buffer;
        }

        private PointGeometry screenToGeo(PointF screenPoint, SpatialReference targetCRS) {
            // Converts through the viewport into the map's reference, then transforms the
            // coordinate array in place into targetCRS only when the two differ.
            PointGeometry pointGeometry = mapControl.getGeoMap().getViewport().screenToPoint(screenPoint);
            double[] coords = {pointGeometry.getX(), pointGeometry.getY()};
            SpatialReference crs = pointGeometry.getSpatialReference();
            if (!crs.equals(targetCRS))
                SpatialReference.getTransform(crs, targetCRS).transformCoordinates(coords);
            return new PointGeometry(targetCRS, coords[0], coords[1]);
        }
    }

    @Override
    public SpatialReference getExtent() {
        // The tool reports no extent, no geometry and false from matchesView. What it shows comes
        // from draw.
        return null;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return false;
    }

}
