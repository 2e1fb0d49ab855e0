/*
 * Shows a FormModel as a vertical RecyclerView list whose FormCellAdapter is driven by a
 * FormEditController created in the constructor. applyForm stores the form, hands it to the
 * adapter, adjusts bottom padding, merges its FieldResolver into the adapter, runs rules and
 * optionally refreshes. postRefresh defers a redraw that avoids rebinding a focused
 * EditTextCellView row. The remaining public methods mostly forward to the adapter or controller.
 * applyForm must run before postRefresh's task can use the form.
 */
package com.lorvetec.common.formview.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter.FormCellAdapter;
import com.lorvetec.common.binding.ViewStateSource;
import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.excel.listener.DictionaryProvider;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.excel.listener.ParentFieldResolver;
import com.lorvetec.common.form.edit.FormEditController;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.OnCellClickListener;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.dictionary.DictSource;
import com.lorvetec.common.dialog.BasePanel;
import com.lorvetec.common.form.FormHandler;
import com.calvira.dradavo.error.SafeTask;

import java.util.List;

/**
 * 表单展示view
 */
public class MzFormView extends FrameLayout implements FormView {

    private RecyclerView recyclerView;

    private FormCellAdapter adapter;

    private LinearLayoutManager layoutManager;

    /**
     * 展示的表单
     */
    private FormModel form;

    private FormEditController presenter;

    public MzFormView(Context context) {
        this(context, null);
    }

    public MzFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout with attachToRoot true, so the RecyclerView becomes a child of this view
     * before initViews looks it up.
     */
    public MzFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_form_view_layout, this, true);

        initViews(view, context);
    }

    private void initViews(View view, Context context) {
        // The controller is created first because the adapter built below receives it twice, as
        // two of its four arguments.
        presenter = new FormEditController(context, this);

        recyclerView = view.findViewById(R.id.ls_recycler_view_form_view);

        // Starts with the default panel height as bottom padding; applyForm replaces it only when
        // the record reports a positive offset.
        int consume = BasePanel.computeDefaultHeight(context);
        setBottomPadding(consume);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // 添加分割线
        addSplitLine(R.drawable.shape_recycler_view_split_line);

        // 填充数据
        adapter = new FormCellAdapter(context, presenter, this, presenter);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public FormModel getForm() {
        return form;
    }

    public void addSplitLine(@DrawableRes int resId) {
        // The view's context must be an Activity, otherwise this cast throws ClassCastException.
        // Each call adds one more decoration; earlier ones stay.
        Activity activity = (Activity) getContext();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(resId));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    public void setGpsProvider(FormHandler provider) {
        adapter.setGpsProvider(provider);
    }

    @Deprecated
    public void setDictionaryProvider(DictionaryProvider provider) {
        // Wraps the old provider type in a ParentFieldResolver and applies the same merge rules as
        // setDictionaryModel.
        setDictionaryModel(new ParentFieldResolver(provider));
    }

    public void setErrorFields(List<String> errors) {
        adapter.setErrorFields(errors);
    }

    public void setForm(FormModel form) {
        applyForm(form, true);
    }

    public void setModel(FormDataCallback model) {
        applyModel(model, true);
    }

    @Override
    public void reloadForm() {
        // Re-applies the current form with a full refresh, and does nothing if no form has been
        // set yet.
        FormModel form = this.form;
        if (form != null) {
            setForm(form);
        }
    }

    @Override
    public void postRefresh() {
        // Repeated calls before the task runs still produce a single refresh, because the task
        // removes its other queued copies when it starts.
        post(locateRunnable);
    }

    private SafeTask locateRunnable = new SafeTask(null) {
        @Override
        public void runTask() {
            // The view's message queue may hold this same runnable several times; removing it here
            // makes one run cover all pending posts.
            removeCallbacks(this);
            adapter.refreshVisibleCells();

            // 如果有区域聚焦，那么将区域聚焦回来
            CellView focusCell = presenter.getFocusedView();
            if (focusCell != null && focusCell instanceof EditTextCellView) {
                // 当前界面控件展示情况
                int first = layoutManager.getChildCount() - 1;
                int start = layoutManager.getPosition(layoutManager.getChildAt(0));
                int end = layoutManager.getPosition(layoutManager.getChildAt(first));

                // 获取聚焦控件在表单中的位置
                FormCell cell = focusCell.getCell();
                int position = form.indexOfField(cell.getDataKey());
                if (position > -1) {
                    // If the focused field is visible, every visible row except the focused one is
                    // refreshed, with the second argument used as a count. For example, with start
                    // 3, end 9 and position 5, the calls are (3, 2) for rows 3–4 and (6, 4) for
                    // rows 6–9, leaving row 5 untouched.
                    if (position >= start && position <= end) {
                        adapter.refreshRange(start, position - start);
                        adapter.refreshRange(position + 1, end - position);
                    } else {
                        // If the focused field is off-screen, the whole visible window is
                        // refreshed; for example, start 3 and end 9 give (3, 7).
                        adapter.refreshRange(start, end - start + 1);
                    }
                }
            } else {
                // If nothing is focused, or the focused cell is not an EditTextCellView, the whole
                // list is refreshed.
                adapter.refreshAll();
            }
        }
    };

    public void applyForm(FormModel form, boolean refresh) {
        this.form = form;

        // The form must be non-null, and so must its host, since both are dereferenced without
        // checks.
        form.swapFieldBackup();

        // 给adapter赋值
        adapter.setFormData(form);

        // 根据viewState设置底部间距
        ViewStateSource viewState = form.getHost().getRecord();
        if (viewState != null) {
            // getOffsetX supplies the bottom padding. Zero or negative values keep the current
            // padding, which is either the constructor's default or a previous form's value.
            int bottomPadding = viewState.getOffsetX();
            if (bottomPadding > 0) {
                setBottomPadding(bottomPadding);
            }
        }

        // 刷新字典
        FieldResolver eventHandler = form.getResolver();
        if (eventHandler != null) {
            setDictionaryModel(eventHandler);
        }

        // 执行Rule
        presenter.runRules();

        if (refresh) {
            // 刷新表单
            adapter.refreshAll();
        }
    }

    public void applyModel(FormDataCallback model, boolean refresh) {
        // The editor host is always replaced, but attachEditor runs only when refresh is true.
        presenter.setEditorHost(model);
        if (refresh) {
            presenter.attachEditor();
        }
    }

    @Override
    public void setTitle(String title) {

    }

    public void setDynamicCellViewListen(DynamicCellListener listener) {
        this.adapter.setDynamicCellListener(listener);
    }

    public void setFormListen(CellListener listen) {
        presenter.setCellListener(listen);
    }

    public void setCellMenuListen(OnCellClickListener listener) {
        this.adapter.setCellClickListener(listener);
    }

    @Override
    public void setData(RecordModel data) {
        // The record goes to the controller before the adapter, and both refresh calls run
        // afterwards.
        presenter.setRecord(data);

        adapter.setDataRow(data);
        adapter.refreshVisibleCells();
        adapter.refreshAll();
    }

    public RecordModel getDataBean() {
        return presenter.getRecord();
    }

    @Override
    public void refresh() {
        adapter.refreshVisibleCells();
        adapter.refreshAll();
    }

    public void setBottomPadding(int padding) {
        recyclerView.setPadding(0, 0, 0, padding);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void setDictionaryModel(FieldResolver format) {
        // There are three outcomes. With no previous handler, format is installed as is. If format
        // already has a "FORM" source, the old handler stays installed and receives that source.
        // Otherwise the old handler's "FORM" source, if any, is copied into format, and format
        // replaces it. format must be non-null whenever a handler already exists.
        FieldResolver old = adapter.getEventHandler();
        if (old != null) {
            DictSource mainDict = format.findForm("FORM");
            if (mainDict == null) {
                // 将老的数据放入新字典中
                mainDict = old.findForm("FORM");
                if (mainDict != null) {
                    format.addForm(mainDict);
                }

                // 将adapter中字典替换
                adapter.setEventHandler(format);
            } else {
                old.addForm(mainDict);
            }
        } else {
            adapter.setEventHandler(format);
        }
    }

    public boolean isModified() {
        return presenter.isModified();
    }

    public void setModification(boolean modified) {
        presenter.setModified(modified);
    }

    public boolean saveRecord() {
        return presenter.saveRecord();
    }

    @Override
    public void setPage(int position) {
        // The position is an adapter row index; it is ignored when the list was never found.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    public void attachEditor() {
        presenter.attachEditor();
    }

    public void releaseFocus() {
        presenter.releaseFocus();
    }

    /**
     * Per-cell hooks handed to the controller through setFormListen.
     */
    public interface CellListener {
        int getCellHeight(Context context, FormCell cell);

        View createCellView(Context context, ViewGroup parent, FormCell cell);

        void bindCellView(View view, FormCell cell, RecordModel record);

        boolean onCellFocus(CellView view, FormCell cell, RecordModel record);

        void onRecordChanged(FormView form, RecordModel data);

        boolean onFieldChanging(FormView form, String field, String errTip);

        void onFieldChanged(FormView form, String field, String errTip);
    }
}
