package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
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
        container.setId(R.id.fl_content_map_manage_activity);
        contentView.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_content_map_manage_activity, ProjectManagerFragment.newInstance());
        transaction.commit();
    }
}
