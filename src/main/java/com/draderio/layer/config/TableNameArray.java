/*
 * Holds table names in its own array field, kept apart from the inherited JSONArray elements.
 */
package com.draderio.layer.config;

import org.json.JSONArray;

//一个可以存放表名称的列表
public class TableNameArray extends JSONArray{
	
	private String[] tables=new String[] {};

	//get方法
	public String[] getTables() {
		return tables;
	}
	//set方法，传入null时置为空数组
	public void setTables(String[] tables) {
		// Null is stored as an empty array, so getTables never returns null.
		if(tables==null)
		{
			this.tables=new String[] {};
		}
		else
		{
			this.tables=tables;
		}
	}
	
	

}
