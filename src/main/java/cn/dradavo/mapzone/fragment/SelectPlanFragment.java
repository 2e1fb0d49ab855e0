/*
 * Lists upload batches as plans in a single-column grid. The host must be a SelectPlanActivity,
 * because getActivity is cast to it. createView builds the buttons, the empty notice and the
 * recycler with an adapter over the current list. setPlans later swaps in new data and switches
 * between the list and the empty notice. Tapping an item asks the activity to open that plan, and
 * whenever the activity's refreshMenu returns 2 the tapped or first plan is also highlighted.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.SchemeListAdapter;
import cn.dradavo.mapzone.activity.CreateMapActivity;
import cn.dradavo.mapzone.activity.SelectPlanActivity;
import cn.dradavo.mapzone.config.APPConfiguration;

import app.upload.model.UploadBatch;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectPlanFragment extends BaseFragment {
    private Button allProjectButton;
    private Button createProjectButton;
    private View rootView;
    private TextView emptyView;
    private RecyclerView recyclerView;
    public SchemeListAdapter adapter;
    /**
     * Starts empty so that the adapter created in createView has a list; setPlans replaces the
     * reference, and the item click handler reads from whichever list is current.
     */
    private List<UploadBatch> plans = new ArrayList<UploadBatch>();


    /**
     * 设置数据，更新UI
     *
     * @param list
     */
    public void setPlans(List<UploadBatch> list) {

        // emptyView, recyclerView and adapter are assigned in createView, so this must be called
        // after the view is created.
        plans = list;

        if (ListUtils.isEmpty(plans)) {

            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            adapter.setSchemes(plans);

            SelectPlanActivity aty = (SelectPlanActivity) getActivity();

            // When refreshMenu returns 2, the first plan is highlighted and opened at once.
            if (aty.refreshMenu() == 2 && plans.size() != 0) {
                adapter.setSelectedPosition(0);
                aty.openScheme(plans.get(0));
                adapter.notifyDataSetChanged();
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 方案列表是否为空
     */
    public boolean hasNoPlans() {
        return plans.isEmpty();
    }

    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            switch (id) {
                case R.id.btn_all_project: {

                    // Asks the activity to show the full plan list, then refreshes the adapter.
                    SelectPlanActivity aty = (SelectPlanActivity) getActivity();
                    aty.showPlanList();

                    adapter.setSelectedPosition(R.id.btn_create_project);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.btn_create_project: {

                    //新建项目
                    setActionInfo("新建");


                    // Opens CreateMapActivity after recording the action name "新建".
                    Intent intent = new Intent(getActivity(), CreateMapActivity.class);

                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_plan, container, false);

        // 全部项目 按钮
        allProjectButton = (Button) rootView.findViewById(R.id.btn_all_project);
        //新建项目 按钮
        createProjectButton = (Button) rootView.findViewById(R.id.btn_create_project);
        //新建项目，如果为false，隐藏入口
        if (!APPConfiguration.ProjectManagement.isShowCreate) {
            createProjectButton.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.scheme_recyclerview);

        emptyView = (TextView) rootView.findViewById(R.id.tv_nolist);


        //按钮 监听
        createProjectButton.setOnClickListener(clickListener);
        allProjectButton.setOnClickListener(clickListener);

        //recyclerview 加载
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        // A grid with one column lays the plans out as a vertical list.
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new SchemeListAdapter(getActivity(), plans);
        recyclerView.setAdapter(adapter);


        adapter.setOnItemClickListener(new SchemeListAdapter.SchemeItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position indexes this fragment's plans list, which is the same list most
                // recently handed to the adapter.
                UploadBatch s = plans.get(position);

                SelectPlanActivity aty = (SelectPlanActivity) getActivity();

                // The plan is opened on every tap; the highlight follows only when refreshMenu
                // returns 2.
                aty.openScheme(s);


                if (aty.refreshMenu() == 2) {
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });


        return rootView;
    }
}
