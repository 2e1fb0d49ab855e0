/*
 * Shows one category of a record's photo attachments as a grid form cell, and lets the user
 * preview, add through the camera, or delete them. setData binds a RecordStore, its AdjunctModel
 * and an AdjunctGroup, and resolves or creates the category item. The grid adapter is built only
 * after the view has a size, and loadData needs both the model and the adapter, so whichever of
 * the two comes last runs the first load. Loaded files fill the adapter, the cell's records, the
 * count text, the minimum-photo message and the "more" button. Adding checks storage access,
 * runtime permissions and the category maximum before the camera starts; deleting runs a verify
 * check, then a confirmation, then an async call whose callback reloads.
 */
package com.lorvetec.common.formview.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.config.AdjunctEntry;
import app.camera.config.CameraConfig;

import com.lorvetec.camera.activity.MzCameraActivity;
import com.lorvetec.camera.activity.ShowAdjunctActivity;
import com.lorvetec.common.R;
import com.lorvetec.common.activity.ShowAdjunctListActivity;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.adapter.AdjunctGridAdapter;
import com.lorvetec.common.binding.ViewStateSource;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.ScaleLevel;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctHandler;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.model.HandlerRegistry;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单图片选择
 */
public class AdjunctView extends CellView {

    private TextView messageView;
    private TextView countView;
    /**
     * Category resolved in setData and non-null after it. Its code keys the model's file map,
     * getDone() acts as the maximum photo count (0 or less means no limit), and getTotal() is the
     * minimum that triggers the hint message.
     */
    private AdjunctGroup.AdjunctItem classify; //类别信息
    private RecyclerView recyclerView;
    private AdjunctGridAdapter adjunctGridAdapter;
    private AdjunctModel adjunctModel;
    private RecordStore dataRecord; // 表记录
    private AdjunctGroup adjunctSettings;
    /**
     * Zero until the adapter is created; it is also passed on to the full list screen.
     */
    private int spanCount;
    private View moreButton;

    public AdjunctView(Context context, int editable) {
        // initViews looks up child views, so it has to run after the super constructor.
        super(context, 1, editable);
        initViews();
    }

    @Override
    public String getText() {
        // The cell's content is its attachment list, not text, so getText returns an empty string
        // and setText ignores its input.
        return "";
    }

    @Override
    public void setText(String text) {

    }

    private String getClassifyId() {
        // Without a category item, the cell's data key is used as the classify id.
        return classify != null ? classify.getCode() : cell.getDataKey();
    }

    /**
     * Checked together in onAddClick; if any one is missing, all three are requested again.
     */
    private static String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AdjunctGridAdapter.AdjunctActionListener adapterListener = new AdjunctGridAdapter.AdjunctActionListener() {

        @Override
        public void onPreview(List<AdjunctFileInfo> data, int position) {
            Activity activity = (Activity) getContext();
            AdjunctEntry entry = new AdjunctEntry(data, position, adjunctModel);
            // The preview entry gets this cell's disabled state and the record store, so the
            // preview screen can match the cell's read-only mode.
            entry.setEnabled(isDisabled()); //Editable编辑只读标识位
            entry.setSelected(dataRecord);
            ShowAdjunctActivity.start(activity, entry);
        }

        /**
         * 点击添加照片·
         */
        @Override
        public void onAddClick() {
            // When showPreview is set on Android 11 or later and all-files access is missing, the
            // system settings page for this package opens and the add stops there. The user has to
            // tap add again after granting access.
            if (CameraConfig.showPreview) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (getContext() instanceof Activity)) {
                    Activity activity = (Activity) getContext();
                    if (!Environment.isExternalStorageManager()) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        return;
                    }
                }
            }
            // hasPermissions returns true below Android 6, so a request only happens from Android
            // 6 on. After a request the add also returns without resuming and waits for the next
            // tap.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Activity context = (Activity) getContext();
                if (!hasPermissions(PERMISSIONS, context)) {
                    ActivityCompat.requestPermissions(context, PERMISSIONS, 13432);
                    return;
                }
            }
            //校验最大拍照数量
            if (classify != null && classify.getDone() > 0) {
                int maxVal = classify.getDone();
                List<AdjunctFileInfo> list = adjunctModel.getFileMap().get(classify.getCode());
                int count = (ListUtils.isEmpty(list)) ? 0 : list.size();
                if (count >= maxVal) {
                    String message = "【" + classify.getName() + "】照片数量已经达到最大值" + maxVal + "张。";
                    DialogUtils.showDefaultMessageDialog(getContext(), message);
                    return;
                }
            }
            //camera调用相机
            String tableId = dataRecord.getTableId();
            // The camera activity receives only ids, so the table's registered handler is given
            // the store and settings group first.
            AdjunctHandler handler = HandlerRegistry.getInstance().getHandler(tableId);
            handler.setStore(dataRecord);
            handler.setGroup(adjunctSettings);

            Activity context = (Activity) getContext();
            Intent intent = new Intent(getContext(), MzCameraActivity.class);
            intent.putExtra("TableId", dataRecord.getTableId());
            intent.putExtra("DataId", dataRecord.getId());
            intent.putExtra("ClassifyId", getClassifyId());
            context.startActivity(intent);
        }

        @Override
        public void onItemLongClick(AdjunctFileInfo data) {
            deleteAdjunct(data);
        }
    };

    /**
     * Uses the parent ScaleLevel's column count when it is positive. Otherwise it fits 108dp cells
     * after 24dp of padding: a width of 1080px at density 3 gives (1080 - 72) / 324 = 3.1,
     * truncated to 3.
     */
    private int getSpanCount() {
        int width = getMeasuredWidth();
        float scale = getResources().getDisplayMetrics().density;
        if (cell != null) {
            ViewStateSource source = cell.getRecordModel();
            if (source != null) {
                ScaleLevel level = source.getParent();
                if (level != null) {
                    int count = level.getScale(width, scale);
                    if (count > 0) {
                        return count;
                    }
                }
            }
        }
        return (int) ((width - 24 * scale) / (108 * scale));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called on every size change, but the grid is built only while the adapter is still null.
        initRecyclerView();
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_adjunct_cell_view_layout_h;
    }

    @Override
    public void setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        if (adjunctGridAdapter != null) {
            // Before the adapter exists there is nothing to update; it takes isDisabled() when it
            // is created.
            adjunctGridAdapter.setManageMode(isDisabled());
        }
    }

    @Override
    public int getType() {
        return 18;
    }

    /**
     * 弹出删除确认提示框
     */
    private void showDeleteConfirm(List<AdjunctFileInfo> files) {
        // Uses the first file's type label for the message; the list must not be empty, and
        // deleteAdjunct always passes exactly one file.
        String type = files.get(0).getType().getLabel();
        String title = "是否删选择的" + type + "？";
        new AlertDialog.Builder(getContext()).setTitle("删除附件").setMessage(title).setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The outcome of the async call arrives in deleteCallback.
                        adjunctModel.verifyFilesAsync(getContext(), dataRecord, files, deleteCallback);
                    }
                }).show();
    }

    private ResultCallback<Boolean> deleteCallback = new ResultCallback<Boolean>() {
        @Override
        protected void onResult(final int code, final String message, Boolean success) throws Exception {
            // The result is handled on the UI thread: code 0 reloads the grid, and any other code
            // shows the message as a failure dialog.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (code == 0) {
                        loadData();
                    } else {
                        DialogUtils.showDefaultMessageDialog(getContext(), "删除失败：" + message);
                    }
                }
            });
        }
    };


    private void initRecyclerView() {
        if (UiTheme.enabled) {
            MzLog.logInfo("MzAdjunctView.initRecyclerView()  adjunctGridAdapter = " + adjunctGridAdapter);
        }
        if (adjunctGridAdapter == null) {
            // Posted so that it runs after the current layout pass, when getMeasuredWidth gives
            // the real width for the column count.
            post(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    spanCount = getSpanCount();
                    recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
                    // The adapter holds two rows of items: three columns give a capacity of 6, and
                    // the "more" button covers the rest.
                    adjunctGridAdapter = new AdjunctGridAdapter(context, 2 * spanCount, true, isDisabled());
                    adjunctGridAdapter.setActionListener(adapterListener);
                    recyclerView.setAdapter(adjunctGridAdapter);
                    if (UiTheme.enabled) {
                        MzLog.logInfo("MzAdjunctView.initRecyclerView()  spanCount = " + spanCount);
                    }
                    // A setData call made before this point returned early from loadData, so
                    // loading is repeated here.
                    loadData();
                }
            });
        }
    }

    private void initViews() {
        countView = (TextView) findViewById(R.id.tv_count);
        messageView = (TextView) findViewById(R.id.tv_message);
        recyclerView = (RecyclerView) findViewById(R.id.rv_picture_grid_photo_cell_view);
        moreButton = findViewById(R.id.btn_more_adjunct);
        // Opens the full attachment list.
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdjunctList(v.getContext());
            }
        });
    }

    private void loadData() {
        if (UiTheme.enabled) {
            MzLog.logInfo("MzAdjunctView.loadData()  adjunctModel = " + adjunctModel + "  ; adjunctGridAdapter = " + adjunctGridAdapter);
        }
        // Runs only after both setData and adapter creation; an earlier call simply returns.
        if (adjunctModel == null || adjunctGridAdapter == null) {
            return;
        }
        titleView.setText(getClassifyName());
        // The category item decides which of the record's files are loaded.
        adjunctModel.loadFiles(dataRecord, classify, new ResultCallback<List<AdjunctFileInfo>>() {
            @Override
            protected void onResult(int code, String message, final List<AdjunctFileInfo> adjuncts) throws Exception {
                if (UiTheme.enabled) {
                    MzLog.logInfo("MzAdjunctView.getAdjuncts.onResult_try code= " + code + "  ; message = " + message + "  ; adjuncts" + adjuncts);
                    if (adjuncts != null) {
                        MzLog.logInfo("MzAdjunctView. adjuncts.size() = " + adjuncts.size());
                    }
                }
                if (code == 0) {
                    // The result callback may arrive off the UI thread, so the list's new items,
                    // the text and the list refresh are posted to the view.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            adjunctGridAdapter.setItems(adjuncts);
                            cell.setRecords(adjuncts);
                            // Count text examples: no files with done = 5 gives "(0/5)"; 3 files
                            // with done = 5 gives "(3/5)"; 3 files with no limit gives "(3)"; no
                            // files and no limit gives an empty string.
                            if (ListUtils.isEmpty(adjuncts)) {
                                if (classify != null && classify.getDone() > 0) {
                                    countView.setText("(0/" + classify.getDone() + ")");
                                } else {
                                    countView.setText("");
                                }
                            } else {
                                if (classify != null && classify.getDone() > 0) {
                                    countView.setText("(" + adjuncts.size() + "/" + classify.getDone() + ")");
                                } else {
                                    countView.setText("(" + adjuncts.size() + ")");
                                }
                            }
                            // The hint appears while the file count is below a minimum of at least
                            // 1, for example 1 file when total is 2.
                            if (classify != null && classify.getTotal() >= 1 && adjuncts.size() < classify.getTotal()) {
                                String message = "需要拍摄" + classify.getTotal() + "张以上的照片。";
                                messageView.setText(message);
                            } else {
                                messageView.setText("");
                            }
                            // The button shows only when the adapter reports that its two-row
                            // capacity is full.
                            moreButton.setVisibility(adjunctGridAdapter.isFull() ? View.VISIBLE : View.GONE);
                            if (UiTheme.enabled) {
                                MzLog.logInfo("MzAdjunctView.adjunctGridAdapter.notifyDataSetChanged()");
                            }
                            adjunctGridAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // A non-zero code skips every update above and shows the model's message.
                    showError(message);
                }
            }
        });
    }

    private String getClassifyName() {
        // A non-empty cell title wins; otherwise the category name is used, which needs classify
        // to be set.
        if (cell != null && !TextUtils.isEmpty(cell.getTitle())) {
            return cell.getTitle();
        }
        return classify.getName();
    }

    /**
     * Below Android 6 this returns true; from Android 6 on it returns false at the first
     * permission that is not granted.
     */
    public static boolean hasPermissions(String[] permissions, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletion first runs verifyFiles. The confirm dialog appears only when that check reports
     * false explicitly; a null result shows nothing.
     */
    private void deleteAdjunct(final AdjunctFileInfo adjunct) {
        // In read-only mode a long press only shows a toast.
        if (isDisabled()) {
            Toast.makeText(getContext(), "只读状态不允许删除！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The same one-item list is handed to the verify call and then to the confirmation
            // dialog.
            final List<AdjunctFileInfo> files = new ArrayList<AdjunctFileInfo>();
            files.add(adjunct);
            adjunctModel.verifyFiles(getContext(), dataRecord, files, new ResultCallback<Boolean>() {
                @Override
                protected void onResult(int code, String message, Boolean success) throws Exception {
                    if (success != null && !success) {
                        showDeleteConfirm(files);
                    }
                }
            });
        }
    }

    private void openAdjunctList(Context context) {
        // Like the add path, the list screen gets the handler's store and group first, plus the
        // column count and read-only flag through extras.
        String tableId = dataRecord.getTableId();
        AdjunctHandler handler = HandlerRegistry.getInstance().getHandler(tableId);
        handler.setStore(dataRecord);
        handler.setGroup(adjunctSettings);
        Intent intent = new Intent(context, ShowAdjunctListActivity.class);
        intent.putExtra("tableId", dataRecord.getTableId());
        intent.putExtra("spanCount", spanCount);
        intent.putExtra("readonly", isDisabled());
        context.startActivity(intent);
    }

    public AdjunctModel getAdjunctModel() {
        return adjunctModel;
    }

    public AdjunctGroup getAdjunctSettings() {
        return adjunctSettings;
    }

    /**
     * Has to be called before any add, preview, delete or list action, because those actions read
     * dataRecord and adjunctModel.
     */
    public void setData(RecordStore dataRecordStore, AdjunctGroup settings) {
        this.dataRecord = dataRecordStore;
        this.adjunctModel = dataRecordStore.getAdjunctModel();
        this.adjunctSettings = settings;
        if (adjunctSettings == null) {
            List<AdjunctGroup.AdjunctItem> items = new ArrayList<AdjunctGroup.AdjunctItem>();
            // A null settings group is replaced by an empty one, so the lookup below can go ahead
            // and the category can be appended to it.
            adjunctSettings = new AdjunctGroup("", "", items, null, false);
        }
        String classifyId = getDataKey();
        String classifyName = cell != null ? cell.getTitle() : "";
        //设置表单关联的配置信息
        if (adjunctSettings != null) {
            // The category is looked up by the cell's data key. If it is missing, a new item with
            // the cell title is made and appended to the group's list, when that list exists.
            classify = adjunctSettings.findItem(classifyId);
            if (classify == null) {
                classify = new AdjunctGroup.AdjunctItem(classifyId, classifyName);
                List<AdjunctGroup.AdjunctItem> items = adjunctSettings.getItems();
                if (items != null) {
                    items.add(classify);
                }
                adjunctSettings.setItems(items);
            }
        }
        // Returns early when the adapter has not been created yet; the posted grid setup loads
        // afterwards.
        loadData();
    }

    @Override
    protected int getValueIconShowState() {
        // The cell shows no value icon.
        return View.GONE;
    }

    @Override
    protected int getDefaultHintRes(FormCell cell) {
        // Hint text used when the cell shows its default hint.
        return R.string.cell_hint_photo;
    }

}
