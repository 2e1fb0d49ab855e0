/*
 * Picks a feature layer to edit and, when that layer is usable at the current map scale and
 * coordinate system, switches the map to a freehand sketch on it. The constructor runs openLayer
 * at once. openLayer stores the requested layer name, and findEditableLayer reads that name back
 * or falls back to the first highlightable layer in view. getScaleState then classifies the layer,
 * and only a result of 0 reaches startFreehand; every other result shows a message and returns
 * false. updateToolState enables toolbar buttons by geometry type once setToolButtons has supplied
 * them.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.text.TextUtils;

import app.dataset.geometry.GeometryType;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.overlay.OverlayLayer;
import app.sketch.edit.SketchTool;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.wiget.ImageTextView;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class LayerEditController {
    private Activity activity;
    protected FeatureLayer currentLayer = null;
    private MainPageStateBiz editManager;
    private MapControl mapControl;
    /**
     * Toolbar buttons keyed by their label text. This is null until setToolButtons is called, and
     * updateToolState does nothing while it is null.
     */
    public HashMap<String, ImageTextView> toolButtons;

    public LayerEditController(Activity activity, MainPageStateBiz editManager, String layerName) {
        this.activity = activity;
        this.editManager = editManager;
        this.mapControl = MapzoneApplication.getInstance().getMapControl();
        // Opening happens during construction, so building this controller can show a message
        // dialog and can leave currentLayer null when no layer qualifies.
        openLayer(null, 0, layerName);
    }

    private void prepareLayer(Selectable layer) {
        MainPageStateBiz.getInstance().setLayerName(layer.getLabel());
        layer.setEditable(true);
        layer.setHighlightable(true);
        layer.setActive(true);
    }

    public boolean openLayer(Selectable layer, int editType, String layerName) {
        // The key is "last" plus the settings XML file name, so each settings file keeps its own
        // last layer. findEditableLayer reads the same key, which is why this write must come
        // before that call.
        MapSettings.getInstance(this.activity).saveString("last" + new File(MapSettings.getInstanceNoContext().getXmlPath()).getName(), layerName);
        this.mapControl.getGeoMap().setEditLayerName(layerName);
        this.currentLayer = (FeatureLayer) findEditableLayer();
        if (this.currentLayer == null) {
            return false;
        }
        int layerResult = getScaleState(this.currentLayer);
        switch (layerResult) {
            case -1:
                String msg = "“" + this.currentLayer.getLabel() + "”图层坐标系不匹配";
                DialogUtils.getInstance().showMessageDialog(this.activity, msg);
                return false;
            case 0:
                startFreehand();
                return true;
            case 1:
                String msg2 = "当前比例尺超出“" + this.currentLayer.getLabel() + "”可见范围，请放大地图";
                DialogUtils.getInstance().showMessageDialog(this.activity, msg2);
                return false;
            case 2:
                String msg3 = "当前比例尺超出“" + this.currentLayer.getLabel() + "”可见范围，请缩小地图";
                DialogUtils.getInstance().showMessageDialog(this.activity, msg3);
                return false;
            case 3:
                DialogUtils.getInstance().showMessageDialog(this.activity, "图层“" + this.currentLayer.getLabel() + "”不可见，请到快捷栏设置为可见");
                return false;
            default:
                return false;
        }
    }

    /**
     * Clears old sketch points, calls undo on the map and clears the selection before the layer is
     * prepared and the sketch tool is installed and started on currentLayer. updateToolState runs
     * last so the buttons match the new layer's geometry.
     */
    public void startFreehand() {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        SketchTool sketch = this.editManager.getSketchConfig();
        sketch.handleCommand("CommandClearPoints");
        mapControl.undo();
        mapControl.getGeoMap().clearSelection();
        prepareLayer(this.currentLayer);
        mapControl.setCurrentTool((OverlayLayer) sketch);
        sketch.startLayerSketch(this.currentLayer);
        sketch.handleCommand("CommandFreehandPoint");
        updateToolState();
    }

    /**
     * The track button stays enabled unless the layer holds points or multipoints. When buffer
     * tools are configured, they are enabled only for polygon and multipolygon layers. For any
     * other type they are disabled, the buffer panel is hidden and the sketch points are cleared.
     */
    public void updateToolState() {
        if (this.toolButtons != null) {
            this.toolButtons.get("轨迹").setEnabled(this.currentLayer == null || this.currentLayer.getGeometryType() != GeometryType.GeometryTypePoint && this.currentLayer.getGeometryType() != GeometryType.GeometryTypeMultiPoint);
            if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
                if (this.currentLayer.getGeometryType() == GeometryType.GeometryTypeMultiPolygon || this.currentLayer.getGeometryType() == GeometryType.GeometryTypePolygon) {
                    this.toolButtons.get("点缓冲").setEnabled(true);
                    this.toolButtons.get("线缓冲").setEnabled(true);
                    return;
                }
                this.toolButtons.get("点缓冲").setEnabled(false);
                this.toolButtons.get("线缓冲").setEnabled(false);
                MainPageStateBiz.getInstance().hideBufferFragment();
                MainPageStateBiz.getInstance().getSketchConfig().clearPoints();
            }
        }
    }

    /**
     * The stored last-used name is tried first and rejected if that layer is not highlightable; an
     * empty name skips the lookup. Otherwise the first highlightable layer in list order whose
     * rough hit test against the current map transform passes is taken. A null result also shows a
     * message dialog.
     */
    public Selectable findEditableLayer() {
        Selectable curlayer;
        String layerName = MapSettings.getInstance(this.activity).getStoredString("last" + new File(MapSettings.getInstanceNoContext().getXmlPath()).getName());
        if (TextUtils.isEmpty(layerName)) {
            curlayer = null;
        } else {
            curlayer = this.mapControl.getGeoMap().findDataLayerByLabel(layerName);
            if (curlayer != null && !curlayer.isHighlightable()) {
                curlayer = null;
            }
        }
        if (curlayer == null) {
            Iterator it = this.mapControl.getGeoMap().getLayerList().iterator();
            while (it.hasNext()) {
                Selectable layer = (Selectable) it.next();
                if (layer.isHighlightable() && layer.hitTestRough(this.mapControl.getMapTransform())) {
                    curlayer = layer;
                    break;
                }
            }
        }
        if (curlayer == null) {
            DialogUtils.showMessageDialog(this.activity, "在当前的比例尺内没有获取到可编辑图层，请检查当前比例尺是否在图层可见范围内或图层是否被锁定");
        }
        return curlayer;
    }

    // 返回值：0 可编辑，1 需放大，2 需缩小，3 图层不可见，-1 坐标系不匹配或无法判断
    protected int getScaleState(Selectable layer) {
        // A zero range bound means unlimited, and the map scale must lie between maxRange and
        // minRange, maxRange being the smaller number. Example: with minRange 50000 and maxRange
        // 0, scale 20000 gives 0 and scale 60000 gives 1.
        int nScaleType;
        double scale = this.mapControl.getMapScale();
        double minscale = layer.getMinRange();
        double maxscale = layer.getMaxRange();
        // Checked before the range, so a non-editable layer yields 3 whatever the scale.
        if (!layer.isEditable()) {
            return 3;
        }
        if (minscale == 0.0d && maxscale == 0.0d) {
            nScaleType = 0;
        } else if (minscale == 0.0d && maxscale != 0.0d && maxscale <= scale) {
            nScaleType = 0;
        } else if (minscale != 0.0d && maxscale == 0.0d && minscale >= scale) {
            nScaleType = 0;
        } else if (minscale != 0.0d && maxscale != 0.0d && minscale >= scale && maxscale <= scale) {
            nScaleType = 0;
        } else if (maxscale > scale) {
            nScaleType = 2;
        } else if (minscale < scale) {
            nScaleType = 1;
        } else {
            nScaleType = -1;
        }
        // The scale-based result is kept only if the layer has no reference, the reference equals
        // the map's coordinate system, or matchesView is true. Otherwise the result becomes -1.
        SpatialReference layerSR = layer.getExtent();
        if (layerSR == null || layerSR.equals(this.mapControl.getMapTransform().getCoordSystem()) || layer.matchesView()) {
            return nScaleType;
        }
        return -1;
    }

    public void setToolButtons(HashMap<String, ImageTextView> imageTextViewHashMap) {
        this.toolButtons = imageTextViewHashMap;
    }
}
