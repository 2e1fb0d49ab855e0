/*
 * Presents one download task on the map. The task geometry is drawn as an overlay, and the map
 * zooms to the task's bounds before the panel opens. The panel is inflated in createPanel and
 * shows the task name, progress and levels. It is widened in landscape, and its close button sets
 * the main page state to 0. The finish, close and selection hooks from OfflineToolBase do nothing
 * here.
 */
package cn.dradavo.mapzone.wiget.offline.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import cn.dradavo.mapzone.container.MainPageStateBiz;

import cn.dradavo.mapzone.download.task.DownloadTask;

import app.dataset.geometry.Envelope;

import app.dataset.geometry.SpatialGeometry;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import com.calvira.dradavo.listener.ViewClickListener;

import cn.dradavo.mapzone.wiget.offline.OfflineToolBase;

public class OfflineTaskInfoView extends OfflineToolBase {

    /**任务对象*/
    private final DownloadTask taskInfo;
    /**
     * The task's label is passed to the base constructor, so taskInfo must not be null. The field
     * is set only after super returns.
     */
    public OfflineTaskInfoView(Context context, MapControl mapView, DownloadTask taskInfo) {
        super(context, mapView, taskInfo.getLabel());
        this.taskInfo = taskInfo;
    }
    @Override
    protected void onFinish() {

    }
    @Override
    protected void onClose() {

    }
    @Override
    protected void addOfflineTiles() {
        // When the task is null, no geometry is added to the overlay.
        DownloadTask taskInfo1 = this.taskInfo;
        if (taskInfo1 != null) {
            drawOverlay.addItem(taskInfo1.getGeometry());
        }
    }
    /**
     * In landscape the panel layout's width comes from the landscape_clearmap_width dimension. In
     * any other orientation the width from the layout file is kept.
     */
    private void adjustLayoutForOrientation(ViewGroup rootView) {
        Configuration configuration = this.context.getResources().getConfiguration();
        int orientation = configuration.orientation;
        View clearMapLayout = rootView.findViewById(R.id.layout_show_offline_task_layout);
        // 横屏
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams layoutParams = clearMapLayout.getLayoutParams();
            int width = (int) rootView.getResources().getDimension(R.dimen.landscape_clearmap_width);
            layoutParams.width = width;
            clearMapLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onSelected(SpatialGeometry geometry2) {

    }

    @Override
    public void showPanel() {
        // Zooming to the geometry's envelope happens before the base class shows the panel, so the
        // task area is framed when the panel appears.
        Envelope rangeEnvelope = taskInfo.getGeometry().toGeometryData();
        this.mapControl.zoomToBounds(rangeEnvelope);
        super.showPanel();
    }

    @Override
    protected ViewGroup createPanel(Context context, ViewGroup parent) {
        ViewGroup tipview = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_show_offline_task_info_layout, parent,false);
        bindViews(tipview);
        return tipview;
    }
    private void bindViews(ViewGroup rootView) {
        TextView tileName = (TextView)rootView.findViewById(R.id.tv_tile_name_task_info);
        TextView sourceName = (TextView)rootView.findViewById(R.id.tv_offline_source_name_task_info);
        TextView levelText = (TextView)rootView.findViewById(R.id.tv_download_levels_task_info);
        View imCloseButton = rootView.findViewById(R.id.im_close_button_show_task_info);
        tileName.setText(taskInfo.getTaskName());
        // The labels read "total downloaded" and "download level", with the progress and level
        // text appended to them.
        sourceName.setText("下载总量：" + taskInfo.getProgress());
        levelText.setText("下载级别：" + taskInfo.getLevelsText());
        adjustLayoutForOrientation(rootView);
        imCloseButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Closing sets the main page state to 0 instead of going through the onClose hook,
                // which is empty here.
                MainPageStateBiz.getInstance().setState(0);
            }
        });
    }

}
