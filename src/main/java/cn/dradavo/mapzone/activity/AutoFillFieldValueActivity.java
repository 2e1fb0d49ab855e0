/*
 * Lets the user edit one auto-fill binding for a layer: which field is filled and how it gets its
 * value. initData reads the layer name, list position and an existing ValueBinding from the
 * Intent, or starts a new one. initView fills two spinners whose shared listener writes into
 * fillBean and swaps in the page for the chosen fill type. Pages are cached per type, and
 * currentFragment points at the page shown, so saving reads the value source from it. Saving
 * rejects an empty binding, asks for confirmation on a cross-layer type mismatch, then adds or
 * replaces the binding in the layer's configuration.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.layer.render.FeatureLayer;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.AutoSetEnvironmentVarFragment;
import cn.dradavo.mapzone.fragment.AutoFillConstFragment;
import cn.dradavo.mapzone.fragment.CrossLayerFieldFragment;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;

import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.FixedValueSource;
import com.draderio.rules.model.PresetValueSource;
import com.draderio.rules.model.SpatialIntersectSource;
import com.draderio.rules.model.ValueBinding;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Overrides onCreate_try and the back-key hook keycodeBack, and adds a "确定" text menu item that
 * saves and closes.
 */
public class AutoFillFieldValueActivity extends MzTitleBarActivity {
	private String layerName;//本图层名称
	private String layerDisplayName;
	private CrossLayerFieldFragment crossLayerFragment;//跨图层属性字段获取fragment
	private AutoFillConstFragment fixedValueFragment;
	private AutoSetEnvironmentVarFragment presetValueFragment;
	/**
	 * Holds the Intent's object when one was passed, otherwise a new one; the spinners write name
	 * and type into it directly.
	 */
	private ValueBinding fillBean;//自动填写的内容 已选择的对象
	/**
	 * Index of the edited binding in the layer's auto-fill list, from the Intent (default -1);
	 * saveToLayer only uses it when the binding is not new.
	 */
	private  int position;

	/**
	 * True when no binding came in the Intent; decides both whether every already-bound field is
	 * hidden and whether saving appends or replaces.
	 */
	private boolean isNewBean = false;
	/**
	 * Never cleared once set; setFieldName or setFillType set it when a value differs, and
	 * hasUnsavedChanges sets it when the shown page reports edits.
	 */
	private boolean hasChanges = false;//是否有改变的数据
	// 当前显示的fragment
	private Fragment currentFragment;
	/**
	 * True when the layer config says the layer is spatial; when false the cross-layer option is
	 * left out of the type list, which shifts the positions getFillTypeIndex returns.
	 */
	private boolean crossLayerAvailable;
    
	/**
	 * Shared by both spinners; the class of the selected item tells which spinner fired.
	 */
	private  ItemSelectedListener itemSelectedListener  = new ItemSelectedListener() {
		@Override
		public void onItemSelectedTry(AdapterView<?> parent, View postView, int pos,long id) {

			Object option =  parent.getAdapter().getItem(pos);
			if (option instanceof  FieldItem)
			{
				setActionInfo("属性自动填写设置字段");
				FieldItem item=(FieldItem)option;
				setFieldName(item.name);
				// The fixed and cross-layer pages are dropped so they are rebuilt for the new
				// field, since the fixed page captures the field name at creation; the preset page
				// is kept. Re-applying the current type then shows a fresh page.
				fixedValueFragment=null;
				crossLayerFragment=null;
                setFillType(fillBean.getType());
			}
			else if (option instanceof  FillTypeItem){

				setActionInfo("属性自动填写设置填写方式");
				FillTypeItem item=(FillTypeItem) option;
				setFillType(item.type);
				// setFillType has already stored the type but shows no page while no field is
				// chosen, so the user is told to pick a field first.
				if (TextUtils.isEmpty(fillBean.getName())) {
					Toast.makeText(postView.getContext(), "请先选择一个自动填写字段", Toast.LENGTH_LONG).show();
				}
			}

		}

		@Override
		public void onNothingSelectedTry(AdapterView<?> parent) {

		}
	};



	/**
	 * Must run before the title is built, since it sets layerDisplayName. The display name comes
	 * from a loaded map layer found by label, else from the layer configuration; an empty
	 * layerName leaves it empty. onCreate_try ignores the returned name.
	 */
	private String initData() {
		Intent intent = getIntent();
		layerName = intent.getStringExtra("layerName");
		position= intent.getIntExtra("position",-1);
		Serializable serialExtra = intent.getSerializableExtra("fillBean");
		if (serialExtra != null) {
			this.fillBean = (ValueBinding) serialExtra;
		} else {
			isNewBean = true;
			this.fillBean = new ValueBinding();
		}
		layerDisplayName = layerName;
		if (!TextUtils.isEmpty(layerDisplayName)) {
			FeatureLayer layer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerName);
			if (null != layer) {
				//如果是已加载图层，使用图层名
				layerDisplayName = layer.getLabel();
			} else {
				//图层未加载，读配置
				layerDisplayName = DataManager.getInstance().getLayerByName(layerName).getDisplayName();
			}
		}
		return layerName;
	}

	private void initView() {
		fieldSpinner = (Spinner) findViewById(R.id.sp_field_list_auto_fill_field);
		// Lists visible fields minus those already bound, with the prompt item at position 0.
		ArrayList<FieldItem> fields = getAvailableFieldItems(isNewBean);
		ArrayAdapter<FieldItem> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_query, fields);
		arrayAdapter.setDropDownViewResource(R.layout.item_spinner_query);
		fieldSpinner.setAdapter(arrayAdapter);
		ArrayList<FillTypeItem> list = new ArrayList<>();
		// Items carry fill type codes 0 (prompt), 1 cross-layer, 2 fixed value and 4 preset value;
		// code 3 is not offered.
		list.add(new FillTypeItem("选择填写方式", 0));
		crossLayerAvailable = DataManager.getInstance().getLayerByName(layerName).isSpatial();
		if (crossLayerAvailable)
		list.add(new FillTypeItem("跨图层获取", 1));
		list.add(new FillTypeItem("固定值", 2));
		list.add(new FillTypeItem("预设值", 4));
		Spinner fillTypeSpinner = (Spinner) findViewById(R.id.sp_fill_type_auto_fill_field);
		ArrayAdapter<FillTypeItem> typeAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_query, list);
		typeAdapter.setDropDownViewResource(R.layout.item_spinner_query);
		fillTypeSpinner.setAdapter(typeAdapter);

		// Both selections are restored from fillBean before the listeners are attached, then
		// setFillType shows the page for the stored type.
		int fieldIndex = indexOfField(fields,fillBean.getName() );
		fieldSpinner.setSelection(fieldIndex, true);
		fillTypeSpinner.setSelection(getFillTypeIndex(), true);
		fillTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
		fieldSpinner.setOnItemSelectedListener(itemSelectedListener);
		setFillType(fillBean.getType());
	}

	/**
	 * 该图层中已存在自动填写的字段，需要屏蔽掉
	 */
	private HashMap<String, Boolean> getAutoFillFieldNames() {
		MzLog.logDebug("");
		// Used as a set: only the keys matter, each an existing binding's field name, matched
		// case-sensitively by getAvailableFieldItems. Empty when the layer has no config.
		HashMap<String, Boolean> list = new HashMap<String, Boolean>();
		LayerConfig mCurrentLayer = getLayerInfo(layerName);
		if (mCurrentLayer != null) {
			List<ValueBinding> autoFillFields = mCurrentLayer.getAutoFillFields();
			for (ValueBinding temp : autoFillFields) {
				list.put(temp.getName(), true);
			}
		}
		return list;
	}

	/**
	 * 获取当前界面中填写的配置
	 */
	private ValueSource getCurrentValueSource() {
		MzLog.logDebug("");
		ValueSource result = null;
		// Returns null when no page is shown, i.e. type 0 or no field chosen.
		if (null != currentFragment) {
			if (currentFragment instanceof AutoFillConstFragment) {
				AutoFillConstFragment innerFragment = (AutoFillConstFragment) this.currentFragment;
				result=innerFragment.getResult();

			} else if (currentFragment instanceof CrossLayerFieldFragment) {

				// 保存跨图层中的数据
				CrossLayerFieldFragment fragment = (CrossLayerFieldFragment) this.currentFragment;
				result = fragment.saveAndGetConfig();

			} else if (currentFragment instanceof AutoSetEnvironmentVarFragment) {
				AutoSetEnvironmentVarFragment fragment = (AutoSetEnvironmentVarFragment) this.currentFragment;
				result = fragment.getSelectedEnvironmentVariable();
			}
		}
		return result;
	}




	/**
	 * 获取图层中可选择的字段列表，第一项为提示项
	 */
	private ArrayList<FieldItem> getFieldItems() {
		MzLog.logDebug("");
		ArrayList<FieldItem> data = new ArrayList<FieldItem>();
		TableDefinition tableDefinition = DataManager.getInstance().findLayer(layerName);
		if (null != tableDefinition) {
			for (FieldDefinition fieldsDefinition : tableDefinition.getVisibleFields()) {
				String fieldName = fieldsDefinition.fieldName.toUpperCase();
				// Excluded names are compared upper-cased; the item keeps the field's original
				// name and uses the definition's toString as its label.
				if (null != QueryFilterFragment.EXCLUDED_FIELDS) {
				if (QueryFilterFragment.EXCLUDED_FIELDS.contains(fieldName.toUpperCase())) {
					continue;
				}}
				data.add(new FieldItem(fieldsDefinition.fieldName, fieldsDefinition.toString()));
			}
		}
		// Inserted last at index 0 so the prompt leads whatever the table holds; its empty name
		// means no field.
		data.add(0,new FieldItem("", "选择字段"));
		return data;
	}


	/**
	 * 获取填写方式的列表显示的位置
	 */
	private int getFillTypeIndex() {
		// Positions depend on whether the cross-layer item exists. Example: type 2 on a
		// non-spatial layer gives the list [prompt, fixed, preset], so index 1; on a spatial layer
		// it is 2. Unknown types fall back to 0, the prompt.
		int index = 0;
		switch (fillBean.getType()) {
			case 0:break;
			case 1:index = crossLayerAvailable?1:0 ; break;
			case 2:index = crossLayerAvailable?2:1 ; break;
			case 4:index = crossLayerAvailable?3:2 ; break;
			default:
		}
		return index;
	}



	/**
	 * 获取固定值的界面
	 */
	private AutoFillConstFragment getFixedValueFragment() {
		// Built once and cached; the stored source seeds the page only when it is a
		// FixedValueSource. The field name is read from the spinner at this moment, which is why
		// selecting a field nulls the cache.
		if (null == this.fixedValueFragment) {
			FixedValueSource fixedValue = null;
			ValueSource configBean = fillBean.getSource();
			if (null != configBean && configBean instanceof FixedValueSource) {
				fixedValue = (FixedValueSource) configBean;
			}
			this.fixedValueFragment = AutoFillConstFragment.newInstance(layerName, getSelectedFieldName(),
					fixedValue);
		}
		return this.fixedValueFragment;
	}

	/**
	 * 获取跨图层获取的界面
	 */
	private CrossLayerFieldFragment getCrossLayerFragment() {
		MzLog.logDebug("");
		// Cached like the fixed page; seeded with the stored source only when it is a
		// SpatialIntersectSource.
		if (null == this.crossLayerFragment) {
			SpatialIntersectSource spatialIntersect = null;
			ValueSource configBean = fillBean.getSource();
			if (null != configBean && configBean instanceof SpatialIntersectSource) {
				spatialIntersect = (SpatialIntersectSource) configBean;
			}
			this.crossLayerFragment = CrossLayerFieldFragment.newInstance(spatialIntersect, layerName);
		}
		return this.crossLayerFragment;
	}

	/**
	 * 获取预设值的界面
	 */
	private Fragment getPresetValueFragment() {
		if (null == this.presetValueFragment) {
			// The stored source is passed only when it is a PresetValueSource; a source of another
			// type leaves this page empty.
			presetValueFragment = AutoSetEnvironmentVarFragment.newInstance(
					fillBean.getSource() instanceof PresetValueSource ? (PresetValueSource) fillBean.getSource() : null);
		}
		return this.presetValueFragment;
	}

	/**
	 * 获取当前选择的字段名称
	 */
	private String getSelectedFieldName() {
		MzLog.logDebug("");
		// Gives an empty string when nothing is selected; the prompt item also yields its empty
		// name.
		Object selectedItem = fieldSpinner.getSelectedItem();
		String fieldName="";
		if (null != selectedItem && selectedItem instanceof  FieldItem) {
			FieldItem fieldItem=(FieldItem)selectedItem;
			fieldName=fieldItem.name;
		}
		return fieldName;
	}

	private boolean hasUnsavedChanges() {
		// Only asks the page when no change is known yet; the fixed and cross-layer pages are
		// queried, the preset page is not. A true answer is kept in hasChanges.
		if (!hasChanges && (null != currentFragment)) {
			if (currentFragment instanceof AutoFillConstFragment) {
				if (((AutoFillConstFragment) currentFragment).isChanged()) {
					hasChanges = true;
				}
			} else if (currentFragment instanceof CrossLayerFieldFragment) {
				if (((CrossLayerFieldFragment) currentFragment).isModified()) {
					hasChanges = true;
				}
			}
		}
		return hasChanges;
	}

	private boolean saveFillConfig() {
		// The source comes from whatever page is shown and replaces the stored one, so with no
		// page shown a null source is stored.
		this.fillBean.setSource(this.getCurrentValueSource());
		// An empty binding is rejected, with the reason from validateFillConfig appended to the
		// failure message.
		if (fillBean.isEmpty()) {
			String errorMessage = validateFillConfig(fillBean);
			Toast.makeText(getBaseContext(), "保存失败！" + errorMessage , Toast.LENGTH_LONG).show();
			return false;
		}
		// -1 means the source and target field types differ: the dialog saves and finishes on
		// confirm, and false is returned because nothing is saved yet. 0 saves at once and returns
		// true.
		switch (checkCrossLayerFields(fillBean)) {
			case -1:
				String userName = MapSettings.getInstanceNoContext().getUserId();
				DialogUtils.getInstance().showMessageDialogOptional(this, userName,
						"跨图层获取目标字段和源字段的类型不一致，有可能会导致保存和显示出错，是否继续保存？", false,
						new DialogUtils.ClickHandler() {
							@Override
							public void onClickListener_try(View view, Dialog dialog) {
								if (view.getId() == R.id.dialog_sure) {
									setActionInfo("跨图层字段值保存");
									saveToLayer(fillBean);
									finish();
								}
								dialog.dismiss();
							}
						});
				return false;
			case 0:
				saveToLayer(fillBean);
				break;
		}
		return true;
	}
	@Override
	protected boolean keycodeBack() {
		Log.i("TAG", "keycodeBack");
		// Returns true after showing the save prompt and false when nothing changed. On confirm
		// the prompt closes only if saving completed; on a type mismatch saveFillConfig returns
		// false and its own dialog finishes the activity. Cancel closes without saving.
		if (hasUnsavedChanges()) {
			DialogUtils.getInstance().showMessageDialogOptional(this, MapSourceConfig.appName, "是否保存当前修改的内容？", false,
					new DialogUtils.ClickHandler() {
						@Override
						public void onClickListener_try(View view, Dialog dialog) {
							if (view.getId() == R.id.dialog_sure) {
								if (saveFillConfig()) {
									Toast.makeText(view.getContext(), "保存成功", Toast.LENGTH_LONG).show();
									dialog.dismiss();
									closeActivity();
								}
							} else if (view.getId() == R.id.dialog_cancel) {
								dialog.dismiss();
								closeActivity();
							}
						}
					});
			return true;
		}
		return false;
	}
	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		// The layout must be set before initView looks up the spinners, and initData must run
		// before the title uses layerDisplayName.
		setContentView(R.layout.activity_auto_fill_field_value);
		initData();
		setActionInfo("属性自动填写（"+layerDisplayName+")界面初始化");
		setTitle("属性自动填写"+"（"+layerDisplayName+")");
		addTextMenuItem("确定", new ViewClickListener() {

			@Override
			public void onClick_try(View view) throws Exception {
				// Finishes only when saving completed directly; on a type mismatch the
				// confirmation dialog finishes the activity itself.
				boolean flag = saveFillConfig();
				if(flag) {
					finish();
				}
			}
		});
		initView();
	}


	/**
	 * 显示指定填写方式的界面
	 *
	 * @param nextFragment
	 */
	private void showFillTypePage(Fragment nextFragment) {
		// currentFragment is updated first, so getCurrentValueSource and hasUnsavedChanges read the page
		// being shown.
		currentFragment = nextFragment;
		// commitNow attaches the page synchronously, replacing any page in the container.
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_content_auto_fill_field_value, nextFragment);
		ft.commitNow();
	}

	/**
	 * 字段选项，name 为字段名，displayName 为显示名称
	 */
	static class FieldItem {
		 /**
		  * Field name written to fillBean; empty for the prompt item.
		  */
		 public String name;
		 public String displayName;
		public FieldItem(String name,String displayName)

		{
			this.name=name;
			this.displayName=displayName;
		}
		@Override
		public String toString() {
			// ArrayAdapter shows toString, so the label falls back to the field name when
			// displayName is null.
			return displayName==null?name:displayName;
		}
	}
	/**
	 * 填充方式，type 对应fillBean 的type 值
	 */
	static class FillTypeItem {
		public String label;
		public int type = 0;
		public FillTypeItem(String label, int type) {
			this.label = label;
			this.type = type;
		}
		@Override
		public String toString() {
			return label;
		}
	}

	private void setFillType(int type) {
		MzLog.logDebug("");
		// The type is stored even with no field chosen; hasChanges is set only when it differs, so
		// re-applying the current type, as initView does, marks nothing.
		if(type != fillBean.getType()) {
			hasChanges = true;
		}
		fillBean.setType(type);
		// Without a field no page is shown or removed.
		if (TextUtils.isEmpty(fillBean.getName())) {
			return;
		}
		switch (type) {
		// Type 0 removes the shown page and clears currentFragment, so getCurrentValueSource then returns
		// null.
		case 0:
			if (null != currentFragment) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(currentFragment);
				// Unlike showFillTypePage, this removal is committed asynchronously.
				fragmentTransaction.commit();
				currentFragment = null;
			}
			break;
		case 1:
			showFillTypePage(getCrossLayerFragment());
			break;
		case 2:
			showFillTypePage(getFixedValueFragment());
			break;
		case 4:
			showFillTypePage(getPresetValueFragment());
			break;
		default:
			break;
		}
	}

	private void setFieldName(String item) {
		MzLog.logDebug("");
		// Names are compared ignoring case; a null stored name counts as a change.
		if(!item.equalsIgnoreCase(fillBean.getName()))
			hasChanges = true;
		fillBean.setName(item);
	}

	private ArrayList<FieldItem> getAvailableFieldItems(boolean isNew){
		ArrayList<FieldItem> list = this.getFieldItems();
		HashMap<String, Boolean> names = getAutoFillFieldNames();
		// Walks backward so removing an item does not shift the ones still to visit. Bound fields
		// are dropped; when editing, the binding's own field is kept (case-insensitive) so it
		// stays selectable. Example: bound {A, B}, editing A: [prompt, A, B, C] becomes [prompt,
		// A, C].
		for (int i = list.size() - 1; i >= 0; i--) {
			FieldItem name = list.get(i);
			if (names.containsKey(name.name)) {
				if (isNew) {
					list.remove(i);
				} else {
					if (!fillBean.getName().equalsIgnoreCase(name.name)) {
						list.remove(i);
					}
				}
			}
		}
		return list;
	}
    public  int indexOfField(ArrayList<FieldItem> fields_,String name)
	{
		MzLog.logDebug("");
		// Gives the position of the first item whose name matches ignoring case, or 0 (the prompt)
		// when name is empty or nothing matches. Example: [prompt, A, B] with "b" gives 2; with
		// "c" the count reaches 3 and is reset to 0.
		int index=0;
		if (!TextUtils.isEmpty(name)) {
			for (FieldItem item:fields_)
			{
				if (item.name.equalsIgnoreCase(name))
				{
					break;
				}
				else {
					index++;
				}
			}
			if(index >= fields_.size())
				index = 0;
		}
		return index;
	}

	/**
	 * Assigned in initView and read by getSelectedFieldName.
	 */
	private  Spinner fieldSpinner;

	/**
	 * 验证填写的配置
	 *
	 * @return 错误提示，没有错误时为空字符串
	 */
	private String validateFillConfig(ValueBinding bean) {
		MzLog.logDebug("");
		// Checks run in order and the first failure is returned: missing field, type 0, missing
		// source, then source-specific parts. A preset source passes with no further check.
		if (TextUtils.isEmpty(bean.getName())) {
			return "请选择自动填写的字段";
		} else {
			if(bean.getType() != 0) {
				ValueSource config = bean.getSource();
				if (null == config) {
					return "请选择一种填写方式";
				} else if (config instanceof FixedValueSource) {
					FixedValueSource fixConfig = (FixedValueSource) config;
					if (TextUtils.isEmpty(fixConfig.getValue())) {
						return "请填写固定值的值";
					}
				} else if (config instanceof SpatialIntersectSource) {
					SpatialIntersectSource sptialInterSectConfig = (SpatialIntersectSource) config;
					if (TextUtils.isEmpty(sptialInterSectConfig.getTableName())) {
						return "请选择跨图层获取的图层";
					}
					if (TextUtils.isEmpty(sptialInterSectConfig.getFieldName())) {
						return "请选择跨图层获取的字段";
					}
				}
			} else {
				return "请选择一种填写方式";
			}

		}
		return "";
	}

	/**
	 * 检查跨图层属性的字段类型，是否符合要求
     *
     * @return -1 类型不匹配；0 其它情况
	 */
	private int checkCrossLayerFields(ValueBinding bean) {
		MzLog.logDebug("");
		int result = 0;
        // Only cross-layer bindings are checked. The uniform format of this layer's target field
        // is compared with != against that of the source table's field; a missing source or one of
        // another class leaves the result 0.
        if (bean.getType() == 1) {
            ValueFormat fieldType = getLayerInfo(layerName).applyMultiSelect(bean.getName()).getUniFormat();
            ValueSource config = bean.getSource();
            if (null != config) {
                if (config instanceof SpatialIntersectSource) {
                    SpatialIntersectSource sptialInterSectConfig = (SpatialIntersectSource) config;
                    ValueFormat crossLayerFieldType = getLayerInfo(sptialInterSectConfig.getTableName())
                            .applyMultiSelect(sptialInterSectConfig.getFieldName()).getUniFormat();
                    if (fieldType != crossLayerFieldType) {
                        result = -1;
                    }
                }
            }

        }
		return result;
	}

	private void saveToLayer(ValueBinding bean) {
		MzLog.logDebug("");
		LayerConfig selectedLayer = getLayerInfo(layerName);
		if (null != selectedLayer) {

			// A new binding is appended; an edited one replaces the entry at position, and only
			// when position is below the list size.
			if(isNewBean) {
				selectedLayer.addAutoFillField(bean);
			} else {
				List<ValueBinding> fills = selectedLayer.getAutoFillFields();
				if(fills.size() > position) {
				    fills.set(position, bean);
				}
			}
			// Shown whenever the layer config exists, whichever branch ran.
			Toast.makeText(getBaseContext(), "保存成功", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the named layer's table info, or null when DataManager has no such layer.
	 */
	private TableInfo getLayerInfo(String layerName) {
		MzLog.logDebug("");
		TableDefinition tableDefinition = DataManager.getInstance().findLayer(layerName);
		if(null != tableDefinition) {
			return tableDefinition.getTableInfo();
		}
		return null;
	}
}
