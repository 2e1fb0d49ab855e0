/*
 * Groups, for one table, the mzguid lists of created, updated and deleted records. The lists start
 * empty and are returned directly, so callers add to them in place. The setters replace the list
 * references, and setting null makes the matching getter return null.
 */
package cn.dradavo.mapzone.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来缓存对应表的变化的源数据
 */
public class UpDateIncrementBean {

	String tableName;

	List<String> createIncrementMzguid = new ArrayList<>();

	List<String> updateIncrementMzguid = new ArrayList<>();

	List<String> deleteIncrementMzguid = new ArrayList<>();

	public UpDateIncrementBean(String tableName) {
		this.tableName = tableName;
	}

	public List<String> getCreateIncrementMzguid() {
		return createIncrementMzguid;
	}

	public List<String> getDeleteIncrementMzguid() {
		return deleteIncrementMzguid;
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getUpdateIncrementMzguid() {
		return updateIncrementMzguid;
	}

	public void setCreateIncrementMzguid(
			List<String> createIncrementMzguid) {
		this.createIncrementMzguid = createIncrementMzguid;
	}

	public void setDeleteIncrementMzguid(
			List<String> deleteIncrementMzguid) {
		this.deleteIncrementMzguid = deleteIncrementMzguid;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setUpdateIncrementMzguid(
			List<String> updateIncrementMzguid) {
		this.updateIncrementMzguid = updateIncrementMzguid;
	}

}
