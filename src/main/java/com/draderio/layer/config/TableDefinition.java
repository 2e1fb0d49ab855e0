/*
 * Wraps one table relation entry and gives the rest of the program its fields, names and query
 * helpers. Field metadata comes from getTableInfo, which tries the DataManager cache by table
 * name, then a provider chosen by source.filter looked up by tableId, then the connection provider
 * by table name. Query methods pass the requested columns through buildColumns, which expands
 * relation groups, replaces * with the full bracketed list, and appends pk_uid and mzguid when
 * those columns exist. Whether the two columns exist is probed once and cached per instance. The
 * SQL then runs on the provider for source.connectionId.
 */
package com.draderio.layer.config;

import android.text.TextUtils;
import android.util.Log;

import app.layer.render.FeatureLayer;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.draderio.dictcache.DictTree;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.draderio.mapzone.data.provider.TableRelationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TableDefinition implements DataRowTypes 
{	
	public TableRelationInfo source;
	public String[] includedFields;
	public String[] sortFields;
	/**
	 * Upper-case names wrapped in commas; getVisibleFields splits this text and drops any field
	 * whose upper-cased name matches an entry.
	 */
	public String excludedFields = ",PK_UID,MZGUID,JOINID,EXTBLOB,GEOMETRY,MZAREA,MZLENGTH,";

	/**
	 * Both lists are lower-cased and split on commas; source.treeField and source.codeField must
	 * be non-null.
	 */
	public TableDefinition(TableRelationInfo source)
	{
		this.source = source;
		this.includedFields = source.treeField.toLowerCase().split(",");
		this.sortFields = source.codeField.toLowerCase().split(",");
	}

	/**
	 * Uses source.filter as the provider key and tableId as the lookup name; returns null when no
	 * provider matches.
	 */
	private TableInfo resolveByName()
	{
		DataProvider provider = DataManager.getInstance().getProvider(source.filter);
		if(provider != null)
		{
			 return provider.getTableInfo(source.tableId);
		}
		return null;
	}
	
	/**
	 * Uses the connection provider and the plain table name; returns null when there is no
	 * provider.
	 */
	private TableInfo resolveByAlias()
	{
		DataProvider provider = DataManager.getInstance().getProvider(source.connectionId);
		if(provider != null)
		{
			return provider.getTable(source.tableName);
		}
		return null;
	}
	
	private ValueSource listener;
	public void setListener(ValueSource listener)
	{
		this.listener = listener;
	}

	public ValueSource getListener()
	{
		return listener;
	}
	
	/**
	 * With both key columns present, "name" becomes "name,[pk_uid],[mzguid]". The presence check
	 * is a substring match on the lower-cased text, so a name that already contains pk_uid or
	 * mzguid stops the append.
	 */
	public String buildColumns(String fieldNames)
	{
        fieldNames = expandFields(source.tableName,fieldNames);
        fieldNames = fieldNames.toLowerCase();
		if (fieldNames.equals("*"))
            fieldNames = getColumnList();
		if (fieldNames.contains("pk_uid") == false && hasPkUidColumn())
			fieldNames = fieldNames + ",[pk_uid]";
		if (fieldNames.contains("mzguid") == false && hasMzguidColumn())
			fieldNames = fieldNames + ",[mzguid]";
		return fieldNames;
	}

	public String getColumnList()
	{
		return joinFieldNames(true);
	}

	/**
	 * 以逗号连接所有字段名，bracketed为true时每个字段名加方括号
	 */
	public String joinFieldNames(boolean bracketed)
	{
		StringBuilder sb = new StringBuilder();
		// Fields come in buildAutoFillArray order; an empty field list gives an empty string.
		ArrayList<FieldDefinition> fields = this.getTableInfo().buildAutoFillArray();
		for(int i = 0; i < fields.size(); i++)
		{
			if(i != 0) sb.append(",");
			if(bracketed) sb.append("[");
			sb.append(fields.get(i).fieldName);
			if(bracketed) sb.append("]");
		}
		return sb.toString();
	}
	
	public FieldDefinition getField(String name)
	{
		FieldDefinition fieldDesc = this.getTableInfo().applyMultiSelect(name);
		return fieldDesc;
	}
	/**
	 * 0 means not yet probed, 1 present and 2 absent; each column is probed once per instance, so
	 * a column added later is not seen.
	 */
	private int mzguidState = 0;
	private int pkUidState = 0;

	private String uidField = "PK_UID";

	public String getUidField()
	{
		return uidField;
	}

	/**
	 * 判断表是否有关键字段mzguid
	 */
	public boolean hasMzguidColumn()
	{
		if (mzguidState == 0)
		{
			mzguidState = DataManager.getInstance().getProvider(source.connectionId).hasField(source.tableName, "mzguid") ? 1 : 2;
		}

		return (mzguidState == 1);
	}

	public boolean hasPkUidColumn()
	{
		if (pkUidState == 0)
		{
			pkUidState = DataManager.getInstance().getProvider(source.connectionId).hasField(source.tableName, "pk_uid") ? 1 : 2;
		}

		return (pkUidState == 1);
	}

	public String getName()
	{
		return source.tableName;
	}
	
	public String getDisplayName()
	{		
		String name = source.tableAlias;
		if(TextUtils.isEmpty(name))
		{
			name = source.tableName;
		}
		return name;
	}
	
	/**
	 * 得到该表图层样式的标题
	 */
	public String getTitle()
	{
		return DataManager.getInstance().getLayerStyle(this).getTitle();
	}	
	
	/**
	 * 得到所有的属性字段
	 */
	public ArrayList<FieldDefinition> getFields()
	{
		TableInfo tableInfo = this.getTableInfo();
		ArrayList<FieldDefinition> fields = tableInfo.buildAutoFillArray();
		return fields;
	}
	
	/**
	 * 获取可见的字段(PK_UID,MZGUID等不可见字段会被屏蔽)
	 */
	public ArrayList<FieldDefinition> getVisibleFields()
	{
		ArrayList<FieldDefinition> fd = new ArrayList<FieldDefinition>();
		TableInfo tableInfo = this.getTableInfo();
		ArrayList<FieldDefinition> fields = tableInfo.buildAutoFillArray();
		int size = fields.size();
		List<String> exFields = Arrays.asList(this.excludedFields.split(","));
		for(int i = 0; i < size; i++)
		{
			if(!exFields.contains(fields.get(i).fieldName.toUpperCase()))
			{
				fd.add(fields.get(i));
			}			
		}
		return fd;
	}

	/**
	 * 图层名称
	 */
	public String getTableName()
	{
		// Returns the table id, whereas getName returns the table name.
		return source.tableId;
	}

	@Override
	public String toString()
	{
		return TextUtils.isEmpty(source.tableAlias) ? source.tableName : source.tableAlias;
	}
	
	/**
	 * 是否为空间图层（点、线、面）
	 */
	public boolean isSpatial()
	{
		if(this.source.type == TableType.TablePoint || this.source.type == TableType.TablePolyline || this.source.type == TableType.TablePolygon)
		{
			return true;
		}
		return false;
	}
		
	/**
	 * 说明：通过查询条件获取DataRowSet
	 * @param fields : 查询字段
	 * @param sqlCriteria ：查询条件
	 */
	public DataRowSet queryWhere(String fields, String sqlCriteria)
	{
		String fieldNames = buildColumns(fields);
		DataProvider dataProvider = DataManager.getInstance().getProvider(source.connectionId);
		return dataProvider.queryTable(source.tableName, fieldNames, sqlCriteria, "", null);
	}
		
	public FieldDefinition findField(String name)
	{
		FieldDefinition field = this.getTableInfo().applyMultiSelect(name);
		return field;
	}
	
	/**
	 * 字典查询的过滤条件，由本表的业务样式给出
	 */
	public String getLookupFilter(DataRow row, FieldDefinition fdef)
	{
		return DataManager.getInstance().getLayerStyle(this).getLabelFor(row, fdef);
	}

	/**
	 * Returns the dictionary tree DataManager holds for the field, not a type value.
	 */
	public DictTree getFieldType(FieldDefinition fdef)
	{
		return DataManager.getInstance().getFieldCatalog(fdef);
	}
	
	/**
	 * 图层配置(高级设置)：表信息同时承载该表的配置
	 */
	public LayerConfig getLayerConfig()
	{
		// TableInfo serves as the LayerConfig, so this is the same object getTableInfo returns.
		return getTableInfo();
	}

	/**
	 * 该表在地图上的要素图层
	 */
	public FeatureLayer getLayerInfo()
	{
		return MapzoneApplication.getInstance().getMapControl().getGeoMap().findFeatureLayer(source.tableName);
	}

	public DataProvider getProviderForTable()
	{
		return DataManager.getInstance().getProvider(this.source.connectionId);
	}
	
	/**
	 * 获取指定字段的，可选参数代码
	 */
	public ArrayList<String> getUniqueValues(String fieldname,String sqlwhere)
	{
		// Always asks for ascending order.
		return queryUniqueValues( fieldname, sqlwhere, true);
	}

	/**
	 * 说明：通过查询条件获取DataRowSet
	 * @param provider ：数据工具
	 * @param fields : 查询字段
	 * @param sqlCriteria ：查询条件
	 */
	public DataRowSet queryWithProvider(DataProvider provider, String fields, String sqlCriteria)
	{
		String fieldNames = buildColumns(fields);
		return provider.queryTable(source.tableName, fieldNames, sqlCriteria, "", null);
	}

	/**
	 * 说明：通过查询条件获取DataRowSet
	 * @param fields : 查询字段
	 * @param sqlCriteria ：查询条件
	 * @param sortBy ：排序字段
	 * @param limitInfo 分页字段
	 */
	public DataRowSet queryWithOrder(String fields, String sqlCriteria,String sortBy,String limitInfo)
	{
		String fieldNames = buildColumns(fields);
		DataProvider dataProvider = DataManager.getInstance().getProvider(source.connectionId);
		return dataProvider.queryTable(source.tableName, fieldNames, sqlCriteria, sortBy, limitInfo);
	}
	
	/**
	 * 说明：按条件计数
	 * @param sqlCriteria ：查询条件
	 * @return 根据查询条件返回查询到的记录数
	 */
	public int countRows(String sqlCriteria)
	{
		DataProvider dataProvider = DataManager.getInstance().getProvider(source.connectionId);
		// The count comes back under the alias rows; when no row comes back at all, the result is
		// 0.
		DataRowSet set = dataProvider.queryTable(source.tableName, "COUNT(1) as rows", sqlCriteria, "", null);
		int nums = 0;
		if (set.getRowCount() > 0)
		{
			nums = Integer.valueOf(set.getRow(0).getString("rows")) ;
		}
		else
		{
			nums = 0;
		}
		return nums;
	}
	
	/**
	 * Returns null when all three lookups fail.
	 */
	public  TableInfo getTableInfo()
	{
		TableInfo tableInfo = DataManager.getInstance().getTypeByName(source.tableName);
		if(tableInfo == null)
		{
			//尝试 按名查询
			tableInfo = resolveByName();
			
			//尝试 反解析
			if(tableInfo == null) tableInfo = resolveByAlias(); 
		}
		return tableInfo;
	}
	
	/**
	 * Returns the input unchanged when the layer is unknown, when the input is empty, or when it
	 * is "*". Otherwise brackets are stripped and, for each requested field in a relation group,
	 * group members with a relationIndex not above its own are appended when not yet listed. For
	 * example, a field with index 3 in group g brings in the index 1 and 2 members of g, in
	 * HashMap order.
	 */
	public String expandFields(String layerName, String fieldNames)
	{
		TableDefinition activeTable = DataManager.getInstance().getLayerByName(layerName);
		if(activeTable == null) return fieldNames;
		
		if(!TextUtils.isEmpty(fieldNames) && !fieldNames.equals("*"))
		{
			fieldNames = fieldNames.replace("[", "").replace("]", "");
			String[] array = fieldNames.toUpperCase().split(",");				
			//concat array
			HashMap<String,Boolean> arrayMap = toSet(array);				
			StringBuffer resultSb = new StringBuffer(fieldNames);
			for(String fname : array)
			{
				FieldDefinition fd = activeTable.getField(fname);
				if(fd != null)
				{
					String gname = fd.getRelationGroup();
					if (!TextUtils.isEmpty(gname))
					{						
						int idx = fd.relationIndex;
						HashMap<String,Integer> fdMap = mapByGroup(activeTable.getFields(), gname);
						selectStrategy_concatString(resultSb, fdMap, arrayMap, idx);
					}
						
				}
			}
			fieldNames = resultSb.toString();
		}
		return fieldNames;
	}
	
	private static HashMap<String,Boolean> toSet(String[] array)
	{
		HashMap<String,Boolean> arrayMap = new HashMap<String,Boolean>();
		for(String a : array)
		{
			arrayMap.put(a, true);
		}
		return arrayMap;
	}
	
	/**
	 * Fields with a null or empty group are skipped; each key is a field name and each value is
	 * its relationIndex.
	 */
	private static HashMap<String,Integer> mapByGroup(ArrayList<FieldDefinition> fdArray, String groupName )
	{
		HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
		for(FieldDefinition fd : fdArray)
		{
			String gname = fd.getRelationGroup();
			if(gname != null)
			{
				if ((gname.length() > 0) && (gname.equals(groupName)))
				{
					fieldMap.put(fd.fieldName, fd.relationIndex);
				}
			}
		}
		return fieldMap;
	}
	
	private void selectStrategy_concatString(StringBuffer resultSb, HashMap<String,Integer> fdMap, HashMap<String,Boolean> arrayMap, int currentIndex)
	{
		for(String key : fdMap.keySet())
		{
			if(fdMap.get(key) <= currentIndex && !arrayMap.containsKey(key))
			{
				resultSb.append(",");
				resultSb.append(key);
                arrayMap.put(key, true);
			}
		}
	}
	
	/**
	 * 分页查询
	 * @param fields 需要展示的字段
	 * @param where	sql查询条件
	 * @param pageSize 页大小
	 * @param pageIndex 当前页面数
	 */
	public DataRowSet queryPage(String fields, String where,int pageSize, int pageIndex) 
	{
		String fieldNames = buildColumns(fields);
		
		StringBuilder sb = new StringBuilder();
		sb.append(" LIMIT ");
		sb.append(String.valueOf(pageSize));
        sb.append(" OFFSET ");
        sb.append(String.valueOf(pageIndex * pageSize)); 
		
		DataProvider dataProvider = DataManager.getInstance().getProvider(source.connectionId);
		return dataProvider.queryTable(source.tableName, fieldNames, where, "", sb.toString());
	}
	
    /**
     * For field code, table t, criteria x>1 and bOrder true, this builds SELECT DISTINCT code FROM
     * [t] WHERE x>1 ORDER BY code ASC. fieldName and sqlCriteria go into the text exactly as
     * given. Empty values are left out of the list, and an empty fieldName logs an error and
     * returns an empty list.
     */
    public ArrayList<String> queryUniqueValues(String fieldName,String sqlCriteria,boolean bOrder)
    {
    	ArrayList<String> codeEntities =new ArrayList<String>();
    	if(TextUtils.isEmpty(fieldName))
    	{
    		Log.e("ERROR", "queryUniqueValues(fieldName) error: fieldName = " + fieldName);
			return codeEntities;
		}
    	
    	String tableName = source.tableName;
    	String sql = "SELECT DISTINCT " + fieldName + " FROM ";
        // A name that already contains [ is taken as escaped and used unchanged.
        if(tableName.indexOf('[') < 0) tableName = "[" + tableName + "]"; //尝试用 字符转义
        sql += tableName;
        //添加where条件 
        if(!TextUtils.isEmpty(sqlCriteria))
        {
            sql += " WHERE " + sqlCriteria;
        }
        //添加排序关键字order by
        if(bOrder)
        {
            sql += " ORDER BY " + fieldName + " ASC";
        }
        DataProvider dataProvider = DataManager.getInstance().getProvider(source.connectionId);
        DataRowSet rowset = dataProvider.queryTableInfo(sql);
        List<DataRow> dataRows = rowset.getRows();
        for (DataRow dataRow : dataRows) 
        {
        	if(!TextUtils.isEmpty(dataRow.getString(fieldName)))      	
        	codeEntities.add(dataRow.getString(fieldName));
        }
        return codeEntities;
    }
    
    public boolean tableExists()
    {    	
    	// The connection provider must be a SQLiteDataProvider; any other type makes the cast
    	// throw ClassCastException.
    	return ((SQLiteDataProvider) getProviderForTable()).hasTable(source.tableName);
    }
    
}
