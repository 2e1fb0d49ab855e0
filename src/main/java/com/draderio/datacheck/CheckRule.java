/*
 * Holds one logic-relation check and runs it against the data. queryRows builds a query that
 * selects the target table's rows reachable from the main table under the caller's filter, then
 * keeps rows that meet logicCondition but fail logicResult. When target and main table differ,
 * findJoinPath collects LinkRule relations from DataManager and buildSql turns them into a comma
 * join. Ignore state lives in the DataCheckLogic singleton keyed by ruleId, so setRuleId must run
 * before the ignore methods or queryRows. Because rows is transient, a serialized copy arrives
 * with rows null while resultKeys is kept.
 */
package com.draderio.datacheck;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.LinkRule;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.util.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 质检项
 * <br/>存储质检项名称、条件等信息
 */
@SuppressWarnings("serial")
public class CheckRule implements Serializable {
	/**
	 * 质检项标题
	 */
	private String ruleName;
	/**
	 * 质检项目标表（小写）
	 */
	private String tableName;

	/**
	 * 质检逻辑公式
	 */
	private String logicCondition;

	/**
	 * 逻辑主体答案
	 */
	private String logicResult;

	/**
	 * 需要查询的字段名多个以逗号分隔，*代表查询所有字段
	 */
	private String metadataFields;

	/**
	 * 规则id
	 */
	private int ruleId;

	/**
	 * 质检结果集的主键值
	 */
	private ArrayList<String> resultKeys;

	private int objectId;

	/**
	 * 目标数据，质检后保存
	 */
	private transient ArrayList<DataRow> rows;

	/**
	 * Lowercases tableName so it matches the lowercase keys DataCheckLogic groups rules under; a
	 * null tableName throws here. An empty metadataFields becomes "*", all fields.
	 */
	public CheckRule(String ruleName, String tableName, String logicRelation,
					 String logicResult, String metadataFields) {
		super();
		this.ruleName = ruleName;
		this.tableName = tableName.toLowerCase();
		this.logicCondition = logicRelation;
		this.logicResult = logicResult;
		this.metadataFields = TextUtils.isEmpty(metadataFields) ? "*"
				: metadataFields;
	}

	/**
	 * 拼接where条件
	 *
	 * @return
	 */
	private String buildFilterClause() {
		// Keeps rows that satisfy the condition but not the expected result. Example: condition
		// A>0 and result B=1 give " (A>0) AND NOT (B=1)". An empty condition gives " ( 1=1 )", and
		// an empty result drops the AND NOT part, so every row matching the condition counts.
		StringBuilder sbFilter = new StringBuilder();
		sbFilter.append(" ");
		boolean empty = TextUtils.isEmpty(logicCondition);
		//没有where子句，则全表查找
		String filter = empty ? " 1=1 " : logicCondition;
		sbFilter.append("(").append(filter).append(")");
		if (!TextUtils.isEmpty(logicResult)) {
			sbFilter.append(" AND NOT (").append(logicResult).append(")");
		}
		return sbFilter.toString();
	}

	public ArrayList<String> getResultKeys() {
		return resultKeys;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getResultCount() {
		return null == resultKeys ? 0 : resultKeys.size();
	}

	public int getObjectId() {
		return objectId;
	}

	public String getLogicCondition() {
		return logicCondition;
	}

	public String getLogicResult() {
		return logicResult;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getMetadataFields() {
		return metadataFields;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * 是否有质检错误
	 *
	 * @return
	 */
	public boolean hasResults() {
		// False before any query and after one that matched nothing; in the latter case resultKeys
		// is an empty list, not null.
		return resultKeys != null && resultKeys.size() > 0;
	}

	/**
	 * 是否忽略该质检项
	 *
	 * @return
	 * @see DataCheckLogic#isIgnoreAll(int)
	 */
	public boolean isIgnored() {
		return DataCheckLogic.getInstance().isIgnoreAll(ruleId);
	}

	/**
	 * 忽略该质检项的所有数据，或清除该质检项的忽略设置
	 * <br/>如果质检项被忽略，则以后质检对应该 质检项的数据时，直接过滤
	 * @param ignored 为true时清除忽略设置，为false时忽略所有数据
	 * @see DataCheckLogic#setIgnoreAll(int, boolean)
	 */
	public void setIgnored(boolean ignored) {
		DataCheckLogic.getInstance().setIgnoreAll(ruleId, ignored);
	}

	/**
	 * 移除忽略的数据
	 *
	 * @param dataId 要移除的数据
	 */
	public void removeIgnoreData(String dataId) {
		DataCheckLogic.getInstance().removeIgnoreData(ruleId, dataId);
	}

	/**
	 * 执行质检过程，查询不满足规则的数据（已忽略的数据除外）
	 *
	 * @param provider
	 * @param mainTableName
	 * @param filter
	 * @return 不满足规则的数据，全部忽略时为null
	 */
	public ArrayList<DataRow> queryRows(DataProvider provider,
			String mainTableName, String filter) {
		ArrayList<DataRow> rowList = null;
		// Cleared first, so a fully ignored rule or a failed query reports no results.
		this.resultKeys = null;

		// The stored list has the form ",'a','b',"; "*" means the whole rule is ignored, so no
		// query runs and null is returned.
		String ignoreId = DataCheckLogic.getInstance().getIgnoreData(ruleId);
		if (ignoreId == null) {
			ignoreId = "";
		} else if (ignoreId.equals("*")) {
			return rowList;
		}
		String sql = buildSql(mainTableName, filter, tableName, ignoreId);
		if (TextUtils.isEmpty(sql)) {
			throw new NullPointerException("没有获取到 " + mainTableName + " ,"
					+ tableName + " 的关联sql语句");
		}

		// Wraps the join query as a subquery so the rule's expressions apply to the target table's
		// columns. Example: "select * from [t] where X=1" becomes "SELECT * from (select * from
		// [t] where X=1) where  (A>0) AND NOT (B=1)".
		sql = "SELECT * from (" + sql + ") where " + buildFilterClause();
		DataRowSet r = null;
		try {
			r = provider.queryTableInfo(sql);
		} catch (Exception e) {
			throw new RuntimeException("质检查询失败: " + ruleName, e);
		}
		// Non-empty only when rows came back, so a rule with results also has non-null rows, which
		// DataCheckLogic.distinctRecords relies on.
		resultKeys = new ArrayList<String>();

		if (r != null && r.getRowCount() > 0) {
			rowList = r.getRows();
			for (DataRow row : rowList) {
				row.setTableName(tableName);
				resultKeys.add(row.getPrimaryKeyValue());
			}
		}

		this.rows = rowList;
		return rowList;
	}

	public List<DataRow> getRows(){
		return rows;
	}
	
	/**
	 * Same table ignoring case reads it directly; otherwise it joins along findJoinPath and
	 * returns an empty string when no path exists. Both forms exclude ignored ids by a NOT IN list
	 * on MZGUID.
	 */
	public String buildSql(String mainTableName, String filter,
			String tableName, String ignoreId) {
		StringBuilder buffer = new StringBuilder();
		// 如果两个表相同，则不需要执行内链
		if (mainTableName.equalsIgnoreCase(tableName)) {
			// 表名没有方括号时加上方括号
			String name = mainTableName.indexOf('[') < 0 ? "[" + mainTableName
					+ "]" : mainTableName;
			buffer.append("select * from ");
			buffer.append(name);

			buffer.append(" where ");
			buffer.append(filter);
			if (!TextUtils.isEmpty(ignoreId)) {
				// Strips the outer commas of the stored form: ",'a','b'," becomes "'a','b'",
				// giving "MZGUID NOT IN ('a','b')".
				ignoreId = ignoreId.trim();
				if (ignoreId.startsWith(","))
					ignoreId = ignoreId.substring(1);
				if (ignoreId.endsWith(","))
					ignoreId = ignoreId.substring(0, ignoreId.length() - 1);
				buffer.append(" AND ");
				buffer.append("MZGUID");
				buffer.append(" NOT IN (");
				buffer.append(ignoreId);
				buffer.append(") ");
			}

			return buffer.toString();
		}

		List<LinkRule> lst = findJoinPath(mainTableName, tableName);
		if (ListUtils.isEmpty(lst))
			return "";
		
		buffer.append("SELECT ");
		buffer.append(tableName);
		buffer.append(".* FROM ");

		// Lists the first relation's left table, then each right table, so relations A-B and B-C
		// give "FROM A,B,C".
		for (int i = 0, count = lst.size(); i < count; i++) {
			LinkRule rule = lst.get(i);
			if (i == 0)
				buffer.append(rule.getLeftTable());
			buffer.append(",");
			buffer.append(rule.getRightTable());
		}

		buffer.append(" WHERE ");
		buffer.append(filter);

		for (int i = 0, count = lst.size(); i < count; i++) {
			LinkRule rule = lst.get(i);
			buffer.append(" AND ");
			buffer.append(rule.toJoinCondition());
		}

		if (!TextUtils.isEmpty(ignoreId)) {
			// 去掉首尾的逗号，否则 NOT IN 列表语法错误
			ignoreId = ignoreId.trim();
			if (ignoreId.startsWith(","))
				ignoreId = ignoreId.substring(1);
			if (ignoreId.endsWith(","))
				ignoreId = ignoreId.substring(0, ignoreId.length() - 1);
			buffer.append(" AND ");
			buffer.append(tableName);
			buffer.append(".");
			buffer.append("MZGUID");
			buffer.append(" NOT IN (");
			buffer.append(ignoreId);
			buffer.append(") ");
		}

		return buffer.toString();
	}

	/**
	 * 查找两个表之间的连接路径
	 * @param mainTableName
	 * @param tableName
	 * @return
	 */
	private List<LinkRule> findJoinPath(String mainTableName, String tableName) {
		DataManager mgr = DataManager.getInstance();

		// 查找两者之间的所有关联
		List<LinkRule> rules = new ArrayList<LinkRule>();
		LinkRule rule = mgr.findRelation(mainTableName, tableName);
		if (rule != null) {
			rules.add(rule);
		} else {
			// Climbs from the target through getParentTableName, inserting each relation at the
			// front so the list runs from main table to target. Example: main A, chain C to B to A
			// yields [A-B, B-C]. A table with no parent ends the search with null.
			while (!mainTableName.equalsIgnoreCase(tableName)) {
				String mainTableId = mgr.getParentTableName(tableName);
				if(TextUtils.isEmpty(mainTableId)){
					return null;
				}
				rule = mgr.findRelation(mainTableId, tableName);
				rules.add(0, rule);

				tableName = mainTableId;
			}
		}

		return rules;
	}

	/**
	 * 设置该质检项的质检编号
	 * <br/>即质检项表中的OBJECTID
	 * @param ruleId 要设置的质检项编号
	 */
	public void setRuleId(int ruleId){
		this.ruleId = ruleId;
	}
	
	/**
	 * 设置忽略项
	 * <br/>设置某个忽略项，则以后都不再处理其结果
	 * @param ignoreData 要设置的忽略项
	 */
	public void setIgnoreData(String ignoreData) {
		DataCheckLogic.getInstance().addIgnoreData(ruleId, ignoreData);
	}
	
	/**
	 * 判断该数据是否已被忽略
	 * @param ignoreData 数据的id
	 * @return 是否已忽略
	 */
	public boolean isIgnoredBy(String ignoreData){
		// Matches the quoted form written by DataCheckLogic.addIgnoreData: id a'b is searched as
		// ",'a''b',", so part of a longer id never matches.
		String tmp = DataCheckLogic.getInstance().getIgnoreData(ruleId);
		if(TextUtils.isEmpty(tmp)) return false;
		
		if(tmp.equals("*")){
			return true;
		}else{
			String key = ",'" + String.valueOf(ignoreData).replace("'", "''") + "',";
			if(tmp.contains(key)){
				return true;
			}
		}
		
		return false;
	}
}
