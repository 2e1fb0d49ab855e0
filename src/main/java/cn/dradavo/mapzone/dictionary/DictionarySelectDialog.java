/*
 * Builds and shows a modal dialog for choosing a dictionary domain from the catalog, plus an
 * optional level condition, and passes the result to a DictionaryConfirmListener. show loads the
 * domain list, and createView wires the widgets and preselects the domain named by the caller.
 * Each new domain selection queries FL_SYS_BACKUPDICTS twice: once for its distinct I_JB levels,
 * which fill the group spinner, and once for a parent chain, which fills the item tree. Clicking a
 * tree item moves both spinners to that item's level. selectedDictionary, groupNames and the
 * spinners are state shared between these steps and are read again on confirm.
 */
package cn.dradavo.mapzone.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.DictionaryAdapter;
import cn.dradavo.mapzone.view.DropDownListPopup;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.dictcache.DictDomain;
import com.draderio.dictcache.DictNode;
import com.draderio.panel.DicTreeAdapter;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class DictionarySelectDialog {

    /**
     * Loaded in show; positions in the list view and the popup both index into this list.
     */
    private List<DictDomain> dictionaries;

    private Spinner relationSpinner;
    private Spinner groupSpinner;
    private ListView dictionaryList;
    private ListView itemsList;
    private LinearLayout customJbLayout;
    private DictionaryAdapter dictionaryAdapter;
    /**
     * Set in createView; relationSpinner positions index into this array on confirm.
     */
    private String[] relationNames;
    /**
     * Group spinner labels: the placeholder "空" at position 0, then the distinct levels of the
     * selected domain; replaced on each new domain selection.
     */
    private ArrayList<String> groupNames = new ArrayList<>();
    private DicTreeAdapter itemAdapter;

    /**
     * Current domain; it also acts as the guard that skips reloading when the same domain is
     * picked again.
     */
    private DictDomain selectedDictionary;

    private DictionaryConfirmListener listener;

    /**
     * Popup picker that lists every domain with the same icon; a toast replaces it when the
     * catalog is empty. Picking a different domain reloads only the item tree, without rebuilding
     * the group spinner or the list highlight.
     */
    private void chooseDictionary(View anchor) {
        if (dictionaries == null || dictionaries.size() == 0) {
            DialogUtils.getInstance().showShortToast(anchor.getContext(), "暂无字典，请前往字典库管理界面添加");
            return;
        }
        final ArrayList<String> strList = new ArrayList<>();
        final ArrayList<Integer> resList = new ArrayList<>();
        for (DictDomain dictionary : dictionaries) {
            strList.add(dictionary.toString());
            resList.add(R.drawable.ic_my_dictionarys);
        }
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> adapterView, View view, int i, long l) {
                DictDomain newSelected = dictionaries.get(i);
                if (selectedDictionary != newSelected) {
                    selectedDictionary = newSelected;
                    showDictionaryItems(selectedDictionary);
                }
            }
        };
        DropDownListPopup popup = new DropDownListPopup(anchor.getContext(), 5, anchor, strList, resList, listener);
        popup.showAtTopRight();
    }

    private DicTreeAdapter.ItemListener selectListener = new DicTreeAdapter.ItemListener() {
        @Override
        public boolean onMenuClick(View parent, DictNode item) {
            return false;
        }

        @Override
        public boolean onItemClick(DictNode item) {
            // With no relation chosen yet (position 0), switches to the fourth relation entry so
            // that a relation is set along with the level chosen below.
            if (relationSpinner.getSelectedItemPosition() == 0) {
                relationSpinner.setSelection(3, true);
            }
            // The level is matched as a decimal string; for example, baseDepth 2 selects "2" in
            // ["空","1","2","3"], which is position 2.
            int baseDepth = item.baseDepth;
            String baseDepthStr = Integer.toString(baseDepth, 10);
            int position = indexOfGroup(baseDepthStr);
            groupSpinner.setSelection(position, true);
            return true;
        }
    };

    /**
     * Returns the position of the first matching label, or 0 (the placeholder) when nothing
     * matches.
     */
    private int indexOfGroup(String baseDepthStr) {
        int position = 0;
        for (String group : groupNames) {
            if (group.equals(baseDepthStr)) {
                return position;
            }
            position++;
        }
        return 0;
    }

    /**
     * Builds a single chain rather than the whole dictionary. It takes the row with the highest
     * I_JB (smallest I_PARID on ties) and climbs I_PARID links until a lookup finds no row. For
     * example, a deepest item with parent 12, whose row has parent 5, whose row has parent 0 with
     * no row for I_ID 0, gives one root holding a two-level chain.
     */
    private ArrayList<DictNode> queryDictionaryItems(DictDomain dictionary) {
        ArrayList<DictNode> treeData = new ArrayList<>();
        DataProvider dp = DataManager.getInstance().getCurrentProvider();
        String baseSQL = "SELECT * FROM FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME='"
                + String.valueOf(dictionary.getDomainName()).replace("'", "''") + "'";
        String firstItemSQL = baseSQL + " ORDER BY I_JB DESC,I_PARID ASC LIMIT 1";
        DictNode currentItem = queryFirstItem(dp, firstItemSQL);
        if (currentItem == null) {
            // 表示该字典为空
            return treeData;
        }
        // Walk up the parent chain from the deepest item to the root
        int parentId = (int) currentItem.parentId;
        while (true) {
            firstItemSQL = baseSQL + " AND I_ID=" + parentId;
            DictNode parentItem = queryFirstItem(dp, firstItemSQL);
            if (parentItem == null) {
                break;
            }
            // Attaches the previous node under its parent, so the last node reached is the topmost
            // one added to treeData.
            parentItem.addChild(currentItem);
            parentId = (int) parentItem.parentId;
            currentItem = parentItem;
        }
        treeData.add(currentItem);
        return treeData;
    }

    private void showDictionaryItems(DictDomain dictionary) {
        if (dictionary == null) {
            return;
        }
        ArrayList<DictNode> treeData = queryDictionaryItems(dictionary);
        itemAdapter.setTreeData(treeData, true);
    }

    /**
     * Maps only the first row into a DictNode; null covers both a null result set and an empty
     * one.
     */
    private DictNode queryFirstItem(DataProvider dp, String sql) {
        MzLog.logDebug("SelectDictionaryDialog，执行查询语句" + sql);
        DataRowSet dataRowSet = dp.queryTableInfo(sql);
        if (dataRowSet != null && dataRowSet.getRowCount() > 0) {
            DataRow dataRow = dataRowSet.getRow(0);
            return new DictNode(dataRow.getString("C_DESCRIBE"), dataRow.getString("C_CODE"), "", false, dataRow.getInt("I_ID"), dataRow.getInt("I_PARID"), dataRow.getInt("I_JB"), dataRow.getInt("I_BH"));
        }
        return null;
    }

    public void show(Activity activity, String currentDict) {
        MzLog.logDebug("SelectDictionaryDialog，执行选择字典show");
        // Must be loaded before createView, which reads it for the list adapter and the initial
        // selection.
        dictionaries = DataManager.getInstance().getCatalog().getDomains();
        View view = createView(activity, currentDict);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the dialog closes only through its two buttons; the positive button's
        // default handling dismisses it after this callback runs.
        builder.setCancelable(false).setTitle("选择字典").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    String relationName = "空";
                    String relationValue = "空";
                    // Relation and level are reported only when the custom level section is
                    // visible and the group spinner has a selection; otherwise both stay "空".
                    if (isCustomJbChecked() && groupSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                        relationName = relationNames[relationSpinner.getSelectedItemPosition()];
                        relationValue = groupNames.get(groupSpinner.getSelectedItemPosition());
                    }
                    listener.onConfirm(dialog, selectedDictionary, relationName, relationValue);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reads visibility instead of the checkbox state, which the checkbox listener keeps in step.
     */
    private boolean isCustomJbChecked() {
        return customJbLayout.getVisibility() == View.VISIBLE;
    }

    private View createView(final Context context, String currentDict) {
        View mainLayout = LayoutInflater.from(context).inflate(R.layout.dialog_choose_dictionary, null);
        itemsList = mainLayout.findViewById(R.id.lv_dictionary_items);
        dictionaryList = mainLayout.findViewById(R.id.lv_dictionary_list);

        CheckBox selectCustomJbCheckBox = mainLayout.findViewById(R.id.cb_select_jb_custom);
        customJbLayout = mainLayout.findViewById(R.id.ll_custom_jb_layout);
        relationSpinner = mainLayout.findViewById(R.id.sp_relation_choose_dictionary);
        groupSpinner = mainLayout.findViewById(R.id.sp_group_index_choose_dictionary);

        selectCustomJbCheckBox.setOnCheckedChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChangedTry(CompoundButton compoundButton, boolean checked) {
                customJbLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });

        itemAdapter = new DicTreeAdapter(context, selectListener, 48, false, 24);
        itemsList.setAdapter(itemAdapter);


        relationNames = new String[]{"空", "大于", "大于等于", "等于"};
        ArrayAdapter<String> relationAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, relationNames);
        relationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationSpinner.setAdapter(relationAdapter);

        dictionaryAdapter = new DictionaryAdapter(context, dictionaries);
        dictionaryList.setAdapter(dictionaryAdapter);

        // Sizes the domain list to 65% of the screen height; for example, 2000 px gives 1300 px.
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams layoutParams = dictionaryList.getLayoutParams();
        layoutParams.height = (int) (screenHeight * 0.65);
        dictionaryList.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> adapterView, View view, int i, long l) {
                onDictionarySelected(view.getContext(), i);
            }
        });
        // Preselects the caller's domain; with no match the index is INVALID_POSITION and only the
        // list highlight is cleared.
        int defaultSelectedIndex = indexOfDictionary(currentDict);
        onDictionarySelected(context, defaultSelectedIndex);
        return mainLayout;
    }

    /**
     * Updates the highlight first, even for INVALID_POSITION, then loads groups and tree only when
     * the domain actually changes.
     */
    private void onDictionarySelected(Context context, int index) {
        dictionaryAdapter.setSelectedIndex(index);
        if (AdapterView.INVALID_POSITION == index) {
            return;
        }
        DictDomain newSelected = dictionaries.get(index);
        if (selectedDictionary == newSelected) {
            return;
        }
        selectedDictionary = newSelected;

        DataProvider dp = DataManager.getInstance().getCurrentProvider();
        // Distinct levels in ascending order become the labels after the placeholder; for example,
        // levels 1, 2 and 3 give ["空","1","2","3"].
        String sql = "SELECT DISTINCT I_JB FROM FL_SYS_BACKUPDICTS WHERE "
                + newSelected.getFilterClause() + " ORDER BY I_JB";
        MzLog.logDebug("SelectDictionaryDialog，执行查询语句" + sql);
        DataRowSet dataRowSet = dp.queryTableInfo(sql);
        ArrayList<String> groupNames = new ArrayList<>();
        groupNames.add("空");

        if (dataRowSet != null && dataRowSet.getRowCount() > 0) {
            for (DataRow dr : dataRowSet.getRows()) {
                groupNames.add(dr.getValueAt(0));
            }
        }
        // The field is replaced rather than cleared, so indexOfGroup and the confirm handler see
        // the labels for the current domain.
        this.groupNames = groupNames;
        ArrayAdapter<String> relationAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                groupNames);
        relationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(relationAdapter);

        showDictionaryItems(selectedDictionary);
    }

    /**
     * Case-insensitive match on the domain name; an empty or null name, a null catalog or no match
     * returns INVALID_POSITION (-1).
     */
    private int indexOfDictionary(String currentDict) {
        if (!TextUtils.isEmpty(currentDict) && dictionaries != null) {
            currentDict = currentDict.toUpperCase();
            int index = 0;
            for (DictDomain dictionary : dictionaries) {
                if (dictionary.getDomainName().toUpperCase().equals(currentDict)) {
                    return index;
                }
                index++;
            }

        }
        return AdapterView.INVALID_POSITION;
    }

    public void setListener(DictionaryConfirmListener listener) {
        this.listener = listener;
    }


    /**
     * On confirm, dictionary is null if no domain was ever selected, and the two strings are a
     * relation label and a level label, or "空" for both.
     */
    public interface DictionaryConfirmListener {
        void onConfirm(DialogInterface dialog, DictDomain dictionary, String jbRelationName, String jbRelationValue);
    }
}
