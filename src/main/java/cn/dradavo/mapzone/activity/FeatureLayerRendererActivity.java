/*
 * Lets the user edit a feature layer's categorized rendering. The user picks a classification
 * field from a spinner, fills the rule list from unique values, dictionary entries or a single
 * value, deletes rules, and opens an editor for the default or an individual rule symbol.
 * onCreate_try runs initView, then initData, then bindListeners, because initData writes into the
 * views that initView looks up and the listeners read state that initData builds. The shared
 * renderer field is the working rule set. Each add path replaces it with a new RuleSet when its
 * field name differs from the selected field, then shows it through a freshly built
 * RenderFieldAdapter. saveRenderer, reached on back or before opening an editor, writes renderer
 * into the layer, saves the map document and resubmits rendering.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.RenderFieldAdapter;
import cn.dradavo.mapzone.adapter.SelectableListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.view.RenderTestView;
import cn.dradavo.mapzone.wiget.ButtonBar;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.dictcache.DictNode;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.mapzone.document.MapDocumentManager;
import app.dataset.geometry.GeometryType;
import app.layer.render.FeatureLayer;
import app.split.rule.RuleSet;
import app.split.rule.TemplateRule;
import app.render.overlay.SymbolStyles;
import app.style.line.OutlinedLineStyle;
import app.symbol.line.SimpleLineSymbol;
import app.map.symbol.MarkerSymbol;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 图层分类符号页面
 */
public class FeatureLayerRendererActivity extends MzTitleBarActivity {

	/**
	 * Working rule set. It starts as the layer's own renderer, may be replaced by the add actions,
	 * and is written back to the layer by saveRenderer.
	 */
	private RuleSet renderer;
	private RenderTestView defaultRender;
	private Spinner renderFieldSpinner;
	/**
	 * Every field of the layer's source table, as returned by DataManager, unfiltered.
	 */
	private ArrayList<FieldDefinition> fieldList;
	/**
	 * fieldList minus the uid/area/length fields dropped in initData; entry i matches spinner
	 * position i + 1, because position 0 is the placeholder.
	 */
	private ArrayList<FieldDefinition> allFields = new ArrayList<FieldDefinition>();
	private DataManager dataSource;

	private FeatureLayer layer;
	private String layerName;

	private RenderFieldAdapter renderAdapter;
	private ListView otherRenderList;

	/**
	 * Parallel lists for the single-value dialog; the dialog spinner position indexes both.
	 * labelList stays empty when the field has no code table.
	 */
	private List<String> valueList = new ArrayList<>();
	private List<String> labelList = new ArrayList<>();

	// 当前选择的图层分类字段
	private FieldDefinition selectedField;

	/**
	 * 编辑
	 */
	private ButtonBar deleteBar;

	/**
	 * fieldNames and fieldAliases both start with the placeholder entry; only fieldAliases is
	 * shown in the spinner.
	 */
	private List<String> fieldNames = new ArrayList<>();
	private List<String> fieldAliases = new ArrayList<>();
	private ArrayAdapter<String> spinnerAdapter;

	/**
	 * Order matters: initData fills views found by initView and sets layerName, which the title
	 * lines below use.
	 */
	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setContentView(R.layout.featurelayer_renderer);
		addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				showAddMenu(v);
			}
		});
		initView();
		initData();
		bindListeners();
		setTitle("图层分类符号(" + layerName + ")");
		setActionInfo("图层分类符号(" + layerName + ")");

	}

	/**
	 * Back saves the working renderer into the layer and map document; the false result goes back
	 * to MzTitleBarActivity unchanged.
	 */
	@Override
	protected boolean keycodeBack() {
		saveRenderer();
		return false;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		MzLog.logDebug("");
		// Same extra key that startEditActivity passes on to the editor screens.
		layerName = getIntent().getStringExtra("FeatureLayerName");
		//获取传递过来的图层
		layer = MapzoneApplication.getInstance().getGeoMap()
				.findDataLayerByLabel(layerName);
		//拿到当前图层的分类渲染
		renderer = (RuleSet) layer.getRenderer();
		//初始化DataManager
		dataSource = DataManager.getInstance();
		//当前字段的渲染字段名
		String renderfield = renderer.getFieldName();
		fieldList = dataSource.getLayerByName(layer.getSource().getName())
				.getFields();
		int fieldSize = fieldList.size();
		// Copy first so allFields can be pruned by object while fieldList is still walked by
		// index.
		for (int i = 0; i < fieldSize; i++) {
			allFields.add(fieldList.get(i));
		}

		fieldNames.add("请选择");
		fieldAliases.add("请选择");
		int settedIndex = 0;
		// Filtering is a case-sensitive substring test, so "ShapeArea" stays while "areacode" or
		// "obj_guid" is dropped. Kept fields go to fieldNames and fieldAliases in the same order
		// as allFields.
		for (int i = 0; i < fieldList.size(); i++) {
			String fieldName = fieldList.get(i).fieldName;
			// 去除ＵＵＩＤ的字段
			if (fieldName.contains("uid") || fieldName.contains("UID")
					|| fieldName.contains("GUID") || fieldName.contains("guid")) {
				allFields.remove(fieldList.get(i));
				continue;
			}
			// 去除长度面积字段
			if (fieldName.contains("area") || fieldName.contains("AREA")
					|| fieldName.contains("length")
					|| fieldName.contains("LENGTH")) {
				allFields.remove(fieldList.get(i));
				continue;
			}
			fieldNames.add(fieldList.get(i).fieldName);
			// An empty alias falls back to the raw field name for display.
			if (TextUtils.isEmpty(fieldList.get(i).aliasName)) {
				fieldAliases.add(fieldList.get(i).fieldName);
			}else {
				fieldAliases.add(fieldList.get(i).aliasName);
			}
			// Example: fields [OBJ_GUID, NAME, TYPE] with render field "type" give aliases [请选择,
			// NAME, TYPE], so settedIndex is 2. With no match, settedIndex stays 0 and
			// selectedField stays null.
			if (renderfield.equalsIgnoreCase(fieldList.get(i).fieldName)) {
				selectedField = fieldList.get(i);
				//选中项的位置即刚添加的条目
				settedIndex = fieldAliases.size() - 1;
			}
		}
		// The spinner reports this selection after bindListeners attaches itemSelectedListener;
		// the same-field check there keeps that report from replacing the loaded list.
		setupFieldSpinner(settedIndex);
		// Shows the default rule's symbol, creating the default rule if the set has none.
		defaultRender.setiSymbol(renderer.getOrCreateDefaultRule().getValueType());
		renderAdapter = new RenderFieldAdapter(this, renderer);
		renderAdapter.setProject(selectedField);
		// 显示其他渲染指标
		otherRenderList.setAdapter(renderAdapter);

		// Order fixes the positions 0 to 3 that barClickListener switches on: select all, invert,
		// delete, cancel.
		ArrayList<ButtonBar.BarItem> barItems = new ArrayList<>();
		barItems.add(new ButtonBar.BarItem(
				1, "全选", getString(R.string.qingchuxuanze)));
		barItems.add(new ButtonBar.BarItem(
				1, "反选", getString(R.string.mz_fanxuan)));
		barItems.add(new ButtonBar.BarItem(
				1, "删除", getString(R.string.mz_shanchu)));
		barItems.add(new ButtonBar.BarItem(
				1, "取消", getString(R.string.mz_cancel)));
		//编辑按钮布局
		deleteBar.setWeightSum(4);
		deleteBar.setContent(barItems);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// 分类字段
		renderFieldSpinner = (Spinner) findViewById(R.id.renderer_field);
		// 默认显示样式
		defaultRender = (RenderTestView) findViewById(R.id.default_render);
		// 其他渲染指标
		otherRenderList = (ListView) findViewById(R.id.other_render_list);
		deleteBar = (ButtonBar) findViewById(R.id.list_delete_bar);
	}

	// 添加所有字典项
	private void addDictionaryItems() {
		MzLog.logDebug("");
		// Guards the case where addDictionaryItems is reached without a code-table field.
		if (!selectedField.isDictionary()) {
			Toast.makeText(getApplicationContext(), "当前分类字段不是字典类型",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// When the working set belongs to another field, a new set is started for the selected
		// field and keeps the old default rule's name and symbol.
		if (renderer == null || !renderer.getFieldName().equals(selectedField.fieldName)) {
			TemplateRule defaultRules = renderer.getOrCreateDefaultRule();
			renderer = new RuleSet(selectedField.fieldName, layer.getGeometryType());
			renderer.setDefaultRule(defaultRules.getName(), defaultRules.getValueType());
		}
		// 获取字典字段字典表的所有字典项
		ArrayList<DictNode> dictNodes = dataSource
				.getLayerByName(layer.getSource().getName())
				.getFieldType(selectedField).getNodes();
		// When the default symbol is an OutlinedLineStyle, new rules keep its outline color and
		// width and get a random fill. Otherwise both colors are random and the width is 0.2.
		int color = Color.BLACK;
		float width = 0;
		boolean isStyle = renderer.getOrCreateDefaultRule().getValueType() instanceof OutlinedLineStyle;
		if (isStyle) {
			OutlinedLineStyle symbol = (OutlinedLineStyle) renderer
					.getOrCreateDefaultRule().getValueType();
			color = symbol.getColor();
			width = symbol.getWidth();
		}
		GeometryType type = layer.getGeometryType();
		for (int i = 0; i < dictNodes.size(); i++) {
			DictNode dictNode = dictNodes.get(i);
			//渲染器中不包含此分类值，则新增
			if (renderer.getRuleByKey(dictNode.code) != null) {
				continue;
			}
			if (isStyle) {
				// 规则的样式
				renderer.addRule(dictNode.name, dictNode.code, SymbolStyles.createSymbol(type,
						color, getRandomColor(), true, width, 1));
			} else {
				// 规则的样式
				renderer.addRule(dictNode.name, dictNode.code, SymbolStyles.createSymbol(type,
						getRandomColor(), getRandomColor(), true, 0.2f, 1));
			}

		}
		// The adapter is rebuilt on the current renderer so the list shows the added rules.
		renderAdapter = new RenderFieldAdapter(this, renderer);
		renderAdapter.setProject(selectedField);
		otherRenderList.setAdapter(renderAdapter);
	}

	/**
	 * Each channel is truncated from Math.random() * 255, giving 0 to 254 (0.999 * 255 = 254.7
	 * becomes 254); Color.rgb makes the result opaque.
	 */
	public int getRandomColor() {
		return Color.rgb((int) (Math.random() * 255),
				(int) (Math.random() * 255),
				(int) (Math.random() * 255));
	}

	// 添加所有唯一值
	private void addAllUniqueValues() {
		MzLog.logDebug("");
		TemplateRule defaultRules = renderer.getOrCreateDefaultRule();
		layer.setLabel2(selectedField.fieldName);
		renderer.setDefaultRule(defaultRules.getName(), defaultRules.getValueType());
		TableDefinition table = dataSource.getLayerByName(layer.getSource()
				.getName());
		// The DISTINCT query runs in the menu handler before any confirmation and returns one row
		// per distinct value of the field.
		String sql = "SELECT DISTINCT " + selectedField.fieldName + " FROM "
				+ table.getName() + " ";
		final DataRowSet rowSet = table.getProviderForTable().queryTableInfo(sql);
		String msg = "";
		// Message choice: 620 rows give the fixed "more than 500" text, while 320 rows give the
		// text with the count 320; under 200 rows no dialog is shown at all.
		if (rowSet.getRows().size() > 500) {
			msg = "添加分类项过多（大于500个），此操作将会等待较长时间，是否继续?";
		}
		if (msg.equals("")) {
			msg = "添加分类项过多（" + rowSet.getRows().size() + "个），此操作将会等待较长时间，是否继续?";
		}
		if (rowSet.getRows().size() >= 200) {
			DialogUtils.getInstance()
					.showMessageDialogOptional(FeatureLayerRendererActivity.this,
							MapSourceConfig.appName, msg,
							false, new DialogUtils.ClickHandler() {

								@Override
								public void onClickListener_try(View v, Dialog dialog) {
									dialog.dismiss();
									int vId = v.getId();
									if (vId == R.id.dialog_cancel) {
										return;
									}
									addRenderItems(rowSet);
								}
							});
		} else {
			addRenderItems(rowSet);
		}

	}

	/**
	 * Function：添加数据
	 */
	private void addRenderItems(final DataRowSet rowSet) {
		MzLog.logDebug("");
		// doingOperate builds the rule set and resultOperate then rebinds the list to the updated
		// renderer.
		OperationTask task = new OperationTask(this, "请稍候",
				new OperationCallback() {

					@Override
					public Object doingOperate() {
						final RuleSet rSet;
						// The current set is reused only when it is already keyed on the selected
						// field; otherwise a new one copies its default rule.
						if (renderer != null && renderer.getFieldName().equals(selectedField.fieldName)) {
							rSet = renderer;
						} else {
							rSet = new RuleSet(selectedField.fieldName, layer.getGeometryType());
							rSet.setDefaultRule(renderer.getOrCreateDefaultRule().getName(), renderer.getOrCreateDefaultRule().getValueType());
						}

						// 所有的值
						List<String> valueList = new ArrayList<>();
						ArrayList<DataRow> rowList = rowSet.getRows();
						String fieldName = selectedField.fieldName;
						int color = Color.BLACK;
						float width = 1;
						// rSet either is renderer or took its default rule from it, so reading the
						// symbol from rSet matches this test.
						boolean isStyle = renderer.getOrCreateDefaultRule().getValueType() instanceof OutlinedLineStyle;
						if (isStyle) {
							OutlinedLineStyle symbol = (OutlinedLineStyle) rSet
									.getOrCreateDefaultRule().getValueType();
							color = symbol.getColor();
							width = symbol.getWidth();
						}
						GeometryType type = layer.getGeometryType();

						for (int i = 0; i < rowList.size(); i++) {
							// value就是字段属性值
							String value = rowList.get(i).getString(fieldName);
							if (valueList.contains(value)) {
								continue;
							}
							if (rSet.getRuleByKey(value) != null) {
								continue;
							}
							valueList.add(value);
							// The rule label is the formatted display text of the value, while the
							// rule key is the raw string value.
							if (isStyle) {
								// 规则的样式
								rSet.addRule(
										rowList.get(i).getFormattedValue(
												fieldName),//字段值的文本
										value,//字段值
										SymbolStyles.createSymbol(type,
												color, getRandomColor(), true, width, 1));
							} else {
								rSet.addRule(
										rowList.get(i).getFormattedValue(
												fieldName),//字段值的文本
										value,//字段值
										SymbolStyles.createSymbol(type,
												getRandomColor(), getRandomColor(), true, 0.2f, 1));
							}

						}

						// Assigned so that resultOperate and a later saveRenderer both use the
						// filled set.
						renderer = rSet;
						return renderer;
					}

					@Override
					public boolean resultOperate(Context mContext, Object obj) {
						renderAdapter = new RenderFieldAdapter(
								FeatureLayerRendererActivity.this,
								renderer);
						renderAdapter.setProject(selectedField);
						// 显示其他渲染指标
						otherRenderList.setAdapter(renderAdapter);
						return false;
					}

					@Override
					public void resultCancel(Context mContext) {

					}
				});
		task.execute();
	}

	// 添加单个分类值
	private void addSingleValue() {
		// 自定义填写值
		initAddRenderView();

		valueList.clear();
		labelList.clear();
		// A non-empty codeTablePk marks a dictionary field: the spinner lists dictionary names and
		// valueList holds their codes at the same indices.
		if (!TextUtils.isEmpty(selectedField.codeTablePk)) {
			renderEdit.setVisibility(View.GONE);
			renderCheck.setVisibility(View.GONE);
			ArrayList<DictNode> dictNodes = dataSource
					.getLayerByName(layer.getSource().getName())
					.getFieldType(selectedField).getNodes();
			for (int i = 0; i < dictNodes.size(); i++) {
				DictNode dictNode = dictNodes.get(i);
				valueList.add(dictNode.code);
				labelList.add(dictNode.name);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item, labelList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			renderNameView.setText(TextUtils.isEmpty(selectedField.aliasName) ? selectedField
					.fieldName : selectedField.aliasName);
			renderSpinner.setAdapter(adapter);
		} else {
			// For a plain field the checkbox chooses between picking an existing value and typing
			// one; the values come from every row with duplicates removed, so rows A, B, A give
			// [A, B].
			renderEdit.setVisibility(View.GONE);
			renderCheck.setVisibility(View.VISIBLE);
			DataRowSet rowSet = dataSource.getLayerByName(layer.getSource()
					.getName())
					.queryWhere("[" + selectedField.fieldName + "]", "1=1");
			for (int i = 0; i < rowSet.getRows().size(); i++) {
				String sss = rowSet.getRows().get(i).getString(selectedField.fieldName);
				if (!valueList.contains(sss)) {
					valueList.add(sss);
				}
			}
			// An empty table still yields one empty entry, so the spinner has a position 0 that
			// valueList can index.
			if (valueList.size() == 0) {
				valueList.add("");
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item, valueList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			renderNameView.setText(TextUtils.isEmpty(selectedField.aliasName) ? selectedField
					.fieldName : selectedField.aliasName);
			renderSpinner.setAdapter(adapter);
		}

		// 弹出选择值输入框
		DialogUtils.getInstance()
				.showViewDialog(FeatureLayerRendererActivity.this, addRenderView,
						MapSourceConfig.appName,
						new DialogUtils.ClickHandler() {

							@Override
							public void onClickListener_try(View v, Dialog dialog) {
								// A field mismatch starts a bare set for the selected field before
								// the new rule is added.
								if (!selectedField.fieldName.equals(renderer.getFieldName())) {
									renderer = new RuleSet(selectedField.fieldName, layer.getGeometryType());
								}
								// 存在code表的，直接在下拉框选择添加
								if (!TextUtils.isEmpty(selectedField.codeTablePk)) {
									// The spinner position indexes both valueList (codes) and
									// labelList (names).
									int label = renderSpinner
											.getSelectedItemPosition();

									// Duplicate keys show a toast and return before dismiss, so
									// the dialog stays open for another choice.
									if (renderer
											.getRuleByKey(valueList.get(label)) != null) {
										Toast.makeText(
												FeatureLayerRendererActivity.this,
												"已有此渲染项", Toast.LENGTH_LONG)
												.show();
										return;
									}

									// Outline symbols carry the default's outline color and width,
									// as in the bulk add paths.
									if (renderer.getOrCreateDefaultRule().getValueType() instanceof OutlinedLineStyle) {
										OutlinedLineStyle symbol = (OutlinedLineStyle) renderer
												.getOrCreateDefaultRule()
												.getValueType();
										renderer.addRule(
												labelList.get(label), //字段文本
												valueList.get(label),//字段值
												SymbolStyles.createSymbol(layer.getGeometryType(),
														symbol.getColor(), getRandomColor(), true,
														symbol.getWidth(), 1));

									} else {
										renderer.addRule(
												labelList.get(label),//字段文本
												valueList.get(label),//字段值
												SymbolStyles.createSymbol(layer.getGeometryType(),
														getRandomColor(), getRandomColor(), true, 0.2f, 1));

									}

								} else {// 不存在的，直接手写添加
									// A checked box takes the picked value as both label and key;
									// an unchecked box uses the typed text for both, and empty
									// text is accepted as a key.
									if (renderCheck.isChecked()) {
										int label = renderSpinner
												.getSelectedItemPosition();

										if (renderer
												.getRuleByKey(valueList.get(label)) != null) {
											Toast.makeText(
													FeatureLayerRendererActivity.this,
													"已有此渲染项",
													Toast.LENGTH_LONG).show();
											return;
										}

										renderer.addRule(valueList.get(label),
												valueList.get(label),
												SymbolStyles.createSymbol(layer.getGeometryType(),
														getRandomColor(), getRandomColor(), true, 0.2f, 1));

									} else {

										if (renderer.getRuleByKey(renderEdit
												.getText().toString()) != null) {
											Toast.makeText(
													FeatureLayerRendererActivity.this,
													"已有此渲染项",
													Toast.LENGTH_LONG).show();
											return;
										}

										renderer.addRule(renderEdit.getText()
												.toString(), renderEdit
												.getText().toString(),
												SymbolStyles.createSymbol(layer.getGeometryType(),
														getRandomColor(), getRandomColor(), true, 0.2f, 1));

									}

								}
								// Dismissed only after a rule was added; the list is then rebound
								// so the new rule shows.
								dialog.dismiss();

								renderAdapter = new RenderFieldAdapter(
										FeatureLayerRendererActivity.this,
										renderer);
								renderAdapter.setProject(selectedField);
								// 显示其他渲染指标
								otherRenderList.setAdapter(renderAdapter);
							}
						});

	}

	/**
	 * 添加单个
	 */
	private View addRenderView;
	private TextView renderNameView;
	private Spinner renderSpinner;
	private EditText renderEdit;
	private CheckBox renderCheck;

	/**
	 * Finds the dialog's widgets; the checkbox swaps which input is visible. The listener fires
	 * only on change, so the first state comes from the layout and addSingleValue.
	 */
	private void initAddRenderView() {
		addRenderView = LayoutInflater.from(this).inflate(
				R.layout.add_render_one, null);
		renderNameView = (TextView) addRenderView
				.findViewById(R.id.one_render_name);
		renderSpinner = (Spinner) addRenderView
				.findViewById(R.id.one_render_spinner);
		renderCheck = (CheckBox) addRenderView
				.findViewById(R.id.one_render_check);
		renderEdit = (EditText) addRenderView.findViewById(R.id.one_render_edit);
		renderCheck.setOnCheckedChangeListener(new CheckedChangeListener() {

			@Override
			public void onCheckedChangedTry(CompoundButton buttonView,
											boolean isChecked) {
				if (isChecked) {
					renderEdit.setVisibility(View.GONE);
					renderSpinner.setVisibility(View.VISIBLE);
				} else {
					renderEdit.setVisibility(View.VISIBLE);
					renderSpinner.setVisibility(View.GONE);
				}
			}
		});
	}

	// 分类列表选择事件
	private ItemSelectedListener itemSelectedListener = new ItemSelectedListener() {

		@Override
		public void onNothingSelectedTry(AdapterView<?> parent) {

		}

		@Override
		public void onItemSelectedTry(AdapterView<?> parent, View view,
									  int position, long id) {
			// The placeholder clears selectedField, which makes the add menu show its "choose a
			// field" prompts.
			if (position == 0) {
				selectedField = null;
				return;
			}
			// Offset by one because allFields has no placeholder entry.
			FieldDefinition select = allFields.get(position - 1);
			// Reselecting the current field keeps the existing list, which covers the spinner's
			// first report after setupFieldSpinner.
			if(selectedField != null && select.fieldName.equals(selectedField.fieldName)){
				return;
			}
			selectedField = select;
			// 重建渲染器
			RuleSet newRenderSet = new RuleSet(selectedField.fieldName);
			renderAdapter = new RenderFieldAdapter(
					FeatureLayerRendererActivity.this, newRenderSet);
			renderAdapter.setProject(selectedField);
			// The delete bar belongs to the old adapter's selection mode, so it is hidden along
			// with it.
			if (deleteBar.getVisibility() == View.VISIBLE) {
				deleteBar.setVisibility(View.GONE);
			}
			// 显示其他渲染指标
			otherRenderList.setAdapter(renderAdapter);
		}


	};

	// 点击事件
	private ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			// Tapping the default symbol opens the matching editor for the default rule.
			startEditActivity(renderer.getOrCreateDefaultRule(), true);
		}
	};

	private ButtonBar.OnBarClickListener barClickListener = new ButtonBar.OnBarClickListener() {
		@Override
		public void onItemClick(View v, int position) {
			// Positions follow the barItems order built in initData.
			switch (position) {
				case 0:
					renderAdapter.selectAll();
					break;
				case 1:
					renderAdapter.toggleSelectAll();
					break;
				case 2:
					// The callback hides the bar once the adapter has deleted the selected rules.
					renderAdapter.deleteSelected(new ViewClickListener() {
						@Override
						public void onClick_try(View v) throws Exception {
							deleteBar.setVisibility(View.GONE);
						}
					});
					break;
				case 3:
					// Cancel leaves selection mode and hides the bar without deleting anything.
					renderAdapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_NONE);
					deleteBar.setVisibility(View.GONE);
					break;
			}
		}

		@Override
		public void onCloseClick() {

		}
	};

	// 绑定监听事件
	private void bindListeners() {
		renderFieldSpinner.setOnItemSelectedListener(itemSelectedListener);
		defaultRender.setOnClickListener(clickListener);
		deleteBar.setOnBarClickListener(barClickListener);
	}

	/**
	 * 保存渲染
	 */
	private void saveRenderer() {
		MzLog.logDebug("");
		// Order: the layer takes the set, the map document is saved, then rendering is resubmitted
		// so the map redraws.
		layer.setRenderer(renderer);
		layer.setLabel2(renderer.getFieldName());
		MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

		MapDocumentManager.getInstance(this).saveCurrentMap(mapControl);
		mapControl.getGeoMap().submitRender();
	}

	/**
	 * 编辑某条渲染的内容
	 *
	 * @param renderer 要编辑的渲染项
	 * @param isDefault 是否为默认渲染
	 */
	public void startEditActivity(TemplateRule renderer, boolean isDefault) {
		MzLog.logDebug("");
		Intent intent = null;
		// The editor screen is chosen by the rule's symbol class; any other class opens nothing
		// and skips the save.
		if (renderer.getValueType() instanceof OutlinedLineStyle) {
			intent = new Intent(this, FeatureLayerRendererEditPolygon.class);
		} else if (renderer.getValueType() instanceof SimpleLineSymbol) {
			intent = new Intent(this, FeatureLayerRendererEditLine.class);
		} else if (renderer.getValueType() instanceof MarkerSymbol) {
			intent = new Intent(this, FeatureLayerRendererEditPoint.class);
		}
		if (null != intent) {
			// Saving first means the layer already holds the working set when the editor starts.
			// The parameter shadows the field, hence this.renderer below.
			saveRenderer();
			String fieldName = this.renderer.getFieldName();
			// 选择的字段
			String selectField = "";
			// Finds the alias of the render field; the last match wins, and selectField stays
			// empty if that field was filtered out or not found.
			for (int i = 0; i < allFields.size(); i++) {
				if (fieldName.equals(allFields.get(i).fieldName)) {
					selectField = allFields.get(i).aliasName;
				}
			}

			// The rule's template value is passed on to the editor along with the layer name.
			intent.putExtra("RENDERERITEMNAME", renderer.getTemplate());
			intent.putExtra("FeatureLayerName", layerName);//图层名称
			intent.putExtra("ISDEF", isDefault);//是否默认
			intent.putExtra("SELECTFIELD", selectField);//渲染字段
			startActivity(intent);
		}

	}

	/**
	 * 设置字段选择器
	 */
	private void setupFieldSpinner(int selectPos) {
		MzLog.logDebug("");
		// The spinner shows aliases; its positions line up with allFields shifted by one.
		spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_drop_item_layout, fieldAliases);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_item_layout);
		renderFieldSpinner.setAdapter(spinnerAdapter);
		renderFieldSpinner.setSelection(selectPos);
	}

	/**
	 * 当前的分类渲染
	 *
	 * @return
	 */
	public RuleSet getRenderer() {
		// Returns the working set, which can differ from the set shown in the list after a field
		// change.
		return renderer;
	}

	private void showAddMenu(View v) {

		// Icons and titles are paired by index in the popup; the click handler dispatches on title
		// text rather than on position.
		ArrayList<Integer> imageResources = new ArrayList<>();
		ArrayList<String> titles = new ArrayList<String>();
		imageResources
				.add(R.drawable.ic_add_single_unique);
		imageResources
				.add(R.drawable.ic_add_all_dicvalue);
		imageResources.add(R.drawable.ic_add_all_unique);
		imageResources
				.add(R.drawable.ic_sketch_delete_pressed);
		titles.add("添加所有唯一值");
		titles.add("添加所有字典值");
		titles.add("添加单个值");
		titles.add("删除");

		new BasePopup(this, v, imageResources, titles,
				false, new ItemClickListener() {
			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
				switch (titles.get(position)) {
					case "添加所有字典值":
						setActionInfo("添加所有字典值");
						// Dictionary values need a selected field with a code table; every other
						// case shows the same prompt.
						if (selectedField != null) {
							if (!TextUtils.isEmpty(selectedField.codeTablePk)) {
								addDictionaryItems();
							} else {
								DialogUtils.getInstance().showMessageWithTitle(FeatureLayerRendererActivity.this,
										MapSourceConfig.appName, "请选择"
												+ "\"" + "分类字段" + "\" 为字典类型！");
							}

						} else {
							DialogUtils.getInstance().showMessageWithTitle(FeatureLayerRendererActivity.this,
									MapSourceConfig.appName, "请选择"
											+ "\"" + "分类字段" + "\" 为字典类型！");
						}
						break;
					case "添加所有唯一值":
						setActionInfo("添加所有唯一值");
						// Unique and single values need only a selected field of any kind.
						if (selectedField != null) {
							addAllUniqueValues();
						} else {
							DialogUtils.getInstance().showMessageWithTitle(FeatureLayerRendererActivity.this,
									MapSourceConfig.appName, "\""
											+ "分类字段" + "\"为空,请选择！");

						}

						break;
					case "添加单个值":
						setActionInfo("添加单个值");
						if (selectedField != null) {
							addSingleValue();
						} else {
							DialogUtils.getInstance().showMessageWithTitle(FeatureLayerRendererActivity.this,
									MapSourceConfig.appName, "\""
											+ "分类字段" + "\"为空,请选择！");

						}
						break;
					case "删除":
						setActionInfo("删除");
						// An empty list does not enter single-choice delete mode, so the bar stays
						// hidden.
						if (renderAdapter.getCount() > 0) {
							renderAdapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_SINGLE);
							deleteBar.setVisibility(View.VISIBLE);
						}
						break;
				}
			}
		});

	}
}
