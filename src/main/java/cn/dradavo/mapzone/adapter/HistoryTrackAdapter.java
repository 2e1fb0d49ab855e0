/*
 * Lists recorded track summaries with their start time, end time and distance, in one of two modes
 * chosen by choiceMode. With no choice mode, the checkbox marks which tracks are shown on the map.
 * Its first state comes from the keys of the track overlay map, and each toggle is posted on the
 * EventBus as a CellState that carries the row and the flag. In a choice mode the checkbox is
 * hidden, and taps build checkedItems for export, refusing the track that is being recorded.
 * Export looks for GPX files that already exist and asks before overwriting; the export itself is
 * posted as CellState(0).
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.TrackRecordActivity;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.ui.model.CellState;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.util.MzLog;

import app.map.overlay.GeometryOverlay;
import app.track.TrackPointRecorder;
import app.track.TrackSummary;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HistoryTrackAdapter extends SelectableListAdapter<TrackSummary> {
    /**
     * Holds a per-row "shown on map" flag keyed by list position; it is public so that callers can
     * read it.
     */
    public SparseBooleanArray selectedPositions;
    /**
     * -1 means no existing file was found, 1 means the overwrite dialog is open, and 0 means the
     * user cancelled it.
     */
    private int exportResult;

    public HistoryTrackAdapter(Context context, List<TrackSummary> historyList) {
        super(context, historyList);
        this.exportResult = -1;
        initSelection();
        this.showExtraButton = false;
        this.forceItemAction = true;
    }

    class HistoryTrackViewHolder {
        TextView nameText;
        CheckBox tglSelect;
    }

    /**
     * Rebuilds the flags from scratch; if the overlay map is null, every position reads false,
     * which is SparseBooleanArray's default.
     */
    private void initSelection() {
        boolean b;
        this.selectedPositions = new SparseBooleanArray();
        HashMap<String, GeometryOverlay> trackFeatureMap = TrackRecordActivity.getTrackFeatureMap();
        if (trackFeatureMap == null) {
            return;
        }
        for (int i = 0; i < this.items.size(); i++) {
            TrackSummary item = this.items.get(i);
            // Scans the keys one by one: a track counts as shown when its create time equals one
            // of them.
            Iterator<String> it = trackFeatureMap.keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    b = false;
                    break;
                } else if (it.next().equals(item.getCreateTime())) {
                    b = true;
                    break;
                }
            }
            this.selectedPositions.put(i, b);
        }
    }

    @Override
    protected void onItemAction(View view, int position) {
        if (this.choiceMode == CHOICE_MODE_NONE) {
            // get returns false for a position that was never set, so the first toggle of such a
            // row turns it on.
            boolean z = !this.selectedPositions.get(position);
            this.selectedPositions.put(position, z);
            // Only the posted event carries the change; the list is not redrawn here.
            CellState cellState = new CellState(1);
            cellState.rowIndex = position;
            cellState.selected = z;
            EventBus.getDefault().post(cellState);
            return;
        }
        TrackSummary trackSummary = this.items.get(position);
        String trackKey = TrackPointRecorder.getInstance().getTrackKey();
        // The track whose create time equals the recorder's current key is the one being recorded,
        // and it cannot be checked.
        if (trackSummary != null && trackKey != null && trackSummary.getCreateTime().equals(trackKey)) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialog(this.context, "正在记录的轨迹无法导出或者删除。");
        } else {
            // Unchecking deletes the key instead of storing false, so checkedItems.size() counts
            // only checked rows, which exportTracks relies on.
            if (!this.checkedItems.get(position)) {
                this.checkedItems.put(position, true);
            } else {
                this.checkedItems.delete(position);
            }
            notifyDataSetChanged();
        }
    }

    public void exportSelected() {
        exportTracks();
    }

    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {
        TrackSummary track;
        HistoryTrackViewHolder holder;
        if (convertView == null) {
            holder = new HistoryTrackViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_history_track, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.track_name_tv);
            holder.tglSelect = (CheckBox) convertView.findViewById(R.id.mlist_item_cbshow);
            // VISIBLE is set only when the view is first inflated, so a recycled view hidden with
            // GONE in the other mode stays hidden.
            holder.tglSelect.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (HistoryTrackViewHolder) convertView.getTag();
        }
        View view = convertView;
        track = this.items.get(position);
        // Builds three lines: the start time, the end time and the distance formatted by the
        // recorder.
        holder.nameText.setText("  开始 " + formatTime(track.getStartTime()) + "\n  结束 " + formatTime(track.getEndTime()) + "\n  里程 " + TrackPointRecorder.getInstance().formatDistance(track.getDistance()));
        if (this.choiceMode == CHOICE_MODE_NONE) {
            holder.tglSelect.setChecked(this.selectedPositions.get(position));
        } else {
            holder.tglSelect.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Parses the compact yyyyMMddHHmmss form, or the yyyy-MM-dd_HH-mm-ss form when the text
     * contains a hyphen, and reformats it into the long display form. Empty text, "0" or text that
     * fails to parse falls back to the current time instead of failing.
     */
    private String formatTime(String time) {
        long navigDateAsLong;
        if (TextUtils.isEmpty(time) || time.equals("0")) {
            return new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date());
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        if (time.contains("-")) {
            sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        }
        try {
            navigDateAsLong = sdf.parse(time).getTime();
        } catch (ParseException e) {
            return new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date());
        }
        // Reuses the same formatter with the display pattern to format the parsed milliseconds.
        sdf.applyPattern("yyyy年MM月dd日HH:mm:ss");
        return sdf.format(Long.valueOf(navigDateAsLong));
    }

    @Override
    protected void onItemClick(View view, int position) {
    }

    private void exportTracks() {
        this.exportResult = -1;
        if (this.checkedItems.size() == 0) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialog(this.context, "请先选择要导出的文件。");
            return;
        }
        MzLog.logDebug("HistoryTrackAdapter，执行导出历史轨迹");
        // Only the first checked track whose GPX file already exists opens the overwrite dialog;
        // the loop stops there, and that one answer decides for the whole batch.
        for (int i = 0; i < this.checkedItems.size(); i++) {
            TrackSummary item = this.items.get(this.checkedItems.keyAt(i));
            String createTime = item.getCreateTime();
            // Builds the GPX folder path: external storage, then a folder named after the app;
            // each file is named after the track's create time.
            String str = Environment.getExternalStorageDirectory() + "/" + MapSourceConfig.appName + "/GPX/";
            if (new File(str).exists() && new File(str, createTime + ".gpx").exists()) {
                this.exportResult = 1;
                DialogUtils.getInstance();
                DialogUtils.showMessageDialogOptional(this.context, MapSourceConfig.appName, "已经导出过是否导出覆盖", false, new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {
                        dialog.dismiss();
                        if (view.getId() == R.id.dialog_cancel) {
                            HistoryTrackAdapter.this.exportResult = 0;
                            return;
                        }
                        // Confirming the overwrite posts the same export event as the path with no
                        // conflict, then clears the checks.
                        EventBus.getDefault().post(new CellState(0));
                        HistoryTrackAdapter.this.clearSelection();
                        HistoryTrackAdapter.this.notifyDataSetChanged();
                    }
                });
                break;
            }
        }
        // None of the checked tracks has an existing file, so the export is posted at once without
        // asking.
        if (this.exportResult == -1) {
            EventBus.getDefault().post(new CellState(0));
        }
    }
}
