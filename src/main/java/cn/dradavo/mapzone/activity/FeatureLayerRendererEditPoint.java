/*
 * Lets the user edit the marker symbol of one rule in a feature layer's rule-set renderer: its
 * shape or SVG icon, stroke colour and width, fill colour and base size. onCreate_try finds the
 * views, then initData looks up the layer and rule from the intent extras, loads the rule's
 * MarkerSymbol and sets the spinners and swatches from its current values. onStart_try attaches
 * the listeners after that. Each listener writes its change straight into the shared pointSymbol,
 * and into previewSymbol where the outline swatch shows it, then redraws the previews. Spinner
 * position 3 means SVG throughout, and it exists only when SymbolStyles.iconNames is non-empty.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import app.layer.render.FeatureLayer;
import app.split.rule.RuleSet;
import app.split.rule.TemplateRule;
import app.render.overlay.SymbolStyles;
import app.symbol.line.SimpleLineSymbol;
import app.map.symbol.MarkerSymbol;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ImageListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.view.ColorPickerDialog;
import cn.dradavo.mapzone.view.RenderTestView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeatureLayerRendererEditPoint extends MzTitleBarActivity {
    private RuleSet renderer;
    private TemplateRule rendererItem;

    private FeatureLayer featureLayer;
    private MarkerSymbol pointSymbol;
    /**
     * Line symbol drawn by pointLineColorView as the outline swatch; the stroke-colour and size
     * listeners keep it in step with pointSymbol's stroke colour and stroke ratio.
     */
    private SimpleLineSymbol previewSymbol;

    private ArrayAdapter<String> shapeAdapter;

    private ArrayAdapter<String> sizeAdapter;


    private List<String> shapeNames = new ArrayList<String>();
    /**
     * Backs both size spinners through one adapter; the listeners read entries back with
     * Float.parseFloat, so every entry must stay in dot-decimal form.
     */
    private List<String> sizeValues = new ArrayList<String>();

    private Spinner styleSpinner;
    private RenderTestView pointRenderView;
    private RenderTestView pointLineColorView;
    private FrameLayout fillColorSwatch;
    private Spinner sizeSpinner;
    private Spinner innerRingSpinner;
    private View sizeLayout;
    private View fillColorLayout;
    private View editStyleLayout;
    private GridView svgGridView;

    /**
     * Needs initView to have run, because every view field is used here; the selections it sets
     * are in place before bindListeners attaches the listeners in onStart_try.
     */
    private void initData() {
        MzLog.logDebug("");

        String layerName = getIntent().getStringExtra("FeatureLayerName");
        featureLayer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName);

        boolean isDef = getIntent().getBooleanExtra("ISDEF", false);

        // The layer's renderer must be a RuleSet: ISDEF picks the default rule, created if absent,
        // and otherwise the rule is looked up by the RENDERERITEMNAME key and the caption gets "-"
        // plus the field name.
        renderer = (RuleSet) featureLayer.getRenderer();
        String title = "";
        if (isDef) {
            rendererItem = renderer.getOrCreateDefaultRule();
        } else {
            title = "-" + getIntent().getStringExtra("SELECTFIELD");
            String pinJieZD = getIntent().getStringExtra("RENDERERITEMNAME");
            rendererItem = renderer.getRuleByKey(pinJieZD);
        }
        TextView renderer_message = (TextView) findViewById(R.id.renderer_message);
        renderer_message.setText(layerName + title);

        MzLog.logDebug("执行renderItem.getSymbol()");
        // The listeners below change this object directly; this activity has no separate save
        // step.
        pointSymbol = (MarkerSymbol) rendererItem.getValueType();
        String shape = pointSymbol.getShapeName();
        pointRenderView.setiSymbol(pointSymbol);

        shapeNames.add("圆形");
        shapeNames.add("方形");
        shapeNames.add("三角形");

        // The SVG entry is appended only when icons exist, so position 3 exists only then; the
        // branch at the SVG case guards the same condition before selecting it.
        if (SymbolStyles.iconNames.size() > 0) {
            shapeNames.add("SVG");
        }

        shapeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, shapeNames);
        shapeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        styleSpinner.setAdapter(shapeAdapter);
        // This shape-to-position mapping must match the switch in shapeSelectedListener; a shape
        // name not listed here leaves the spinner on its default first entry.
        if (shape.equals("circle")) {
            styleSpinner.setSelection(0);
        } else if (shape.equals("square")) {
            styleSpinner.setSelection(1);

        } else if (shape.equals("triangle")) {
            styleSpinner.setSelection(2);

        } else if (shape.equals("SVG")) {
            if(SymbolStyles.iconNames.size()>0){
                styleSpinner.setSelection(3);
            }

        }

        previewSymbol = new SimpleLineSymbol(pointSymbol.getStrokeRatio(), pointSymbol.getStrokeColor(), false,
                0,   pointSymbol.getStrokeColor());
        pointLineColorView.setiSymbol(previewSymbol);

        fillColorSwatch.setBackgroundColor(pointSymbol.getFillColor());

        int index = 0;
        int strokeRatioIndex = 0;
        int baseSizeIndex = 0;
        // the index stops advancing once both current sizes have been matched
        for (float i = 0.1f; i <= 3.0f; i += 0.1f) {
            // Locale.US forces a dot separator whatever the device locale, so the formatted
            // strings compare equal here and parse back in the size listeners.
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            String strI = df.format(i);
            String strStrokeRatio = df.format(pointSymbol.getStrokeRatio());
            String strBasSize = df.format(pointSymbol.getBaseSize());
            // Matching formatted strings instead of floats absorbs the drift of adding 0.1f
            // repeatedly; for example a stroke ratio of 0.3 formats as "0.3", matches on the third
            // pass while index is 2, and the spinner later selects entry 2.
            if (strI.equals(strStrokeRatio)) {
                strokeRatioIndex = index;
            }
            if (strI.equals(strBasSize)) {
                baseSizeIndex = index;
            }
            sizeValues.add(strI);
            // Worked case: ratio 0.3 and base size 1.0 give strokeRatioIndex 2 and baseSizeIndex
            // 9; after the 1.0 pass both are non-zero and index stops advancing, but every
            // remaining value is still appended.
            if (strokeRatioIndex == 0 || baseSizeIndex == 0) {
                index++;
            }
        }
        MzLog.logDebug("执行sizeAdapter = new ArrayAdapter");
        sizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizeValues);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        sizeSpinner.setSelection(strokeRatioIndex);
        // Both spinners share the adapter and its list, so the stroke ratio and base size choose
        // from the same range.
        innerRingSpinner.setAdapter(sizeAdapter);
        innerRingSpinner.setSelection(baseSizeIndex);


        // Tapping an icon switches the symbol to SVG with that icon, then moves the shape spinner
        // to the SVG position.
        if (SymbolStyles.iconNames.size() > 0) {
            final ImageListAdapter imageAdapter = new ImageListAdapter(this, SymbolStyles.iconNames);
            svgGridView.setAdapter(imageAdapter);
            svgGridView.setOnItemClickListener(new ItemClickListener() {

                @Override
                public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                    pointSymbol.setShape("SVG");
                    pointSymbol.setIcon(MapzoneApplication.getInstance(),(String) imageAdapter.getItem(position));
                    pointRenderView.invalidate();
                    pointLineColorView.invalidate();
                    // When the spinner showed another shape, this selection also runs
                    // shapeSelectedListener, which applies SVG again and switches the colour
                    // captions.
                    styleSpinner.setSelection(3);
                }
            });
        } else {
            // Without icons the SVG grid has nothing to show, so its whole section is hidden.
            editStyleLayout.setVisibility(View.GONE);
        }


    }

    private void initView() {
        styleSpinner = (Spinner) findViewById(R.id.point_style);
        pointRenderView = (RenderTestView) findViewById(R.id.point_render);
        pointLineColorView = (RenderTestView) findViewById(R.id.point_line_color);
        fillColorSwatch = (FrameLayout) findViewById(R.id.point_fill_color);
        sizeSpinner = (Spinner) findViewById(R.id.point_size);
        innerRingSpinner = (Spinner) findViewById(R.id.point_inner_ring);
        sizeLayout = findViewById(R.id.point_size_layout);
        fillColorLayout = findViewById(R.id.point_fill_color_layout);
        editStyleLayout = findViewById(R.id.point_edit_style_layout);
        svgGridView = (GridView) findViewById(R.id.select_point_style_gridview);


    }

    /**
     * Shows the size and fill sections again and rewrites both colour captions for the chosen
     * shape, then redraws both previews.
     */
    private ItemSelectedListener shapeSelectedListener = new ItemSelectedListener() {

        @Override
        public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
            sizeLayout.setVisibility(View.VISIBLE);
            fillColorLayout.setVisibility(View.VISIBLE);
            TextView bianjieyanse_text = (TextView) findViewById(R.id.renderer_point_bjys);
            TextView tianchongyanse_text = (TextView) findViewById(R.id.point_fill_color_text);
            switch (position) {
                case 0:
                    pointSymbol.setShape("circle");
                    bianjieyanse_text.setText("边界颜色");
                    tianchongyanse_text.setText("填充颜色");
                    break;
                case 1:
                    pointSymbol.setShape("square");
                    bianjieyanse_text.setText("边界颜色");
                    tianchongyanse_text.setText("填充颜色");
                    break;
                case 2:
                    pointSymbol.setShape("triangle");
                    bianjieyanse_text.setText("边界颜色");
                    tianchongyanse_text.setText("填充颜色");
                    break;
                case 3:
                    // Chosen from the spinner before any icon was tapped; position 3 exists only
                    // when iconNames is non-empty, so entry 0 is present.
                    if (TextUtils.isEmpty(pointSymbol.getIconName()))
                    {
                        pointSymbol.setIcon(MapzoneApplication.getInstance(),SymbolStyles.iconNames.get(0));
                    }
                    pointSymbol.setShape("SVG");
                    // For SVG the two colour controls are captioned as point colour and background
                    // colour in place of border and fill colour.
                    bianjieyanse_text.setText("点颜色");
                    tianchongyanse_text.setText("背景颜色");

                    break;
            }
            pointRenderView.invalidate();
            pointLineColorView.invalidate();
        }


        @Override
        public void onNothingSelectedTry(AdapterView<?> parent) {

        }
    };

    private ViewClickListener lineColorClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            // The dialog opens on the current stroke colour; cancelling leaves the symbol and the
            // previews unchanged.
            new ColorPickerDialog(FeatureLayerRendererEditPoint.this, pointSymbol.getStrokeColor(), null, getString(R.string.confirm),
                    getString(R.string.btn_cancel), new ColorPickerDialog.ColorPickerListener() {

                @Override
                public void onCancel(ColorPickerDialog dialog) {

                }

                @Override
                public void  onColorSelected(ColorPickerDialog dialog, int color) {
                    // Both the outline and line colours of the preview are set so the swatch shows
                    // the new stroke colour whichever one it draws.
                    previewSymbol.setOutlineColor(color);
                    previewSymbol.setLineColor(color);
                    pointSymbol.setStrokeColor(color);
                    // position 3 is the SVG style, whose icon is rebuilt with the new colour
                    if (styleSpinner.getSelectedItemPosition() == 3) {
                        pointSymbol.setIcon(FeatureLayerRendererEditPoint.this,pointSymbol.getIconName());
                    }

                    pointRenderView.invalidate();
                    pointLineColorView.invalidate();
                }
            }).show();
        }
    };

    private ViewClickListener fillColorClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            new ColorPickerDialog(FeatureLayerRendererEditPoint.this, pointSymbol.getFillColor(), null, getString(R.string.confirm),
                    getString(R.string.btn_cancel), new ColorPickerDialog.ColorPickerListener() {
                @Override
                public void onCancel(ColorPickerDialog dialog) {

                }
                @Override
                public void  onColorSelected(ColorPickerDialog dialog, int color) {

                    // Only pointRenderView is redrawn, because previewSymbol is built from the
                    // stroke colour alone and shows no fill.
                    fillColorSwatch.setBackgroundColor(color);
                    pointSymbol.setFillColor(color);
                    if (styleSpinner.getSelectedItemPosition() == 3) {
                        pointSymbol.setIcon(FeatureLayerRendererEditPoint.this, pointSymbol.getIconName());
                    }
                    pointRenderView.invalidate();

                }
            }).show();
        }
    };

    private ItemSelectedListener sizeSelectedListener = new ItemSelectedListener() {

        @Override
        public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
            FeatureLayerRendererEditPoint.this.setActionInfo("设置点符号大小");
            // This one spinner value sets both the marker's stroke ratio and the preview's width,
            // as initData took the preview width from the stroke ratio.
            pointSymbol.setStrokeRatio(Float.parseFloat(sizeValues.get(position)));
            previewSymbol.setWidth(Float.parseFloat(sizeValues.get(position)));
            // As with colours, an SVG icon is rebuilt so the new stroke ratio takes effect in it.
            if (styleSpinner.getSelectedItemPosition() == 3) {
                pointSymbol.setIcon(FeatureLayerRendererEditPoint.this, pointSymbol.getIconName());
            }
            pointRenderView.invalidate();
            pointLineColorView.invalidate();
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> parent) {

        }
    };

    private ItemSelectedListener innerRingSelectedListener = new ItemSelectedListener() {

        @Override
        public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
            // Base size does not feed previewSymbol, so only the point preview needs redrawing.
            pointSymbol.setBaseSize(Float.parseFloat(sizeValues.get(position)));
            if (styleSpinner.getSelectedItemPosition() == 3) {
                pointSymbol.setIcon(FeatureLayerRendererEditPoint.this, pointSymbol.getIconName());
            }
            pointRenderView.invalidate();
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> parent) {

        }
    };

    /**
     * Called from onStart_try, after initData has set the initial selections, and again on every
     * later start.
     */
    private void bindListeners() {
        styleSpinner.setOnItemSelectedListener(shapeSelectedListener);
        sizeSpinner.setOnItemSelectedListener(sizeSelectedListener);
        pointLineColorView.setOnClickListener(lineColorClickListener);
        fillColorSwatch.setOnClickListener(fillColorClickListener);
        innerRingSpinner.setOnItemSelectedListener(innerRingSelectedListener);
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.featurelayer_renderer_point);
        setTitle("点符号");
        setActionInfo("点符号");
        initView();
        initData();
    }

    @Override
    protected void onStart_try() throws Exception {
        super.onStart_try();
        bindListeners();
    }
}
