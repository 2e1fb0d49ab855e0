/*
 * Project (data) management screen. onCreate_try builds a full-size container in code and puts a
 * ProjectManagerFragment into it, which supplies the list and its actions. The activity itself
 * only handles the result from the download page and passes the chosen mission or scheme scope to
 * the app-wide TransferManager.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import app.upload.model.AttachmentPackage;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper2.TransferManager;
import cn.dradavo.mapzone.fragment.ProjectManagerFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 工程(数据)管理：工程列表, 新建、下载、数据接收
 */
public class MapManageActivity extends MzTitleBarActivity {
    // 工程打开完成的广播
    public static final String OPEN_PROJECT_ACTION = "cn.dradavo.mapzone.PROJECT_OPENED";

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("数据管理");
        FrameLayout container = new FrameLayout(this);
        // The container is created in code, so it is given this resource id to let the fragment
        // transaction find it.
        container.setId(R.id.fl_content_map_manage_activity);
        contentView.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so any fragment already in the container is swapped out, not
        // stacked under the new one.
        transaction.replace(R.id.fl_content_map_manage_activity, ProjectManagerFragment.newInstance());
        transaction.commit();
    }

    /**
     * 下载数据页(DownLoadDataActivity, 由"下载"以455打开)选定的任务(4863)或方案范围(4864)交给传输管理下载
     */
    @Override
    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        super.onActivityResult_try(requestCode, resultCode, data);
        // Other request codes, and results without data (such as a cancelled page), are ignored.
        if (requestCode != 455 || data == null) {
            return;
        }
        // The TransferManager comes from the application singleton, so it is pointed at this
        // activity before either call is made.
        TransferManager transfer = MapzoneApplication.getInstance().getDbHelper();
        transfer.setContext(this);
        // Result codes other than 4863 and 4864 fall through and do nothing.
        if (resultCode == 4863) {
            transfer.uploadData((AttachmentPackage) data.getSerializableExtra("KEY_MISSION"));
        } else if (resultCode == 4864) {
            transfer.uploadFile(data.getStringExtra("SCHEME_SCOPE"), data.getStringExtra("SCHEME_ID"),
                    data.getStringExtra("SCHEME_NAME"), data.getStringExtra("SCHEME_SCOPE_JSON"),
                    data.getStringExtra("SCHEME_PROJECT_NAME"));
        }
    }
}
