/*
 * A serializable description of one measurement table: the table, its rank, label, count, group
 * and sub-group fields, and the key column and value that select its rows. JianChiDataAdapter
 * reads it to build the grid. buildFieldList and buildKeyCondition turn it into the column list
 * and the filter used for loading.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;

import java.io.Serializable;
import java.util.List;

/**
 * 检尺设置
 */
public class JianChiSettings implements Serializable{
	private String tableName;
	private String columnName;
	private String labelField;
	private String groupField;
	private String subGroupField;
	private String subGroupValue;
	private String sumField;
	private String keyColumn;
	private String keyValue;

	public JianChiSettings(String tableName,String columnName,String labelField,String sumField) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.labelField = labelField;
		this.sumField = sumField;
	}

	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;		
	}

	public String getLabelField() {
		return labelField;
	}

	public String getKeyColumn() {
		return keyColumn;
	}

	public String getKeyValue() {
		return keyValue;
	}
	/**构建字段列表*/
	public String buildFieldList(){
		TableDefinition layerByName = DataManager.getInstance().getLayerByName(tableName);
		// PK_UID is used when the layer is unknown. The list holds the uid, rank, label and count
		// fields, plus the group field only when that is set.
		String uidField = "PK_UID";
		if(layerByName!=null)
			uidField = layerByName.getUidField();
		StringBuilder builder = new StringBuilder();
		builder.append(uidField);
		builder.append(",");
		builder.append(columnName);
		builder.append(",");
		builder.append(labelField);
		builder.append(",");
		builder.append(sumField);
		if(!TextUtils.isEmpty(groupField)){
			builder.append(",");
			builder.append(groupField);
		}
		return builder.toString();
	}
	/**创建条件*/
	public String buildKeyCondition() {
		// Quotes the same way as the activity's quoteLiteral: a key value of a'b gives
		// keyColumn='a''b', and a null value becomes the quoted text null.
		return keyColumn+"='"+String.valueOf(keyValue).replace("'", "''")+"'";
	}

	public String getSumField() {
		return sumField;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getGroupField() {
		return groupField;
	}

	public String getSubGroupField() {
		return subGroupField;
	}

	public String getSubGroupValue() {
		return subGroupValue;
	}

	public void setKey(String keyColumn, String keyValue) {
		setKeyColumn(keyColumn);
		setKeyValue(keyValue);
	}
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	public void setSubGroupField(String subGroupField) {
		this.subGroupField = subGroupField;
	}
	@Override
	public JianChiSettings clone() {
		// The items list is shared with the original, not copied.
		JianChiSettings config2 = new JianChiSettings(this.tableName,this.columnName,this.labelField,this.sumField);
		config2.setKey(this.keyColumn,this.keyValue);
		config2.groupField = this.groupField;
		config2.setSubGroup(this.subGroupField,this.subGroupValue);
		config2.setItems(this.items);
		return config2;
	}
	public void setSubGroupValue(String subGroupValue) {
		this.subGroupValue = subGroupValue;	
	}
	public void setSubGroup(String subGroupField, String subGroupValue) {
		setSubGroupField(subGroupField);
		setSubGroupValue(subGroupValue);
	}
	
	private List<JianChiOption> items;
	public void setItems(List<JianChiOption> items) {
		this.items = items;
	}
	public List<JianChiOption> getItems() {
		return items;
	}
}
