/*
 * Edits a fixed set of ten rows, each pairing a tree-species dictionary node with a share amount,
 * where the amounts must add up to 10. initItems parses an initial string into the rows, and
 * getView binds them while tracking one highlighted row through selectedPosition and
 * selectedHolder. The amount and species handlers change only that row. Species are chosen in a
 * bottom dialog holding a TreeDictionaryView, whose PanelSession callback stages a node in
 * selectedDictionary until the confirm button applies it. totalAmount is kept as a running sum by
 * applyAmount and removeSelected, while toString and buildResult recompute and validate the final
 * comma-separated amount_code string.
 */
package com.draderio.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeCategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TreeItem> items;
    private Context context;
    /**
     * -1 means no row is selected; applyAmount then only shows a toast and removeSelected returns.
     */
    private int selectedPosition = -1;
    /**
     * Holds one inflated view per position for the adapter's lifetime instead of recycling
     * convertView; cleared by reset.
     */
    private HashMap<Integer, View> viewCache;
    private DictTree dictionaryProvider;
    /**
     * Node staged by the dialog callback; it is applied to the selected row only on confirm and
     * discarded on cancel.
     */
    private DictNode selectedDictionary;
    private ItemViewHolder selectedHolder;
    /**
     * Running sum of the entered amounts, checked by applyAmount against the limit of 10.
     */
    private int totalAmount;
    private boolean showLetterPanel;
    private TextView dialogShowText;
    private AlertDialog dialog;
    private TreeDictionaryView dictionaryPanel;
    /**
     * Both buttons dismiss the dialog and null the field so showDictionaryDialog can build a new
     * one; confirm applies the staged node to the selected row if one was staged.
     */
    ViewClickListener dialogClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.dialog_dic_choice_cancel) {
                dialog.dismiss();
                dialog = null;
                selectedDictionary = null;
            } else if (id == R.id.dialog_dic_choice_sure) {
                dialog.dismiss();
                dialog = null;
                if (selectedDictionary == null) {
                    return;
                }
                selectDictionary(selectedDictionary);
                selectedDictionary = null;
            }
        }
    };
    /**
     * Links the dictionary view to this adapter: typed text is echoed into the dialog, and a node
     * passed to either addItem or removeItem becomes the staged selection.
     */
    private PanelSession dictionaryCallback = new PanelSession() {
        String value = "";

        @Override
        public void next() {
        }

        @Override
        public boolean matches(String input) {
            value = input;
            dialogShowText.setText(input);
            // Always reports no match; the input is only stored and echoed.
            return false;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void removeItem(DictNode dictNode) {
            selectedDictionary = dictNode;
        }

        @Override
        public void reset() {

        }

        @Override
        public void commit() {
            // The letter panel counts as shown when no dictionary view exists yet or when its
            // number panel is shown; otherwise the letter-panel next button is hidden.
            showLetterPanel = (dictionaryPanel == null) || dictionaryPanel.numberPanelShown;
            clearSelection();
            if (!showLetterPanel) {
                dictionaryPanel.findViewById(R.id.btn_next_dictionary_letter_panel).setVisibility(View.GONE);
            }
        }

        @Override
        public void close() {

        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public void addItem(DictNode node) {
            // Picking a node stages it, shows its code name and drops any typed text.
            selectedDictionary = node;
            dialogShowText.setText(node.getCodeName());
            value = "";
        }
    };

    /**
     * Moves the highlight from the previous row to the tapped one; this relies on getView having
     * already set selectedHolder.
     */
    private ViewClickListener amountClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            ItemViewHolder vh = (ItemViewHolder) v.getTag();
            if (vh.position != selectedPosition) {
                selectedHolder.amountView.setBackgroundResource(R.drawable.uni_cell_normal);
                selectedHolder.dictView.setBackgroundResource(R.drawable.uni_cell_normal);
                selectedPosition = vh.position;
                vh.dictView.setBackgroundResource(R.drawable.shape_form_cell_highlight);
                vh.amountView.setBackgroundResource(R.drawable.shape_form_cell_highlight);
                selectedHolder = vh;
            }
        }
    };

    /**
     * Moves the highlight the same way the amount cell does, then opens the species dialog for
     * that row.
     */
    private ViewClickListener selectClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            ItemViewHolder vh = (ItemViewHolder) v.getTag();
            if (vh.position != selectedPosition) {
                selectedHolder.amountView.setBackgroundResource(R.drawable.uni_cell_normal);
                selectedHolder.dictView.setBackgroundResource(R.drawable.uni_cell_normal);
                selectedPosition = vh.position;
                vh.dictView.setBackgroundResource(R.drawable.shape_form_cell_highlight);
                vh.amountView.setBackgroundResource(R.drawable.shape_form_cell_highlight);
                selectedHolder = vh;
            }
            showDictionaryDialog();
        }
    };

    public TreeCategoryAdapter(Context context, String initialValue, DictTree provider) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.dictionaryProvider = provider;
        initItems(initialValue);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        View contentView = null;
        // Views are looked up by position, so each of the ten rows is inflated once and reused for
        // the same position.
        if (viewCache.get(position) == null) {
            holder = new ItemViewHolder();
            contentView = inflater.inflate(R.layout.item_treecategorg_list, null);
            holder.amountView = (TextView) contentView.findViewById(R.id.item_treecateg_num);
            holder.dictView = (TextView) contentView.findViewById(R.id.item_treecateg_dictionary);
            viewCache.put(position, contentView);
            contentView.setTag(holder);
            // Each row is at least one sixth of the bottom panel height; the context must be an
            // Activity for this cast.
            contentView.setMinimumHeight(BasePanelFragment.computeBottomHeight((Activity) context) / 6);
            Log.e("tree", "执行了..." + position);
        } else {
            contentView = viewCache.get(position);
            holder = (ItemViewHolder) contentView.getTag();
        }
        TreeItem item = getItem(position);
        holder.position = position;
        // An amount of -1 or a null dictionary shows placeholder text instead of a value.
        holder.amountView.setText(item.amount == -1 ? "树种成数" : item.amount + "");
        holder.amountView.setTag(holder);
        holder.amountView.setOnClickListener(amountClickListener);
        holder.dictView.setText(item.dictionary == null ? "树种" : item.dictionary.name);
        holder.dictView.setTag(holder);
        holder.dictView.setOnClickListener(selectClickListener);
        // When nothing is selected yet, the first empty row that is bound becomes the initial
        // selection.
        if (item.dictionary == null && selectedHolder == null) {
            selectedHolder = holder;
            selectedPosition = position;
        }
        // Backgrounds are set on every bind so that only the selected position stays highlighted.
        if (selectedPosition == position) {
            holder.dictView.setBackgroundResource(R.drawable.shape_form_cell_highlight);
            holder.amountView.setBackgroundResource(R.drawable.shape_form_cell_highlight);
        } else {
            holder.amountView.setBackgroundResource(R.drawable.uni_cell_normal);
            holder.dictView.setBackgroundResource(R.drawable.uni_cell_normal);
        }
        return contentView;
    }

    /**
     * A duplicate code returns repeat at once, a sum other than 10 returns sumInvalid, and no row
     * with a species or an amount returns clear. Otherwise it returns amount_code pairs joined by
     * commas, so rows (3, 001) and (7, 002) give 3_001,7_002.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Map<String, String> selectSet = new HashMap<>();
        boolean hasValue = false;
        // Local sum recomputed from the rows; it shadows the running field.
        int totalAmount = 0;
        for (TreeItem item : items) {
            if (item.dictionary != null) {
                if (selectSet.containsKey(item.dictionary.code)) {
                    return "repeat";
                }
                selectSet.put(item.dictionary.code, item.dictionary.code);
                totalAmount += item.amount;
                builder.append(item.amount).append("_").append(item.dictionary.code).append(",");
                hasValue = true;
            } else {
                // Rows with neither species nor amount are skipped; an amount without a species
                // counts as a value but adds nothing to the sum.
                if (item.amount == -1) {
                    continue;
                }
                hasValue = true;
            }
        }
        if (hasValue) {
            // The substring drops the trailing comma.
            return totalAmount == 10 ? builder.toString().substring(0, builder.length() - 1) : "sumInvalid";
        } else {
            return "clear";
        }
    }

    /**
     * Rebuilds ten empty rows, then fills row i from the i-th entry of the initial value; entries
     * may be separated by colons or commas.
     */
    private void initItems(String initialValue) {
        viewCache = new HashMap<>();
        items = new ArrayList<TreeItem>();
        for (int i = 0; i < 10; i++) {
            items.add(new TreeItem());
        }
        if (TextUtils.isEmpty(initialValue)) {
            return;
        }
        // 1_001,2_002,3_003,4_004
        if (!initialValue.contains("_")) {
            return;
        }
        String[] ary;
        // A colon takes precedence, so 3_001:7_002 splits into two entries.
        if (initialValue.contains(":")) {
            ary = initialValue.split(":");
        } else if (initialValue.contains(",")) {
            ary = initialValue.split(",");
        } else {
            ary = initialValue.split(":");
        }
        if (null == ary) {
            return;
        }
        if (ary.length == 0) {
            return;
        }
        for (int i = 0; i < ary.length; i++) {
            if (!TextUtils.isEmpty(ary[i])) {
                // An entry without an underscore is skipped but still uses up its row index, so
                // row i always matches entry i.
                if (!ary[i].contains("_")) {
                    continue;
                }
                String[] array = ary[i].split("_");
                TreeItem item = items.get(i);
                // Each entry is amount_key: 3_001 gives amount 3 and the node found for 001, and
                // adds 3 to totalAmount.
                item.amount = Integer.parseInt(array[0].trim());
                item.dictionary = findDictionary(array[1].trim());
                totalAmount += item.amount;
            }
        }
    }

    /**
     * Drops the staged node and blanks the dialog's echo text if the dialog was ever built.
     */
    private void clearSelection() {
        selectedDictionary = null;
        if (dialogShowText != null) {
            dialogShowText.setText("");
        }
    }

    public void removeSelected() {
        // 没有选中行时不做处理
        if (selectedPosition == -1) {
            return;
        }
        TreeItem item = getItem(selectedPosition);
        if (item.amount == -1 && item.dictionary == null) {
            return;
        }
        // The amount is read back from the displayed text, which applyAmount keeps in step with
        // item.amount; an unset amount counts as 0.
        int current = (item.amount == -1) ? 0 : Integer.valueOf(selectedHolder.amountView.getText().toString()).intValue();
        selectedHolder.amountView.setText("树种成数");
        selectedHolder.dictView.setText("树种");
        item.dictionary = null;
        item.amount = -1;
        // Keeps the running total consistent: removing a row with 4 from a total of 9 leaves 5.
        totalAmount -= current;
    }

    /**
     * Builds a new species dialog only when none is open; the confirm and cancel handlers clear
     * the dialog field.
     */
    public void showDictionaryDialog() {
        if (dialog != null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup panel = (ViewGroup) inflater.inflate(R.layout.dialog_dic_choice_layout, null);
        float scale = context.getResources().getDisplayMetrics().density;
        // -1 equals MATCH_PARENT, so outside landscape the panel fills the width, and in landscape
        // it is 400 dp wide; the height is 250 dp in both cases.
        int width = -1;
        if (OrientationHelper.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            width = (int) (400 * scale);
        }
        int height = (int) (250 * scale);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        panel.setLayoutParams(params);
        dictionaryPanel = new TreeDictionaryView(context, dictionaryProvider, dictionaryCallback, 1);
        panel.addView(dictionaryPanel);
        // Only species picking is offered here, so the number-panel button is hidden.
        View numberButton = dictionaryPanel.findViewById(R.id.btn_next_dictionary_number_panel);
        numberButton.setVisibility(View.GONE);
        ViewGroup.LayoutParams panelParams = dictionaryPanel.getLayoutParams();
        panelParams.height = height;
        dictionaryPanel.setLayoutParams(panelParams);
        // The callback writes typed text and picked names into this view.
        dialogShowText = (TextView) panel.findViewById(R.id.dialog_dic_choice_show);
        panel.findViewById(R.id.dialog_dic_choice_sure).setOnClickListener(dialogClickListener);
        panel.findViewById(R.id.dialog_dic_choice_cancel).setOnClickListener(dialogClickListener);
        builder.setView(panel);
        dialog = builder.create();
        // Set on the built dialog, so the Back key does not close it;
        // setCanceledOnTouchOutside below still applies.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Gravity is changed on the window attributes before show, which places the dialog at the
        // bottom.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        dialog.show();
    }

    @Override
    public int getCount() {
        // Always ten rows, matching initItems and reset.
        return 10;
    }

    @Override
    public TreeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ItemViewHolder {
        int position;
        TextView amountView;
        TextView dictView;
    }

    /**
     * Looks up by code first and falls back to a name match.
     */
    private DictNode findDictionary(String name) {
        DictNode node = dictionaryProvider.getNodeByCode(name);
        if (node != null) {
            return node;
        }
        return dictionaryProvider.findByName(name);
    }

    /**
     * Rejects an amount that would push the running total past 10: with a total of 8 and a
     * previous row amount of 3, entering 5 gives 10 and is kept, while entering 6 gives 11 and is
     * refused.
     */
    public void applyAmount(int amount) {
        if (selectedPosition != -1) {
            TreeItem item = getItem(selectedPosition);
            int previous = item.amount == -1 ? 0 : item.amount;
            if (totalAmount - previous + amount > 10) {
                Toast.makeText(context, "输入的比例值之和超过最大比例，不能进行添加", Toast.LENGTH_SHORT).show();
            } else {
                item.amount = amount;
                selectedHolder.amountView.setText(String.valueOf(amount));
                totalAmount = totalAmount - previous + amount;
            }
        } else {
            Toast.makeText(context, "请先选择树种", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Assumes a row is selected; it is called only from the dialog's confirm button.
     */
    public void selectDictionary(DictNode dictionary) {
        TreeItem item = getItem(selectedPosition);
        item.dictionary = dictionary;
        selectedHolder.dictView.setText(dictionary.name);
    }

    /**
     * Turns the sentinel strings from toString into toasts and a null result; clear becomes an
     * empty string so that clearing is saved.
     */
    public String buildResult() {
        String result = toString();
        if (TextUtils.isEmpty(result) || result.equals("sumInvalid")) {
            Toast.makeText(context, "树种必须填写，且树种所占比例之和应该为10", Toast.LENGTH_SHORT).show();
            return null;
        } else if (result.equals("repeat")) {
            Toast.makeText(context, "选择列表中存在相同树种，不能完成", Toast.LENGTH_SHORT).show();
            return null;
        } else if (result.equals("clear")) {
            result = "";
        }
        return result;
    }

    /**
     * Also drops the cached row views so the next bind inflates fresh ones, and clears the running
     * total and the selection.
     */
    public void reset() {
        items.clear();
        viewCache.clear();
        for (int i = 0; i < 10; i++) {
            items.add(new TreeItem());
        }
        totalAmount = 0;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * An amount of -1 and a null dictionary mark an empty row.
     */
    public class TreeItem {
        public int amount = -1;
        public DictNode dictionary;
    }
}
