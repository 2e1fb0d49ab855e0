/*
 * Shows finished download tasks in a list backed by a FinishedMapAdapter that is built when the
 * view is created. On resume the adapter reloads its tasks, on pause and on destroy it is told to
 * refresh, and after destroy the fragment drops its reference to it.
 */
package cn.dradavo.mapzone.wiget.offline.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.BaseFragment;

public class FinishedDownloadFragment extends BaseFragment {

    /**
     * Created in initListView during createView, so the pause and resume callbacks depend on
     * createView having run first.
     */
    private FinishedMapAdapter finishedAdapter;
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offline_finish, container, false);
        initListView(rootView, getActivity());
        return rootView;
    }
    @Override
    public void onDestroyTry() throws Exception {
        super.onDestroyTry();
        if (finishedAdapter != null) {
            finishedAdapter.onRefresh();
        }
        // Cleared after the final refresh so the fragment no longer holds the adapter once it is
        // destroyed.
        finishedAdapter = null;
    }
    @Override
    public void onPauseTry() throws Exception {
        super.onPauseTry();
        finishedAdapter.onRefresh();
    }
    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        finishedAdapter.reloadTasks();
    }

    /**初始化任务列表*/
    private void initListView(View rootView, Context context) {
        ListView taskList = (ListView) rootView.findViewById(R.id.lv_task_download_finish_fragment);
        finishedAdapter = new FinishedMapAdapter(context);
        taskList.setAdapter(finishedAdapter);
    }

}
