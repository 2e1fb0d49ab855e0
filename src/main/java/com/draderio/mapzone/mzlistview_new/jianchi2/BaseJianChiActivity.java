/*
 * Hosts the tree measurement screen. onCreate_try gets a JianChiSettings from the subclass's
 * refreshMenu, loads the stored range settings and widens them to fit saved rows, then sets the
 * title, adds four text menu items and puts a JianChiFragment in the frame layout. Menu taps go
 * through clickListener to onTabClick, which either opens the SelectTreeDialog or switches the
 * fragment mode and the tab highlight. The dialog saves settings back under the subclass key and
 * can delete rows by rank code. initData must run before initView, because the view steps read
 * tableName, config and settings.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.draderio.R;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.mzlistview_new.jianchi.JianchiSettings;
import com.draderio.mapzone.mzlistview_new.jianchi.setting.SelectTreeDialog;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseJianChiActivity extends MzTitleBarActivity {
	/**
	 * This is replaced by its own clone in createFragment, and that clone is what is passed to the
	 * fragment.
	 */
	private JianChiSettings config;
	private String tableName;
	private String columnName;
	/**
	 * These are the range settings (start, end, step and text), kept apart from config; when this
	 * is null or invalid, onResume_try opens the settings dialog.
	 */
	private JianchiSettings settings;
	private String keyColumn;
	private String keyValue;
	private JianChiFragment jianChiFragment;
	private Vibrator vibrator;
	private JianChiListener dataListener;
	// 初始化参数
	private void initData() {
		// 获取配置
		config = refreshMenu();
		// 获取表名
		tableName = config.getTableName();
		// 获取 RANK字段名
		columnName = config.getColumnName();
		config.getGroupField();
		// 获取 关联字段
		keyColumn = config.getKeyColumn();
		keyValue = config.getKeyValue();
		// This must come after tableName, columnName and keyValue are set, because computeSettings
		// queries with them and with config's label field.
		settings = loadSettings();
	}

	// 初始化视图
	private void initView() {
		// 更新标题栏（显示表名）
		updateTitle();
		// 添加菜单选项
		getRealScreenHeight();
		// 设置按钮触感
		vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
		// 初始化第一个检尺选项
		selectTab(0);
		// 创建fragment列表
		jianChiFragment = createFragment();
		// 替换显示fragment
		if (jianChiFragment != null) {
			// The fragment is created only after selectTab(0), so that first call finds
			// jianChiFragment null and only restyles the tabs. commitAllowingStateLoss lets the
			// replace go through even after state has been saved.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			int container = R.id.fl_mei_mu_jian_chi_frame_layout;
			transaction.replace(container, jianChiFragment);
			transaction.commitAllowingStateLoss();
		}
	}
	/**创建检尺Fragment*/
	private JianChiFragment createFragment() {
		// Without a config this returns null, and initView then skips the fragment transaction.
		if(config==null)
			return null;
		// 克隆一个 JianChiSettings
		config =  config.clone();
		// 初始化fragment,并传入配置
		JianChiFragment fragment = JianChiFragment.newInstance(config,settings);
		// 设置Fragment的数据回调
		fragment.setListener(dataListener);
		return fragment;
	}
	/**
	 * Loads the settings stored under the subclass key and recomputes them against rows already
	 * saved for this key. The recomputed result wins unless it reports itself invalid, in which
	 * case the stored settings are kept.
	 */
	private JianchiSettings loadSettings(){
		// 根据不同的项目存储检尺数据
		String key = getSettingsKey();
		JianchiSettings oldsetting  = JianchiSettings.load(key);
		JianchiSettings newSetting = computeSettings(oldsetting.getStart(), oldsetting.getEnd(), oldsetting.getStep());
		return ( newSetting.isInvalid() ? oldsetting : newSetting);
	}

	@Override
	protected boolean keycodeBack() {
		return false;
	}

	/**更新标题栏。 显示表名*/
	private void updateTitle(){
		// The title stays unchanged when the table is not found among the layers.
		TableDefinition tableDest = DataManager.getInstance().getLayerByName(tableName);
		if(tableDest!=null){
			setTitle(tableDest.toString());
		}
	}


	// 设置菜单选项
	protected void getRealScreenHeight() {
		// 添加菜单
		addTextMenuItem("减株", clickListener);
		// Each label text is also its lookup key: onTabClick switches on it, and resetTabStyle and
		// highlightTabStyle find the view by it, so a renamed item must be renamed in all three
		// places.
		addTextMenuItem("加株", clickListener);
		addTextMenuItem("输入", clickListener);
		addTextMenuItem("检尺设置", clickListener);
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		// The layout must provide the frame layout that initView fills with the fragment.
		setContentView(R.layout.activity_bzdjian_chi_single_tab);
		// 初始化数据
		initData();
		// 初始化 view
		initView();
	
	}
	/**获取检尺配置*/
	abstract public JianChiSettings refreshMenu();

	/**当resume 时再打开检尺设置*/
	@Override
	protected void onResume_try() {
		// 当resume 时再打开检尺设置
		if(settings==null||settings.isInvalid())
			showRecordDialog();
	}

	/**显示检尺记录设置界面*/
	public void showRecordDialog() {
		// 显示检尺记录
		DictTree dicts = buildDataSource(tableName, columnName);

		// The dialog gets the code dictionary of the rank column together with the current range
		// settings.
		SelectTreeDialog myDialog = new SelectTreeDialog(
				this, dicts, settings);
		myDialog.setListener(new SelectTreeDialog.TreeSelectListener() {

			@Override
			public void onSettingSaved(JianchiSettings cfg) {
				// The settings are saved first under the same key loadSettings reads, then the
				// field and the fragment are updated. Writing them into the fragment's arguments
				// as well means a fragment rebuilt from its arguments starts with the new
				// settings.
				cfg.save(getSettingsKey());
				settings = cfg;
				if(jianChiFragment!=null){
					jianChiFragment.getArguments().putSerializable("jcSettings", cfg);
					jianChiFragment.setSettings(cfg);
					jianChiFragment.refreshList();
				}
			}

			@Override
			public void onTreesCleared(List<String> codes) {
				// The size check keeps substring(1) away from an empty string. Joining ["12","14"]
				// gives ",12,14", and substring(1) drops the leading comma to leave "12,14".
				if (codes!=null&&codes.size()>0) {
					StringBuilder newSb = new StringBuilder();
					for (String treeCode2 : codes) {
						newSb.append(",");
						newSb.append(treeCode2);
					}
					String code = newSb.toString().substring(1);
					// Deletes only the current key's rows whose rank column is in the joined code
					// list.
					String sql = "DELETE FROM "+ tableName+ " WHERE "
							+ keyColumn + "=" + quoteLiteral(keyValue) + " AND "
							+ columnName + " in (" + code + ")";
					// 执行 删除sql
					TableDefinition tableDest = DataManager.getInstance().getLayerByName(tableName);
					DataProvider dataProvider;
					// Uses the table's own provider when the layer is known, and the meta database
					// otherwise.
					if(tableDest!=null)
						dataProvider = tableDest.getProviderForTable();
					else 
						dataProvider = DataManager.getInstance().getMetaDb();	
					// The DELETE statement is run through dropTable.
					dataProvider.dropTable(sql);
				}
			}
		});

		myDialog.show();
	}

	/**重置Tab样式*/
	private void resetTabStyle(String menuName) {
		// Does nothing when no menu view has that name.
		TextView tabView = (TextView) this.getMenuView(menuName);
		if (tabView != null) {
			tabView.setTextColor(Color.WHITE);
			tabView.setTextSize(14);
		}
	}

	/**高亮显示 Tab样式*/
	private void highlightTabStyle(String tabName) {
		TextView item = (TextView) this.getMenuView(tabName);
		if (item != null) {
			// Green at size 16, against white at 14 in resetTabStyle, marks the active tab.
			item.setTextColor(Color.GREEN);
			item.setTextSize(16);
		}
	}

	/**
	 * This is created with the instance, so it already exists when getRealScreenHeight registers
	 * it. A view that is not a TextView, or any failure in onTabClick, is caught and printed.
	 */
	private ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View view) {
			try {
				TextView item = (TextView) view;
				onTabClick(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	protected void onTabClick(TextView item) {
		// Each tap that reaches this method vibrates for 40 ms first, even when the label matches
		// no case.
		vibrator.vibrate(40);
		String code = item.getText().toString();
		// Label text maps to an action type, and the type maps to a fragment mode: 输入 gives mode
		// 2, 加株 mode 0 and 减株 mode 1, while 检尺设置 opens the dialog. Any other text stays at -1 and
		// does nothing.
		int type = -1;
		switch (code) {
		case "检尺设置":
			type = 0;
			break;
		case "输入":
			type = 1;
			break;
		case "加株":
			type = 2;
			break;
		case "减株":
			type = 3;
			break;
		}
		switch (type) {
		case 0:
			// 检尺设置
			showRecordDialog();
			break;
		case 1:
			// 输入
			selectTab(2);
			break;
		case 2:
			// 加株
			selectTab(0);
			break;
		case 3:
			// 减株
			selectTab(1);
			break;
		}
	}
	/**选择Tab*/
	protected void selectTab(int index) {
		// Before the fragment exists, only the styling below runs.
		if(jianChiFragment!=null)
			jianChiFragment.setMode(index);
		// ---------- 重置标签样式
		resetTabStyle("输入");
		// All three tabs are reset before one is highlighted. 检尺设置 is not a tab and keeps its
		// style, and an index outside 0 to 2 leaves every tab reset.
		resetTabStyle("加株");
		resetTabStyle("减株");

		// ---------- 根据参数，激活不同的标签
		switch (index) {
		case 0:
			// 加株
			highlightTabStyle("加株");
			break;
		case 1:
			// 减株
			highlightTabStyle("减株");
			break;
		case 2:
			highlightTabStyle("输入");
			break;
		}
	}

	/**
	 * Returns the code dictionary for one field of the named table with an empty SQL filter, or
	 * null when the table is not found.
	 */
	protected DictTree buildDataSource(String tableName,String fieldName) {
		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		if(table!=null){
			FieldDefinition field = table.getField(fieldName);
			String sql = "";
			DictTree rootRelationsheet = DataManager.getInstance().getFieldCatalogEntry(field, sql);
			return rootRelationsheet;			
		}

		return null;
	}
	/** 根据已有记录计算检尺范围 */
	private JianchiSettings computeSettings(int $LOWER, int $UPPER,int STEP) {
	    String table = tableName;
	    String column = columnName;
	    String value = keyValue;
	    String field = config.getLabelField();
	
	    JianchiSettings set = new JianchiSettings();
	    TableDefinition layer = DataManager.getInstance().findLayer(table);
	
	    // The unique rank values of this key's rows are joined with commas, skipping empty ones,
	    // so ["","6","8"] gives "6,8".
	    ArrayList<String> values = layer.getUniqueValues(column, keyColumn+"=" + quoteLiteral(value));
	
	    StringBuilder arrBuilder = new StringBuilder();
	
	    boolean isStart = true;
	    for (String dt : values) {
	        if (dt.isEmpty()) continue;
	        if (isStart) {
	            isStart = false;
	        } else arrBuilder.append(",");
	        arrBuilder.append(dt);
	    }
	    String str =  arrBuilder.toString();
	    // With no stored values, the new object is returned with nothing set from the data, and
	    // loadSettings then uses its isInvalid to choose between it and the stored settings.
	    if( str.isEmpty() ) return set;
	    set.setText(str);
	
	    DataProvider dataProvider = layer.getProviderForTable();
	    String maxSql = "SELECT MAX(" + field + ") AS MAX FROM " + table + " WHERE " + keyColumn + "=" + quoteLiteral(value);
	    String minSql = "SELECT MIN(" + field + ") AS MIN FROM " + table + " WHERE " + keyColumn + "=" + quoteLiteral(value);
	
	    DataRowSet tables;
	    tables = dataProvider.queryTableInfo(maxSql);
	
	    // A missing result row leaves this at 0, and the int cast truncates the double toward
	    // zero.
	    int $MAX = 0;
	    if (tables != null && tables.getRowCount() > 0) {
	        DataRow row = tables.getRow(0);
	        $MAX = (int) row.getDouble("MAX");
	    }
	
	    tables = dataProvider.queryTableInfo(minSql);
	
	    int $MIN = 0;
	    if (tables != null && tables.getRowCount() > 0) {
	        DataRow row = tables.getRow(0);
	        $MIN = (int) row.getDouble("MIN");
	    }
	
	    // The end only grows and the start only shrinks. A stored MAX of 18 with an upper bound of
	    // 20 gives an end of 20, and a stored MIN of 6 with a lower bound of 8 gives a start of 6.
	    // A MIN of 0 or less keeps the passed lower bound.
	    int start = Math.max($MAX, $UPPER);
	    set.setEnd(start);
	    if ($MIN > 0) $LOWER = Math.min($MIN, $LOWER);
	
	    set.setStart($LOWER);
	    set.setStep(STEP);
	    return set;
	}
	abstract protected String getSettingsKey();

	/** 生成 SQL 字符串常量 */
	private static String quoteLiteral(String value) {
		// Doubles any single quote inside the value and wraps the result in quotes, so a'b becomes
		// 'a''b'. String.valueOf turns null into the text null.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
