/*
 * Loads one table record into a form view so it can be shown and edited. The constructor stores
 * the table name, the comma-separated key field names and values, and the table's lock state.
 * initFormView must run before getRowWidth, refreshFormView or updateValue, because it sets
 * scrollFormView and formView. The form name is resolved lazily and cached. It comes from
 * setFormName, the rule checker, an orientation-specific dictionary name, or the bare table name,
 * in that order.
 */
package cn.dradavo.mapzone.bean;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.callback.RuleChecker;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.RecordManager;

import com.draderio.datacheck.CheckRule;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.sheet.parse.GridLayoutBuilder;
import com.draderio.grid.cell.CellTable;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.mzform.view.UniFormView;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.Serializable;

public class UniFormHelper implements Serializable {

	/** 规则 */
	private CheckRule checkRule;
	private Context context;
	private DataRow dataRow;
	private CellTable form;

	/** 表单名字 */
	private String formName;

	/** 表单控件 */
	private UniFormView formView;

	/** 是否只读 */
	private boolean isReadOnly = false;
	/** 表是否是锁表 */
	private boolean isLocked;

	/** 主键要素 ID */
	private String mzguid;

	/** 滚动的表单 VIEW */
	private ScrollFormView scrollFormView;

	/** 表名 */
	private String tableName;

	private String primaryKeyValue;

	private String primaryKeyFieldName;

	public UniFormHelper(Context context, String tableName, String pkFields, String pkValues) {
		this.context = context;
		this.tableName = tableName;
		this.primaryKeyValue = pkValues;
		this.primaryKeyFieldName = pkFields;
		// The lock state is read once here, so later changes to the layer config are not seen by
		// this helper.
		this.isLocked = this.getTableIsLocked();
	}

	/**
	 * 是否退出表单编辑页面
	 */
	private void checkMustFillIsEmpty(final Activity activity) {
		// 判断必填项是否有数值为空，提示用户，并选择是否退出表单
		if (formView.getValidityCode() == -1) {
			// The prompt is shown only when the validity code is -1. Only the sure button finishes
			// the activity; any other button just dismisses the dialog.
			final DialogUtils.ClickHandler clickHandler = new DialogUtils.ClickHandler() {

				@Override
				public void onClickListener_try(View v, Dialog dialog) {
					dialog.dismiss();
					if (v.getId() == R.id.dialog_sure) {
						activity.finish();
					}
				}

			};
			DialogUtils.closeCurrent();
			DialogUtils.showConfirmDialog(activity, MapSourceConfig.appName, "有必填项没有填写,确定现在退出吗？", false, clickHandler);
		}
	}

	/**
	 * 获取默认的表单名称
	 */
	private String getDefaultFormName() {
		String defaultFomrName = "";
		Configuration configuration = context.getResources().getConfiguration();
		// 横屏
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// For example, table "PLOT" in landscape tries "PLOT-LANDSCAPE", and if no dictionary
			// has that name it falls back to "PLOT".
			defaultFomrName = tableName + "-LANDSCAPE";
		} else {
			// 竖屏
			defaultFomrName = tableName + "-PORTRAIT";
		}
		if (!DataManager.getInstance().hasDictionary(defaultFomrName)) {
			defaultFomrName = tableName;
		}
		return defaultFomrName;
	}

	/**
	 * 获取表table
	 * 
	 * @return 表，表名为空时为 null
	 */
	private TableDefinition getTable() {
		TableDefinition table = null;
		if (!TextUtils.isEmpty(tableName)) {
			DataManager lyrMgr = DataManager.getInstance();
			table = lyrMgr.findLayer(tableName);
		}
		return table;
	}

	/**
	 * 表是否是锁表
	 */
	private boolean getTableIsLocked() {
		TableDefinition table = getTable();
		if (null == table) { // 没有找到表
			return false;
		} else {
			// A lock state of 1 marks the table as locked; an empty or non-numeric value leaves it
			// unlocked.
			try {
				// A null lock value also reaches the catch, since Integer.valueOf throws
				// NumberFormatException for null.
				return Integer.valueOf(table.getLayerConfig().getDataLock()) == 1;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	public String getAdjunctMzguid() {
		// Before initFormView has read mzguid from the row, this falls back to the raw key value
		// string, which for a composite key is the whole comma-joined text.
		return TextUtils.isEmpty(mzguid) ? this.primaryKeyValue : mzguid;
	}

	/**
	 * 获取表单
	 * 
	 * @return 表单
	 */
	protected CellTable getUniForm() {
		String fomTitle = getFormTableName();
		CellTable cTable = DataManager.getInstance().getDictionary(fomTitle);
		// With no dictionary form under that name, a grid layout is built from the table. It uses
		// getRowWidth, which needs scrollFormView to be set already.
		if (null == cTable) {
			GridLayoutBuilder parser = new GridLayoutBuilder();
			// 屏幕显示
			int showColumn = getRowWidth();
			parser.setColumnCount(showColumn);
			cTable = parser.parse(tableName);
		}
		return cTable;
	}

	public DataRow getDataRow() {
		return dataRow;
	}

	/** 获取表单名称 */
	public String getFormTableName() {
		// The name is cached once found. A non-empty setFormName skips the lookup, and setting it
		// empty makes the next call resolve it again.
		if (TextUtils.isEmpty(formName)) {
			RuleChecker checker = RecordManager.getInstance().getRuleChecker();
			if (checker != null) {
				formName = checker.formatRuleMessage(DataManager.getInstance().getLayerByName(tableName)
						.queryWhere("*", getQueryFilter()).getRow(0), tableName, getDefaultFormName());
				if (TextUtils.isEmpty(formName)) {
					formName = getDefaultFormName();
				}
			} else {
				formName = getDefaultFormName();
			}
		}
		return formName;
	}

	public String getQueryFilter() {
		MzLog.logDebug("UniFormHelper，执行getQueryFilter，primaryKeyFieldName: " + primaryKeyFieldName
				+ " primaryKeyValue : " + primaryKeyValue);
		// Keys "a,b" with values "1,x'y" give a='1' and b='x''y'. Values are matched to names by
		// position, and fewer values than names throws ArrayIndexOutOfBoundsException.
		if (!TextUtils.isEmpty(primaryKeyFieldName) && !TextUtils.isEmpty(primaryKeyValue)) {
			String[] fieldNames = primaryKeyFieldName.split(",");
			String[] fieldValues = primaryKeyValue.split(",");
			String strWhere = "";
			for (int i = 0; i < fieldNames.length; i++) {
				// 单引号转义，避免值破坏查询条件
				String fieldValue = fieldValues[i].replace("'", "''");
				if (i == fieldNames.length - 1) {
					strWhere += fieldNames[i] + "='" + fieldValue + "'";
				} else {
					strWhere += fieldNames[i] + "='" + fieldValue + "' and ";
				}
			}
			return strWhere;
		}
		// When either string is empty, "1=0" matches no rows.
		return "1=0";
	}

	public int getRowWidth() {
		int screenWidth = scrollFormView.getMeasuredWidth();
		float density;
		// Before layout the measured width is 0, so the full screen width is used instead.
		if (screenWidth <= 0) {
			DisplayMetrics dm2 = context.getResources().getDisplayMetrics();
			screenWidth = dm2.widthPixels;
			density = dm2.density;
		} else {
			density = context.getResources().getDisplayMetrics().density;
		}
		// Columns are about 300dp wide, and the 0.2 lets a width of 1.8 columns round up to 2. For
		// example, 1080px at density 3 gives 1080/900 + 0.2 = 1.4, so 1 column, and 2560px at
		// density 2 gives 4.47, so 4 columns.
		int showColumn = (int) (screenWidth / (300.0f * density) + 0.20d);
		int showColumn1 = showColumn;
		if (showColumn1 < 1) {
			showColumn1 = 1;
		}
		return showColumn1;
	}

	public void initFormView(ScrollFormView scrollFormView) {
		MzLog.logDebug("UniFormHelper，执行initFormView，表名: " + tableName);
		this.scrollFormView = scrollFormView;
		formView = scrollFormView.getFormView();
		formView.setContentFitToView(true);
		// This needs scrollFormView, which the line above sets.
		form = getUniForm();
		if (null != form) {
			form.reset();
		}
		// With no form the method returns early, leaving dataRow and mzguid unset.
		if (form == null) {
			return;
		}
		formView.setForm(form);
		formView.loadData(tableName, getQueryFilter());
		// 把规则的元数据字段加入到表单中
		if (null != checkRule) {
			String mDF = checkRule.getMetadataFields();
			if (!TextUtils.isEmpty(mDF)) {
				formView.applyQueryColumns(tableName, mDF.split(","));
			}
		}

		dataRow = form.getCell(tableName, 0);
		mzguid = dataRow.getString("mzguid");
		// The view is read-only if the table is locked or the flag is set. Calling setReadOnly
		// after this does not reach the view.
		formView.setReadOnly(isLocked || isReadOnly());
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void refreshFormView() {
		// Reloads using the same key filter, and formView must already come from initFormView.
		formView.loadData(tableName, getQueryFilter());
		formView.refresh();

	}

	public void setCheckRule(CheckRule checkRule) {
		this.checkRule = checkRule;
		if (null != formView) {
			String mDF = checkRule.getMetadataFields();
			if (!TextUtils.isEmpty(mDF)) {
				formView.applyQueryColumns(tableName, mDF.split(","));
			}
		}
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public void updateValue(String fielName, String value) {
		// Writes to the first row of the table in the current form and saves just that one field
		// right away.
		CellTable cTable = formView.getForm();
		DataRow row = cTable.getCell(tableName, 0);
		row.setValue(fielName, value);
		row.saveField(fielName);
	}

}
