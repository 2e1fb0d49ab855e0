package com.draderio.datacheck;

import com.draderio.layer.config.DataRow;

import java.util.List;

/**
 * 质检状态监听器
 * <br/>可获取每个表的规则列表、每条数据的规则结果集
 * @see DataCheckLogic#checkRules(String, String, String) 
 */
public interface CheckStateListener {
	/**
	 * 每个表的质检规则加载完毕时调用
	 * @param tableName 表名
	 * @param rules 该表的质检规则
	 */
	void onRulesLoaded(String tableName, List<CheckRule> rules);
	
	/**
	 * 某个表的数据检测出来的结果集
	 * <br/>要查看全部质检结果，需要合并所有表的返回结果
	 * @param tableName 检测的表名
	 * @param tableFilter 查询条件
	 * @param rules 该表有质检错误的质检项
	 * @param rows 出错的数据（已去重）
	 */
	void onRowsChecked(String tableName, String tableFilter, List<CheckRule> rules, List<DataRow> rows);
}
