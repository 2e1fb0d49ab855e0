/*
 * Pairs a table name with its alias. Both stay null until set, and the getters return them
 * unchanged.
 */
package cn.dradavo.mapzone.bean;

public class TableNameBean {



	private String tableName;
	
	
	
	
	
	
	
	public String getTableAliasName() {
		return tableAliasName;
	}

	public void setTableAliasName(String tableAliasName) {
		this.tableAliasName = tableAliasName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	private String tableAliasName;
}
