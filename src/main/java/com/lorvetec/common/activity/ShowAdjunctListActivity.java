/*
 * Lists the attachments of a record loaded by table ID, and lets a writable screen enter a manage
 * mode with select-all and batch deletion. AdjunctSelector holds the record and the selection, and
 * AdjunctListAdapter draws from it. The select-all checkbox is kept in step through the selector's
 * listener. Deletion goes through the record's AdjunctModel: verifyFiles, whose callback may ask
 * for confirmation, then verifyFilesAsync, whose result arrives in resultCallback.
 */
package com.lorvetec.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter.AdjunctGridAdapter;
import com.lorvetec.common.adapter.AdjunctListAdapter;
import com.lorvetec.common.selection.AdjunctSelector;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.util.List;

/**
 * 附件列表
 */
public class ShowAdjunctListActivity extends MzTitleBarActivity {

    /**
     * 是否首次 onResume，首次不刷新列表
     */
    private boolean firstResume = true;

    //批量删除有关
    ResultCallback<Boolean> resultCallback = new ResultCallback<Boolean>() {
        // All view work is posted to the main thread. On success, manage mode is left, which
        // clears the selection and redraws the list; any other result shows msg.
        @Override
        protected void onResult(int errCode, String msg, Boolean result) throws Exception {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null result counts as failure and shows msg.
                    if (Boolean.TRUE.equals(result)) {
                        exitManageMode();
                    } else {
                        DialogUtils.showDefaultMessageDialog(ShowAdjunctListActivity.this, msg);
                    }
                }
            });

        }
    };
    /**
     * 是否只读模式。只读模式下，不允许删除
     */
    boolean readonly;
    private CheckBox selectAllCheckBox;
    /**
     * 管理模式下的布局
     */
    private View managerLayout;
    //处理选择等相关事宜
    AdjunctSelector selectionModel;
    //适配器
    private AdjunctListAdapter adapter;

    /**
     * One listener serves the delete button, the select-all row and the manage menu item; any id
     * other than the first two is treated as the menu item.
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.btn_delete) {
                deleteSelected();
            } else if (id == R.id.ll_select_all) {
                toggleSelectAll();
            } else {
                toggleManageMode();
            }
        }
    };

    private AdjunctGridAdapter.AdjunctActionListener selectListener =
            new AdjunctItemListener(this);

    private AdjunctSelector.SelectionListener selectionChangeListener =
            new AdjunctSelector.SelectionListener() {
                @Override
                public void onSelectionChanged(AdjunctFileInfo entity, boolean selected) {
                    // 此处无需判断选择或取消，信赖 selectionModel
                    selectAllCheckBox.setChecked(selectionModel.checkAllSelected());
                }
            };

    /**
     * 切换管理附件模式
     */
    private void toggleManageMode() {
        // The menu label is the only record of the mode: 管理 means not managing, so this call
        // enters manage mode, and any other label exits it.
        TextView textView = (TextView) getMenuView("管理");
        String mode = textView.getText().toString();
        if (mode.equals("管理")) {
            // 执行管理操作
            enterManageMode();
            return;
        }
        exitManageMode();
    }

    /**
     * 复选框全选/取消全选切换
     */
    private void toggleSelectAll() {
        // The new state is the opposite of the checkbox. The checkbox is then set explicitly,
        // because the click is handled on the ll_select_all row.
        boolean newVal = !selectAllCheckBox.isChecked();
        if (newVal) {
            selectionModel.selectAll();
        } else {
            selectionModel.clearSelection();
        }
        selectAllCheckBox.setChecked(newVal);
        adapter.notifyDataSetChanged();
    }

    /**
     * 退出管理模式
     */
    private void exitManageMode() {
        TextView textView = (TextView) getMenuView("管理");
        textView.setText("管理");
        managerLayout.setVisibility(View.GONE);
        // Clearing here means the next manage session starts with nothing selected, including
        // after a successful delete.
        selectionModel.clearSelection();
        selectionModel.setAllSelected(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除已经选择的附件
     */
    private void deleteSelected() {
        // Read-only screens get no manage menu, but this guard still refuses deletion if this path
        // is reached.
        if (readonly) {
            DialogUtils.showDefaultMessageDialog(this, "只读状态不允许删除！");
            return;
        }

        RecordStore record = selectionModel.getModel();
        AdjunctModel adjunctModel = selectionModel.getModel().getAdjunctModel();
        List<AdjunctFileInfo> selectedList = selectionModel.getSelectedItems();
        // BatchDeleteCallback receives the result. Only a false result leads to the confirmation
        // dialog, and the deletion itself starts from that dialog.
        adjunctModel.verifyFiles(this, record, selectedList,
                new BatchDeleteCallback(this, selectedList, adjunctModel));
    }

    /**
     * 进入管理模式
     */
    private void enterManageMode() {
        TextView textView = (TextView) getMenuView("管理");
        textView.setText("退出管理");
        selectionModel.setAllSelected(true);
        managerLayout.setVisibility(View.VISIBLE);
        selectionModel.setAllSelected(true);
        adapter.notifyDataSetChanged();
    }

    public void initView() {
        // The screen is read-only unless the caller passes readonly=false, and spanCount falls
        // back to 3 when absent.
        String tableId = getIntent().getStringExtra("tableId");
        int spanCount = getIntent().getIntExtra("spanCount", 3);
        readonly = getIntent().getBooleanExtra("readonly", true);

        setTitle("附件列表");

        // Without this menu item there is no way into manage mode, so read-only screens can only
        // preview.
        if (!readonly) {
            addTextMenuItem("管理", clickListener);
        }

        // The checkbox is found before the selection listener is set, because that listener
        // dereferences selectAllCheckBox on every change.
        selectAllCheckBox = findViewById(R.id.cb_select_all);
        View selectAllLayout = findViewById(R.id.ll_select_all);
        View deleteButton = findViewById(R.id.btn_delete);
        managerLayout = findViewById(R.id.ll_manager);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        deleteButton.setOnClickListener(clickListener);
        selectAllLayout.setOnClickListener(clickListener);

        selectionModel = new AdjunctSelector();
        selectionModel.setListener(selectionChangeListener);
        // 按表 ID 加载附件
        selectionModel.load(tableId);

        // The adapter is built after load, so its first draw uses the loaded attachments.
        adapter = new AdjunctListAdapter(context, selectionModel, spanCount, readonly);
        adapter.setListener(selectListener);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_show_adjunct);
        initView();
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();

        // The first resume directly follows onCreate, where the adapter was just filled. Only
        // later resumes redraw, so data changed while another screen was in front is shown.
        if (!firstResume) {
            adapter.notifyDataSetChanged();
        }
        firstResume = false;
    }

    @Override
    public void screenAdaptation() {

    }

    /**
     * Reached from SingleDeleteCallback with a one-item list. items must not be empty, since the
     * first item's type label goes into the message.
     */
    void confirmDelete(final List<AdjunctFileInfo> items) {
        String message = "是否删选择的" + items.get(0).getType().getLabel() + "？";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除附件")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming hands the items to verifyFilesAsync with the shared
                        // resultCallback, so single and batch deletes finish the same way.
                        AdjunctModel adjunctModel = selectionModel.getModel().getAdjunctModel();
                        adjunctModel.verifyFilesAsync(ShowAdjunctListActivity.this,
                                selectionModel.getModel(), items, resultCallback);
                    }
                }).show();
    }
}
