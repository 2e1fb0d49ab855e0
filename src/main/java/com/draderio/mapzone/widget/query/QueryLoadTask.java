/*
 * Runs a paged table query off the UI thread and hands the resulting DataRowSet to a callback. The
 * constructor only stores the context, parameters and callback. onPreExecute shows a blocking
 * spinner dialog, doInBackground resolves the table through DataManager and calls its provider,
 * and onPostExecute reports the result and then dismisses the dialog. QueryParams carries table
 * name, field lists, ordering, grouping and paging; normalize fills its empty display and query
 * field lists from the table definition before first use.
 */
package com.draderio.mapzone.widget.query;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;

import java.io.Serializable;
import java.util.ArrayList;

public class QueryLoadTask extends AsyncTask<String, String, DataRowSet> {
    private ResultCallback callback;
    private ProgressDialog progressDialog;
    private Context context;
    private QueryParams params;

    public QueryLoadTask(Context con, QueryParams p, ResultCallback callback) {
        this.context = con;
        this.params = p;
        this.callback = callback;

    }

    /**
     * Runs on the UI thread; the callback is invoked before the dialog is dismissed, and receives
     * null when the table lookup failed.
     */
    @Override
    protected void onPostExecute(DataRowSet rowSet) {
        super.onPostExecute(rowSet);
        // 通知回调
        if (this.callback != null) {
            this.callback.onResult(rowSet);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        // The context must be able to host a dialog; the dialog cannot be cancelled, so it stays
        // up until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("加载数据");
        progressDialog.setMessage("加载数据中...请稍候 ！");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The varargs are ignored; everything comes from the QueryParams given to the constructor.
     */
    @Override
    protected DataRowSet doInBackground(String... params) {
        // 分页子句：每页数量 OFFSET 偏移量
        String limitClause = Integer.toString(this.params.pageSize) + " OFFSET " + Integer.toString(this.params.pageOffset);
        // 定位数据引擎
        TableDefinition tableDef = DataManager.getInstance().findLayer(this.params.tableName);
        // An unknown table ends the task early, so onResult gets null.
        if (tableDef == null) {
            return null;
        }
        // 确保查询字段包含主键 pk_uid
        if (!this.params.fields.toLowerCase().contains("pk_uid") && !this.params.fields.equals("*")) {
            // Mutates the shared params, for example "name,area" becomes "name,area,pk_uid"; the
            // case-insensitive substring test means a later run does not append it again.
            this.params.fields = this.params.fields + ",pk_uid";
        }
        // 调用数据引擎
        return tableDef.getProviderForTable().queryTable(this.params.tableName, this.params.fields, this.params.orderBy,
                this.params.groupBy, limitClause);
    }

    public interface ResultCallback {
        /**
         * 回调type定义
         */
        void onResult(DataRowSet result);
    }

    /**
     * 查询参数
     */
    public static class QueryParams implements Serializable {

        /**
         * 表名 查询字段 显示字段 排序字段 分组字段
         */
        public String tableName = "", fields = "*", condition = "", orderBy = "", groupBy = "";
        /**
         * Defaults give the first page of ten rows; pageOffset counts rows, so the third page of
         * ten needs offset 20, giving the clause "10 OFFSET 20".
         */
        public int pageSize = 10, pageOffset = 0, reserved = 0;

        public void setFields(String fields) {
            this.fields = fields;
        }

        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        /**
         * 根据最基本的tableName, condition,fields条件，补充上其它条件以方便后续使用 用于初次使用前使用
         */
        public void normalize() {
            // Without a table name nothing can be looked up, so the params are left untouched.
            if (TextUtils.isEmpty(this.tableName)) {
                return;
            }
            // The condition field holds the comma-separated display fields: it comes from the
            // table title, or from the first visible fields when the title is empty.
            if (TextUtils.isEmpty(this.condition)) {
                TableDefinition table = DataManager.getInstance().getLayerByName(this.tableName);
                String showFieldStr = table.getTitle();
                if (TextUtils.isEmpty(showFieldStr)) {
                    showFieldStr = buildDefaultFields(table);
                }
                this.condition = showFieldStr;
            }
            // 去空格
            String showFields = this.condition.trim();
            // Only one leading comma is dropped after trimming, so " ,a,b " becomes "a,b".
            if (showFields.startsWith(",")) {
                showFields = showFields.substring(1);
            }
            this.condition = showFields;
            // An empty query field list is derived from the display fields: "*" is copied,
            // otherwise the table's uid field is prefixed unless already contained
            // case-insensitively, e.g. uid "OBJECTID" with "name,area" gives "OBJECTID,name,area".
            if (TextUtils.isEmpty(this.fields)) {
                TableDefinition table = DataManager.getInstance().getLayerByName(this.tableName);
                if (this.condition.equals("*")) {
                    this.fields = this.condition;
                } else {
                    if (this.condition.toUpperCase().contains(table.getUidField().toUpperCase())) {
                        this.fields = this.condition;
                    } else {
                        this.fields = table.getUidField() + "," + this.condition;
                    }
                }
            }

        }

        public String getGroupBy() {
            return groupBy;
        }

        /**
         * 如果表名或显示字段不存在，意味此条件，将不可用于查询引擎开展查询动作
         */
        public boolean isIncomplete() {
            // Checks the table name and display fields only; fields, paging and ordering are not
            // considered.
            return TextUtils.isEmpty(this.tableName) || TextUtils.isEmpty(this.condition);
        }

        /**
         * 以表配置信息，动态建造可视字段群
         *
         * @param table 图层定义
         * @return 字符序列，以逗号分隔
         */
        private String buildDefaultFields(TableDefinition table) {
            // 默认查询前5个
            ArrayList<FieldDefinition> visibles = table.getVisibleFields();
            // At most five visible fields are used; fewer visible fields give a shorter list.
            int end = Math.min(5, visibles.size());
            StringBuffer sb = new StringBuffer();
            String fields;
            for (int i = 0; i < end; i++) {
                // Every name is preceded by a comma and the first character is cut afterwards, so
                // fields a and b give ",a,b" then "a,b"; no visible fields give the empty string.
                sb.append(",");
                FieldDefinition fd = visibles.get(i);
                sb.append(fd.fieldName);
            }
            fields = sb.toString();
            return TextUtils.isEmpty(fields) ? fields : fields.substring(1);
        }
    }

}
