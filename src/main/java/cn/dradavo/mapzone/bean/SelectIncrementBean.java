/*
 * Wraps one changed record: a live DataRow or, for a deletion, a JSONObject snapshot. It carries
 * the record's mzguid, a modify type, the fields to display and a check flag for selection. equals
 * identifies a record by mzguid alone.
 */
package cn.dradavo.mapzone.bean;

import com.draderio.layer.config.DataRow;

import java.util.List;

import org.json.JSONObject;

public class SelectIncrementBean {
	private boolean check = false;

	private List<String> showFields;

	private DataRow dataRow;
	private String mzguid;
	private int modifyType;
	private JSONObject deleteDataROW;

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	private boolean isTitle;

	/**
	 * Sets only isTitle, and every other field keeps its default, so mzguid stays null until
	 * setMzguid is called.
	 */
	public SelectIncrementBean(boolean isTitile) {
		this.isTitle = isTitile;
	}

	public List<String> getShowFields() {
		return showFields;

	}

	public void setShowFields(List<String> showFields) {
		this.showFields = showFields;
	}

	public DataRow getDataRow() {
		return dataRow;
	}

	public void setDataRow(DataRow dataRow) {
		this.dataRow = dataRow;
	}

	public String getMzguid() {
		return mzguid;
	}

	public void setMzguid(String mzguid) {
		this.mzguid = mzguid;
	}

	public int getModifyType() {
		return modifyType;
	}

	public void setModifyType(int modifyType) {
		this.modifyType = modifyType;
	}

	public JSONObject getDeleteDataROW() {
		return deleteDataROW;
	}

	public void setDeleteDataROW(JSONObject deleteDataROW) {
		this.deleteDataROW = deleteDataROW;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SelectIncrementBean) {
			SelectIncrementBean selectIncrementBean = (SelectIncrementBean) obj;
			if (selectIncrementBean.getMzguid().equals(getMzguid())) {
				return true;
			}
			return false;
		} else {
			if (((DataRow) obj).getString("mzguid").equals(getMzguid())) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Used for a deleted record: it stores the JSON snapshot and leaves dataRow null.
	 */
	public SelectIncrementBean(boolean check, List<String> showFields, JSONObject deleteDataROW, String mzguid,
			int modifyType) {
		super();
		this.check = check;
		this.showFields = showFields;
		this.deleteDataROW = deleteDataROW;
		this.mzguid = mzguid;
		this.modifyType = modifyType;

	}

	public SelectIncrementBean(boolean check, List<String> showFields, DataRow dataRow, String mzguid, int modifyType) {
		super();
		this.check = check;
		this.showFields = showFields;
		this.dataRow = dataRow;
		this.mzguid = mzguid;
		this.modifyType = modifyType;
		this.isTitle = false;
	}

}
