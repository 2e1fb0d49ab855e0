/*
 * Draws a map scale bar on screen, with a ground-distance label above the bar and a ratio text
 * below it, and lets the user change the map scale from a popup menu. Every scale change enters
 * through onScaleChanged, which stores the scale and calls refreshScaleWidth. That method asks
 * getProperScale to choose a round bar distance from scaleLevels and to set both labels. It then
 * turns that distance into a pixel width and invalidates so onDraw repaints. The menu actions
 * (full extent, zoom to an editable layer, fixed ratios, typed ratio) first act on the shared
 * MapControl, then feed the resulting scale back through onScaleChanged. lastScale keeps a
 * repeated scale from triggering the work again.
 */
package cn.dradavo.mapzone.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.view.DropDownListPopup;
import cn.dradavo.mapzone.view.LocalImagePopup;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;

import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.sqlite.MzLayer;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class ScaleView extends View {

    /**
     * Both texts are placeholders that onDraw shows until getProperScale first replaces them
     * through updateLabels.
     */
    private String scaleLabel = "50米";
    private String ratioText = "1:1000";
    /**
     * Read from a dimension resource, so it is already in pixels; onDraw also uses it as the
     * vertical unit for placing both text lines and the bar.
     */
    private float textSize;
    private float strokeWidth = 3f;
    private Paint blackTextPaint;
    private Paint whiteTextPaint;
    private Paint linePaint;

    /**
     * Pixel width set only in refreshScaleWidth; it stays 0 until the first scale change, and
     * onDraw derives the bar's right end from it.
     */
    private int scaleBarWidth;

    private float density;
    // 画笔粗细单元
    private float unitPadding;
    /**
     * The constructor resets this to 6dp in pixels; onDraw subtracts it at the bar's right end and
     * setLayoutParams adds it to the width.
     */
    public float endPadding = 6;
    // 两行字间距
    private float textGap;


    /**
     * Denominator of the current map ratio (10000 means 1:10000), written only by onScaleChanged.
     */
    private double mapScale;


    // 符合缩放比例标准的刻度比例
    private long scaleDistance;
    /**
     * Last mapScale that getProperScale handled; it starts at 0.0, so the first nonzero scale
     * always gets processed.
     */
    private double lastScale;
    private BasePopup scaleMenu;



    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // All sizes are scaled by density; at density 2, unitPadding is 3px, endPadding 12px,
        // strokeWidth 4.5px and textGap 6px.
        unitPadding = 1.5f * density;
        endPadding = 6f * density;
        strokeWidth = unitPadding * 3 / 2;
        textSize = context.getResources().getDimension(R.dimen.scaleview_textsize);
        textGap = 3f * density;
        // 黑色文字画笔
        blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackTextPaint.setColor(Color.BLACK);
        blackTextPaint.setStyle(Style.FILL);
        blackTextPaint.setTextSize(textSize);
        // 白色文字画笔
        whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteTextPaint.setColor(Color.WHITE);
        // FILL_AND_STROKE with the wider stroke makes each white draw slightly larger than the
        // black one over it, giving a halo that keeps text and bar readable on any map.
        whiteTextPaint.setStyle(Style.FILL_AND_STROKE);
        whiteTextPaint.setStrokeWidth(strokeWidth);
        whiteTextPaint.setTextSize(textSize);
        // 刻度尺画笔
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Style.FILL);
        linePaint.setStrokeWidth(unitPadding);

    }

    /**
     * 根据地图比例尺来设置刻度尺;返回值为是否需要发出消息通知比例尺改变了
     */
    private boolean getProperScale() {
        // The map scale is multiplied by scaleFactor before the level lookup; at mapScale 10000
        // the value searched for is 20000.
        double displayedMapScale = this.mapScale * this.scaleFactor;


        // 地图比例尺未变
        if (this.mapScale == lastScale) {
            return false;
        } else {
            // The first level strictly greater than the searched value is found, and the level
            // before it is taken. The result is the largest level not above the value, or 50 when
            // the value is below 50. Example: 20000 stops at index 8 (50000), so scaleDistance
            // becomes 20000.
            int scaleIndex = 0;
            for (; scaleIndex < this.scaleLevels.length; scaleIndex++) {
                if (displayedMapScale < scaleLevels[scaleIndex]) {
                    scaleDistance = scaleIndex != 0 ? scaleLevels[scaleIndex - 1] : scaleLevels[scaleIndex];
                    updateLabels(getScaleShowWithUint(), formatScaleRatio(this.mapScale));
                    break;
                }
            }
            // No level matched, meaning mapScale is at least 200000000; the largest level is used
            // and the labels and lastScale are updated. It returns false, so refreshScaleWidth
            // leaves the width unchanged and does not invalidate.
            if (scaleIndex == this.scaleLevels.length) {
                scaleDistance = scaleLevels[scaleLevels.length - 1];
                updateLabels(getScaleShowWithUint(), formatScaleRatio(this.mapScale));
                lastScale = this.mapScale;
                return false;


            }
            // Recorded only after a match, so calling again with the same scale returns false at
            // the early check.
            lastScale = this.mapScale;

        }

        return true;
    }

    /**
     * 设置刻度尺显示文字（自适应单位）
     */
    private String getScaleShowWithUint() {
        // scaleDistance is read as centimetres: divided by 100 for metres and by 100000 for
        // kilometres. 20000 gives "200米". 50 gives 0.5, which keeps its decimal as "0.5米". 100000
        // gives 1000, which is over 500, so it becomes "1公里".
        float value = scaleDistance / 100f;
        if (value == 0.5) {
            return value + "米";
        } else if (value <= 500) {
            return (int) value + "米";
        }
        return (int) scaleDistance / 100000 + "公里";
    }

    /**
     * Applies the scale to the shared MapControl and queues a render. It then passes the same
     * value to onScaleChanged so the bar matches the map right away.
     */
    private void setMapScale(double mapScale) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

        mapControl.setMapScale(mapScale);
        mapControl.getGeoMap().submitRender();

        this.onScaleChanged(mapScale, mapControl.getGeoMap().getMapScale());
    }


    /**
     * Doubles the scale before it is matched against scaleLevels. The levels must stay in
     * ascending order, because getProperScale stops at the first level larger than the searched
     * value.
     */
    private int scaleFactor = 2;
    private long[] scaleLevels = {50, 100, 500, 1000, 2500, 5000, 10000, 20000, 50000, 100000, 200000, 500000,
            1000000, 2000000, 3000000, 5000000, 10000000, 20000000, 50000000, 100000000, 200000000, 400000000};

    public ViewClickListener getOnClickListener() {
        return clickListener;
    }

    /**
     * Exposed through getOnClickListener for the host to attach; this view does not register it on
     * itself.
     */
    ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            showScaleMenu(v);

        }
    };
    private LocalImagePopup layerPopup;


    @Override
    protected void onDraw(Canvas canvas) {
        // Every element is drawn first with the white halo paint and then in black at the same
        // coordinates. The bar has a horizontal base at textSize + 6 units, with end ticks from 4
        // to 7 units, spanning from unitPadding to scaleBarWidth - endPadding - unitPadding.
        super.onDraw(canvas);


        // The ratio text sits on the second line, at baseline 2*textSize + textGap +
        // 4*unitPadding; the distance label's baseline is textSize + 2*unitPadding.
        canvas.drawText(ratioText, unitPadding * 2, (textSize * 2) + textGap + unitPadding * 4, whiteTextPaint);
        canvas.drawText(ratioText, unitPadding * 2, (textSize * 2) + textGap + unitPadding * 4, blackTextPaint);
        // 比例尺距离

        canvas.drawText(scaleLabel, unitPadding * 2, textSize + unitPadding * 2, whiteTextPaint);
        canvas.drawText(scaleLabel, unitPadding * 2, textSize + unitPadding * 2, blackTextPaint);

        // 先画背景，再画前景（不同颜色）
        // 画一条底边
        canvas.drawLine(unitPadding * 1, textSize + unitPadding * 6, scaleBarWidth - endPadding - unitPadding,
                textSize + unitPadding * 6, whiteTextPaint);
        // 画左边
        canvas.drawLine(unitPadding * 1, textSize + unitPadding * 4, unitPadding * 1,
                textSize + unitPadding * 7, whiteTextPaint);
        // 画右边
        canvas.drawLine(scaleBarWidth - endPadding - unitPadding, textSize + unitPadding * 4, scaleBarWidth - endPadding - unitPadding,
                textSize + unitPadding * 7, whiteTextPaint);


        // 画一条底边
        canvas.drawLine(unitPadding * 1, textSize + unitPadding * 6, scaleBarWidth - endPadding - unitPadding,
                textSize + unitPadding * 6, linePaint);
        // 画左边
        canvas.drawLine(unitPadding * 1, textSize + unitPadding * 4, unitPadding * 1, textSize + unitPadding * 7, linePaint);
        // 画右边
        canvas.drawLine(scaleBarWidth - endPadding - unitPadding, textSize + unitPadding * 4, scaleBarWidth - endPadding - unitPadding,
                textSize + unitPadding * 7, linePaint);

    }


    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // 内容真实宽度=刻度尺宽度+控制区域宽度
        params.width = (int) (params.width + endPadding);
        // Each call widens the width of the params object it receives by endPadding, changing that
        // object in place, so the view has room for the bar end margin.
        super.setLayoutParams(params);
    }


    /**
     * 刷新比例尺长度
     */
    private void refreshScaleWidth() {
        // Nothing is recalculated unless getProperScale reports a change. The on-screen length in
        // millimetres is scaleDistance / mapScale * 10. At 1:10000 with scaleDistance 20000, that
        // is 20 mm, and 20 mm × 10000 is 200 m, which matches the label. applyDimension converts
        // the millimetres to pixels using the display metrics.
        if (getProperScale()) {
            // 利用缩放倍数得到像素距离
            scaleBarWidth = Double.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, (float) ((double) scaleDistance / this.mapScale * 10), this.getResources().getDisplayMetrics())).intValue();
            // 刷新显示
            invalidate();
        }

    }



    private void updateLabels(String scaleShowWithUint, String scaleRate) {
        scaleLabel = scaleShowWithUint;
        ratioText = scaleRate;
    }

    public void onScaleChanged(double zoomLevel, double zoomScale) {
        // Only the first argument is stored as mapScale; callers pass MapControl's map scale
        // there.
        this.mapScale = zoomLevel;
        refreshScaleWidth();
    }


    private void showLayerMenu(View anchorView) {
        // The message asking the user to open a project appears only when there are no data layers
        // and DataManager also has no database path.
        List<FeatureLayer> mapLayers = MapzoneApplication.getInstance().getGeoMap().getDataFeatureLayers();
        if (mapLayers.size() == 0 && !DataManager.getInstance().hasDbPath()) {
            DialogUtils.getInstance().showMessageDialog(getContext(), "请先打开一份工程。");
            return;
        }
        // Only editable layers are offered; if none exist, the user gets a message and no popup.
        ArrayList<FeatureLayer> editableFLayers = filterVisibleLayers(mapLayers);
        if (editableFLayers.size() == 0) {
            DialogUtils.getInstance().showMessageDialog(getContext(), "没有可显示的图层，请检查图层设置。");
            return;
        }
        layerPopup = new LocalImagePopup(getContext(), anchorView, editableFLayers, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {

                // The value returned by layerPopup.setContentGravity(position) is used as the
                // label to find the data layer, which is then zoomed to.
                FeatureLayer layer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerPopup.setContentGravity(position));
                zoomToLayer(layer);

            }
        });

        layerPopup.showAtTopRight();


    }


    /**
     * 比例尺格式化
     */
    private String formatScaleRatio(double mapScale) {
        // Three ranges are handled. From 1e8 up, the value in units of 1e8 is cut to one decimal
        // and multiplied by 10000 (250000000 gives "1:25000.0万"). From 1e4 up, it is cut to one
        // decimal in units of 1e4 (25000 gives "1:2.5万", 12345 gives "1:1.2万"). Below that, the
        // whole number is shown (5000 gives "1:5000").
        double scale = mapScale / 100000000;
        if (scale >= 1) {
            String str = String.valueOf(scale);
            return "1:" + Double.valueOf(str.substring(0, str.indexOf(".") + 2)) * 10000 + "万";
        } else {
            scale = mapScale / 10000;
            if (scale >= 1) {
                String str = String.valueOf(scale);
                return "1:" + str.substring(0, str.indexOf(".") + 2) + "万";
            } else {
                return "1:" + new Double(mapScale).intValue();
            }
        }
    }

    private void showScaleMenu(final View viewClicked) {

        // Titles are added in the order of the switch positions below: 0 full extent, 1 layer
        // list, 2–5 fixed ratios, 6 typed ratio.
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<Integer> icons = new ArrayList<Integer>();

        titles.add("全图");
        icons.add(R.drawable.ic_layer_property_pressed);
        titles.add("显示图层");
        icons.add(R.drawable.ic_layer_property_pressed);

        // 添加菜单
        titles.add("1:5000");
        icons.add(R.drawable.ic_layer_property_pressed);
        titles.add("1:1万");
        icons.add(R.drawable.ic_layer_property_pressed);
        titles.add("1:2.5万");
        icons.add(R.drawable.ic_layer_property_pressed);
        titles.add("1:5万");
        icons.add(R.drawable.ic_layer_property_pressed);
        titles.add("指定比例尺");
        icons.add(R.drawable.ic_layer_property_pressed);
        icons.add(R.drawable.ic_layer_property_pressed);


        // The anonymous subclass overrides showAtTopRight with an empty body, so the popup is
        // placed only by the showAsDropDown call below.
        scaleMenu = new DropDownListPopup(this.getContext(), 3, 10, viewClicked, titles, icons, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
                        mapControl.zoomToFullExtent();
                        // After zooming to full extent, the resulting scale is pushed back so the
                        // bar matches the new view.
                        ScaleView.this.onScaleChanged(mapControl.getMapScale(), mapControl.getGeoMap().getMapScale());
                        break;
                    case 1:

                        showLayerMenu(viewClicked);

                        break;

                    case 2:
                        setMapScale(5000);
                        break;
                    case 3:
                        setMapScale(10000);
                        break;
                    case 4:
                        setMapScale(25000);
                        break;
                    case 5:
                        setMapScale(50000);
                        break;
                    case 6:
                        // 显示手动设置比例尺的对话框
                        showCustomScaleDialog();
                        break;


                }
                // The menu is closed after every choice, including ones that open another popup or
                // dialog, and the field is cleared so a new menu is built on the next click.
                scaleMenu.dismiss();
                scaleMenu = null;
            }

        }) {
            @Override
            public void showAtTopRight() {
            }
        };

        int menuOffset = (int) (viewClicked.getContext().getResources().getDisplayMetrics().density * 48);
        // The negative y offset lifts the popup above the anchor by its own height plus 48dp, so
        // it opens upward from the scale bar.
        scaleMenu.showAsDropDown(viewClicked, 0, -(menuOffset + scaleMenu.getPopupHeight()));


    }

    /**
     * 转换图层数组
     */
    private ArrayList<FeatureLayer> filterVisibleLayers(List<FeatureLayer> mapLayers) {
        // Keeps only layers whose isEditable is true, in their original order; a null or empty
        // input gives an empty list.
        ArrayList<FeatureLayer> featureLayers = new ArrayList();
        if (mapLayers == null || mapLayers.size() == 0) {
            return featureLayers;
        }
        Iterator iterator = mapLayers.iterator();

        while (iterator.hasNext()) {
            FeatureLayer layer = (FeatureLayer) iterator.next();
            if (layer.isEditable()) {
                featureLayers.add(layer);
            }
        }

        return featureLayers;


    }

    /**
     * The layer must be a FeatureLayer whose source is an MzLayer, because both casts below depend
     * on it.
     */
    public void zoomToLayer(Selectable layer) {

        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

        boolean isEmpty;

        Envelope envelope = layer.getGeometry();
        // The envelope counts as empty only when all four bounds are exactly 0.
        isEmpty = envelope.getXMax() == 0 && envelope.getXMin() == 0 && envelope.getYMax() == 0 && envelope.getYMin() == 0;

        // The midpoint of the layer's scale range; with min 0 and max 20000 it is 10000.
        double centerSacle = (layer.getMaxRange() + layer.getMinRange()) / 2;

        // Two cases follow. A nonzero midpoint sets that scale and only recentres the map. A zero
        // midpoint with real bounds fits the map to a geometry. When the envelope is empty and the
        // midpoint is 0, the inner check fails and nothing happens.
        if (isEmpty || centerSacle != 0) {
            if (centerSacle != 0) {
                mapControl.setMapScale(centerSacle);

                SpatialGeometry geometry = null;

                Envelope envelope2 = null;

                if (isEmpty) {
                    envelope2 = mapControl.getGeoMap().computeBounds(false);
                } else {
                    FeatureLayer layerMain = (FeatureLayer) layer;
                    // Fetches rows whose OID field is not 0 and uses the geometry of the first one
                    // as the target.
                    DataRowSet dataRowSet = layerMain.getDataset().queryWithOrder("*", ((MzLayer) layerMain.getSource()).getOidField() + "!=0", "", "1");
                    if (dataRowSet.getRows().size() > 0) {
                        geometry = (SpatialGeometry) dataRowSet.getRow(0).getValueObject();
                        if (geometry instanceof PointGeometry) {

                            // A point target only moves the centre; envelope2 stays null, so the
                            // render and onScaleChanged below are skipped.
                            mapControl.setMapCenterPoint(geometry);
                        } else {
                            envelope2 = geometry.toGeometryData();
                        }
                    } else {
                        envelope2 = mapControl.getGeoMap().computeBounds(true);
                    }
                }
                // The map is centred on the chosen envelope at the scale already set, rendered,
                // and then the bar is refreshed.
                if (envelope2 != null) {
                    PointGeometry center = envelope2.getCenter();
                    mapControl.getGeoMap().setMapCenter(center);
                    mapControl.getGeoMap().submitRender();
                    this.onScaleChanged(mapControl.getMapScale(), mapControl.getGeoMap().getMapScale());
                }


            }
        } else {
            // Bounds exist but the scale range midpoint is 0, so the map is fitted to the first
            // feature's geometry instead of a fixed scale.
            SpatialGeometry geometry = null;

            Envelope envelope2 = null;
            FeatureLayer layerMain;
            DataRowSet dataRowSet;


            layerMain = (FeatureLayer) layer;
            dataRowSet = layerMain.getDataset().queryWithOrder("*", ((MzLayer) layerMain.getSource()).getOidField() + "!=0", "", "1");

            if (dataRowSet.getRows().size() > 0) {
                geometry = (SpatialGeometry) dataRowSet.getRow(0).getValueObject();
                if (geometry instanceof PointGeometry) {

                    mapControl.setMapCenterPoint(geometry);

                } else if (geometry instanceof MultiPointGeometry) {

                    // Points and multipoints only recentre the map. Other geometries use their
                    // envelope, and a layer with no rows falls back to computeBounds(true).
                    mapControl.setMapCenterPoint(geometry);
                } else {
                    envelope2 = geometry.toGeometryData();
                }
            } else {
                envelope2 = mapControl.getGeoMap().computeBounds(true);
            }
            if (envelope2 != null) {
                // Fits the map to the envelope, with 3 passed as the second argument, then updates
                // the bar from the scale that results.
                mapControl.zoomToBounds(envelope2, 3);
                this.onScaleChanged(mapControl.getMapScale(), mapControl.getGeoMap().getMapScale());

            }
        }


    }

    /**
     * Shows a one-line numeric input in a dialog and applies the typed ratio denominator through
     * setMapScale.
     */
    public void showCustomScaleDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.singleline_edittext_layout, null);

        final EditText input = view.findViewById(R.id.singleline_edittext_et);


        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("请输入比例");

        // The text is empty at this point, so the cursor is placed at 0.
        input.setSelection(input.getText().length());

        ((TextView) (view.findViewById(R.id.tv_name_lable))).setText("指定比例:");

        DialogUtils.getInstance().showViewDialog(getContext(), view, MapSourceConfig.appName, new DialogUtils.ClickHandler() {

            @Override
            public void onClickListener_try(View view, Dialog dialog) {

                String inputValue = input.getText().toString();
                // Empty or non-digit input shows a toast and returns before dismiss, so the dialog
                // stays open. isDigitsOnly rejects a decimal point, so only whole numbers get
                // through.
                if (TextUtils.isEmpty(inputValue)) {
                    DialogUtils.getInstance().showShortToast(getContext(), "填写比例不可以为空");
                    return;
                } else if (!TextUtils.isDigitsOnly(inputValue)) {
                    DialogUtils.getInstance().showShortToast(getContext(), "比例只能为数字");
                    return;
                } else {
                    double theScale = Double.valueOf(inputValue);
                    // Values from 25 to 200000000 inclusive are applied. Values outside that range
                    // show a toast and still reach the dismiss below.
                    if (theScale > 200000000) {
                        DialogUtils.getInstance().showShortToast(getContext(), "比例过大");
                    } else if (theScale < 25) {
                        DialogUtils.getInstance().showShortToast(getContext(), "比例过小");
                    } else {
                        setMapScale(theScale);
                    }
                }
                dialog.dismiss();
            }
        });
    }


}
