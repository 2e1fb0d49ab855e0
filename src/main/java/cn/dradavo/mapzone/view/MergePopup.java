/*
 * Lets the user choose which of several features hit at one map point to merge into. Hits are
 * first filtered to feature layers with non-point geometry, and tapping a row highlights that
 * feature on the map and reveals a merge button on the row. Confirming the dialog fills location
 * data into the chosen feature's row on a background thread, then on the UI thread resets the main
 * page state and runs the merge command. Every dismissal, through close, merge or the window
 * itself, ends in onDismiss, which clears the highlight, resets the page state and posts a
 * RenderFeature event carrying mergeResult.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.dataset.feature.RenderFeature;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.GeoLocationFiller;
import cn.dradavo.mapzone.helper2.MapCommands;
import com.draderio.layer.config.DataRow;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MergePopup extends PopupWindow implements PopupWindow.OnDismissListener {
    private Context context;
    private View anchorView;

    private int popupWidth;
    private int maxHeight;

    private int popupHeight;

    private int selectedPosition = -1;
    private HitResult selectedTarget;
    /**
     * Margin in pixels on each side of the screen-wide popup.
     */
    private int margin = 2;

    private int itemHeight;
    private Activity activity;


    /**
     * Context must be an Activity; it is cast for screen size, toolbar height and UI-thread
     * callbacks.
     */
    public MergePopup(Context context, View anchorview, List<HitResult> featuresUnderPoint) {
        this.context = context;
        this.anchorView = anchorview;
        this.activity = (Activity) context;
        itemHeight = DisplayUtil.getToolbarHeight(activity);
        int hh = anchorview.getHeight();// anchorView的高度
        float density = context.getResources().getDisplayMetrics().density;
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        // Example: a 1080 px wide screen gives 1080 − 2 × 2 = 1076 px.
        popupWidth = point.x - margin * 2;

        maxHeight = itemHeight * 5;
        // One row more than the unfiltered hit count, capped at five rows; e.g. with 150 px rows,
        // 3 hits give 600 px and 6 hits give min(1050, 750) = 750 px.
        popupHeight = Math.min((featuresUnderPoint.size() + 1) * itemHeight, maxHeight);

        setWidth(popupWidth); // 设置PopupWindow的外部宽
        setHeight(popupHeight); // 该设置用于指定显示的实际高度

        // Must run before createContentView, since the adapter wraps mergeTargets.
        filterTargets(featuresUnderPoint);

        setFocusable(true); // 得到焦点
        setOutsideTouchable(false); // 外部是否触摸



        setBackgroundDrawable(new ColorDrawable());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View contentView = createContentView();
        setContentView(contentView);
        // Every dismissal, however it is triggered, reaches onDismiss.
        setOnDismissListener(this);
    }

    /**
     * Filtered hits shown in the list; indexes here match adapter positions and selectedPosition.
     */
    private List<HitResult> mergeTargets;

    private ListView listView;

    private MergeAdapter adapter;


    ViewClickListener closeListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            close();
        }
    };

    /**
     * Value passed to RenderFeature on dismissal: 2 by default, set to 1 once the user confirms a
     * merge.
     */
    private int mergeResult = 2;

    ViewClickListener mergeClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(final View v) throws Exception {
            // -1 means no row has been tapped yet.
            if (selectedPosition == -1) {
                Toast.makeText(context, "请选择要合并到哪一项", Toast.LENGTH_SHORT).show();
                return;
            }

            TextView view = new TextView(context);
            view.setText("合并时，要素的附件信息不会合并到新生成的要素上，请谨慎操作。");
            view.setPadding(20, 0, 20, 0);
            DialogUtils.showViewDialogWithButtons(context, view, context.getString(R.string.app_name), "取消", "合并", new DialogUtils.ClickHandler() {

                @Override
                public void onClickListener_try(View view, Dialog dialog) throws Exception {
                    // The dialog closes on either button; only the dialog_sure button goes on to
                    // the merge.
                    dialog.dismiss();
                    if (view.getId() != R.id.dialog_sure) {
                        return;
                    }
                    mergeResult = 1;
                    if (selectedPosition >= 0) {
                        // The location fill runs off the UI thread; the state change and merge
                        // command return to the UI thread afterwards through runOnUiThread.
                        AsyncTask.execute(new Runnable() {

                            @Override
                            public void run() {
                                // selectedPosition is read when the task runs; releaseSelected
                                // does not reset it, so it still points at the chosen row after
                                // dismissal.
                                DataRow dataRow = adapter.getItem(selectedPosition).getDataRow();
                                new GeoLocationFiller(MapzoneApplication.getInstance().getMapControl()).fillFromFeature(dataRow);
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        MainPageStateBiz mainPageStateBiz = MainPageStateBiz.getInstance();
                                        mainPageStateBiz.setState(0);
                                        MapCommands.runMergeCommand(adapter.getItem(selectedPosition), MapzoneApplication.getInstance().getMapControl());

                                    }
                                });

                            }
                        });

                        // Dismisses right after scheduling, so onDismiss posts its event with
                        // mergeResult 1 without waiting for the background task.
                        dismiss();
                    }


                }
            });

        }
    };

    @Override
    public void onDismiss() {
        // Order: drop the map highlight, reset the page state to 0, then post the event on the
        // default EventBus.
        releaseSelected();
        final RenderFeature renderFeature = new RenderFeature(mergeResult);
        MainPageStateBiz mainPageStateBiz = MainPageStateBiz.getInstance();
        mainPageStateBiz.setState(0);
        EventBus.getDefault().post(renderFeature);

    }

    private void releaseSelected() {
        // Nothing to clear when no row was ever chosen.
        if (selectedTarget == null)
            return;

        FeatureLayer featureLayer = (FeatureLayer) selectedTarget.getLayer();
        featureLayer.clearSelection();

        // Forces a redraw so the cleared highlight disappears.
        MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
    }

    private View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.editpop_layout, null);
        TextView titleText = (TextView) view.findViewById(R.id.editpop_layout_title);
        titleText.setText("合并");
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.editpop_close);
        imageButton.setOnClickListener(closeListener);


        listView = (ListView) view.findViewById(R.id.lv_custom_popup_merge);
        adapter = new MergeAdapter(mergeTargets);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Tapping the already selected row does nothing; there is no deselect.
                if (selectedPosition != arg2) {
                    selectedPosition = arg2;
                    selectedTarget = mergeTargets.get(selectedPosition);
                    // Redraws the rows so only the new row is checked and shows the merge button.
                    adapter.notifyDataSetChanged();
                    FeatureLayer featureLayer = (FeatureLayer) selectedTarget.getLayer();
                    // Clears the layer's previous selection before adding this feature's key.
                    featureLayer.clearSelection();
                    featureLayer.addSelectedKey(selectedTarget.getId());
                    // If the feature is not among the layer's render items, its geometry is added
                    // to the map directly; otherwise a render is submitted to show the new
                    // selection.
                    if (featureLayer.getRenderItems().findFeature(selectedTarget.getId()) == null) {
                        SpatialGeometry geometry = (SpatialGeometry) selectedTarget.getDataRow().getValueObject();

                        MapzoneApplication.getInstance().getMapControl().getGeoMap().addGeometry(geometry);

                    } else {
                        MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();

                    }

                }
            }


        });


        return view;
    }

    public void showAtBottom() {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Shown at the bottom of the anchor's window, at the near screen-wide width set by the
        // constructor.
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }


    /**
     * Keeps only hits from FeatureLayer instances and drops other layer kinds; an empty input
     * yields an empty list and an empty list view.
     */
    private void filterTargets(List<HitResult> featuresUnderPoint) {
        mergeTargets = new ArrayList<>();
        for (HitResult hitResult : featuresUnderPoint) {
            if (hitResult.getLayer() instanceof FeatureLayer) {
                FeatureLayer featureLayer = (FeatureLayer) hitResult.getLayer();
                GeometryType geometryType = featureLayer.getGeometryType();

                if (!(geometryType == GeometryType.GeometryTypeMultiPoint || geometryType == GeometryType.GeometryTypePoint)) {
                    // 只支持线、面合并，跳过点类型
                    mergeTargets.add(hitResult);
                }
            }

        }
    }


    public void close() {
        this.dismiss();
    }


    private class MergeAdapter extends BaseAdapter {
        private List<HitResult> targets;
        private LayoutInflater inflater;


        public MergeAdapter(List<HitResult> targets) {
            this.targets = targets;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            // Null-safe count; a null list shows no rows.
            return targets == null ? 0 : targets.size();
        }

        @Override
        public HitResult getItem(int arg0) {

            return targets.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {

            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int arg0, View arg1, ViewGroup arg2) {
            MergeViewHolder holder;

            if (arg1 == null) {
                // Inflated with the parent so the AbsListView.LayoutParams exist for the height
                // change below.
                arg1 = inflater.inflate(R.layout.editpop_item_layout, arg2, false);

                holder = new MergeViewHolder();
                holder.button = (Button) arg1.findViewById(R.id.editpop_item_select);
                holder.checkBox = (CheckBox) arg1.findViewById(R.id.editpop_item_arrow);

                arg1.setTag(holder);
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) arg1.getLayoutParams();
                layoutParams.height = itemHeight;
                arg1.setLayoutParams(layoutParams);

            } else {
                holder = (MergeViewHolder) arg1.getTag();
            }
            HitResult hitResult = targets.get(arg0);
            // The selected row gets a checked box and an active merge button; the others hide the
            // button with INVISIBLE, which keeps its space so every row has the same layout.
            if (selectedPosition == arg0) {
                holder.checkBox.setChecked(true);
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener(mergeClickListener);
                holder.button.setText("合并");
            } else {
                holder.checkBox.setChecked(false);
                holder.button.setVisibility(View.INVISIBLE);
            }
            // The row label is the hit's toString text.
            holder.checkBox.setText(hitResult.toString());

            return arg1;
        }

        class MergeViewHolder {
            private Button button;
            private CheckBox checkBox;
        }

    }
}
