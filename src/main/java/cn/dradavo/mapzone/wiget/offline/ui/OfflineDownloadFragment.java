/*
 * Lists active download tasks in a SlideListView backed by a DownloadTaskAdapter. The adapter's
 * listener is registered on resume and unregistered on pause, so it is attached only while the
 * fragment is between those two callbacks. Each resume also reloads the task list.
 */
package cn.dradavo.mapzone.wiget.offline.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.R;

import com.draderio.mapzone.swipelistview.SlideListView;
import com.calvira.dradavo.base.BaseFragment;

public class OfflineDownloadFragment extends BaseFragment {

    private DownloadTaskAdapter taskAdapter;
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offline_download, container, false);
        initListView(rootView, getActivity());
        return rootView;
    }
    @Override
    public void onPauseTry() throws Exception {
        super.onPauseTry();
        taskAdapter.unregisterListener();
    }
    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        // Registration comes before the reload, so the list is rebuilt with the listener already
        // attached.
        taskAdapter.registerListener();
        clearAdapter();
    }

    /**
     * Reloads the adapter's tasks rather than emptying it. The null check allows a call before
     * initListView has created the adapter.
     */
    private void clearAdapter() {
        if (taskAdapter != null) {
            taskAdapter.reloadTasks();
        }
    }
    /**初始化任务列表*/
    private void initListView(View rootView, Context context) {
        SlideListView taskList = (SlideListView) rootView.findViewById(R.id.lv_task_downloading_fragment);
        taskAdapter = new DownloadTaskAdapter(context);
        taskList.setAdapter(taskAdapter);
    }
}
