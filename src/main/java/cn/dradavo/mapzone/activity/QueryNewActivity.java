/*
 * Shows the newer query screen by placing a QueryFragment, built from this activity and 0, into
 * the query_fragment container. A keepAlive flag is true by default and reset on every resume. On
 * destroy it decides whether the activity passes itself to the application through setPayload.
 * Callers clear the flag with setKeepAlive(false) before the activity is destroyed.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.fragment.query.QueryFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MzLog;

public class QueryNewActivity extends MzTitleBarActivity {
    private QueryFragment queryFragment;
    private boolean keepAlive = true;

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("查询");
        setActionInfo("执行条件查询");
        setContentView(R.layout.activity_new_query);

        // If fragment creation or the transaction throws, the stack trace is printed and the
        // screen stays open without the fragment.
        try {
            queryFragment = QueryFragment.newInstance(QueryNewActivity.this, 0);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.query_fragment, queryFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        MzLog.logDebug("QueryActivity，执行条件查询");

    }


    @Override
    protected void onDestroy_try() throws Exception {

        super.onDestroy_try();
        // The instance is handed over only when keepAlive was cleared after the most recent
        // resume.
        if (!keepAlive) {
            MapzoneApplication.getInstance().setPayload(this);
        }
    }


    @Override
    protected void onResume_try() throws Exception {

        super.onResume_try();
        keepAlive = true;
    }


}
