/*
 * Runs the logic-relation checks and keeps their ignore settings, as one shared instance. init
 * loads every rule from the FS_DATACHECK_ITEM table of the meta database into rulesByTable and
 * reads the ignore list from a JSON file beside that database; both must be loaded before checks
 * or ignore edits. runChecks walks a table and the names DataManager lists for it, calling
 * CheckRule.queryRows for each cached rule and notifying the state listener. Ignore edits from
 * CheckRule come back here, change ignoreConfigs and rewrite the whole file. The show and open
 * methods pick the activity or router hook that displays results.
 */
package com.draderio.datacheck;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.checkrule.ui.CheckDataResultActivity;
import com.draderio.mapzone.checkrule.ui.DefaultShowCheckErrorActivity;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.calvira.dradavo.task.OperationTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 质检模块逻辑
 */
public class DataCheckLogic {

	/**
	 * 忽略项管理
	 */
	private SparseArray<CheckRuleIgnore> ignoreConfigs;
	/**
	 * 忽略项配置文件路径
	 */
	private String configPath;
	/**
	 * 质检项缓存
	 * <br/>键 目标表
	 * <br/>值 质检规则
	 */
	private HashMap<String, List<CheckRule>> rulesByTable = new HashMap<String, List<CheckRule>>();

	/**
	 * When non-null, told by checkRules when a table's rules are loaded and again with its failing
	 * rules and rows.
	 */
	private CheckStateListener stateListener;
	/**
	 * 存储各表对应的质检Activity
	 */
	private HashMap<String, Class<?>> ruleActivities = new HashMap<String, Class<?>>();

	private CheckRuleRouter router;

	// 单例模式
	private static final DataCheckLogic INSTANCE = new DataCheckLogic();

	private DataCheckLogic() {
		ignoreConfigs = new SparseArray<CheckRuleIgnore>();
	}

	public static DataCheckLogic getInstance() {
		return INSTANCE;
	}

	/**
	 * 从元数据库加载所有逻辑关系质检规则
	 * @return 键为表名（小写），值为该表的质检规则
	 */
	private HashMap<String, List<CheckRule>> loadCheckRules() {
		// Keys are lowercase table names, the same form checkRules and hasCheckRules look up.
		HashMap<String, List<CheckRule>> checkRules = new HashMap<String, List<CheckRule>>();

		DataProvider dataProvider = DataManager.getInstance().getMetaDb();
		// Only an SQLite provider can report the table, so any other meta database yields no
		// rules.
		if (!isTableAvailable(dataProvider, "FS_DATACHECK_ITEM")) {
			return checkRules;
		}
		String sql = "SELECT " + "OBJECTID," + "C_DATACHECTITEMNAME," + "B_DATACHECKPARAMETER"
				+ " FROM " + "FS_DATACHECK_ITEM" + " where " + "I_DATACHECTITEMID='LogicRelationCheckItem' ";

		DataRowSet data = dataProvider.queryTableRows(sql, true);
		CheckRule bean = null;
		if (data == null || data.getRowCount() <= 0) {
			return checkRules;
		}

		ArrayList<DataRow> array = data.getRows();

		try {
			// Rows whose parameters fail parseRule are logged and skipped; an encoding or JSON
			// exception ends the loop, keeping rules gathered so far.
			for (DataRow object : array) {
				bean = parseRule(object);
				if (bean == null) {
					Log.i(DataCheckLogic.class.getSimpleName(),
							"bean is null, bean:"
									+ object.getString("C_DATACHECTITEMNAME"));
					continue;
				}
				bean.setRuleId(object.getInt("OBJECTID"));
				String tableName = bean.getTableName().toLowerCase();
				List<CheckRule> lst = checkRules.get(tableName);
				if (lst == null) {
					lst = new ArrayList<CheckRule>();
					checkRules.put(tableName, lst);
				}

				lst.add(bean);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return checkRules;
	}

	public CheckRuleRouter getRouter() {
		return router;
	}

	/**
	 * 设置质检路由
	 * <br/>用于根据不同的规则跳转到不同的质检页面
	 * @param router
	 */
	public void setRouter(CheckRuleRouter router) {
		this.router = router;
	}

	/**
	 * 预加载所有质检项及忽略项配置
	 * @param metaDbPath 元数据库路径，忽略项配置文件位于其同一目录下
	 */
	public void init(String metaDbPath) {
		long t = System.currentTimeMillis();
		File fi = new File(metaDbPath);
		// The config sits beside the meta database: "/d/meta.db" gives
		// "/d/checkRuleIgnore.config".
		configPath = fi.getParent() + File.separator + "checkRuleIgnore.config";

		rulesByTable = loadCheckRules();
		ignoreConfigs = loadIgnoreConfigs();

		Log.i("TAG", "加载所有质检项耗时：" + (System.currentTimeMillis() - t) + "ms");
	}

	/**
	 * 逻辑质检
	 * @param mainTableName 主要查询表名
	 * @param filter 查询条件
	 * @param tableName 要质检的表，为空时取主表
	 * @return key:表名，value:质检项列表
	 */
	public HashMap<String, List<CheckRule>> runChecks(String mainTableName,
			String filter, String tableName) {
		return runChecksWithChildren(mainTableName, filter, tableName, true);
	}

	/**
	 * 检测
	 * @param mainTableName 主要查询表名
	 * @param filter 查询条件
	 * @param tableName 要质检的表，为空时取主表
	 * @param includeChild 是否同时检测子表
	 * @return key:表名，value:质检项列表
	 */
	public HashMap<String, List<CheckRule>> runChecksWithChildren(
			String mainTableName, String filter, String tableName,
			boolean includeChild) {
		// The top table is stored under the name as passed, not lowercased; a later table with the
		// same key overwrites an earlier one through putAll.
		HashMap<String, List<CheckRule>> results = new HashMap<String, List<CheckRule>>();
		if (TextUtils.isEmpty(tableName)) {
			tableName = mainTableName;
		}

		List<CheckRule> cp = checkRules(mainTableName, filter, tableName);
		if (cp != null) {
			results.put(tableName, cp);
		}

		if (includeChild) {
			// Each name returned by getFieldNames is checked through runChecks, which again
			// includes its own names, so the walk recurses down until a table returns none.
			List<String> childTables = DataManager.getInstance().getFieldNames(
					tableName);

			if (childTables != null && childTables.size() > 0) {
				for (String table : childTables) {
					results.putAll(runChecks(mainTableName, filter, table));
				}
			}
		}

		return results;
	}

	/**
	 * 获取目标表对应的质检Activity
	 * @param tableName 表名
	 * @return 质检Activity
	 */
	public Class<?> getRuleActivity(String tableName) {
		return ruleActivities.get(tableName.toLowerCase());
	}

	/**
	 * 执行规则（检测规则核心方法）
	 * @param mainTableName 主表名
	 * @param filter 条件
	 * @param tableName 要质检的表名
	 * @return 该表的质检项，没有质检项时为null
	 */
	private List<CheckRule> checkRules(String mainTableName, String filter,
			String tableName) {
		List<CheckRule> cp = null;

		// Both names are lowercased to match the rule cache and the lowercase main table name that
		// CheckRule.buildSql compares.
		final String tableNameLowerCase = mainTableName.toLowerCase();
		tableName = tableName.toLowerCase();

		cp = rulesByTable.get(tableName);
		if (cp != null && cp.size() > 0) {
			// Every rule of the table queries through the provider of the target table's layer.
			DataProvider provider = DataManager.getInstance().findLayer(
					tableName).getProviderForTable();
			final String tableNameFinal = tableName;
			if (stateListener != null) {
				stateListener.onRulesLoaded(tableNameFinal, cp);
			}
			for (CheckRule bean : cp) {
				// 过滤已忽略的图斑数据
				bean.queryRows(provider, tableNameLowerCase, filter);
			}
			if(stateListener != null){
				// Only rules with results are passed on, so every rule here has non-null rows.
				List<DataRow>  rows = distinctRecords(filterWithResults(cp));
				stateListener.onRowsChecked(tableNameFinal, filter, filterWithResults(cp),rows);
			}
			// Returns all rules of the table, including ones without results; callers use
			// filterWithResults to keep the failing ones.
			return cp;
		}

		return null;
	}

	/**
	 * 忽略项的更新操作
	 * <br/>外部不应调用该方法
	 * @param ruleId
	 * @param ignoreData
	 */
	private void setIgnoreData(int ruleId, String ignoreData) {
		// A null ignoreData removes the entry, or does nothing when none exists; otherwise the
		// entry is created or its ids replaced.
		CheckRuleIgnore iData = ignoreConfigs.get(ruleId);
		if (iData == null) {
			if (ignoreData == null)
				return;

			iData = new CheckRuleIgnore(ruleId, ignoreData);
			ignoreConfigs.put(ruleId, iData);
		} else {
			if (ignoreData == null) {
				ignoreConfigs.remove(ruleId);
			} else if (!iData.getIgnoreDataIds().equals(ignoreData)) {
				iData.setIgnoreDataIds(ignoreData);
			}
		}

		// Rewrites the file on every change, so the file mirrors ignoreConfigs.
		saveIgnoreConfigs(ignoreConfigs);
	}

	/**
	 * 去除重复的记录
	 * <br/>不同检测项中可能存在重复的数据，需要将其过滤掉
	 * @param checkRules 质检项列表
	 * @return 过滤后的记录列表
	 */
	private List<DataRow> distinctRecords(List<CheckRule> checkRules) {
		// Keeps the first row seen for each primary key, in rule order then row order. Example:
		// rule 1 rows a,b and rule 2 rows b,c give a,b,c.
		List<DataRow> list = new ArrayList<DataRow>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		for(CheckRule checkRule : checkRules){
			List<DataRow> rows = checkRule.getRows();
			
			for(DataRow row : rows){
				if(!map.containsKey(row.getPrimaryKeyValue())){
					list.add(row);
					map.put(row.getPrimaryKeyValue(), null);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * 判断质检项是否全部忽略
	 * @param ruleId
	 * @return
	 */
	public boolean isIgnoreAll(int ruleId) {
		String iData = getIgnoreData(ruleId);
		if (iData == null)
			return false;
		return iData.equals("*");
	}

	public void showCheckDataResult(Context context,
			final String mainTableName, final String filter,
			final String tableName, final CheckResultCallback callback,
			final int showErrorType) {
		// runOperation returns the result map of runChecks, which handleResult casts back.
		OperationTask task = new OperationTask(context, "") {
			@SuppressWarnings("unchecked")
			@Override
			protected Object runOperation() throws Exception {
				return runChecks(mainTableName, filter, tableName);
			}

			@Override
			protected boolean handleResult(Context context, Object result)
					throws Exception {
				@SuppressWarnings("unchecked")
				HashMap<String, List<CheckRule>> checkRules = (HashMap<String, List<CheckRule>>) result;
				// A callback that handles the results suppresses the built-in result screen.
				if (callback != null && callback.handleResults(checkRules))
					return false;

				Intent intent = new Intent(context,
						CheckDataResultActivity.class);
				intent.putExtra("main_tableName", mainTableName);
				intent.putExtra("tableName", tableName);
				intent.putExtra("filter", filter);
				intent.putExtra("checkRules", checkRules);
				intent.putExtra("showErrorType", showErrorType);
				intent.putExtra("isCheckChildTable", true);
				// 只查到一条数据时，传入其主键
				TableDefinition layer = DataManager.getInstance().findLayer(
						tableName);
				if (layer != null) {
					DataProvider provider = layer.getProviderForTable();
					String mainName = mainTableName;
					String tablePhysicalName = (mainTableName.indexOf('[') < 0 ? "["
							+ mainName + "]"
							: mainName);
					// Fetching at most two rows is enough to tell one match from several: a single
					// row passes its primary key as pk_uid, while zero or two pass none.
					String sql = "SELECT * FROM " + tablePhysicalName
							+ " WHERE " + filter + " limit 2";
					DataRowSet rows = provider.queryTableInfo(sql);
					if (rows != null && rows.getRowCount() == 1) {
						String uid = rows.getRow(0).getPrimaryKeyValue();
						if (!TextUtils.isEmpty(uid))
							intent.putExtra("pk_uid", uid);
					}
				}
				context.startActivity(intent);
				return true;
			}

		};
		task.execute();
	}

	/**
	 * 移除某条具体数据的忽略状态(比如图斑)
	 * @param ruleId
	 * @param ignoreId 指定的ignoreId
	 */
	public void removeIgnoreData(int ruleId, String ignoreId) {
		String data = getIgnoreData(ruleId);
		if (!TextUtils.isEmpty(data)) {
			// Example: data ",'a','b'," and id b replace ",'b'," with ",", leaving ",'a',".
			// Removing the last id leaves ",", which becomes null and drops the whole entry. A "*"
			// list never contains the quoted form, so it stays.
			String tmp = "," + quoteIgnoreId(ignoreId) + ",";

			if (data.contains(tmp)) {
				data = data.replace(tmp, ",");
				if (data.equals(","))
					data = null;
				setIgnoreData(ruleId, data);
			}
		}
	}

	/**
	 * 判断某个表是否有质检项
	 * @param tableName 表名
	 * @return true 是，false 否
	 */
	public boolean hasCheckRules(String tableName) {
		return rulesByTable.keySet().contains(tableName.toLowerCase());
	}

	// 判断表是否存在
	private boolean isTableAvailable(DataProvider provider, String tableName) {
		// Only SQLite providers can answer; every other provider counts as lacking the table.
		if (provider instanceof SQLiteDataProvider) {
			return ((SQLiteDataProvider) provider).hasTable(tableName);
		}

		return false;
	}

	/**
	 * 解析配置文件
	 * @return
	 */
	private SparseArray<CheckRuleIgnore> loadIgnoreConfigs() {
		SparseArray<CheckRuleIgnore> ignores = new SparseArray<CheckRuleIgnore>();

		File file = new File(configPath);
		// A missing file means no ignores yet.
		if (!file.exists()) {
			return ignores;
		}

		BufferedReader reader = null;
		try {
			FileInputStream inputStream = new FileInputStream(configPath);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String lineString;
			StringBuilder sb = new StringBuilder();
			// Lines are joined without newlines, and the content must be a JSON array; a parse
			// error keeps the entries read before it.
			while ((lineString = reader.readLine()) != null) {
				sb.append(lineString);
			}

			JSONArray jsonArray = (JSONArray) new JSONTokener(sb.toString())
					.nextValue();
			JSONObject jsonObj = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObj = jsonArray.getJSONObject(i);
				CheckRuleIgnore cip = new CheckRuleIgnore(jsonObj);
				ignores.put(cip.getCheckRuleId(), cip);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ignores;
	}

	/**
	 * 将质检参数转换为质检项
	 * @param datacheckTem
	 * @return 质检项，参数无效时为null
	 * @throws UnsupportedEncodingException
	 * @throws JSONException
	 */
	private CheckRule parseRule(DataRow datacheckTem)
			throws UnsupportedEncodingException, JSONException {
		// Row values are keyed by lowercase column names, so the lookup uses
		// "b_datacheckparameter".
		String B_DATACHECKPARAMETER = "B_DATACHECKPARAMETER".toLowerCase();
		Object object = datacheckTem.getValues().get(B_DATACHECKPARAMETER);

		String text = null;
		// A blob is decoded as GB2312 and a string is used as is; any other type is not a valid
		// rule.
		if (object instanceof byte[]) {
			byte[] blob = (byte[]) object;
			text = new String(blob, "GB2312");
			text = new String(text.getBytes("UTF-8"), "UTF-8");
		} else if (object instanceof String) {
			text = (String) object;
		} else {
			return null;
		}

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(text);// 把文本转为jsonObject

			if (!validateRule(jsonObject)) {
				Log.i("DataCheckLogic", "bean不合格bean:"
						+ datacheckTem.getString("C_DATACHECTITEMNAME"));
				return null;
			}

			String tableName = jsonObject.getString("MetadataDataSource");
			String metadataFields = jsonObject
					.getString("MetadataFields");

			String ruleName = datacheckTem.getString("C_DATACHECTITEMNAME");
			// Line breaks in the condition and result become spaces so the expressions stay on one
			// line in the query.
			return new CheckRule(ruleName, tableName, jsonObject
					.getString("LogicCondition").replaceAll("\r\n", " "),
					jsonObject
							.getString("LogicResult").replaceAll("\r\n", " "),
					metadataFields);
		} catch (JSONException e) {
			Log.i("DataCheckLogic",
					"convertLogicRelationToCheckBean:error"
							+ datacheckTem.getString("C_DATACHECTITEMNAME"));
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 验证质检项的参数是否有效
	 * @param jsonObject
	 * @return
	 * @throws JSONException
	 */
	private boolean validateRule(JSONObject jsonObject) throws JSONException {
		String tableName = jsonObject.getString("MetadataDataSource");
		// The target table must be a layer known to DataManager, or the rule is dropped.
		TableDefinition dt = DataManager.getInstance().findLayer(tableName);
		if (dt == null) {
			Log.i("DataCheckLogic", "数据库中不存在表：" + tableName);
			return false;
		}

		String metadataFields = jsonObject.getString("MetadataFields")
				.trim();

		// 为空代表查询所有字段，省略验证字段
		if (TextUtils.isEmpty(metadataFields)) {
			return true;
		}

		metadataFields = metadataFields.replaceAll("\r\n", " ");
		// Fields are split on commas without trimming, so each piece is looked up exactly as
		// written.
		String[] fields = metadataFields.split(",");

		for (String fieldName : fields) {
			if (dt.getField(fieldName) == null) {
				Log.i("DataCheckLogic", "表" + tableName + "不存在字段："
						+ fieldName);
				return false;
			}
		}

		return true;
	}

	/**
	 * 质检出错时，打开对应的错误页面
	 */
	public void showRuleError(Context context,
			ArrayList<CheckRule> checkRuleList, CheckRule checkRule,
			String filterWhere, String pk_uid, int showErrorType) {
		// 告知调用者，出现质检错误
		if (router != null && router.onRuleError(checkRule, filterWhere, pk_uid))
			return;

		// Order of choice: the per-table activity, then router.getErrorActivityFor, then
		// router.getErrorActivity, then DefaultShowCheckErrorActivity. FLAG_ACTIVITY_NEW_TASK is
		// added only when the router is consulted.
		Class<?> cls = getRuleActivity(checkRule.getTableName().toLowerCase());
		Intent intent = new Intent();
		if (cls == null && router != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 根据showErrorType获取对应的错误页面
			cls = router.getErrorActivityFor(showErrorType);
			
			if(cls == null)
				cls = router.getErrorActivity();
		}

		if (cls == null)
			cls = DefaultShowCheckErrorActivity.class;

		intent.setClass(context, cls);

		intent.putExtra("tableName", checkRule.getTableName());
		intent.putExtra("PRIMARY_KEY", pk_uid);
		// CheckRule is serializable, but its rows are transient, so the receiving activity gets
		// the rule's result keys and no rows.
		intent.putExtra("checkRule", checkRule);
		intent.putExtra("checkRuleList", checkRuleList);
		context.startActivity(intent);
	}

	/**
	 * 添加忽略图斑
	 * <br/>某些情况下需要忽略掉某块图斑就把它加进去，之后就不再提示了
	 * @param ruleId 质检项Id
	 * @param ignoreId 忽略项
	 */
	public void addIgnoreData(int ruleId, String ignoreId) {
		String data = getIgnoreData(ruleId);
		// Example: no list gives ",'a',"; then adding b gives ",'a','b',". An id already present
		// leaves the list unchanged.
		if (TextUtils.isEmpty(data)) {
			data = ",";
		} else {
			if (data.contains("," + quoteIgnoreId(ignoreId) + ","))
				return;
		}

		data += quoteIgnoreId(ignoreId) + ",";
		setIgnoreData(ruleId, data);
	}

	/**
	 * 将忽略项id转换为SQL字符串常量（单引号包围，内部单引号加倍）
	 * @param ignoreId 忽略项id
	 * @return 带引号的id
	 */
	private static String quoteIgnoreId(String ignoreId) {
		// Example: O'Neil becomes 'O''Neil', and a null id becomes 'null'.
		return "'" + String.valueOf(ignoreId).replace("'", "''") + "'";
	}

	/**
	 * 获取指定的所有的忽略项
	 * @param ruleId
	 * @return 忽略项的值
	 * @see CheckRuleIgnore
	 */
	public String getIgnoreData(int ruleId) {
		CheckRuleIgnore iData = ignoreConfigs.get(ruleId);
		return iData == null ? null : iData.getIgnoreDataIds();
	}

	/**
	 * 设置或清除所有的忽略项
	 * @param ruleId
	 * @param isClear
	 */
	public void setIgnoreAll(int ruleId, boolean isClear) {
		// True drops the entry; false stores "*", replacing any list of single ids.
		if (isClear) {
			setIgnoreData(ruleId, null);
		} else {
			setIgnoreData(ruleId, "*");
		}
	}

	/**
	 * 保存忽略项设置
	 * @param allData
	 */
	private void saveIgnoreConfigs(SparseArray<CheckRuleIgnore> allData) {
		JSONArray jsonArray = new JSONArray();

		for (int i = 0, size = allData.size(); i < size; i++) {
			CheckRuleIgnore cip = allData.valueAt(i);
			jsonArray.put(cip.toJson());
		}

		Writer writer = null;
		try {
			// Opens with append false so each save replaces the previous file contents.
			FileOutputStream outputStream = new FileOutputStream(configPath,
					false);
			writer = new OutputStreamWriter(outputStream);
			writer.write(jsonArray.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 打开质检规则
	 * @param fragmentActivity
	 * @param checkRule 要打开的质检项
	 * @return
	 */
	public boolean openRule(FragmentActivity fragmentActivity,
			CheckRule checkRule) {
		boolean result = false;

		// Without a router nothing opens and false is returned.
		if (router != null) {
			result = router.onRuleOpen(fragmentActivity, checkRule,
					checkRule.getTableName(), checkRule.getResultKeys());
		}
		return result;
	}

	/**
	 * 获取质检有错误的质检项目，根据结果进行判断(即质检后result的ArrayList.size()>0的)
	 * @param checkRules 所有质检项
	 * @return 检出errcount>0的质检项目
	 */
	public static List<CheckRule> filterWithResults(List<CheckRule> checkRules) {
		List<CheckRule> results = new ArrayList<CheckRule>();
		// Keeps input order; a rule counts only when its last query found rows.
		for (CheckRule checkRule : checkRules) {
			if (checkRule.hasResults())
				results.add(checkRule);
		}
		return results;
	}
}
