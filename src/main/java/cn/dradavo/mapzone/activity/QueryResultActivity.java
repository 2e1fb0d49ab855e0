/*
 * Query result list built on DataListActivity. It saves the queried table name and filter in
 * settings and sets query status to 1 on resume, doing both only while goBackFlag is 0, the flag
 * for returning to the query screen.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

public class QueryResultActivity extends DataListActivity {

    @Override
    public void loadQueryData(String tableName, String filter) {

        // Any other goBackFlag value leaves the saved table name and filter unchanged.
        if (goBackFlag == 0) {

            MapSettings.getInstanceNoContext().saveString("query_result_tableName", tableName);
            MapSettings.getInstanceNoContext().saveString("query_result_filter", filter);
        }
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    protected void goBack() {
        if (goBackFlag == 0) {//页面值为0，是返回跳转到查询界面的flag
            // Starts QueryActivity before the base goBack runs, so going back leads to the
            // condition-query screen.
            startActivity(QueryActivity.class);
        }
        super.goBack();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        setTitle("查询结果");
        setActionInfo("执行查询结果");

        MzLog.logDebug("QueryResultActivity，执行查询结果");

    }


    @Override
    protected void onDestroy_try() throws Exception {

        super.onDestroy_try();
    }


    @Override
    protected void onResume_try() throws Exception {


        super.onResume_try();

        // Pairs with QueryActivity.onResume, which sets the same key back to 0.
        if (goBackFlag == 0) {
            MapSettings.getInstanceNoContext().saveInt("query status", 1);
        }


    }

}
