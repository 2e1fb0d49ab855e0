/*
 * Shows the entries of a CodeTree as a multi-choice grid, narrows the grid to entries matching the
 * text typed in the input field, and on confirm turns the selected codes back into CodeNode
 * objects for a DictDialogListener. setData fills the adapter with the full node list and the
 * codes already chosen. Each text change replaces the adapter's options with a filtered copy of
 * that full list. Confirm reads the adapter's selected codes, looks each one up in the same tree,
 * asks the listener to validate them and then to accept them. setData has to run before confirming
 * with a selection, because the lookup reads the dictionary field.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter.MultiChoiceAdapter;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.form2.AssetReader;
import com.calvira.dradavo.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 字典数据输入面板
 */
public class DictDialog extends BasePanel {
    static {
        Pattern.compile("[0-9]*");
        Pattern.compile("[a-zA-Z]*");
    }

    private final RecyclerView listView;
    private final EditText inputEditText;
    private final MultiChoiceAdapter adapter;
    /**
     * Optional; while it is null, confirming skips both listener calls and just dismisses.
     */
    private DictDialogListener callback;
    /**
     * Passed back unchanged to both listener methods, so the caller can tell which field the
     * selection belongs to.
     */
    private String key;
    /**
     * Null until setData runs; the text watcher skips filtering while it is null.
     */
    private CodeTree dictionary;

    public DictDialog(Context context, String key, String title) {
        super(context);
        new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.getTag();
                boolean checked = !checkBox.isChecked();
                DictDialog.this.adapter.setChecked(position, checked);
                checkBox.setChecked(checked);
            }
        };
        this.key = key;
        setTitleText(title);

        // 初始化控件。
        listView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        inputEditText = findViewById(R.id.et_input_multiple_choice_panel);

        // The column count comes from HistoryInputPanel, so this grid has the same number of
        // columns as that panel.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, HistoryInputPanel.getSpanCount(context));
        listView.addItemDecoration(new ItemSpacingDecoration(context));
        listView.setLayoutManager(gridLayoutManager);
        adapter = new MultiChoiceAdapter(context);
        listView.setAdapter(adapter);

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                if (dictionary != null) {
                    // Filtering always starts from the tree's full node list, not from the current
                    // options, so deleting characters brings hidden entries back.
                    List<CodeNode> filteredItems = CodeTree.filterNodes(dictionary.getNodes(), query);
                    adapter.setOptions(filteredItems);
                    adapter.refresh();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_multiple_choice_panel_layout;
    }

    @Override
    public boolean onConfirm() {
        if (callback != null) {
            // The adapter tracks selections as code strings; they are turned into nodes here so
            // both listener calls get the same list.
            List<CodeNode> value = getDictionaryItems(adapter.getSelected());
            // A true result from onValidate makes this method return false and keeps the panel
            // open, and onConfirm is not called.
            if (callback.onValidate(key, value)) {
                // 验证未通过
                return false;
            }
            // A true result means the listener has taken over: this method returns true without
            // calling dismiss(), so closing is left to the listener.
            if (callback.onConfirm(key, value)) {
                // 自行处理
                return true;
            }
        }
        dismiss();
        return true;
    }

    public void setHandler(DictDialogListener handler) {
        this.callback = handler;
    }

    /**
     * 初始化的时候调用。
     *
     * @param items   待输入的字典
     * @param checked 已经输入的数据
     */
    public void setData(CodeTree items, List<String> checked) {
        // items must be non-null, since its nodes are read right away; the same tree later serves
        // both filtering and code lookup.
        dictionary = items;
        adapter.setOptions(items.getNodes());
        // checked holds codes, not nodes, matching what adapter.getSelected() returns later.
        adapter.setSelected(checked);
    }

    /**
     * 返回用户已经选则的项目。
     */
    private List<CodeNode> getDictionaryItems(List<String> values) {
        // Always returns a new list, which is empty for a null or empty selection.
        List<CodeNode> list = new ArrayList<>();
        if (values == null || values.isEmpty()) {
            // 空值。
            return list;
        }
        for (String value : values) {
            // Codes missing from the tree are logged and dropped, so the result can be shorter
            // than the selection: if codes A and B are selected and only A exists in the tree, one
            // node is returned.
            CodeNode node = dictionary.getNodeByCode(value);
            if (node != null) {
                list.add(node);
            }
            else {
                Log.e(AssetReader.TAG, "MultipleChoicePanel.getDictionaryItems()出现异常：value =" + value);
            }
        }
        return list;
    }

    /**
     * 返回用户输入字典项目的具体数值。
     */
    public interface DictDialogListener {
        /**
         * "确认"按钮按下后调用这个函数给用户响应。
         *
         * @param key     被更改值的键值。
         * @param options 被用户选中的项目。
         * @return 返回false，触发后续操作。true截断。
         */
        public boolean onConfirm(String key, List<CodeNode> options);

        /**
         * 在保存字典前对数据合法性进行检查。
         *
         * @param key     被更改值的键值。
         * @param options 被用户选中的项目。
         * @return 返回false，触发后续操作。true截断。
         */
        public boolean onValidate(String key, List<CodeNode> options);
    }


}
