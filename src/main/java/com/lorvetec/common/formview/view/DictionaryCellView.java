/*
 * Shows a cell whose value is a list of dictionary codes joined by separator; the codes are shown
 * as node names and edited in a multiple-choice panel. bind stores the loader and record, starts
 * an asynchronous dictionary load and shows the raw value. When the CodeTree arrives, the value is
 * drawn again and any open panel gets the items. Tapping the cell opens the panel, or a force-edit
 * dialog for cells in state three, and onForceEdit also opens the panel. Panel confirms and
 * clearValue both go through selectListener, which validates through cellViewListener and writes
 * the codes back as currentValue.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dialog.MultipleChoicePanel;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class DictionaryCellView extends CellView {
    /**
     * The loaded CodeTree; it is null while a load is pending or after a load failed, and
     * showPicker will not open the panel until it is set.
     */
    private CodeTree dictionary;
    /**
     * Raw codes joined by separator, e.g. "01,03", kept apart from the names shown on screen.
     */
    private String currentValue;
    private RecordModel dataBean;
    private FieldResolver dictLoader;
    private MultipleChoicePanel selectDialog;
    /**
     * True once the latest load has finished, with success or error; showPicker only starts a new
     * load when this is true, so taps during a pending load start no extra requests.
     */
    private boolean dictLoaded;
    private String separator = ",";

    public DictionaryCellView(Context context, int cellType, int rightViewInt) {
        super(context, cellType, rightViewInt);
        initClickListener();
    }

    private void initClickListener() {
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(clickListener);
    }

    @Override
    protected int getDefaultHintRes(FormCell pCell) {
        return R.string.cell_hint_dictionary;
    }

    @Override
    public void clearValue() {
        // Clears by sending an empty selection through the same validate-then-confirm steps as the
        // panel: if onValidate reports an error the old value stays, otherwise onConfirm stores an
        // empty string.
        if (selectListener != null) {
            ArrayList<CodeNode> cells = new ArrayList<>();
            if (selectListener.onValidate(getDataKey(), cells)) {
                return;
            }
            selectListener.onConfirm(getDataKey(), cells);
        }
    }

    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            if (cell.isStateThree()) {// 强制编辑状态
                showForceEditDialog(v.getContext());
            } else {
                showPicker();
            }
        }
    };

    @Override
    protected void onForceEdit() {
        showPicker();
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public boolean showPicker() {
        // Stops here, returning true, when the listener's isCellValid check reports true, and
        // opens nothing.
        if (cellViewListener != null && cellViewListener.isCellValid(DictionaryCellView.this)) {
            return true;
        }
        // Without a dictionary the codes cannot be mapped; a reload with error tips starts only
        // when the previous load has finished, and the toast shows in both cases.
        if (dictionary == null) {
            // as now no dictionary was loaded, reload dictionary here
            if (dictLoaded) {
                loadDictionary(true);
            }
            Toast.makeText(getContext(), "获取字典中……，请稍后再试。", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 创建选择窗口
        selectDialog = new MultipleChoicePanel(getContext(), getDataKey(), getTitle(), true);

        // Pre-selects the nodes that match currentValue, so the panel opens with the stored
        // choice.
        List<CodeNode> items = parseItems(currentValue);
        selectDialog.setItems(dictionary, items);
        selectDialog.setHandler(selectListener);
        selectDialog.show();
        return true;
    }

    private MultipleChoicePanel.MultipleChoiceListener selectListener = new MultipleChoicePanel.MultipleChoiceListener() {
        @Override
        public boolean onConfirm(String key, List<CodeNode> pListChild) {
            // Joins the chosen codes, e.g. nodes 01 and 03 give "01,03"; setValue then shows their
            // names and the listener hides the error for this key.
            currentValue = joinNames(pListChild);
            setValue(currentValue);
            if (cellViewListener != null) {
                cellViewListener.isErrorHidden(key, currentValue);
            }
            return false;
        }

        @Override
        public boolean onValidate(String key, List<CodeNode> pListChild) {
            // Reports whether the joined codes have an error; true makes clearValue keep the old
            // value.
            if (cellViewListener != null) {
                return cellViewListener.hasError(key, joinNames(pListChild));
            }
            return false;
        }

        @Override
        public void onBeforeConfirm() {
            presenter.setEnabled(true);
        }

        @Override
        public boolean onCancel() {
            return presenter.isEnabled();
        }
    };

    @Override
    public void setValue(String pValue) {
        // Keeps the raw codes and shows the formatted names; until the dictionary loads, the codes
        // themselves are shown.
        currentValue = pValue;
        setText(formatValue(pValue));
    }

    /**
     * Uses getCode, not the display name; a null or empty list gives an empty string, which clears
     * the value.
     */
    private String joinNames(List<CodeNode> pListChild) {
        if (pListChild == null || pListChild.isEmpty()) {
            return "";
        }
        int index = 0;
        StringBuilder builder = new StringBuilder();
        for (CodeNode Child : pListChild) {
            if (index++ != 0) {
                builder.append(separator);
            }
            builder.append(Child.getCode());
        }

        return builder.toString();
    }


    /**
     * Splits on separator and adds whatever getNodeByCode returns for each piece; an empty value
     * or a missing dictionary gives an empty list.
     */
    private List<CodeNode> parseItems(String value) {
        List<CodeNode> items = new ArrayList<>();
        if (dictionary == null) {
            return items;
        }
        if (!TextUtils.isEmpty(value)) {
            String[] split = value.split(separator);
            for (String v : split) {
                CodeNode cell = dictionary.getNodeByCode(v);
                items.add(cell);
            }
        }
        return items;
    }

    /**
     * 加载字典
     */
    private void loadDictionary(final boolean showTips) {
        // Clearing both flags first makes showPicker treat the dictionary as loading, so it
        // neither opens nor starts another load until a callback runs.
        dictionary = null;
        dictLoaded = false;
        errorView.setVisibility(GONE);
        dictLoader.resolve(cell, dataBean, new ResultCallback<CodeTree>() {
            @Override
            public void onSuccess(CodeTree dict) {
                // The result is stored before the switch to the UI thread; the runnable then
                // refreshes an open panel and draws currentValue again, so the codes become names.
                dictLoaded = true;
                dictionary = dict;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (selectDialog != null && selectDialog.isShowing()) {
                            List<CodeNode> items = parseItems(currentValue);
                            selectDialog.setItems(dictionary, items);
                        }

                        setValue(currentValue);
                    }
                });
            }

            @Override
            public void onError(final String pError) {
                // Marking the load finished even on failure lets the next showPicker retry; the
                // error shows only when showTips is set, which bind passes as false and showPicker
                // as true.
                dictLoaded = true;
                if (showTips) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            showError("【" + cell.getTitle() + "】获取字典失败：" + pError);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps each trimmed code to its node's toString and keeps unknown codes as written: if 01 is
     * known as A, "01, 99" becomes "A,99". Without a dictionary the value comes back unchanged.
     */
    private String formatValue(String pValue) {
        if (TextUtils.isEmpty(pValue)) {
            return "";
        }

        if (dictionary == null) {
            return pValue;
        }

        StringBuilder dstBuilder = new StringBuilder();
        String[] arrStr = pValue.split(separator);

        int i = 0;
        for (String str : arrStr) {
            String code = str.trim();
            CodeNode child = dictionary.getNodeByCode(code);
            if (i != 0) {
                dstBuilder.append(separator);
            }

            if (child != null) {
                dstBuilder.append(child.toString());
            } else {
                dstBuilder.append(code);
            }
            i++;
        }

        return dstBuilder.toString();
    }

    /**
     * The loader and record must be stored before loadDictionary, which reads both; setValue runs
     * last, so the raw codes show until the load completes.
     */
    public void bind(String value, FieldResolver loader, RecordModel data) {
        dictLoader = loader;
        currentValue = value;
        dataBean = data;
        loadDictionary(false);
        setValue(value);
    }
}
