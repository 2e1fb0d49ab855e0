/*
 * Serves the measurement grid's text and records. Row 0 shows rowLabels by column. Each other grid
 * row stands for one rank code, or for one rank code and grading item when a group field is set,
 * and each grid column stands for one labelField value. setRowLabels and setColumnLabels build the
 * indexes that setRows and createRow use, so they must run before rows are placed. Loaded and
 * newly created DataRows are cached by grid row and then column, and new records and saved values
 * are passed on to every JianChiListener.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.CellValueHandler;
import com.draderio.mapzone.mzlistview_new.form.CellTextProvider;
import com.draderio.mapzone.mzlistview_new.form.ValueCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class JianChiDataAdapter extends CellTextProvider {
    /**
     * New rows get a random UUID in this field only when the table defines it.
     */
    public static String GUID_KEY = "MZGUID";
    /**来源表名*/
	private String tableName;
    /**来源字段名*/
	private String columnName;
    /**作为标题行 的字段名*/
	private String labelField;
    /**作为分组的字段*/
	private String groupField;
    /**次一级分组字段*/
	private String subGroupField;
    /**次一级分组字段默认值*/
	private String subGroupValue;
	
    /**表格数据缓存*/
	private SparseArray<SparseArray<DataRow>> cells;
    /**标签项*/
	private List<String> rowLabels;
    /**列标签项*/
	private List<String> columnLabels;
    /**样本数*/
	private String sumField;
	private DictTree dataSource = null;
	// 检尺监听列表
	private List<JianChiListener> listeners = new ArrayList<>();
	private JianChiSettings settings;
	/**
	 * The number of grading items, which is also the number of grid rows per rank code when a
	 * group field is set.
	 */
	private int itemCount;
	/**
	 * Maps each item code to its position in cfg.getItems().
	 */
	private HashMap<String, Integer> itemIndex;
	/**
	 * Maps each rank code to its position in columnLabels; setColumnLabels rebuilds it.
	 */
	private HashMap<String, Integer> columnIndex;
	/**
	 * Maps each integer labelField value to its column position; setRowLabels rebuilds it.
	 */
	private SparseArray<Integer> rowIndex;
	/**
	 * True when the table has an MZGUID field; the constructor decides this once.
	 */
	private boolean useGuid;
	
	public JianChiDataAdapter(Context context,JianChiSettings cfg) {
		super(context);

		this.settings = cfg;
		// 表名
		tableName = cfg.getTableName();
		Object guid = loadGuidValue(tableName);
		useGuid = (guid!=null);
		// RANK字段名
		columnName = cfg.getColumnName();
		labelField = cfg.getLabelField();
		// 列表生成的数据
		dataSource = createDataSource(tableName, columnName);
		// Starts empty, so getColumnLabels returns an empty list until setColumnLabels runs.
		cells = new SparseArray<>();;
		columnLabels = new ArrayList<>();
		
		groupField = cfg.getGroupField();
		subGroupField = cfg.getSubGroupField();
		subGroupValue = cfg.getSubGroupValue();
		
		sumField = cfg.getSumField();
		
		List<JianChiOption> items = cfg.getItems();
		// getItems must not be null here. When two items share a code, the later position is kept.
		itemCount = items.size();
		itemIndex = new HashMap<>();
		int index = 0;
		for (JianChiOption item : items) {
			itemIndex.put(item.getCode(), index++);
		}
	}

	/**获取GUID*/
	private Object loadGuidValue(String tableName) {
		if(TextUtils.isEmpty(tableName))
			return null;
		TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(tableName);
		if(tableDefinition!=null){
			// Only whether the field definition is non-null is used, to set useGuid.
			return tableDefinition.getField(GUID_KEY);
		}
		return null;
	}

	private int rowIndexOf(DataRow rs){
		// 根据 labelField值判断列号
		int value = (int)(rs.getDouble(labelField));
		return rowIndex.get(value);
	}
	
	/**添加数据监听*/
	public void addListener(JianChiListener listener) {
		listeners.add(listener);
	}

	/**
	 * 获取标题列
	 */
	@Override
	public String getRawValue(CellSpan cellSpan) {
		// The header row returns the label for its column instead of a stored value.
		if(cellSpan.getRowStart()==0)
			return rowLabels.get(cellSpan.getColStart());
		return super.getRawValue(cellSpan);
	}
	/**删除CellSpan*/
	public DataRow removeCell(CellSpan span) {
		// Removes the cached row at this grid position, calls delete on it and returns it; returns
		// null when nothing is cached there.
		int rowType = span.getRowStart();
		int colType = span.getColStart();
		SparseArray<DataRow> sparseArray = cells.get(rowType);
		if(sparseArray!=null){
			DataRow value = sparseArray.get(colType);
			if(value!=null){
				// 删除需要删除掉的
				sparseArray.remove(colType);
				value.delete();
				return value;
			}
		}
		return null;
	}

	/**
	 * 获取列标题
	 * @return
	 */
	public List<String> getColumnLabels() {
		return columnLabels;
	}
	/**获取对应的名称*/
	private String getDisplayValue(String code) {
		if(dataSource!=null)
			return dataSource.getNameByCode(code);
		return "";
	}
	/**设置行标题*/
	public void setRowLabels(List<String> labels) {
		this.rowLabels = labels;
		// 建立索引
		rowIndex = new SparseArray<Integer>();
		// 根据 labelField作为key
		int index = 0;
		for (String string : labels) {
			// Each label is parsed to an int, with fractions truncated and unparsable text read as
			// 0. Labels 6, 8 and 10 map 6 to 0, 8 to 1 and 10 to 2, and a repeated key keeps its
			// last position.
			int key = parseIntValue(string); 
			rowIndex.put(key,index++);
		}
	}
	/**
	 * 设置列标签
	 * @param labels
	 */
	public void setColumnLabels(List<String> labels) {
		this.columnLabels = labels;
		// 构建索引
		columnIndex = new HashMap<String, Integer>();
		int index = 0;
		for (String code : labels) {
			columnIndex.put(code, index++);
		}
	}
	/**根据CellSpan获取 数据项*/
	@Override
	public DataRow findRow(CellSpan cellSpan) {
		return getCell(cellSpan.getRowStart(), cellSpan.getColStart());
	}
	
	private DictTree createDataSource(String tableName, String columnName) {
		if(TextUtils.isEmpty(tableName)||TextUtils.isEmpty(columnName))
			return null;
		
		TableDefinition tableDest = DataManager.getInstance().getLayerByName(tableName);
		if(tableDest!=null){
		
			FieldDefinition field = tableDest.getField(columnName);
			if(field!=null){
				return DataManager.getInstance().getFieldCatalogEntry(field, "");			
			}
		}
		return null;
	}
	/**计算列索引*/
	private int computeColumnIndex(DataRow row){
		// With three items, a rank code at position 2 and an item at position 1 give 2*3+1 = 7,
		// plus 1 for the header row, which is grid row 8. Without a group field the result is 2+1
		// = 3.
		String code = row.getString(columnName);
		// 首先获取直径的索引
		int colIndex = columnIndex.get(code);
		if(!TextUtils.isEmpty(groupField)){
			// 计算等级索引
			colIndex *= itemCount;
			String scale = row.getString(groupField);
			colIndex += itemIndex.get(scale);
		}
		colIndex++;
		return	colIndex;
	}
	
	@Override
	public String getText(int section, int pos) {
		try {
			String text = "";
			if (section == 0) {
				// Section 0 is the rank header: position 0 is the corner title, and every other
				// position shows the dictionary name of columnLabels[pos-1].
				text = pos == 0 ? "径阶" : getDisplayValue(columnLabels.get(pos - 1));
			} else if( section == 1){
				// Section 1 repeats the item names under each rank; with three items, position 5
				// gives item (5-1)%3 = 1. Any exception is printed and yields "".
				if( pos != 0 ) text = settings.getItems().get( (pos - 1) % itemCount ).getName();
			}else if( section == 2 ){ 
				if(pos == 0) text = "合计"; 
			} 
			return text;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void setRows(ArrayList<DataRow> data) {
		try {
			// 记录数据项
			cells.clear();
			for (DataRow dataRow : data) {
				try {
					storeCell(dataRow);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**根据行号计算 合计*/
	public int getRowSum(int row) {
		// Adds up sumField over every cached record in one grid row; an empty or unknown row gives
		// 0.
		int sum = 0;
		SparseArray<DataRow> sparseArray = cells.get(row);
		if(sparseArray!=null){
			int size = sparseArray.size();
			for (int i = 0; i < size; i++) {
				int int1 = sparseArray.valueAt(i).getInt(sumField);
				sum+=int1;
			}
		}
		return sum;
	}

	/**保存数据格*/
	private void storeCell(DataRow cellData) {
		// The outer key comes from computeColumnIndex and matches the CellSpan row start. The
		// inner key comes from rowIndexOf and matches the column start, the same order getCell
		// reads. Storing at a filled position replaces the cached row.
		int rowType = computeColumnIndex(cellData);
		
		//===通过行号获取存储的行号===
		int colType = rowIndexOf(cellData);
		SparseArray<DataRow> sparseArray = cells.get(rowType);
		if(sparseArray == null){
			sparseArray = new SparseArray<DataRow>();
			cells.put(rowType, sparseArray);
		}
		sparseArray.put(colType, cellData);
	}
	@Override
	public String getFormattedValue(CellSpan cellSpan) {
		if(cellSpan.getRowStart()==0)
			return rowLabels.get(cellSpan.getColStart());
		else
			return super.getFormattedValue(cellSpan);
	}
	/**根据行号和列号查找实际存储的行号*/
	private DataRow getCell(int rowType, int colType) {
		SparseArray<DataRow> sparseArray = cells.get(rowType);
		if(sparseArray != null){
			DataRow dataRow = sparseArray.get(colType);
			return dataRow;
		}
		return null;
	}	
	@Override
	protected void onValueSaved(String fieldCode, String newValue, DataRow dataRow,
			CellSpan cellSpan) {
		// 有值为0时， 删除数据项
		if(fieldCode.equalsIgnoreCase(sumField)){
			
			// An unparsable value counts as 0, so it also removes the record.
			if(parseIntValue(newValue)<=0){
				removeCell(cellSpan);
			}
		}
			
		// Listeners hear about every saved value, including one that has just removed its record.
		if(listeners!=null){
			for (JianChiListener listener : listeners) {
				// 通知 值修改
				listener.onValueChanged(fieldCode, newValue, cellSpan);
			}
		}
		
	}

	private int parseIntValue(String str){
		int value = 0;
		try {
			value = (int)Double.parseDouble(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	@Override
	public DataRow createRow(CellSpan cellSpan) {
		// 新创建数据项
		int colType = cellSpan.getColStart();
		int rowType = cellSpan.getRowStart();
		
		DataRow rs = new DataRow(tableName);
		// Reverses computeColumnIndex: grid row 8 with three items gives rank position (8-1)/3 = 2
		// and item position (8-1)%3 = 1.
		String code = columnLabels.get(TextUtils.isEmpty(groupField) ? (rowType-1) : (rowType-1)/itemCount);
		
		String value = rowLabels.get(colType);
		rs.setValue(columnName, code);
		rs.setValue(labelField, value);
		if(!TextUtils.isEmpty(groupField)){
			String scaleCode = settings.getItems().get( (rowType-1) % itemCount).getCode();
			rs.setValue(groupField, scaleCode);
		}
		if(!TextUtils.isEmpty(subGroupField)){
			rs.setValue(subGroupField, subGroupValue);			
		}
		// 设置Key
		rs.setValue(settings.getKeyColumn(), settings.getKeyValue());
		if(useGuid)
			rs.setValue(GUID_KEY, UUID.randomUUID().toString());
		// Listeners see the record before it goes into the cache.
		if(listeners!=null){
			for (JianChiListener listener : listeners) {
				// 通知 新建数据
				listener.onRecordCreated(rs);
			}
		}
		// 保存数据
		storeCell(rs);
		return rs;
	}

	@Override
	public void setLoadListener(CellValueHandler.OnLoadListener listener) {
		// 执行查询语句 获取数据列表
		try {
			// Loading starts as soon as the listener is set. It selects the buildFieldList columns
			// of the rows that match buildKeyCondition, and failures are printed.
			loadData(settings.getTableName(), settings.buildKeyCondition(),settings.buildFieldList(),listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ValueCell prepareCell(ValueCell cellView) {
		return null;
	}

}
