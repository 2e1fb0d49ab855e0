/*
 * Lets the user edit the polygon style of one rule in a feature layer's rule-set renderer: outline
 * colour and width, fill colour and whether the fill is drawn. onCreate_try runs initView, which
 * also wires the fill toggle row, then initData, which finds the layer and rule from the intent
 * extras and loads the rule's OutlinedLineStyle into the previews, swatch, spinner and checkbox.
 * bindListeners runs last. Every listener changes polygonSymbol directly and redraws the previews;
 * previewSymbol mirrors only the outline colour and width for the line swatch.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.layer.render.FeatureLayer;
import app.split.rule.RuleSet;
import app.split.rule.TemplateRule;
import app.symbol.line.SimpleLineSymbol;
import app.style.line.OutlinedLineStyle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.view.ColorPickerDialog;
import cn.dradavo.mapzone.view.RenderTestView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeatureLayerRendererEditPolygon extends MzTitleBarActivity {
    private RuleSet renderer;
    private TemplateRule rendererItem;

    private FeatureLayer featureLayer;
    /**
     * Line symbol drawn by lineColorView as the outline swatch, built from the polygon's outline
     * width and colour.
     */
    private SimpleLineSymbol previewSymbol;

    private ArrayAdapter<String> sizeAdapter;

    private OutlinedLineStyle polygonSymbol;
    /**
     * Entries are parsed back with Float.parseFloat by sizeSelectedListener, so they must stay
     * dot-decimal, which the Locale.US formatter ensures.
     */
    private List<String> sizeValues = new ArrayList<String>();

    private Spinner lineSizeSpinner;
    private RenderTestView lineColorView;
    private RenderTestView polygonRenderView;
    private FrameLayout fillColorSwatch;
    private LinearLayout fillToggleLayout;
    private CheckBox fillCheckBox;

    /**
     * Needs initView first; the layer, ISDEF and RENDERERITEMNAME extras are handled as in the
     * point editor, and the rule's value must be an OutlinedLineStyle.
     */
    private void initData() {
        MzLog.logDebug("");

        String layerName = getIntent().getStringExtra("FeatureLayerName");
        featureLayer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName);

        boolean isDef = getIntent().getBooleanExtra("ISDEF", false);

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

        MzLog.logDebug("执行polygon = (SimplePolygonSymbol) renderItem.getSymbol()");
        polygonSymbol = (OutlinedLineStyle) rendererItem.getValueType();
        polygonRenderView.setiSymbol(polygonSymbol);
        previewSymbol = new SimpleLineSymbol(polygonSymbol.getWidth(), polygonSymbol.getColor(), false,
                0,  polygonSymbol.getColor());
        lineColorView.setiSymbol(previewSymbol);
        fillColorSwatch.setBackgroundColor(polygonSymbol.getFillColor());

        int index = 0;
        int lineSize = 0;
        // the index stops advancing once the current width has been matched
        for (int k = 1; k <= 20; k++) {
            float i = k / 10f;
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            String strI = df.format(i);
            String str = df.format(polygonSymbol.getWidth());
            // Worked case: an outline width of 1.0 formats as "1.0", matches at k = 10 with index
            // 9, so the spinner selects entry 9.
            if (strI.equals(str)) {
                lineSize = index;
            }
            sizeValues.add(strI);
            // If the width formats outside 0.1–2.0, lineSize stays 0 and the spinner shows "0.1"
            // without changing the symbol.
            if (lineSize == 0) {
                index++;
            }
        }
        sizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizeValues);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lineSizeSpinner.setAdapter(sizeAdapter);
        lineSizeSpinner.setSelection(lineSize);
        // The checkbox only mirrors the fill flag here; the toggle row in initView changes both of
        // them.
        fillCheckBox.setChecked(polygonSymbol.isFillEnabled());
    }

    private void initView() {
        lineSizeSpinner = (Spinner) findViewById(R.id.polygon_line_size);
        lineColorView = (RenderTestView) findViewById(R.id.polygon_line_color);
        fillColorSwatch = (FrameLayout) findViewById(R.id.polygon_fill_color);
        polygonRenderView = (RenderTestView) findViewById(R.id.polygon_render);
        fillToggleLayout = (LinearLayout) findViewById(R.id.isfill_ll);
        fillCheckBox = (CheckBox) findViewById(R.id.isfill_cb);

        fillToggleLayout.setOnClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {

                // Both lines read the old flag, so the checkbox and the symbol end up with the
                // same new value; swapping them would set the checkbox from the already-toggled
                // flag and leave the two out of step.
                fillCheckBox.setChecked(!polygonSymbol.isFillEnabled());
                polygonSymbol.setFillEnabled(!polygonSymbol.isFillEnabled());
                polygonRenderView.setiSymbol(polygonSymbol);
                polygonRenderView.invalidate();

            }
        });

    }

    private ViewClickListener lineColorClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            new ColorPickerDialog(FeatureLayerRendererEditPolygon.this, polygonSymbol.getColor(), null, getString(R.string.confirm),
                    getString(R.string.btn_cancel), new ColorPickerDialog.ColorPickerListener() {
                @Override
                public void onCancel(ColorPickerDialog dialog) {

                }
                @Override
                public void  onColorSelected(ColorPickerDialog dialog, int color) {

                    // Only the preview's line colour is set, which is what the outline swatch
                    // shows here.
                    previewSymbol.setLineColor(color);
                    polygonSymbol.setColor(color);
                    polygonRenderView.invalidate();
                    lineColorView.invalidate();
                }
            }).show();
        }
    };

    private ViewClickListener fillColorClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            new ColorPickerDialog(FeatureLayerRendererEditPolygon.this, polygonSymbol.getFillColor(), null, getString(R.string.confirm),
                    getString(R.string.btn_cancel), new ColorPickerDialog.ColorPickerListener() {
                @Override
                public void onCancel(ColorPickerDialog dialog) {

                }
                @Override
                public void  onColorSelected(ColorPickerDialog dialog, int color) {

                    // Only the polygon preview is redrawn, since previewSymbol carries no fill.
                    fillColorSwatch.setBackgroundColor(color);
                    polygonSymbol.setFillColor(color);
                    polygonRenderView.invalidate();
                }
            }).show();
        }
    };

    private ItemSelectedListener sizeSelectedListener = new ItemSelectedListener() {

        @Override
        public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
            // The same parsed value sets the polygon outline width and the preview width, keeping
            // the two in step.
            polygonSymbol.setWidth(Float
                    .parseFloat(sizeValues.get(position)));
            previewSymbol.setWidth(Float.parseFloat(sizeValues.get(position)));
            polygonRenderView.invalidate();
            lineColorView.invalidate();
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> parent) {

        }
    };

    /**
     * Called at the end of onCreate_try, after initData has set the spinner's initial selection.
     */
    private void bindListeners() {
        lineColorView.setOnClickListener(lineColorClickListener);
        fillColorSwatch.setOnClickListener(fillColorClickListener);
        lineSizeSpinner.setOnItemSelectedListener(sizeSelectedListener);
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views, and initView must precede
        // initData, which uses them.
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.featurelayer_renderer_polygon);
        setTitle("面符号");
        setActionInfo("面符号");

        initView();
        initData();
        bindListeners();

    }
}
