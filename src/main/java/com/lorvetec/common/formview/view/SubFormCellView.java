/*
 * Shows a cell made of several linked code levels. Each level is a ListCell child whose code is
 * stored in the RecordModel and whose dictionary is loaded through a FieldResolver.
 * setDataAndLoader stores both, loads dictionaries for the children that can be resolved, and
 * shows the codes as comma-joined names, drawing the text again as each dictionary arrives.
 * Tapping opens a GroupPanel that calls back into this class: onLevelSelected writes chosen codes
 * to the record, onConfirmLevels validates and shows the selection, and onCancelLevels restores
 * snapshots. Dictionaries are cached per child and parent value, and setValue(String) is not
 * supported.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dialog.GroupPanel;
import com.lorvetec.common.binding.FormActionHandler;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.ListCell;
import com.lorvetec.common.model.RecordModel;

import java.util.HashMap;
import java.util.List;

public class SubFormCellView extends CellView implements GroupPanel.GroupSelectListener {
    private final View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cell.isStateThree()) {// 强制编辑状态
                showForceEditDialog(getContext());
            } else {
                showPicker();
            }
        }
    };
    /**
     * Shown in place of any level that has no value, both when the record is drawn and after a
     * confirm.
     */
    public static String emptyValue="空值";
    private RecordModel dataBean;
    private FieldResolver dictLoader;
    /**
     * Dictionaries keyed by cacheKey; each loadDictionaries call replaces this with a new map.
     */
    private HashMap<String, CodeTree> dictCache;


    public SubFormCellView(Context context, int type, int rightViewInt) {
        super(context, type, rightViewInt);
        dictCache = new HashMap<>();
        View viewInfo = findViewById(R.id.ll_content_cell_view_layout);
        viewInfo.setOnClickListener(clickListener);
        viewInfo.setOnLongClickListener(longClickListener);
        // Truncates at the start, so the end of a long joined text, with the deeper levels, stays
        // visible.
        valueView.setEllipsize(TextUtils.TruncateAt.START);
    }

    private void loadDictionaries() {
        dictCache = new HashMap<>();
        List<ListCell> cells = cell.getChildren();
        // Without a record or children nothing loads and the cache stays empty.
        if (dataBean == null || cells == null) {
            return;
        }
        for (ListCell ce : cells) {
            String xField = ce.getParentKey(); //父字段代码

            if (TextUtils.isEmpty(xField)) {
                // 无X字段， 即无上级父项，加载第一层代码
                loadDictionary(ce, dataBean, false);

            } else {
                // A child with a parent field is only loaded once the parent has a value, because
                // its cache key includes that value.
                String xValue = dataBean.getValue(xField);
                if (!TextUtils.isEmpty(xValue)) {
                    // 有值，加载
                    loadDictionary(ce, dataBean, false);
                }
            }

        }
    }

    private void refreshText() {
        String value = buildDisplayText(dataBean);
        setText(value);
    }

    @Override
    public void clearValue() {
        List<ListCell> cells = cell.getChildren();
        // Clears each child's model, then onConfirmLevels validates the empty values and draws the
        // text with emptyValue for each level.
        for (int i = 0; i < cells.size(); i++) {
            ListCell cell = cells.get(i);
            cell.setValueModel((CodeNode) null);
        }
        onConfirmLevels(cells);
    }

    @Override
    protected void onForceEdit() {
        showPicker();
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public boolean showPicker() {
        // Returns false and opens no panel when isCellValid reports true.
        if (cellViewListener != null && cellViewListener.isCellValid(this)) {
            return false;
        }

        List<ListCell> cells = cell.getChildren();
        // A null or empty child list is a form setup error and is reported instead of opening an
        // empty panel.
        if (cells == null || cells.size() <= 0) {
            showError("表单配置错误。");
            return false;
        }

        GroupPanel panel = new GroupPanel<ListCell>(getContext(), cells, dataBean, getTitle());
        panel.setLoader(dictLoader);
        panel.setListener(this);
        panel.show();
        panel.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Uses cellViewListener with a null check, like the checks earlier in this
                // method.
                if (cellViewListener != null) {
                    cellViewListener.isReadOnly();
                }
            }
        });
        return true;
    }


    public void setDataBean(RecordModel dataBean) {
        this.dataBean = dataBean;
        loadDictionaries();
        refreshText();
    }

    @Override
    public void setValue(String value) {
        // Values come from the record through setDataBean, so this overload always throws.
        throw new RuntimeException("请调用 setValue(String gps_x,String gps_y)方法。");
    }

    @Override
    public boolean onConfirmLevels(List<ListCell> cells) {
        if (cellViewListener != null) {
            // Takes each child's value from getValueText, swaps in the action handler's
            // formatValue when that returns non-null, and validates it; the first error returns
            // true and leaves the text as it was. Validation only runs when a listener is set.
            FormActionHandler actionHandler = FormRegistry.getInstance().getActionHandler();
            for (ListCell ce : cells) {

                String value = ce.getValueText();
                if(actionHandler!=null){
                    String newValue=actionHandler.formatValue(ce,ce.getValueModel());
                    if(newValue!=null) {
                        value= newValue;
                    }

                }

                if (cellViewListener != null && cellViewListener.hasError(ce.getDataKey(), value)) {
                    return true;
                }
                cellViewListener.isErrorHidden(ce.getDataKey(), value);
            }
        }

        StringBuilder string = new StringBuilder();
        int i = 0;
        // Builds the text from each child's value string; e.g. a level A and an empty level give
        // "A," followed by emptyValue.
        for (ListCell ce : cells) {
            if (i++ != 0) {
                string.append(",");
            }
            String title = ce.getValueString();
            if(TextUtils.isEmpty(title)){
                title=emptyValue;
            }
            string.append(title);
        }

        setText(string.toString());
        return false;
    }

    @Override
    public boolean onLevelSelected(ListCell currentCell, List<ListCell> defaultCells) {

        // Writing each code to the record keeps later cacheKey calls and loads in step with the
        // new parent values.
        for (ListCell ce : defaultCells) {
            String code = ce.getValueText();
            dataBean.setValue(ce.getDataKey(), code);
        }
        return false;
    }

    @Override
    public boolean onCancelLevels(List<ListCell> cells) {
        // Restores each child from its snapshot and writes the restored code back to the record;
        // refreshText then draws the text from the record.
        for (ListCell ce : cells) {
            ce.restoreSnapshot();
            dataBean.setValue(ce.getDataKey(), ce.getValueText());
        }
        refreshText();
        return false;
    }

    @Override
    public boolean onCompleted() {
        return presenter.isEnabled();
    }

    /**
     * Draws from the record, not from the children's models: each code is looked up in its child's
     * cached dictionary. A found node is also stored on the child as its value model and shown by
     * toString; a missing dictionary or code shows the raw code. E.g. codes 33 and an empty value
     * give the node name for 33, then emptyValue.
     */
    private String buildDisplayText(RecordModel dataBean) {
        List<ListCell> cells = cell.getChildren();
        if (dataBean == null) {
            return "";
        }
        if (cells == null) {
            return "";
        }
        StringBuilder string = new StringBuilder();
        int i = 0;
        for (ListCell ce : cells) {
            if (i++ != 0) {
                string.append(",");
            }

            String value = dataBean.getValue(ce.getDataKey());
            if (TextUtils.isEmpty(value)) {
                string.append(emptyValue);
            } else {
                CodeTree dict = getDictionary(cacheKey(ce));
                if (dict != null) {
                    CodeNode node = dict.getNodeByCode(value);
                    if (node != null) {

                        ce.setValueModel(node);
                        string.append(node.toString());
                    } else {
                        string.append(value);
                    }
                } else {
                    string.append(value);
                }

            }
        }
        String text = string.toString();
        return text;
    }

    private CodeTree getDictionary(String code) {
        return dictCache.get(code);
    }

    @Override
    public void onNextRequest() {
        presenter.setEnabled(true);
    }

    public void setDataAndLoader(RecordModel data, FieldResolver loader) {
        this.dictLoader = loader;
        setDataBean(data);
    }


    /**
     * 加载字典
     */
    private void loadDictionary(final ListCell ce, final RecordModel dataBean, final boolean isShowRequest) {
        if (dictLoader == null) {
            return;
        }
        dictLoader.resolve(ce, dataBean, new ResultCallback<CodeTree>() {
            @Override
            public void onSuccess(CodeTree codeTree) {
                // Success resets the failure count, so later loads again get three tries; the
                // cache key uses the parent value at the moment the result arrives.
                ce.setLoadFailures(0);
                dictCache.put(cacheKey(ce), codeTree);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshText();
                    }
                });

            }

            @Override
            public void onError(final String pError) {
                // Failures retry at once until the third: fail, fail, fail gives two retries and
                // then stops. The error shows only with isShowRequest, which every call in this
                // class passes as false.
                if (ce.incrementLoadFailures() >= 3) {
                    if (isShowRequest) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                showError(ce.getTitle() + "获取字典失败：" + pError);
                            }
                        });
                    }
                    return;
                }
                loadDictionary(ce, dataBean, isShowRequest);
            }
        });

    }

    private String cacheKey(ListCell ce) {
        // The child's data key, plus the parent's current record value when there is a parent:
        // city under prov with value 33 gives "city33".
        if (TextUtils.isEmpty(ce.getParentKey())) {
            return ce.getDataKey();
        }
        String v = dataBean.getValue(ce.getParentKey());
        return ce.getDataKey() + v;
    }
}
