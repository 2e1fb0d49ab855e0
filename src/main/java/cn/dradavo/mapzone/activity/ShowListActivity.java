/*
 * Shows a list of twenty placeholder projects and lets the user switch it into a selection mode
 * for deleting entries. The title-bar menu icon opens a popup with two entries. The second entry
 * puts the adapter into single-choice mode and reveals a bottom button bar. That bar's buttons
 * call the adapter's select-all, invert, delete and reset methods. The back key and the bar's
 * cancel button leave selection mode the same way, by returning the adapter to no-choice mode and
 * hiding the bar, so the adapter's mode and the bar's visibility stay in step.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ProjectListAdapter;
import cn.dradavo.mapzone.adapter.SelectableListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.wiget.ButtonBar;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;

public class ShowListActivity extends MzTitleBarActivity {
    private ListView listView;
    private ArrayList<MapProjectBean> projectList;
    private ProjectListAdapter adapter;
    /**
     * Null until the user first chooses delete, then created once and reused; this is why
     * keycodeBack checks it for null before asking whether it is shown.
     */
    private ButtonBar deleteBar;

    @Override
    protected boolean keycodeBack() {
        // While the delete bar is visible, back only leaves selection mode and returns true, so
        // the activity stays open; a second back press then takes the exit path below.
        if (deleteBar != null && deleteBar.isShown()) {
            adapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_NONE);
            deleteBar.setVisibility(View.GONE);
            return true;
        }
        // Otherwise the application's stack entry at index 0 is dropped before the activity
        // finishes and false is returned.
        MapzoneApplication.getInstance().removeStackAt(0);
        finish();
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_showlist_main);
        // 设置工具条可见
        setToolbarVisible(true);
        setTitle("列表操作");
        setActionInfo("列表操作");
        // The adapter is created here in onCreate_try, before any menu click can reach the popup
        // handler that uses it.
        initListView();
        addIconMenuItem(R.drawable.ic_menu_black, new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // The icon and label lists are paired by index: position 0 is the create entry and
                // position 1 the delete entry, which is what the switch in onItemClickTry expects.
                ArrayList<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.ic_compass);
                icons.add(R.drawable.ic_compass);
                ArrayList<String> menuStrings = new ArrayList<>();
                menuStrings.add("新 建");
                menuStrings.add("删 除");
                BasePopup basePopup = new BasePopup(ShowListActivity.this, v, icons, menuStrings, false, new ItemClickListener() {
                    @Override
                    public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                Toast.makeText(context, "去新建", Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // Entering delete mode takes three steps: the action label
                                // changes, the adapter starts allowing a selection, then the bar
                                // is shown.
                                setActionInfo("删除");
                                adapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_SINGLE);
                                showDeleteBar();
                                break;
                        }
                    }
                });
                basePopup.showAtTopRight();
            }
        });
        MzLog.logDebug("ShowListActivity，列表操作");
    }

    private void initListView() {
        listView = findViewById(R.id.aty_showlistd_main_lv);
        projectList = new ArrayList<>();
        // Each bean is named by its index, e.g. i = 3 gives "第3项".
        for (int i = 0; i < 20; i++) {
            MapProjectBean mapProjectBean = new MapProjectBean();
            mapProjectBean.setProjectName("第" + i + "项");
            projectList.add(mapProjectBean);
        }
        adapter = new ProjectListAdapter(ShowListActivity.this, projectList);
        listView.setAdapter(adapter);
    }

    /**
     * 显示删除的buttombar ,且设置点击事件
     */
    private void showDeleteBar() {
        // The bar is looked up and filled only on the first call, so its click listener is
        // registered once; later calls only make it visible again.
        if (deleteBar == null) {
            deleteBar = findViewById(R.id.list_delete_bar);

            // Bar positions follow insertion order (0 select all, 1 invert, 2 delete, 3 cancel),
            // and the switch in onItemClick depends on that order.
            ArrayList<ButtonBar.BarItem> content = new ArrayList<>();
            content.add(new ButtonBar.BarItem(1, "全选", getString(R.string.qingchuxuanze)));
            content.add(new ButtonBar.BarItem(1, "反选", getString(R.string.mz_fanxuan)));
            content.add(new ButtonBar.BarItem(1, "删除", getString(R.string.mz_shanchu)));
            content.add(new ButtonBar.BarItem(1, "取消", getString(R.string.mz_cancel)));

            deleteBar.setWeightSum(5);
            deleteBar.setContent(content);
            deleteBar.setOnBarClickListener(new ButtonBar.OnBarClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    switch (position) {
                        case 0:
                            adapter.selectAll();
                            break;
                        case 1:
                            adapter.toggleSelectAll();
                            break;
                        case 2:
                            adapter.confirmDeleteSelected();
                            break;
                        case 3:
                            // Cancel leaves selection mode exactly as keycodeBack does, so both
                            // exits leave the adapter and the bar in the same state.
                            adapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_NONE);
                            deleteBar.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onCloseClick() {
                }
            });
        }

        deleteBar.setVisibility(View.VISIBLE);
    }
}
