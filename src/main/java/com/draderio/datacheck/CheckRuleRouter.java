package com.draderio.datacheck;

import android.app.Activity;

import java.util.List;

/**
 * 质检项处理钩子，用于在质检项出错时跳转到不同的Activity
 */
public interface CheckRuleRouter {
	/**
	 * 获取质检出错的Activity
	 * @return 质检出错的Activity
	 * @deprecated
	 */
	@Deprecated
	public Class<?> getErrorActivity();
	
	/**
	 * 获取质检出现 showErrorType类型的错误的Activity
	 * @param showErrorType
	 * @return Activity
	 */
	public Class<?> getErrorActivityFor(int showErrorType);
	
	/**
	 * 当出现质检错误时，由钩子自动调用
	 * @param checkRule 出错的质检项
	 * @param filterWhere 条件
	 * @param pk_uid 出错数据的id
	 * @return 是否已处理，为true时不再打开错误页面
	 * @deprecated
	 */
	@Deprecated
	public boolean onRuleError(CheckRule checkRule, String filterWhere, String pk_uid);
	/**
	 * 打开质检项页面
	 *
	 * @param fragmentActivity
	 * @param checkRule		  需要打开的质检项
	 * @param tableName       质检项的表名
	 * @param pk_uids         不符合条件的pk_uid
	 * @return                是否已经打开了质检页面
	 */
	public boolean onRuleOpen(Activity fragmentActivity, CheckRule checkRule, String tableName, List<String> pk_uids);
}
