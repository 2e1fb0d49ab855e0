/*
 * Holds the ignore setting of one check rule, its id plus an ids string shaped like ",'a','b'," or
 * "*", and converts it to and from the JSON objects that DataCheckLogic writes to its config file.
 */
package com.draderio.datacheck;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查数据忽略设置
 */
public class CheckRuleIgnore {
	/** 
	 * 数据质检项id，标示哪个质检项触发
	 */
	private int checkRuleId;
	/** 
	 * 忽略的数据id列表，如 ,'bbb','222',
	 * <br>为*时表示该质检项的所有数据都被忽略
	 */
	private String ignoreDataIds;
	
	public CheckRuleIgnore(int checkRuleId, String ignoreDataIds) {
		super();
		this.checkRuleId = checkRuleId;
		this.ignoreDataIds = ignoreDataIds;
	}

	public int getCheckRuleId() {
		return checkRuleId;
	}
	
	public String getIgnoreDataIds() {
		return ignoreDataIds;
	}
	
	public JSONObject toJson(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("checkRuleId", checkRuleId);
			obj.put("ignoreDataIds", ignoreDataIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}

	public void setIgnoreDataIds(String ignoreDataId) {
		this.ignoreDataIds = ignoreDataId;
	}
	
	/**
	 * Reads the keys written by toJson; a missing key is only printed, leaving the id 0 or the ids
	 * null.
	 */
	public CheckRuleIgnore(JSONObject jsonObj){
		try {
			this.checkRuleId = jsonObj.getInt("checkRuleId");
			this.ignoreDataIds = jsonObj.getString("ignoreDataIds");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
