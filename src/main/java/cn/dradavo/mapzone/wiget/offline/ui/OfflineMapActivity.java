/*
 * Hosts two tabs, finished downloads at index 0 and in-progress downloads at index 1. Each tab is
 * backed by a fragment created on first use and swapped into one container. selectTab highlights
 * the chosen tab, clears the other and replaces the fragment, and does nothing when that tab is
 * already showing; the in-progress tab is shown first.
 */
package cn.dradavo.mapzone.wiget.offline.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;

public class OfflineMapActivity extends MzTitleBarActivity {

    private TextView finishedTab;
    private TextView downloadingTab;

    private Fragment finishedFragment;
    private Fragment downloadingFragment;

    // 当前显示的标签索引
    private int currentTab = -1;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_offline_map);
        setTitle("离线影像管理");
        initView();
    }

    private void initView() {

        finishedTab = (TextView) findViewById(R.id.tv_finished_offline_tab);
        downloadingTab = (TextView) findViewById(R.id.tv_downloading_offline_tab);

        downloadingTab.setOnClickListener(tabClickListener);
        finishedTab.setOnClickListener(tabClickListener);

        // 默认选择下载中标签
        selectTab(1);
    }

    private ViewClickListener tabClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view) throws Exception {
            if (view.getId() == R.id.tv_finished_offline_tab) {
                selectTab(0);
            } else if (view.getId() == R.id.tv_downloading_offline_tab) {
                selectTab(1);
            }
        }
    };

    // =====================================Fragment创建模块================================================//

    /**
     * 切换不同功能模块Fragment显示
     *
     * @param fragment 放置在帧布局中的Fragment
     */
    private void switchFragment(Fragment fragment) {
        int containerId = R.id.fl_content_offline_manager_activity;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(containerId, fragment);
        // commitAllowingStateLoss does not throw if the activity has already saved its state, but
        // the change may then be lost on restore.
        ft.commitAllowingStateLoss();
    }


    private Fragment getFinishedFragment() {

        // Created once and reused, so switching tabs keeps the same fragment instance until
        // onDestroy clears the field.
        if (finishedFragment == null) {
            finishedFragment = new FinishedDownloadFragment();
        }
        return finishedFragment;
    }


    public Fragment getRealScreenHeight() {
        // Like the finished tab's fragment, this is built once and reused on later selections.
        if (downloadingFragment == null) {
            // 创建离线地图下载Fragment
            downloadingFragment = new OfflineDownloadFragment();
        }
        return downloadingFragment;
    }

    /**
     * 选择标签
     *
     * @param index 标签索引：0-第一个标签，1-第二个标签
     */
    public void selectTab(int index) {
        // currentTab starts at -1, so the first call always switches; tapping the shown tab again
        // skips the transaction.
        if (currentTab == index)
            return;

        currentTab = index;
        Fragment fragment;

        // Any index other than 1 selects the finished tab.
        if (index == 1) {
            // Resource 0 removes the background, so only the selected tab stays highlighted.
            finishedTab.setBackgroundResource(0);
            downloadingTab.setBackgroundResource(R.color.gps_blue);
            fragment = getRealScreenHeight();
        } else {
            downloadingTab.setBackgroundResource(0);
            finishedTab.setBackgroundResource(R.color.gps_blue);
            fragment = getFinishedFragment();
        }

        // 切换Fragment
        switchFragment(fragment);
    }


    @Override
    protected void onDestroy_try() throws Exception {
        finishedFragment = null;
        downloadingFragment = null;
        super.onDestroy_try();
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }


}
