/*
 * Group header for one table in the increment selection list. It holds the table, its display
 * fields, a check flag that starts false, two row values fixed at construction, and the
 * SelectIncrementBean entries listed under it.
 */
package cn.dradavo.mapzone.bean;

import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;
import java.util.List;

public class SelectIncrementTitleBean {
	private boolean isCheck;
	private TableDefinition table;
	private int hengPingRow;
	private int shuPingRow;

	public int getHengPingRow() {
		return hengPingRow;
	}

	private List<String> showFields;

	/**
	 * The getter returns this list itself and the field is never replaced, so callers fill the
	 * group by adding to it.
	 */
	private List<SelectIncrementBean> selectIncrementBean = new ArrayList<SelectIncrementBean>();

	public SelectIncrementTitleBean(TableDefinition table, List<String> showFields, int hengPingRow, int shuPingRow) {
		super();
		this.table = table;
		this.showFields = showFields;
		this.isCheck = false;
		this.shuPingRow = shuPingRow;
		this.hengPingRow = hengPingRow;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public List<String> getShowFields() {
		return showFields;
	}

	public void setShowFields(List<String> showFields) {
		this.showFields = showFields;
	}

	public TableDefinition getTable() {
		return table;
	}

	public void setTable(TableDefinition table) {
		this.table = table;
	}

	public List<SelectIncrementBean> getSelectIncrementBean() {
		return selectIncrementBean;
	}

	public int getShuPingRow() {
		return shuPingRow;
	}

}
