/*
 * Shows unfinished offline download tasks in a swipe list and keeps the rows in step with
 * OfflineDownloadManager's callbacks. Each callback records the task id, and for tile counts the
 * totals, in shared fields and posts a numbered message to safeHandler. The handler either patches
 * one row's progress through the viewHolders map or rebuilds the whole list. createContentView
 * fills that map from task id to the holder now showing the task, and notifyDataSetChanged empties
 * it, so only rows bound since the last rebuild get patched. Row buttons start or stop tasks by
 * the label bindState put on them, and the swipe menu deletes tasks from OfflineTaskStore.
 */
package cn.dradavo.mapzone.wiget.offline.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.download.OfflineDownloadManager;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.offline.download.DownloadCallback;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;

import com.draderio.mapzone.swipelistview.SwipeMenuItem;
import com.draderio.mapzone.swipelistview.SwipeMenuAdapter;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadTaskAdapter extends SwipeMenuAdapter implements DownloadCallback {

    /**
     * Maps a task id to the holder last bound to it. It is rebuilt row by row in createContentView
     * and cleared on every notifyDataSetChanged, so a missing id means no row is known for that
     * task.
     */
    private HashMap<Long, DownloadViewHolder> viewHolders = new HashMap<Long, DownloadViewHolder>();

    private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();

    /**
     * Written by every DownloadCallback method and read later when the handler runs, so a message
     * sees whichever task reported last, not necessarily the one that posted it.
     */
    private long selectedTaskId;

    /**
     * Total tile count of the last task that reported tiles, taken from task.getProgress(); it is
     * the denominator in updateProgress.
     */
    private long selectedTaskSize;

    /**
     * Downloaded tile count from the last onTileCountUpdated call.
     */
    private long selectedTaskProgress;

    public DownloadTaskAdapter(Context context1) {
        super(context1);
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list is reloaded; task ids are
        // tracked separately in viewHolders.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first stops progress messages from writing into holders that the rebuild is
        // about to rebind to other tasks.
        viewHolders.clear();
        super.notifyDataSetChanged();
    }


    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private SafeHandler safeHandler = new SafeHandler(context) {
        @Override
        public void handleMessageTry(Message msg) throws Exception {
            // Code 3 updates only the matching row in place, avoiding a full rebind for every tile
            // count. Code 7 reloads tasks from the store before refreshing, and every other code
            // just rebuilds from the current list.
            switch (msg.what) {
                case 0: {
                    notifyDataSetChanged();
                }
                break;
                case 1: { // resumed
                    notifyDataSetChanged();
                }
                break;
                case 2: { // cancelled
                    notifyDataSetChanged();
                }
                break;
                case 3: {
                    // If the row is off screen or the list was rebuilt since its last bind, no
                    // holder is found and the update is only logged; the next bind redraws
                    // progress from the task itself.
                    DownloadViewHolder vh = getViewHolder(selectedTaskId);
                    if (vh != null) {
                        vh.updateProgress(selectedTaskSize, selectedTaskProgress);
                    } else {
                        Log.i("TAG", "viewHolder == null");
                    }
                }
                break;
                case 4: { // completed
                    notifyDataSetChanged();
                }
                break;
                case 5: { // task added
                    notifyDataSetChanged();
                }
                break;
                case 6:// task failed
                {
                    notifyDataSetChanged();
                }
                break;
                case 7: // task paused
                {
                    showToast("下载成功");
                    reloadTasks();
                }
                break;
                default:
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onTaskStarted(DownloadTask task) {
        // Callbacks only store state and post a message, so the views are touched from the handler
        // rather than from whichever thread calls these methods.
        this.selectedTaskId = task.getTaskId();
        this.safeHandler.sendEmptyMessage(0);
    }

    @Override
    public void onTaskResumed(DownloadTask task) {
        this.selectedTaskId = task.getTaskId();
        this.safeHandler.sendEmptyMessage(1);
    }

    @Override
    public void onTaskCancelled(DownloadTask task) {
        this.selectedTaskId = task.getTaskId();
        this.safeHandler.sendEmptyMessage(2);
    }

    @Override
    public void onTileCountUpdated(DownloadTask task, long tileCount) {
        this.selectedTaskId = task.getTaskId();
        // getProgress is passed as the total and tileCount as the downloaded count, matching the
        // argument order of updateProgress(totalCount, downloadedTileCount).
        this.selectedTaskSize = task.getProgress();
        this.selectedTaskProgress = tileCount;
        // A zero delay behaves like sendEmptyMessage.
        this.safeHandler.sendEmptyMessageDelayed(3, 0);
    }

    @Override
    public void onTaskCompleted(DownloadTask task) {
        this.selectedTaskId = task.getTaskId();
        this.safeHandler.sendEmptyMessage(4);
    }

    @Override
    public void onTaskAdded(DownloadTask task) {
        this.selectedTaskId = task.getTaskId();
        this.safeHandler.sendEmptyMessage(5);
    }

    @Override
    public void onTaskPaused(DownloadTask task) {
        this.selectedTaskId = task.getTaskId();
        this.safeHandler.sendEmptyMessage(7);
    }

    @Override
    public void onTaskFailed(DownloadTask task) {
        this.selectedTaskId = task.getTaskId();
        this.safeHandler.sendEmptyMessage(6);
    }

    private ViewClickListener actionClickListener = new ViewClickListener() {

        private void startTaskChecked(DownloadTask task) {
            OfflineDownloadManager manager = OfflineDownloadManager.getInstance();
            // A result of 0 needs nothing here, because the manager's callbacks refresh the row. A
            // result of -21 resets the task state to 0 and redraws the list, and any other nonzero
            // code is shown as the manager's error message.
            int startTaskStatus = manager.startTaskWithCheck(context, task);
            if (startTaskStatus == -21) {
                manager.updateTaskState(task, 0);
                notifyDataSetChanged();
            } else if (startTaskStatus != 0) {
                String msg = manager.getErrorMessage(startTaskStatus);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onClick_try(View v) throws Exception {
            final TextView tvTaskState = (TextView) v;
            // Disabled at once so that repeated taps cannot act twice; bindState enables it again
            // when the row is next bound.
            tvTaskState.setEnabled(false);
            DownloadTask task = (DownloadTask) tvTaskState.getTag();
            String preTaskState = tvTaskState.getText().toString();
            // The action is chosen by the text on the button, so these strings must match those
            // set through setActionText. Status-message text and the completed label fall to the
            // default branch.
            switch (preTaskState) {
                case "暂停":
                    // Stopping removes the manager's current task rather than acting on the tapped
                    // task.
                    OfflineDownloadManager.getInstance().removeCurrentTask(context);
                    break;
                case "开始":
                    startTaskChecked(task);
                    break;
                case "等待":
                    // A waiting task is not started here; the tap only shows a notice, and only
                    // when another task is running.
                    boolean isTaskRunning = OfflineDownloadManager.getInstance().isTaskRunning();
                    if (isTaskRunning) {
                        Toast.makeText(v.getContext(), "等待任务下载中", Toast.LENGTH_LONG).show();
                    }
                    break;
                default: {
                    // 网络受限或出错的任务可重新开始
                    int status = task.getStatus();
                    // Any other status, such as 5 or a completed task, gives the tap no effect.
                    if (status == 8 || status == 9) {
                        startTaskChecked(task);
                    }
                    break;
                }
            }
        }
    };


    private class DownloadViewHolder {
        public ImageView icon;

        public TextView nameText;

        public TextView timeText;

        public TextView stateText;

        public TextView progressText;

        public ProgressBar progressBar;

        /**
         * Works in hundredths of a percent. For example, 2500 of 10000 tiles gives adjUnit 2500,
         * the text "25.00 %" and bar progress 250. With totalCount 0 and nothing downloaded the
         * quotient is NaN, which rounds to 0.
         */
        public void updateProgress(long totalCount, long downloadedTileCount) {
            int adjUnit = (int) Math.round((double) downloadedTileCount * 10000.0 / (double) totalCount);
            this.progressText.setText(percentFormat.format(((double) adjUnit) / 100.0) + " %");
            this.progressBar.setProgress(adjUnit / 10);
        }

        public void bindPosition(int position1) {

        }

        /**
         * Reads the task from the tag that createContentView sets just before this call, so the
         * tag must be set first. Statuses 0 and 6 share one label and 2 and 7 another; unlisted
         * statuses leave whatever the recycled view showed last.
         */
        public void bindState() {
            stateText.setEnabled(true);
            DownloadTask task = (DownloadTask) this.stateText.getTag();
            switch (task.getStatus()) {
                case 0: // create
                case 6: // waiting
                    setActionText("等待");
                    break;
                case 1: // started
                    setActionText("暂停");
                    break;
                case 2: // cancelled
                case 7: // paused
                    setActionText("开始");
                    break;
                case 3: // completed
                    setActionText("完成");
                    break;
                case 8: // network blocked
                    // Network availability chooses between a download-settings hint and a
                    // disconnected notice.
                    boolean mobile = OfflineDownloadManager.getInstance().isNetworkAvailable(context);
                    String netmsg = null;
                    if (mobile) {
                        netmsg = "当前网络不允许下载" + "\n" + "检查影像下载设置";
                        Log.i("TAG", netmsg);
                    } else {
                        netmsg = "网络已断开";
                        Log.i("TAG", netmsg);
                    }
                    showStatusMessage(netmsg);
                    // Set after showStatusMessage, which turns clicks off, so taps on status 8 and
                    // 9 rows reach the restart branch of the click listener.
                    stateText.setClickable(true);
                    break;
                case 5: // computing
                    showStatusMessage("计算瓦片中……");
                    break;
                case 9: // error
                    String tip = "下载瓦片大量出错，\n请检查影像服务是否正常。";
                    // The two TIANDITU satellite labels get a different hint from the general
                    // service-check text.
                    if ("TIANDITU_SAT_WGS1984".equals(task.getLabel()) ||
                            "TIANDITU_SAT_WGS1984_LABEL".equals(task.getLabel())) {
                        tip = "下载瓦片大量出错，\n请等待10分钟后重试";
                    }

                    showStatusMessage(tip);
                    stateText.setClickable(true);

                    break;
                default:
                    break;
            }
        }

        /**
         * Shows plain text in place of a button, so clicks and the button background are removed.
         */
        private void showStatusMessage(String msg) {
            stateText.setClickable(false);
            stateText.setBackgroundDrawable(null);
            // Messages over five characters switch to two lines at size 12. setActionText restores
            // one line at size 14, which recycled views need once a task leaves an error state.
            if (msg.length() > 5) {
                stateText.setLines(2);
                stateText.setTextSize(12);
            }
            stateText.setText(msg);
        }

        public void setActionText(String string) {
            stateText.setEnabled(true);
            stateText.setClickable(true);
            stateText.setBackgroundResource(R.drawable.identify_custom_btn_bg);
            stateText.setLines(1);
            stateText.setTextSize(14);
            stateText.setText(string);
        }
    }


    /**
     * Two decimals with at least one integer digit, so 25 formats as "25.00".
     */
    private final DecimalFormat percentFormat = new DecimalFormat("#0.00");


    /**
     * While registered, the manager's DownloadCallback events reach this adapter;
     * unregisterListener calls clearListener on the manager.
     */
    public void registerListener() {
        OfflineDownloadManager.getInstance().setListener(this);
    }

    public void unregisterListener() {
        OfflineDownloadManager.getInstance().clearListener();
    }

    /**
     * Keeps the given list itself; notifyDataSetChanged must follow, as in reloadTasks, to show
     * it.
     */
    public void setTasks(ArrayList<DownloadTask> task) {
        this.tasks = task;
    }

    @Override
    public DownloadTask getItem(int position) {
        return tasks.get(position);
    }

    @Override
    protected ArrayList<SwipeMenuItem> getMenuItems() {
        ArrayList<SwipeMenuItem> menus = new ArrayList<SwipeMenuItem>();
        // The only menu entry, id 1, drawn in an opaque red ARGB color; onMenuItemClick acts only
        // on this id.
        SwipeMenuItem item = new SwipeMenuItem(1, "删除", -1, 0xFFFF3B30);
        menus.add(item);
        return menus;
    }

    @Override
    protected void onMenuItemClick(int position, SwipeMenuItem item) {
        DownloadTask task = getItem(position);
        if (item.getId() == 1) {
            DialogUtils.ClickHandler clickHandler = new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View v, Dialog dialog) {
                    // Any view other than the cancel button confirms the deletion: the task is
                    // removed from the store and the list reloaded.
                    if (v.getId() == R.id.dialog_cancel) {
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        OfflineTaskStore.getInstance().removeTask(task);
                        reloadTasks();
                    }
                }
            };
            DialogUtils.getInstance().showMessageDialogWithCallback(context, MapSourceConfig.appName,
                    "确定删除离线影像下载任务：" + task.getTaskName() + "?", clickHandler);
        }
    }

    @Override
    protected void onSlideEnd(int position) {
        // Reloads from the store after each swipe ends, which also empties viewHolders.
        reloadTasks();
    }

    private DownloadViewHolder getViewHolder(long taskId) {
        DownloadViewHolder holder = viewHolders.get(taskId);
        return holder;
    }

    @Override
    protected View createContentView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_download_task_map_activity, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DownloadViewHolder) convertView.getTag();
        }

        DownloadTask task = getItem(position);
        // A recycled holder may still be mapped to the task it showed before. Removing that entry
        // keeps each holder under at most one task id, so progress for the old task cannot
        // overwrite this row.
        viewHolders.values().remove(holder);
        viewHolders.put(task.getTaskId(), holder);

        holder.bindPosition(position);
        // Progress is redrawn from the task on every bind, which covers updates lost while the row
        // had no holder.
        holder.updateProgress(task.getProgress(), getDownloadedBytes(task));

        holder.nameText.setText(task.getTaskName());
        holder.timeText.setText(task.formatCreateTime());
        holder.stateText.setTag(task);
        holder.bindState();
        holder.icon.setBackgroundResource(getIconResource(task.getLabel()));
        return convertView;
    }

    private long getDownloadedBytes(DownloadTask task) {
        return task.getProgressCounter().get();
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

    private DownloadViewHolder createViewHolder(View view) {
        DownloadViewHolder holder = new DownloadViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.im_item_offline);
        holder.nameText = (TextView) view.findViewById(R.id.tv_name_item_offline_map);
        holder.stateText = (TextView) view.findViewById(R.id.tv_state_item_offline_map);
        holder.timeText = (TextView) view.findViewById(R.id.tv_time_offline_activity);
        holder.progressText = (TextView) view.findViewById(R.id.tv_download_progress_offline_map);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_download_listen_offline_map);

        // One shared listener serves every row and finds its task through the view's tag.
        holder.stateText.setOnClickListener(actionClickListener);
        return holder;
    }

    public void reloadTasks() {

        // Replaces the list with the store's unfinished tasks and rebuilds the rows, which also
        // empties viewHolders.
        setTasks(OfflineTaskStore.getInstance().getUnfinishedTasks());
        notifyDataSetChanged();
    }


}
