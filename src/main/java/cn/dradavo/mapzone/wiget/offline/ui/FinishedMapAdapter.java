/*
 * Lists tasks from OfflineTaskStore.getDownloadingTasks and gives each row a locate action and a
 * delete action. Both go through one click listener that reads the row position from the view tag.
 * Locating activates the task's cached tile layer, saves the map document, closes the host
 * activity and broadcasts the task to the main screen. Deleting asks for confirmation, then runs a
 * TileSaveTask on AsyncTask's thread pool behind a progress dialog. Its listener returns to the UI
 * thread and, only when the run was not cancelled, drops the task from the store and reloads the
 * list. The context must be an Activity, since both paths cast it.
 */
package cn.dradavo.mapzone.wiget.offline.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.ParameterCalculator;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.download.TileSaveTask;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;

import app.map.tile.CachedTileLayer;
import app.mapzone.document.MapDocumentManager;

import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.DialogClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class FinishedMapAdapter extends BaseAdapter {

    private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();

    private Context context;
    /**
     * Kept in fields so that the cancel button and the finish listener can reach the dialog and
     * the running task.
     */
    private ProgressDialog progressDialog;
    private TileSaveTask deleteTask;

    public FinishedMapAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private ViewClickListener actionClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view) throws Exception {
            // getView stores the row position in the tag of both clickable views.
            int position = (int) view.getTag();
            DownloadTask task = getItem(position);

            // Only the delete view has its own branch; any other tapped view, here the location
            // text, opens the map.
            if (view.getId() == R.id.tv_delete_offline_item_offline_map) {
                confirmDelete(task);
            } else {
                openOfflineMap(task);
            }
        }
    };

    private void openOfflineMap(DownloadTask task) {
        // While ParameterCalculator.isShowing is true, nothing is activated, saved, closed or
        // broadcast.
        if (ParameterCalculator.isShowing) {
            DialogUtils.getInstance().showMessageDialog(this.context, "正在进行地图配准，请不要切换底图");
            return;
        }

        CachedTileLayer layer = findLayerByName(task.getLabel());
        // The layer is activated and the map saved only when a non-editable cached layer with the
        // same label, ignoring case, exists. The activity is closed and the broadcast sent either
        // way.
        if (layer != null && !layer.isEditable()) {
            MapControl map = MapzoneApplication.getInstance().getMapControl();
            MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive(layer.getLabel(), true);
            MapDocumentManager.getInstance(this.context).saveCurrentMap(map);
        }
        (((Activity) this.context)).finish();

        // finish only schedules the activity to close, so the context can still send the
        // broadcast. The receiver gets flag 110 with the layer label and the task id.
        Intent intent = new Intent(BaseMainActivity.broadcastAction);
        intent.putExtra("intentFlag", 110);
        intent.putExtra("weblayerSoruceKey", task.getLabel());
        intent.putExtra("task_id", task.getTaskId());
        context.sendBroadcast(intent);
    }

    private void confirmDelete(final DownloadTask aTask) {
        DialogClickListener clickListener = new DialogClickListener(context) {
            @Override
            public void onClickTry(DialogInterface dialog, int which) {
                // Deletion starts only from the confirm button; the cancel button is given no
                // listener.
                dialog.dismiss();
                performDelete(aTask);
            }
        };

        DialogUtils.getInstance().showConfirmDialog(context, "删除提示！", "是否删除下载的影像文件【" + aTask.getTaskName() + "】?", "确定",
                clickListener, "取消", null, true);
    }

    private void performDelete(final DownloadTask task) {
        // A new dialog is made for each delete. Back presses and outside touches do not cancel it,
        // so the negative button is the only way to cancel.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("删除");
        progressDialog.setMessage("正在删除离线影像【" + task.getTaskName() + "】中……");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancels the running TileSaveTask only while the button still shows the label
                // given to it here.
                String text = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString();
                if (text.equalsIgnoreCase("取消")) {
                    deleteTask.cancel();
                }
            }
        });
        progressDialog.show();
        TileSaveTask.Listener listener = new TileSaveTask.Listener() {
            @Override
            public void onFinished(DownloadTask finishedTask, final boolean cancelled) {
                // The finish callback is reposted with runOnUiThread because onFinished may run
                // off the UI thread.
                Activity ac = (Activity) context;
                ac.runOnUiThread(new SafeTask(ac) {
                    @Override
                    public void performTask(Context instance) throws Exception {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // After a cancel the dialog is closed, but the task stays in the store and
                        // the list is unchanged.
                        if (!cancelled) {
                            OfflineTaskStore.getInstance().removeTask(task);
                            // the main screen no longer shows a deleted task's range and info (state 12)
                            if (MainPageStateBiz.getInstance().getState() == 12) {
                                MapToolHelper.sendFlag114Broadcast(instance);
                            }
                            Toast.makeText(instance, "离线影像删除成功。", Toast.LENGTH_LONG).show();
                            reloadTasks();
                        }
                    }
                });
            }
        };
        deleteTask = new TileSaveTask(task, listener);
        // The file work runs on AsyncTask's shared thread pool, not on the UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(deleteTask);
    }

    private CachedTileLayer findLayerByName(String name) {
        // Returns the first cached tile layer whose label equals the name ignoring case, or null
        // when none matches.
        for (CachedTileLayer layer : MapzoneApplication.getInstance().getMapControl().getGeoMap().getCachedTileLayers()) {
            if (layer.getLabel().equalsIgnoreCase(name)) {
                return layer;
            }
        }
        return null;
    }

    public void setTasks(ArrayList<DownloadTask> task) {
        // Keeps the given list itself; notifyDataSetChanged must follow, as in reloadTasks.
        this.tasks = task;
    }

    @Override
    public DownloadTask getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FinishedViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_finish_task_map_activity, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FinishedViewHolder) convertView.getTag();
        }
        // Positions go into the tags at every bind because recycled views move between rows.
        holder.locationText.setTag(position);
        holder.deleteButton.setTag(position);
        holder.bind(getItem(position));
        return convertView;
    }

    private int getIconResource(String label) {
        // Labels are matched upper-cased, so the label must not be null; unknown labels fall back
        // to a default icon.
        Integer icon = MapSourceConfig.mapIcons.get(label.toUpperCase());
        if (icon == null) {
            return R.drawable.ic_google_imager;
        }
        return icon;
    }

    private FinishedViewHolder createViewHolder(View view) {
        FinishedViewHolder holder = new FinishedViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.im_item_offline);
        holder.nameText = (TextView) view.findViewById(R.id.tv_name_item_offline_map);
        holder.sizeText = (TextView) view.findViewById(R.id.tv_size_offline_activity);
        holder.timeText = (TextView) view.findViewById(R.id.tv_last_time_offline_activity);
        holder.locationText = (TextView) view.findViewById(R.id.tv_location_offline_item_offline_map);
        holder.deleteButton = (TextView) view.findViewById(R.id.tv_delete_offline_item_offline_map);
        holder.locationText.setOnClickListener(actionClickListener);
        holder.deleteButton.setOnClickListener(actionClickListener);
        return holder;
    }

    public void reloadTasks() {
        // Replaces the rows with the store's getDownloadingTasks result and redraws them.
        ArrayList<DownloadTask> downloadTasks = OfflineTaskStore.getInstance().getDownloadingTasks();
        setTasks(downloadTasks);
        notifyDataSetChanged();
    }

    public void onRefresh() {
    }

    private class FinishedViewHolder {

        public ImageView icon;

        public TextView deleteButton;

        public TextView timeText;

        public TextView locationText;

        public TextView nameText;

        public TextView sizeText;

        public void bind(DownloadTask task) {
            nameText.setText(task.getTaskName());
            timeText.setText(task.formatCreateTime());
            // The task's getProgress value is shown as the total tile count.
            sizeText.setText("瓦片总数：" + task.getProgress());
            this.icon.setBackgroundResource(getIconResource(task.getLabel()));
        }
    }
}
