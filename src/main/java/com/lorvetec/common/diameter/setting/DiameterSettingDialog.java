/*
 * Lets the user edit a diameter-class setting made of a minimum, a maximum, a step width and a set
 * of tree-species codes, starting from the ValueRange given to the constructor. createContentView
 * fills the three fields and shows the preset codes found in the code tree in a selected grid,
 * with every tree node in a dictionary grid. Tapping a dictionary cell adds it to the selected
 * grid, and each selected cell's delete icon removes it. On confirm, validateAndSave checks the
 * input, builds a new ValueRange and hands it to the callback, which may block the save.
 */
package com.lorvetec.common.diameter.setting;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.config.ValueRange;
import com.lorvetec.common.form2.AssetReader;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiameterSettingDialog {


    private SelectedTreeAdapter selectedAdapter;                            //已经选定的检尺数据
    private CodeTree treeManager;                                           //检尺数据字典（供删选使用）
    /**
     * Read only to fill the fields and preselect species; a successful save does not update it, so
     * a later show() starts from the original values again.
     */
    private ValueRange setting;                                             //上一次设置的检尺设置

    private Context context;
    private AlertDialog dialog;

    private EditText etMin, etMax, etStepWidth;
    private DictionaryAdapter dictionaryAdapter;

    private View emptyMessageView;

    /**
     * Optional; without it a valid save still closes the dialog, but the result is passed nowhere.
     */
    private SettingCallback callback;

    public DiameterSettingDialog(Context context, CodeTree treeManager, ValueRange setting) {
        this.context = context;
        this.treeManager = treeManager;
        this.setting = setting;
    }


    //成功保存后的回调
    public interface SettingCallback {

        /**
         * Consulted first with the candidate range; returning true keeps the dialog open and skips
         * onSettingSaved.
         */
        boolean isSaveBlocked(ValueRange valueRange);

        void onSettingSaved(ValueRange valueRange);
    }

    public void setCallback(SettingCallback callback) {
        this.callback = callback;
    }

    public void show() {
        // Every call builds a fresh view and fresh adapters from setting, so unsaved edits from an
        // earlier showing are discarded.
        View rootView = createContentView(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView);
        builder.setTitle("检尺设置");
        builder.setNegativeButton("取消", null);
        // The null listener is replaced after show(), because a listener set through the builder
        // would dismiss the dialog even when validation fails.
        builder.setPositiveButton("确定", null);
        dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();

        // getButton returns the button only once the dialog is shown, so this lookup must follow
        // dialog.show().
        Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) {
                if (validateAndSave()) {
                    dismiss();
                }
            }
        });

    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 检尺树种改变时触发
     *
     */
    private void updateEmptyState() {
        // This only shows the empty message; hiding it happens where items are added, so it is
        // called after removals.
        if (selectedAdapter.getItems().isEmpty()) {
            setEmptyVisibility(View.VISIBLE);
        }
    }


    /**
     * 强制校验
     */
    private boolean validateAndSave() {

        String strMin = etMin.getText().toString();
        String strMax = etMax.getText().toString();
        String strWidth = etStepWidth.getText().toString();

        // The checks run in this order and stop at the first failure with a toast: empty fields,
        // then non-positive or unparsable numbers, then no species selected.
        if (TextUtils.isEmpty(strMin) || TextUtils.isEmpty(strMax) || TextUtils.isEmpty(strWidth)) {
            Toast.makeText(context, "径阶信息填写不完整，无法保存。", Toast.LENGTH_LONG).show();
            return false;
        }

        int min = parseIntOrDefault(strMin);
        int max = parseIntOrDefault(strMax);
        int step = parseIntOrDefault(strWidth);

        // Text that does not parse gives -1 and fails here too; e.g. min "6", max "40" and step
        // "2" pass, while "0" or "2.5" are rejected.
        if (max <= 0 || min <= 0 || step <= 0) {
            Toast.makeText(context, "输入的值不正确", Toast.LENGTH_LONG).show();
            return false;
        }

        List<String> treeIds = getSelectedTreeCodes();
        if (treeIds == null || treeIds.isEmpty()) {
            Toast.makeText(context, "请选择检尺树种", Toast.LENGTH_LONG).show();
            return false;
        }

        return saveSetting(min, max, step, treeIds);
    }

    /**
     * 获取被选定的树种编号
     */
    private List<String> getSelectedTreeCodes() {

        // Codes come out in the order the nodes were added, with the preset ones first.
        List<CodeNode> selectedItems = selectedAdapter.getItems();
        List<String> result = new ArrayList<>();
        for (CodeNode node : selectedItems) {
            result.add(node.getCode());
        }

        return result;
    }


    /**
     * Assigned at construction but run only on dictionary cells, which exist after
     * createContentView has created dictionaryAdapter and selectedAdapter.
     */
    protected ViewClickListener itemClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {

            // The tag holds the adapter position written in DictionaryAdapter.onBindViewHolder.
            int pos = (int) v.getTag();
            CodeNode item = dictionaryAdapter.getItem(pos);

            setEmptyVisibility(View.GONE);               //已有选定的物种，所以隐藏空页面
            // addItem ignores a species that is already selected, yet the empty message is still
            // hidden because the list is non-empty in either case.
            selectedAdapter.addItem(item);
            selectedAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 保存检尺设置
     *
     */
    private boolean saveSetting(int min, int max, int step, List<String> treeIds) {

        // Built from the parsed numbers and the selected codes; with no callback the method
        // returns true and the dialog simply closes.
        ValueRange result = new ValueRange(min, max, step, treeIds);
        if (callback != null) {
            boolean isBlocked = callback.isSaveBlocked(result);
            if (isBlocked) return false;

            callback.onSettingSaved(result);
        }

        return true;
    }




    /**
     * 强制转换字符为int，非法将返回-1
     */
    private int parseIntOrDefault(String text) {
        // E.g. "12" gives 12, while "abc", "2.5" or a value beyond the int range throw
        // NumberFormatException and leave -1.
        int value = -1;
        try {
            value = Integer.parseInt(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 创建配置窗口的内容容器
     */
    private View createContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_jianchi_setting_layout, null);


        // These views must be looked up before fillFields, which writes into them.
        etMin = rootView.findViewById(R.id.et_value_min_jj_js_setting);
        etMax = rootView.findViewById(R.id.et_value_max_jj_js_setting);
        etStepWidth = rootView.findViewById(R.id.et_value_step_width_js_setting);
        emptyMessageView = rootView.findViewById(R.id.tv_empty_aleart_message);

        fillFields(setting);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_show_select_tree_code_jcsettin_dialog_layout);
        RecyclerView dictionaryRecyclerView = rootView.findViewById(R.id.rv_show_dictionary_jcsettin_dialog_layout);

        int columnCount = getColumnCount();     //检尺支持？列的显示

        GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        // Codes in the old setting that the tree does not know are dropped; when none is found,
        // the empty message keeps the visibility set in the layout.
        List<CodeNode> nodes = loadTreeItems(treeManager, setting.getValues());
        if (nodes != null && nodes.size() > 0) {
            setEmptyVisibility(View.GONE);               //已有选定的物种，所以隐藏空页面
        }
        selectedAdapter = new SelectedTreeAdapter(context, nodes);
        recyclerView.addItemDecoration(new SpacingItemDecoration(context));
        recyclerView.setAdapter(selectedAdapter);

        GridLayoutManager layoutManager2 = new GridLayoutManager(context, columnCount);
        dictionaryRecyclerView.setLayoutManager(layoutManager2);
        dictionaryRecyclerView.addItemDecoration(new SpacingItemDecoration(context));
        // The dictionary shows every node from the tree; the click listener is set before
        // setAdapter, so every cell that is created receives it.
        dictionaryAdapter = new DictionaryAdapter(context, treeManager.getNodes());
        dictionaryAdapter.setItemClickListener(itemClickListener);
        dictionaryRecyclerView.setAdapter(dictionaryAdapter);

        return rootView;
    }

    private List<CodeNode> loadTreeItems(CodeTree treeManager, List<String> listCode) {

        List<CodeNode> nodes = new ArrayList<>();
        // A null code list yields an empty list, so the selected grid starts empty instead of
        // failing.
        if (listCode == null) return nodes;

        for (String code : listCode) {
            CodeNode item = treeManager.getNodeByCode(code);
            if (item != null) {
                nodes.add(item);
            }
        }

        return nodes;
    }

    private void fillFields(ValueRange setting) {

        String strMinValue = Integer.toString(setting.getMin());
        etMin.setText(strMinValue);
        // Moves the cursor to the end of each value; e.g. a minimum of 6 becomes "6" with the
        // cursor at 1.
        etMin.setSelection(strMinValue.length());

        String strMaxValue = Integer.toString(setting.getMax());
        etMax.setText(strMaxValue);
        etMax.setSelection(strMaxValue.length());

        String widthValue = Integer.toString(setting.getStep());
        etStepWidth.setText(widthValue);
        etStepWidth.setSelection(widthValue.length());
    }


    /**
     * The same column count is used by both grids.
     */
    private int getColumnCount() {
        return 3;
    }


    /**
     * Works only after createContentView has found emptyMessageView.
     */
    public void setEmptyVisibility(int visibility){
        emptyMessageView.setVisibility(visibility);
    }

    /**
     * 物种字典适配
     */
    private class DictionaryAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        /**
         * Holds the caller's node list itself; setData does not call notifyDataSetChanged.
         */
        private List<CodeNode> items;                                           //所有物种字典
        private Context context;
        private ViewClickListener itemClickListener;
        private RecyclerView.LayoutParams itemLayoutParams;
        /**
         * One line count shared by all cells, so every cell in the grid has the same height.
         */
        private int lines;              //备注信息分行显示

        public DictionaryAdapter(Context context, List<CodeNode> items) {
            this.context = context;
            setData(items);
        }

        public void setItemClickListener(ViewClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public CodeNode getItem(int position) {
            return items.get(position);
        }

        public void setData(List<CodeNode> items) {
            this.items = items;

            // A single label longer than 10 characters switches every cell to two lines and 48dp
            // instead of 32dp; e.g. at density 2.0 that is 96 pixels.
            int max = 1;
            for (CodeNode item : items) {
                String text = item.toString();
                if (text.length() > 10) max = 2;
            }
            this.lines = max;
            float density = context.getResources().getDisplayMetrics().density;

            int height = 32;
            if (max != 1) height = 48;
            // Each item fills its grid cell.
            itemLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) (height * density));

        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // The TextView serves as both the item view and the title, and the holder gets no
            // delete icon.
            TextView textView = new TextView(context);
            textView.setLines(lines);
            textView.setTextColor(0xff666666);
            textView.setGravity(Gravity.CENTER);
            // The listener is read when the cell is created, so it must be set before the adapter
            // fills the grid.
            textView.setOnClickListener(itemClickListener);
            textView.setBackgroundResource(R.drawable.shape_jc_setting_item_view_normal);
            textView.setLayoutParams(itemLayoutParams);
            return new ItemViewHolder(textView, textView, null);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            CodeNode item = items.get(position);
            holder.title.setText(item.toString());
            // itemClickListener reads this position back to find the tapped node.
            holder.title.setTag(position);  //选中标记
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


    }

    /**
     * 检尺空间的选定项展示RecycleView适配
     */
    private class SelectedTreeAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private List<CodeNode> items;                                           //列表需要展示的数据列表
        private Context context;
        private final Drawable selectedBackground;                              //列表项的选中背景
        /**
         * Codes of the listed items, used as a set for duplicate checks; the values are always
         * null.
         */
        private HashMap<String, String> selectedKeys;                           //列表已经被选定的物种
        private ViewClickListener deleteListener = new ViewClickListener() {

            @Override
            public void onClick_try(View v) {

                // Positions shift after a removal, e.g. removing index 0 from A, B, C moves B to
                // 0; the full refresh below rebinds every cell so that each delete icon's tag
                // matches again.
                int idx = (int) v.getTag();
                removeItem(idx);
                notifyDataSetChanged();
            }
        };

        public SelectedTreeAdapter(Context context, List<CodeNode> items) {
            this.context = context;
            // One drawable is loaded per adapter and set as the background of every selected cell.
            selectedBackground = context.getResources().getDrawable(R.drawable.shape_filter_view_select);

            //初始化所有数据
            this.items = new ArrayList<>();
            selectedKeys = new HashMap<>();
            if (items != null) {

                for (CodeNode item : items) {
                    // Preset nodes go through addItem, so a code repeated in the old setting
                    // appears once.
                    addItem(item);
                }
            }
        }


        private void removeItem(int idx) {
            // The list and the key map are updated together so that a removed species can be added
            // again.
            CodeNode item = this.items.remove(idx);
            selectedKeys.remove(item.getCode());
            updateEmptyState();     //判断是否删空了列表
        }

        public List<CodeNode> getItems() {
            // Returns the live list, so validation and the empty-state check see every add and
            // remove.
            return items;
        }


        public void addItem(CodeNode item) {

            // Duplicates are detected by code, so two nodes with the same code count as one.
            if (selectedKeys.containsKey(item.getCode())) return;          //不允许重复添加的

            items.add(item);
            selectedKeys.put(item.getCode() , null);
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View layoutItem = inflater.inflate(R.layout.item_gridview_layout_select_tree_dialog, parent, false);
            layoutItem.setBackgroundDrawable(selectedBackground);

            TextView title = layoutItem.findViewById(R.id.tv_name_item_show_select_tree_gridview);
            ImageView delete = layoutItem.findViewById(R.id.icon_delete_item_show_select_tree_gridview);
            delete.setOnClickListener(deleteListener);
            return new ItemViewHolder(layoutItem, title, delete);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

            CodeNode item = items.get(position);
            holder.title.setText(item.toString());
            // Only the delete icon carries the position; deleteListener reads it back.
            holder.deleteIcon.setTag(position);
        }


        @Override
        public int getItemCount() {
            return items.size();
        }


    }

    /**
     * 列表项的视图
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;                //列表项的标题
        /**
         * Null for dictionary cells, which are created without a delete icon.
         */
        public final ImageView deleteIcon;          //列表项的删除图标（仅选中表可用

        public ItemViewHolder(@NonNull View itemView, TextView title, ImageView deleteIcon) {
            super(itemView);
            this.title = title;
            this.deleteIcon = deleteIcon;
        }
    }


    //定义 RecyclerView.ItemDecoration 设置项的间距
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int right;  //右边距
        private int top;    //上边距

        public SpacingItemDecoration(Context context) {
            this.right = AssetReader.dpToPx(context, 6);
            this.top = AssetReader.dpToPx(context, 6);
        }

        // 定义每个Item的间距
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Adds 6dp above and to the right of each cell, with nothing on the left or below.
            outRect.set(0, top, right, 0);
        }
    }
}
