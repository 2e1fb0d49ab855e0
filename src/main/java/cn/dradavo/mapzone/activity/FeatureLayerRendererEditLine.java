/*
 * Lets the user edit the line symbol of one rule in a feature layer's rule set: its color and its
 * width. initData picks the rule from intent extras, takes its SimpleLineSymbol, shows it in a
 * preview view and preselects the width spinner. The listeners then change that symbol object
 * directly and redraw the preview. Because changes go straight onto the symbol held by the rule,
 * this class has no separate apply step.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.view.ColorPickerDialog;
import cn.dradavo.mapzone.view.RenderTestView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import app.layer.render.FeatureLayer;
import app.split.rule.RuleSet;
import app.split.rule.TemplateRule;
import app.symbol.line.SimpleLineSymbol;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 矢量渲染Activity
 * 操作包括：线颜色、线大小
 * */
public class FeatureLayerRendererEditLine extends MzTitleBarActivity {

	/**
	 * 线宽适配器
	 */
	private ArrayAdapter<String> sizeAdapter;
	/**
	 * 线宽集合
	 */
	private List<String> sizeItems = new ArrayList<String>();
	/**
	 * 渲染管理对象(最外层)
	 */
	private RuleSet rendererManager;
	/**
	 * 矢量图层管理对象
	 */
	private TemplateRule rendererItem;

	/**
	 * 要符号化的图层
	 */
	private FeatureLayer layer;

	/**
	 * The symbol taken from the chosen rule; both listeners write into it and renderTestView draws
	 * it.
	 */
	private SimpleLineSymbol lineSymbol;

	/* view--线符号 */
	private FrameLayout fillColorLayout;
	private Spinner sizeSpinner;
	/**
	 * 渲染预览
	 */
	private RenderTestView renderTestView;

	/* 监听事件-- */
	// 符号大小变化监听
	private ItemSelectedListener sizeSelectListener = new ItemSelectedListener() {

		@Override
		public void onItemSelectedTry(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// The position indexes sizeItems, so for example position 2 sets an outline width of
			// 0.3.
			lineSymbol.setOutlineExtra(Float.parseFloat(sizeItems.get(arg2)));
			renderTestView.invalidate();
		}

		@Override
		public void onNothingSelectedTry(AdapterView<?> arg0) {
		}
	};
	// 填充色变化监听
	private ViewClickListener fillColorListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			// Opens the picker inside an ImmediateTask. It starts from the outline color, and on
			// confirmation sets the outline color, the line color and the swatch to the same
			// value.
			new ImmediateTask(FeatureLayerRendererEditLine.this) {

				@Override
				public void performTask(Context taskContext) throws Exception {
					setActionInfo("");
					ColorPickerDialog dialog = new ColorPickerDialog(
							FeatureLayerRendererEditLine.this, lineSymbol
									.getOutlineColor(), null,
							getString(R.string.confirm),
							getString(R.string.btn_cancel),
							new ColorPickerDialog.ColorPickerListener() {
								@Override
								public void onColorSelected(
										ColorPickerDialog dialog, int color)
								{
									fillColorLayout.setBackgroundColor(color);
									lineSymbol.setOutlineColor(color);
									lineSymbol.setLineColor(color);
									renderTestView.invalidate();
								}

								@Override
								public void onCancel(
										ColorPickerDialog dialog)
								{
								}
							});
					dialog.show();
				}
			};
		}
	};

	private void initData() {
		MzLog.logDebug("");
		// 初始化图层管理器对象
		String layerName = getIntent().getStringExtra("FeatureLayerName");
		layer = MapzoneApplication.getInstance()
				.getGeoMap().findDataLayerByLabel(layerName);

		// The "ISDEF" extra chooses the rule: true takes the rule set's default rule, creating it
		// if needed; false looks up the rule keyed by "RENDERERITEMNAME" and appends "-" plus
		// "SELECTFIELD" to the header text.
		boolean renderItem = getIntent().getBooleanExtra("ISDEF", false);
		// ISDEF:true设置默认渲染---false设置其他渲染子项
		rendererManager = (RuleSet) layer
				.getRenderer();
		String renderFieldName = "";
		if (renderItem) {
			// 设置默认渲染
			rendererItem = rendererManager.getOrCreateDefaultRule();
		} else {
			// 设置其他渲染
			String name = getIntent().getStringExtra("RENDERERITEMNAME");
			rendererItem = rendererManager.getRuleByKey(name);
			renderFieldName = "-"
					+ getIntent().getStringExtra("SELECTFIELD");
		}
		// 设置导航按钮标题
		TextView messageText = (TextView) findViewById(R.id.renderer_message);
		messageText.setText(layerName + renderFieldName);
		// The rule's value is cast to SimpleLineSymbol, so this screen expects a rule that holds a
		// line symbol.
		lineSymbol = (SimpleLineSymbol) rendererItem.getValueType();
		// 设置渲染预览
		renderTestView.setiSymbol(lineSymbol);

		// 初始化填充颜色
		fillColorLayout.setBackgroundColor(lineSymbol.getLineColor());

		// 初始化线宽面板
		int lineWidthIndex = 0;
		// itemIndex counts entries only until a match sets lineWidthIndex. For a width of 0.3 it
		// reaches 2 at step 3, where "0.3" matches, and stays there. A match at the first entry,
		// or no match at all, leaves index 0.
		int itemIndex = 0;
		// Each width comes from an integer step, so rounding error does not build up. Both sides
		// are formatted to one decimal place, so 0.30000001 still matches "0.3".
		for (int widthStep = 1; widthStep <= 20; widthStep++) {
			// Twenty entries, from 0.1 to 2.0 in steps of 0.1.
			float lineWidthItem = widthStep / 10f;
			// Locale.US keeps the decimal point as ".", so sizeSelectListener can read the entries
			// back with Float.parseFloat.
			DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
			String lineWidth = df.format(lineWidthItem);
			if (lineWidth.equals(df.format(lineSymbol.getOutlineExtra()))) {
				lineWidthIndex = itemIndex;
			}
			sizeItems.add(lineWidth);
			if (lineWidthIndex == 0) {
				itemIndex++;
			}
		}

		sizeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sizeItems);
		sizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sizeSpinner.setAdapter(sizeAdapter);
		sizeSpinner.setSelection(lineWidthIndex);
	}

	private void initView() {
		sizeSpinner = (Spinner) findViewById(R.id.line_size);// 大小
		fillColorLayout = (FrameLayout) findViewById(R.id.line_fill_color);// 填充色
		renderTestView = (RenderTestView) findViewById(R.id.line_render); // 预览
	}

	private void bindListeners() {
		fillColorLayout.setOnClickListener(fillColorListener);
		sizeSpinner.setOnItemSelectedListener(sizeSelectListener);
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setContentView(R.layout.featurelayer_renderer_line);
		// 设置导航栏标题
		setTitle("线符号");
		setActionInfo("线符号");
		initView();
		initData();
		bindListeners();
	}

	@Override
	protected boolean keycodeBack() {
		return false;
	}
}
