/*
 * Shows the nodes of one dictionary domain as a tree and lets the user add peer or child nodes and
 * delete nodes, keeping the FL_SYS_BACKUPDICTS table and the in-memory domain in step. The domain
 * is picked by the "dicPosition" extra as an index into the catalog's domain list. An add request
 * comes from the buttons or the item popup, passes through showEditDialog for validation, then
 * addItem for parent, depth and sort order, then insertItem, which writes the row and reads its id
 * back, before the domain and list are refreshed. The selectedItem field is set by the tree
 * listener, read by the buttons, and cleared by deleteItem when its node goes away.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.view.BasePopup;

import com.draderio.dictcache.DictDomain;
import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.draderio.panel.DicTreeAdapter;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

/**
 * 字典项列表
 */
public class DictionaryActivity extends MzTitleBarActivity {
    /**
     * Tree adapter shared by loading, adding and deleting; updateAddPeerButton and the button
     * listener read its row count.
     */
    private DicTreeAdapter listAdapter;
    /**
     * Domain looked up in initData; the list and adapter are only built when it is non-null.
     */
    private DictDomain currentDictionary;
    /**
     * Node the add buttons act on; set by selectListener.onItemClick and cleared in deleteItem
     * when that node or one of its ancestors is removed.
     */
    private DictNode selectedItem;

    private void initData() {
        MzLog.logDebug("");

        // A missing extra falls back to 0, the first domain in the catalog.
        int intExtra = getIntent().getIntExtra("dicPosition", 0);
        currentDictionary = DataManager.getInstance().getCatalog().getDomains().get(intExtra);
        if (currentDictionary != null) {
            setTitle(currentDictionary.toString());

            ListView lv_dictionary_items_dic = findViewById(R.id.lv_dictionary_items_dic);

            listAdapter = new DicTreeAdapter(getBaseContext(), selectListener, 48, true, 24);
            listAdapter.setSelectionMode(1);
            ArrayList<DictNode> rootsOptionally = currentDictionary.getRootsOptionally(true);
            listAdapter.setTreeData(rootsOptionally, true);

            updateAddPeerButton();

            // With exactly one row in the list it is preselected, so the add buttons work without
            // a tap first.
            if (listAdapter.getCount() == 1) {
                selectedItem = rootsOptionally.get(0);
                listAdapter.setSelectedItem(selectedItem);
            }
            lv_dictionary_items_dic.setAdapter(listAdapter);
        }
        // Both buttons share buttonClickListener, which tells them apart by view id.
        findViewById(R.id.btn_add_child_dictionary).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_add_peer_dictionary).setOnClickListener(buttonClickListener);

    }

    /**
     * 列表有内容时显示添加同类按钮，否则隐藏
     */
    private void updateAddPeerButton() {
        // INVISIBLE keeps the button's layout space, so the other button does not shift when the
        // list empties.
        if (listAdapter.getCount() > 0) {
            findViewById(R.id.btn_add_peer_dictionary).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_add_peer_dictionary).setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // The layout must be set before initData, which looks views up with findViewById.
        setContentView(R.layout.activity_dictionary);
        setActionInfo("添加字典项");
        initData();
    }

    /**
     * Popup position 0 opens the edit dialog in child mode (type 2); position 1 asks to delete the
     * node.
     */
    private void showItemMenu(final View view, final DictNode node) {
        ArrayList<Integer> icDrawables = new ArrayList<>();
        icDrawables.add(R.drawable.ic_add_menu); // 添加
        icDrawables.add(R.drawable.ic_sketch_delete_pressed); // 删除

        ArrayList<String> itemNames = new ArrayList<>();
        itemNames.add("添 加 子类");
        itemNames.add("删 除");

        new BasePopup(this, view, icDrawables, itemNames, true, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View itemView, int position, long id) {
                switch (position) {
                    case 0:
                        showEditDialog(node, 2);
                        break;
                    case 1:
                        showDeleteConfirm(view, node);
                        break;

                    default:
                        break;
                }

            }
        });

    }

    /**
     * 删除提示框
     *
     * @param view
     * @param node
     */
    public void showDeleteConfirm(View view, final DictNode node) {
        String message = "确定删除 " + node.getCodeName() + " 字典项？";
        // A parent node gets a stronger warning, since its whole subtree is deleted too.
        if (node.hasChildren())
            message = node.getCodeName() + "是父节点，删除的同时会删除所有的子节点。确定执行删除操作？";

        DialogUtils.getInstance().showMessageDialogOptional(view.getContext(), MapSourceConfig.appName,
                message, false, new DialogUtils.ClickHandler() {

                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        // 确认
                        if (v.getId() == R.id.dialog_sure) {
                            // Database rows go first, then the in-memory node; the list is then
                            // rebuilt from the domain's roots and the peer button updated for a
                            // possibly empty list.
                            deleteItem(node);
                            currentDictionary.removeNodeById(node.id);
                            listAdapter.setTreeData(currentDictionary.getRootsOptionally(false), false);
                            updateAddPeerButton();
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 在所有字典表中删除该项目。
     *
     * @param item
     */
    private void deleteItem(final DictNode item) {
        MzLog.logDebug("");
        // Clears the selection if it points at the node being removed or a node below it, so the
        // add buttons never act on a deleted node.
        for (DictNode n = selectedItem; n != null; n = n.getParent()) {
            if (n == item) {
                selectedItem = null;
                break;
            }
        }
        DataProvider currentProvider = DataManager.getInstance().getCurrentProvider();
        // Hands the DELETE for this node's own row, matched by I_ID, to the provider's dropTable.
        currentProvider.dropTable("DELETE FROM FL_SYS_BACKUPDICTS where I_ID='" + item.id + "'");
        if (item.hasChildren()) {
            // Deeper descendants are removed through each child first; then the child rows are
            // matched by this domain's filter and I_PARID.
            for (DictNode child : item.getChildren()) {
                deleteItem(child);
            }
            // Trace for A→B→C: deleteItem(A) deletes A's row, recurses into B (deleting B, then C,
            // then rows with I_PARID=B), and finally deletes rows with I_PARID=A in this domain.
            currentProvider.dropTable("DELETE FROM FL_SYS_BACKUPDICTS where " + currentDictionary.getFilterClause()
                    + " AND I_PARID='" + item.id + "'");
        }
    }

    private void insertItem(final DictNode item) {
        MzLog.logDebug("");
        DataProvider currentProvider = DataManager.getInstance().getCurrentProvider();
        String domainName = currentDictionary.getDomainName();

        String code = item.name;
        // Columns in order: NULL, parent id, code, name, depth, 1, 1, sort index, domain name; the
        // id is not set here and is read back by the query below.
        String sql = "INSERT INTO FL_SYS_BACKUPDICTS VALUES(NULL," + item.parentId + ",'"
                + escapeSqlLiteral(item.code) + "','" + escapeSqlLiteral(code) + "'," + item.baseDepth + ",1,1,"
                + item.sortIndex + ",'" + escapeSqlLiteral(domainName) + "')";
        currentProvider.dropTable(sql);

        // The new id is read back by code plus domain. Codes containing '*' skip the duplicate-code
        // check in showEditDialog and may match several rows, so the newest row is taken first.
        DataRowSet queryTableInfo = currentProvider
                .queryTableInfo("SELECT I_ID FROM FL_SYS_BACKUPDICTS WHERE C_CODE='" + escapeSqlLiteral(item.code)
                        + "' AND C_DOMAINNAME='" + escapeSqlLiteral(domainName) + "' ORDER BY I_ID DESC");
        // If the query returns no rows, item.id keeps the value it was constructed with.
        if (queryTableInfo != null && queryTableInfo.getRowCount() > 0) {
            String idText = queryTableInfo.getRow(0).getValueAt(0);
            // A non-numeric id text leaves id at 0 after the stack trace is printed.
            int id = 0;
            try {
                id = Integer.parseInt(idText);
            } catch (Exception e) {

                e.printStackTrace();
            }
            item.id = id;
        }

    }

    /**
     * 转义 SQL 字符串常量中的单引号
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote so the value stays inside one SQL string literal, e.g. it's
        // becomes it''s; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 输入dialog layout
     */
    public void showEditDialog(DictNode node, int addItemType) {
        // addItemType is passed straight to addItem: 1 adds a peer of node, 2 adds a child of
        // node.
        MzLog.logDebug("");

        View inflate = LayoutInflater.from(this).inflate(R.layout.edit_dictionaryitem_layout, null);
        final EditText nameEdit = inflate.findViewById(R.id.et_name_value);
        final EditText codeEdit = inflate.findViewById(R.id.et_code_value);

        DialogUtils.getInstance().showViewDialog(this, inflate, MapSourceConfig.appName, new DialogUtils.ClickHandler() {

            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                // 获取输入的文本
                String name = nameEdit.getText().toString().trim();
                String alter = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    DialogUtils.getInstance().showShortToast(DictionaryActivity.this, "名称不可以为空");
                    return;
                }
                if (TextUtils.isEmpty(alter)) {
                    DialogUtils.getInstance().showShortToast(DictionaryActivity.this, "code不可以为空");
                    return;
                }

                // The duplicate check is skipped for codes containing '*'; getNodeByName is given
                // the code text.
                if (!alter.contains("*")) {

                    DictNode nodeByName = currentDictionary.getNodeByName(alter);
                    if (nodeByName != null) {
                        DialogUtils.getInstance().showShortToast(DictionaryActivity.this, "字典code不可以重复");
                        return;
                    }
                }

                addItem(name, alter, node, addItemType);
                // Each failed check returns before this line, so the dialog stays open for
                // correction; it closes only after addItem finishes.
                dialog.dismiss();
            }
        });
    }

    /**
     * @param name,     名字
     * @param alter,    code
     * @param node,     父节点
     * @param insertTpe // 1,点击了添加同类；
     *                  // 2,点击了添加子类；
     */
    private void addItem(String name, String alter, DictNode node, int insertTpe) {
        MzLog.logDebug("");
        final long parentId;
        final int baseDepth;
        final ArrayList<DictNode> mayBeSiblings;
        // A child takes node as parent, one level deeper, and competes with node's children for
        // sort order.
        if (insertTpe == 2) {// 点击添加子类
            parentId = (int) node.id;
            baseDepth = node.baseDepth + 1;
            mayBeSiblings = node.getChildren();
        } else {// 点击添加同类
            // A peer copies node's parent and depth; its siblings are the parent's children, or
            // the domain roots when node has no parent.
            parentId = (int) node.parentId;
            baseDepth = node.baseDepth;
            DictNode parent = node.getParent();// 添加同类时，获取父节点，方便获取同类
            if (parent != null) {
                mayBeSiblings = parent.getChildren();
            } else {
                mayBeSiblings = currentDictionary.getRootsOptionally(false);
            }
        }
        // The new sort index is the last sibling's plus one, e.g. last sortIndex 5 gives 6; with
        // no siblings it is 1.
        int sortIndex = 1;
        if (mayBeSiblings != null && mayBeSiblings.size() > 0) {
            DictNode dictNode1 = mayBeSiblings.get(mayBeSiblings.size() - 1);
            sortIndex = dictNode1.sortIndex + 1;
        }
        DictNode dictNode = new DictNode(name, alter, name, 0, parentId, baseDepth, sortIndex);
        insertItem(dictNode);

        DataManager.getInstance().getCatalog().removeTreesMatching(currentDictionary.getDomainName());
        // Added after insertItem so the in-memory node carries the id read back from the database.
        currentDictionary.addNode(dictNode, true);
        // 根节点没有父节点
        if (dictNode.getParent() != null) {
            // The parent is expanded so the new child is visible in the rebuilt list.
            dictNode.getParent().setExpanded(true);
        }
        listAdapter.setItems(currentDictionary.getRootsOptionally(false));
        updateAddPeerButton();
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    private DicTreeAdapter.ItemListener selectListener = new DicTreeAdapter.ItemListener() {

        @Override
        public boolean onItemClick(DictNode node) {

            selectedItem = node;
            return false;
        }

        @Override
        public boolean onMenuClick(View clickView, DictNode node) {

            if (node != null) {
                showItemMenu(clickView, node);
            }
            return false;
        }

    };
    private ViewClickListener buttonClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // Local copy, so a placeholder can be used without touching the selection.
            DictNode item = selectedItem;
            if (item == null) {
                // With rows present a selection is required; with an empty list only the add-child
                // button is visible, and this placeholder node acts as the parent of the first
                // entry.
                if (listAdapter.getCount() > 0) {
                    Toast.makeText(v.getContext(), "请先选择一个字典项!", Toast.LENGTH_SHORT).show();
                    return;
                }
                item = new DictNode("", "0", "", 0, -1, 0);

            }
            // 1: 添加同类；2: 添加子类
            int insertTpe = v.getId() == R.id.btn_add_peer_dictionary ? 1 : 2;
            showEditDialog(item, insertTpe);

        }
    };
}
